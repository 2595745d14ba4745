package com.service.common.preferences;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;

import com.service.common.BaseApplication;
import com.service.common.R;

import java.util.List;

/**
 * Settings on large screens: the headers on the left, each page a PreferenceFragmentBase on the
 * right. The headers come in the order of PreferenceBase.buildPreferenceScreen.
 */
@SuppressWarnings("deprecation")
public class MainPreferencesBaseHeader extends AppCompatPreferenceActivity {

	@Override
	public void onBuildHeaders(List<Header> target) {
		BaseApplication application = (BaseApplication) getApplicationContext();
		addHeader(target, PreferenceBase.ACTION_PREFS_LANGUAGES, R.string.com_prefLanguageCategory_2);
		application.loadHeaders(target, this);
		addHeader(target, PreferenceBase.ACTION_PREFS_ONLINEBD, R.string.com_prefDBOnlineCategory_2);
		addHeader(target, PreferenceBase.ACTION_PREFS_LOCALBD, R.string.com_prefDBLocalCategory);
		application.addHeaders(target);
		addHeader(target, PreferenceBase.ACTION_PREFS_SECURITY, R.string.com_security);
		addHeader(target, PreferenceBase.ACTION_PREFS_ABOUT, R.string.com_PrefAboutCategory_2);
	}

	private void addHeader(List<Header> target, String action, int titleRes) {
		Header header = new Header();
		header.fragment = getPreferenceFragmentName(action, this);
		header.titleRes = titleRes;
		target.add(header);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return true;
	}

	/**
	 * The fragment class shown for a settings action; the application names its own pages
	 * (BaseApplication.transformKey).
	 */
	public static String getPreferenceFragmentName(String action, Context context) {
		switch (action) {
			case PreferenceBase.ACTION_PREFS_LANGUAGES:
				return LanguagePreferenceFragment.class.getName();
			case PreferenceBase.ACTION_PREFS_ONLINEBD:
				return OnlineBDPreferenceFragment.class.getName();
			case PreferenceBase.ACTION_PREFS_LOCALBD:
				return LocalBDPreferenceFragment.class.getName();
			case PreferenceBase.ACTION_PREFS_SECURITY:
				return SecurityPreferenceFragment.class.getName();
			case PreferenceBase.ACTION_PREFS_ABOUT:
				return AboutPreferenceFragment.class.getName();
			default:
				return ((BaseApplication) context.getApplicationContext()).transformKey(action);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PreferenceBase.RESULT_INTENT_PREFERENCE && resultCode == RESULT_OK && data != null
				&& data.getBooleanExtra(PreferenceBase.KEY_RESTART_ACTIVITY, false))
			PreferenceBase.setActivityRestart(this);
	}
}
