package com.service.common.preferences;

import android.os.Bundle;

import com.service.common.R;

public class LanguagePreferenceFragment extends PreferenceFragmentBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML must be loaded before LanguagePreference looks up its keys.
		addPreferencesFromResource(R.xml.language_preferences);
		setPreferenceBase(new LanguagePreference(this));
	}
}
