/*
 * Wraps either a PreferenceActivity or a PreferenceFragment as the host of a settings screen, and
 * routes preference lookup, adding and removing, and activity launches to that host, checking the
 * activity host first. Static helpers build the top-level settings list, where each entry launches
 * the given preference class for request code 96 with its own action string. Instance helpers
 * write chosen files, folders and plain values to the default SharedPreferences and notify the
 * backup helper after each write. A stored folder URI and a stored file name are kept under two
 * keys, and writing one removes the other. After dispose() every host reference is null, so no
 * other method may be called after it.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import app.share.ShareHelper;
import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.BackupHelper;
import com.service.common.BaseApplication;
import com.service.common.ResourceIds;
import com.service.common.file.FileUtils;

@SuppressWarnings("deprecation")
public abstract class PreferenceBase {

	public static final String ACTION_PREFS_LANGUAGES = "PREFS_LANGUAGES";
	public static final String ACTION_PREFS_LOCALBD = "PREFS_LOCALBD";
	public static final String ACTION_PREFS_ONLINEBD = "PREFS_ONLINEBD";
	public static final String ACTION_PREFS_ABOUT = "PREFS_ABOUT";
	public static final String ACTION_PREFS_SECURITY = "PREFS_SECURITY";
	public static final String KEY_RESTART_ACTIVITY = "RESTART_ACTIVITY";
	/**
	 * Request code used by buildPreferenceScreen and openPreference for every settings screen they
	 * launch.
	 */
	public static final int RESULT_INTENT_PREFERENCE = 96;

	/**
	 * Always the same object as mContext. With a fragment host it is whatever getActivity()
	 * returned at construction, which is null for a fragment not yet attached.
	 */
	public Activity mActivity;
	public Context mContext;
	/**
	 * At most one of aPreference and fPreference is set, depending on which constructor ran. The
	 * routing methods below test aPreference first.
	 */
	private PreferenceActivity aPreference;
	protected PreferenceFragment fPreference;
	/**
	 * Stays null when BackupHelper.isSupported() is false. backupManagerDataChanged then does
	 * nothing.
	 */
	private BackupHelper backupManager;

	public PreferenceBase(PreferenceActivity pref) {
		aPreference = pref;
		mContext = mActivity = pref;
		initialize();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public PreferenceBase(PreferenceFragment pref) {
		fPreference = pref;
		mContext = mActivity = pref.getActivity();

		initialize();
	}

	/**
	 * The entries are added in a fixed order: languages, the application's header entries, online
	 * database, local database, the application's footer entries, security, about. The application
	 * context must be a BaseApplication, or the cast throws ClassCastException.
	 */
	public static PreferenceScreen buildPreferenceScreen(
			PreferenceScreen preferenceScreen, final Activity activity, Class<?> classPreference) {
		final Preference.OnPreferenceClickListener OnPreferenceClick = new Preference.OnPreferenceClickListener() {
			// Returning true marks the click as handled, so only this request-code-96 launch of
			// the entry's own intent takes place.
			public boolean onPreferenceClick(Preference preference) {
				activity.startActivityForResult(preference.getIntent(), RESULT_INTENT_PREFERENCE);
				return true;
			}
		};
		preferenceScreen.addPreference(getPreference(ResourceIds.prefLanguages, ACTION_PREFS_LANGUAGES,
				activity, classPreference, OnPreferenceClick));
		BaseApplication application = ((BaseApplication) activity
				.getApplicationContext());
		application.addHeaderPreferences(preferenceScreen, activity, classPreference,
				OnPreferenceClick);
		preferenceScreen.addPreference(getPreference(ResourceIds.prefOnlineDatabase, ACTION_PREFS_ONLINEBD,
				activity, classPreference, OnPreferenceClick));
		preferenceScreen.addPreference(getPreference(ResourceIds.prefLocalDatabase, ACTION_PREFS_LOCALBD,
				activity, classPreference, OnPreferenceClick));
		application.addFooterPreferences(preferenceScreen, activity, classPreference,
				OnPreferenceClick);
		preferenceScreen.addPreference(getPreference(ResourceIds.prefSecurity, ACTION_PREFS_SECURITY,
				activity, classPreference, OnPreferenceClick));
		preferenceScreen.addPreference(getPreference(ResourceIds.prefAbout, PreferenceBase.ACTION_PREFS_ABOUT,
				activity, classPreference, OnPreferenceClick));
		return preferenceScreen;
	}

	public static Intent getIntentPreference(String preference,
			Context packageContext, Class<?> classPreference) {
		// The action string doubles as the preference key in getPreference. This lets the launched
		// class tell which sub-screen was chosen, for example PREFS_SECURITY.
		Intent intentPreference = new Intent(packageContext, classPreference);
		intentPreference.setAction(preference);
		return intentPreference;
	}

	public static Preference getPreference(int titleId, String nameAction,
			Activity activity, Class<?> classPreference,
			Preference.OnPreferenceClickListener preferenceClick) {
		return getPreference(activity.getString(titleId), nameAction, activity,
				classPreference, preferenceClick);
	}

	public static Preference getPreference(String title, String nameAction,
			Activity activity, Class<?> classPreference,
			Preference.OnPreferenceClickListener preferenceClick) {
		Preference mPref = new Preference(activity);
		mPref.setKey(nameAction);
		mPref.setTitle(title);
		mPref.setIntent(getIntentPreference(nameAction, activity,
				classPreference));
		mPref.setOnPreferenceClickListener(preferenceClick);
		return mPref;
	}

	private void initialize() {
		if (BackupHelper.isSupported())
			backupManager = new BackupHelper(mContext);
	}

	private void takePersistableUriPermission(Uri uri, int flags) {
		//Manter permissão mesmo com o término da Activity.
		FileUtils.takePersistableUri(mContext, uri, flags);
	}

	/**
	 * With use true and a URI key, a newly picked folder is traced like this. If no URI was
	 * stored, the new grant is taken and saved. If a different URI was stored, its grant is
	 * released first, then the new one is taken and saved. If the same URI was picked again, the
	 * grant is taken again and nothing is rewritten. Otherwise the "FileName" extra is stored
	 * under the file key, and the URI key is removed.
	 */
	private void saveSettingsFolder(Intent data, String Key_prefSelectedUri,
			String Key_prefSelectedFile, boolean use, int flags) {
		if (data != null) {
			if (use && Key_prefSelectedUri != null) {
				Uri Uri_from_directory = data.getData();
				
				Uri Uri_in_directory = getSettingsUri(Key_prefSelectedUri);
				if (Uri_in_directory != null) {
					if (!Uri_from_directory.equals(Uri_in_directory)) {
						releasePersistableUriPermission(Uri_in_directory, flags);
					} else {
						takePersistableUriPermission(Uri_from_directory, flags);
						// Returning here leaves the preferences untouched, because the stored
						// value already matches. It also skips the backup notification.
						return;
					}
				}
				takePersistableUriPermission(Uri_from_directory, flags);
				this.saveSettingsUri(Key_prefSelectedUri,
						Key_prefSelectedFile, Uri_from_directory
								.toString());
			} else
				this.saveSettingsFile(Key_prefSelectedUri,
						Key_prefSelectedFile,
						data.getExtras()
								.getString("FileName"));
		}
	}

	protected void deleteSettings(String Key_prefSelectedFile) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor = preferences.edit();
		editor.remove(Key_prefSelectedFile);
		editor.apply();
		this.backupManagerDataChanged();
	}

	protected void saveSettings(String Key_Settings, String preference) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor = preferences.edit();
		editor.putString(Key_Settings, preference);
		editor.apply();
		this.backupManagerDataChanged();
	}

	protected void saveSettings(String Key_Settings, int preference) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		editor = preferences.edit();
		editor.putInt(Key_Settings, preference);
		editor.apply();
		this.backupManagerDataChanged();
	}

	/**
	 * The URI key is removed in the same edit that stores the file name, so the two keys never
	 * both hold a value.
	 */
	protected void saveSettingsFile(String Key_prefSelectedUri,
			String Key_prefSelectedFile, String Key_prefSelectedFile_value) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		preferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
		editor = preferences.edit();
		editor.remove(Key_prefSelectedUri);
		editor.putString(Key_prefSelectedFile, Key_prefSelectedFile_value);
		editor.apply();
		this.backupManagerDataChanged();
	}

	/**
	 * On scoped storage this records the picked URI with only a read grant. It does not compare
	 * the new URI with a stored one, and it releases no old grant. Otherwise it stores the
	 * "FileName" extra.
	 */
	protected void saveSettingsFile(Intent data, String Key_prefSelectedUri,
			String Key_prefSelectedFile) {
		if (data != null)
		{
			if (FileUtils.usesScopedStorage()) {
				Uri uri = data.getData();
				FileUtils.takeReadPermission(mContext, uri);

				this.saveSettingsUri(Key_prefSelectedUri, Key_prefSelectedFile,
						uri.toString());
			}
			else
				this.saveSettingsFile(Key_prefSelectedUri,
						Key_prefSelectedFile,
						data.getExtras()
								.getString("FileName"));
		}
	}
	
	/**
	 * Takes the URI path only when FileUtils.isAndroid11OrLater() is true, and asks only for read
	 * access.
	 */
	protected void saveSettingsFolderRead(Intent data, String Key_prefSelectedUri,
			String Key_prefSelectedFile) {
		saveSettingsFolder(data, Key_prefSelectedUri,
				Key_prefSelectedFile, FileUtils.isAndroid11OrLater(),
				Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	/**
	 * Takes the URI path when FileUtils.isLollipopOrLater() is true, with both read and write
	 * flags combined.
	 */
	protected void saveSettingsFolderWrite(Intent data, String Key_prefSelectedUri,
			String Key_prefSelectedFile) {
		saveSettingsFolder(data, Key_prefSelectedUri,
				Key_prefSelectedFile, FileUtils.isLollipopOrLater(),
				Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	protected void saveSettingsUri(String Key_prefSelectedUri,
			String Key_prefSelectedFile, String Key_prefSelectedUri_value) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		preferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);
		editor = preferences.edit();
		editor.putString(Key_prefSelectedUri, Key_prefSelectedUri_value);
		editor.remove(Key_prefSelectedFile);
		editor.apply();
		this.backupManagerDataChanged();
	}

	protected Uri getSettingsUri(String uri) {
		SharedPreferences preferences;
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// A missing key and an empty stored string both give null instead of an empty Uri.
		String value = preferences.getString(uri, "");
		return StringUtils.isEmpty(value) ? null : Uri.parse(value);
	}

	public void setPreparePreference(SharedPreferences preferences,
			Preference.OnPreferenceChangeListener onPreferenceChange, String key) {
		Preference pref = setSummaryValue(preferences, key);
		if (pref != null)
			pref.setOnPreferenceChangeListener(onPreferenceChange);
	}

	/**
	 * Check boxes are skipped because their values are stored as booleans, and getString on a
	 * boolean key throws ClassCastException. The preference is still returned, so
	 * setPreparePreference attaches its listener to check boxes too.
	 */
	public Preference setSummaryValue(SharedPreferences preferences, String key) {
		Preference pref = findPreference(key);
		if (pref != null)
			if (!(pref instanceof CheckBoxPreference))
				pref.setSummary(preferences.getString(key, ""));
		return pref;
	}

	/**
	 * Does nothing here; subclasses override it to handle the results of launches made through
	 * startActivityForResult.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void restartActivity() {
		// The intent is captured before setActivityRestart finishes the activity, so the same
		// screen can be relaunched afterwards.
		final Intent intent = mActivity.getIntent();

		setActivityRestart(mActivity);

		startActivity(intent);
	}

	/**
	 * Returns RESULT_OK with KEY_RESTART_ACTIVITY set to true, then finishes. If the activity has
	 * no intent, a new one is created, so the result always carries the flag.
	 */
	public static void setActivityRestart(Activity activity) {
		Intent intent = activity.getIntent();
		if (intent == null)
			intent = new Intent();
		intent.putExtra(KEY_RESTART_ACTIVITY, true);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	public void dispose() {
		mActivity = null;
		mContext = null;
		aPreference = null;
		fPreference = null;
	}
	
	public void close() {
		this.dispose();
	}

	/**
	 * On a fragment host below Honeycomb, or with no host at all, the call returns without doing
	 * anything.
	 */
	public void addPreference(PreferenceCategory preference) {
		PreferenceScreen prefScreen = null;
		if (aPreference != null)
			prefScreen = aPreference.getPreferenceScreen();
		else if (fPreference != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				prefScreen = fPreference.getPreferenceScreen();
			else
				return;
		} else
			return;
		prefScreen.addPreference(preference);
	}

	public void removePreference(PreferenceCategory preference) {
		PreferenceScreen prefScreen = null;
		if (aPreference != null)
			prefScreen = aPreference.getPreferenceScreen();
		else if (fPreference != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				prefScreen = fPreference.getPreferenceScreen();
			else
				return;
		} else
			return;
		prefScreen.removePreference(preference);
	}

	/**
	 * Returns null when the key is absent, when no host is set, or when the fragment host runs
	 * below Honeycomb.
	 */
	public Preference findPreference(CharSequence key) {
		Preference preference = null;
		if (aPreference != null)
			preference = aPreference.findPreference(key);
		else if (fPreference != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				preference = fPreference.findPreference(key);
		}
		return preference;
	}

	/**
	 * Keys with no matching preference are skipped. Any change listener already on a preference is
	 * replaced.
	 */
	public void addBackupChangeListener(String... keys) {
		final Preference.OnPreferenceChangeListener prefBackupChangeListener = getPrefBackupChangeListener();
		for (String key : keys) {
			Preference preference = findPreference(key);
			if (preference != null)
				preference.setOnPreferenceChangeListener(prefBackupChangeListener);
		}
	}

	public Preference.OnPreferenceChangeListener getPrefBackupChangeListener() {
		return new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				backupManagerDataChanged();
				// Returning true lets the framework store the new value, while the backup helper
				// is told the data changed.
				return true;
			}
		};
	}

	protected void backupManagerDataChanged() {
		if (backupManager != null)
			backupManager.notifyDataChanged();
	}

	protected void onSaveInstanceState(Bundle outState) {
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	protected String getSummaryTip(String txtTitle, String txtTip) {
		return getTipSummary(txtTitle, txtTip, ResourceIds.tip);
	}

	protected String getSummaryWarning(String txtTitle, String txtTip) {
		return getTipSummary(txtTitle, txtTip, ResourceIds.warning);
	}

	private String getSummaryTip(int titleId, int textId) {
		return getTipSummary(titleId, textId, ResourceIds.tip);
	}

	private String getSummaryWarning(int titleId, int textId) {
		return getTipSummary(titleId, textId, ResourceIds.warning);
	}

	private String getTipSummary(int titleId, int textId, int type) {
		return getTipSummary(mContext.getString(titleId),
				mContext.getString(textId), type);
	}

	/**
	 * Produces three lines: the title, then the label built by StringUtils.withLabel from the tip
	 * or warning resource, then the tip text.
	 */
	private String getTipSummary(String txtTitle, String txtTip, int type) {
		return StringUtils.joinLines(txtTitle,
				StringUtils.joinLines(StringUtils.withLabel(mContext, type), txtTip));
	}
	
	protected void releasePersistableUriPermission(Uri uri, int flags) {
		// Any exception, for example from releasing a grant that is not held, is reported through
		// ShareHelper instead of reaching the caller.
		try {
			//Não precisar manter permissão de acesso ao Uri após sair da Activity.
			if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				mActivity.getContentResolver().releasePersistableUriPermission(uri, flags);
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, mActivity);
		}
	}
	
	protected void releasePersistableUriPermission(String preferenceKey, int flags) {
		releasePersistableUriPermission(getSettingsUri(preferenceKey), flags);
	}

	/**
	 * Releases only the read flag, which matches the grant taken by saveSettingsFolderRead.
	 */
	protected void releasePersistableUriPermissionDocument(String Key_prefTreeDocumentUri) {
		releasePersistableUriPermission(Key_prefTreeDocumentUri,
				Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean openPreference(String preference) {
		Class<?> mClass;
		if (AppUtils.useSimplePreferences(mContext))
			mClass = MainPreferencesBase.class;
		else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				return false;
			mClass = MainPreferencesBaseHeader.class;
		}

		mActivity.startActivityForResult(
				PreferenceBase.getIntentPreference(preference, mContext, mClass),
				RESULT_INTENT_PREFERENCE);
		return true;
	}
	
	/**
	 * Unlike startActivityForResult below, this does not catch exceptions. With neither host
	 * usable, nothing starts.
	 */
	public void startActivity(Intent intent) {
        if (aPreference != null) {
        	aPreference.startActivity(intent);
        } else if (fPreference != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	fPreference.startActivity(intent);
        }
    }

	/**
	 * Starting through the fragment, when that is the host, sends the result back to that fragment
	 * rather than to its activity.
	 */
	public void startActivityForResult(Intent intent, int requestCode) {
		try {
			if (aPreference != null) {
				aPreference.startActivityForResult(intent, requestCode);
			} else if (fPreference != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				fPreference.startActivityForResult(intent, requestCode);
			}
		} catch (Exception exc) {
			ShareHelper.reportActivityException(exc, mActivity);
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
