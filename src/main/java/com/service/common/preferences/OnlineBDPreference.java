package com.service.common.preferences;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.drive.DriveBackup;

/**
 * Online backup settings (PREFS_ONLINEBD): Google account, backup now, automatic backup, restore,
 * restore entry in the menu, and delete all backups. The account is kept in "prefAccounDefault",
 * where DriveBackup.getSavedAccountName reads it.
 */
@SuppressWarnings("deprecation")
public class OnlineBDPreference extends PreferenceBase {
	private static final int SIGN_IN = 1008;
	private static final int UPLOAD_AUTH = 1006;
	private static final int RESTORE_AUTH = 1007;
	private static final int CHECK_AUTH = 1009;

	private CheckBoxPreference prefDBOnlineAccountDefault;
	private CheckBoxPreference prefDBOnlineRestoreMenu;

	public OnlineBDPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public OnlineBDPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	private void LoadPreferences() {
		prefDBOnlineAccountDefault = (CheckBoxPreference) findPreference("prefDBOnlineAccountDefault");
		prefDBOnlineAccountDefault.setSummaryOn(DriveBackup.getSavedAccountName(mContext));
		prefDBOnlineAccountDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turning it on signs in first; the box is checked once an account comes back.
				if (newValue.equals(true)) {
					if (DriveBackup.isPlayServicesAvailable(mActivity))
						startActivityForResult(DriveBackup.createSignInIntentAppData(mContext), SIGN_IN);
					return false;
				}
				backupManagerDataChanged();
				return true;
			}
		});

		findPreference("prefDBOnlineBackup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new DriveBackup(mActivity).uploadBackup(false);
				return true;
			}
		});

		findPreference("prefDBOnlineRestore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				restore();
				return true;
			}
		});

		findPreference("prefDBOnlineClear").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new DriveBackup(mActivity).deleteAllBackups();
				return true;
			}
		});

		addBackupChangeListener("prefDBOnlineBackupAuto");

		prefDBOnlineRestoreMenu = (CheckBoxPreference) findPreference("prefDBOnlineRestoreMenu");
		prefDBOnlineRestoreMenu.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turned on only when Drive answers and a backup exists there.
				if (newValue.equals(true)) {
					new DriveBackup(mActivity).checkBackupPreference(prefDBOnlineRestoreMenu);
					return false;
				}
				backupManagerDataChanged();
				return true;
			}
		});
	}

	private void restore() {
		new DriveBackup(mActivity, (mActivity instanceof DatabaseAdapter.Callback) ? (DatabaseAdapter.Callback) mActivity : null)
				.restore(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
			case SIGN_IN:
				String accountName = DriveBackup.getAccountNameFromIntent(mContext, data);
				if (accountName != null) {
					saveSettings("prefAccounDefault", accountName);
					prefDBOnlineAccountDefault.setSummaryOn(accountName);
					prefDBOnlineAccountDefault.setChecked(true);
				}
				break;
			case UPLOAD_AUTH:
				new DriveBackup(mActivity).uploadBackup(false);
				break;
			case RESTORE_AUTH:
				restore();
				break;
			case CHECK_AUTH:
				new DriveBackup(mActivity).checkBackupPreference(prefDBOnlineRestoreMenu);
				break;
		}
	}
}
