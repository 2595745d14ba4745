package com.service.meetingschedule.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.common.AppUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.meetingschedule.R;

/**
 * Settings screen for the predefined invitation texts, with a reset back to the string-resource
 * defaults.
 */
@SuppressWarnings("deprecation")
public class PredefinedTextsPreference extends PreferenceBase {

	public static final String KEY_prefPredefinedTextSpeaker = "prefPredefinedTextSpeaker";
	public static final String KEY_prefPredefinedTextStudent = "prefPredefinedTextStudent";

	public PredefinedTextsPreference(PreferenceActivity PrefActivity) {
		super(PrefActivity);
		LoadPreferences();
	}

	public PredefinedTextsPreference(PreferenceFragment PrefFragment) {
		super(PrefFragment);
		LoadPreferences();
	}

	private void LoadPreferences() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
		final Preference.OnPreferenceChangeListener prefChangeListener = getPrefBackupChangeListener();

		setPreparePreference(settings, prefChangeListener, KEY_prefPredefinedTextSpeaker);
		setPreparePreference(settings, prefChangeListener, KEY_prefPredefinedTextStudent);

		((PreferenceScreen) findPreference("prefPredefinedTextsReset")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(mContext)
					.setIcon(AppUtils.getAppIcon(mContext))
					.setTitle(R.string.loc_predefined_texts_reset)
					.setMessage(R.string.loc_predefined_texts_reseting)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// setText stores the default and refreshes the field the user edits.
							resetText(KEY_prefPredefinedTextSpeaker, R.string.loc_invitations_msg01);
							resetText(KEY_prefPredefinedTextStudent, R.string.loc_invitations_msg01_student);
							backupManagerDataChanged();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
				return true;
			}
		});
	}

	private void resetText(String key, int defaultText) {
		EditTextPreference preference = (EditTextPreference) findPreference(key);
		preference.setText(mContext.getString(defaultText));
		preference.setSummary(preference.getText());
	}

}
