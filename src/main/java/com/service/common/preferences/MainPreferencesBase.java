package com.service.common.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.service.common.BaseApplication;
import com.service.common.R;
import com.service.common.XmlRes;

/**
 * Settings on phones. Started without an action it lists the settings pages
 * (PreferenceBase.buildPreferenceScreen); started with an action PREFS_* it shows that page.
 */
@SuppressWarnings("deprecation")
public class MainPreferencesBase extends AppCompatPreferenceActivity {
	private PreferenceBase preference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String action = getIntent().getAction();
		if (action == null) {
			setPreferenceScreen(PreferenceBase.buildPreferenceScreen(
					getPreferenceManager().createPreferenceScreen(this), this, MainPreferencesBase.class));
		} else {
			preference = createPreference(this, action);
			if (preference != null && savedInstanceState != null)
				preference.onRestoreInstanceState(savedInstanceState);
		}
	}

	/**
	 * Loads the page's XML and builds its PreferenceBase; pages of the application come from
	 * BaseApplication.createPreference.
	 */
	static PreferenceBase createPreference(PreferenceActivity activity, String action) {
		switch (action) {
			case PreferenceBase.ACTION_PREFS_LANGUAGES:
				activity.addPreferencesFromResource(R.xml.language_preferences);
				return new LanguagePreference(activity);
			case PreferenceBase.ACTION_PREFS_ONLINEBD:
				activity.addPreferencesFromResource(R.xml.online_bd_preferences);
				return new OnlineBDPreference(activity);
			case PreferenceBase.ACTION_PREFS_LOCALBD:
				activity.addPreferencesFromResource(R.xml.local_bd_preferences);
				return new LocalBDPreference(activity);
			case PreferenceBase.ACTION_PREFS_SECURITY:
				activity.addPreferencesFromResource(XmlRes.securityPreferences);
				return new SecurityPreference(activity);
			case PreferenceBase.ACTION_PREFS_ABOUT:
				activity.addPreferencesFromResource(XmlRes.aboutPreferences);
				return new AboutPreference(activity);
			default:
				return ((BaseApplication) activity.getApplicationContext()).createPreference(activity, action);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PreferenceBase.RESULT_INTENT_PREFERENCE) {
			// A page that asks for a restart passes it on to the screen that opened the settings.
			if (resultCode == RESULT_OK && data != null && data.getBooleanExtra(PreferenceBase.KEY_RESTART_ACTIVITY, false))
				PreferenceBase.setActivityRestart(this);
		} else if (preference != null) {
			preference.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (preference != null)
			preference.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (preference != null)
			preference.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		if (preference != null)
			preference.dispose();
		super.onDestroy();
	}
}
