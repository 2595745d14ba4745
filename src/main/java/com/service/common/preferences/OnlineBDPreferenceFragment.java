package com.service.common.preferences;

import android.os.Bundle;

import com.service.common.R;

public class OnlineBDPreferenceFragment extends PreferenceFragmentBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML must be loaded before OnlineBDPreference looks up its keys.
		addPreferencesFromResource(R.xml.online_bd_preferences);
		setPreferenceBase(new OnlineBDPreference(this));
	}
}
