package com.service.common.preferences;

import android.os.Bundle;

import com.service.common.R;

public class LocalBDPreferenceFragment extends PreferenceFragmentBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML must be loaded before LocalBDPreference looks up its keys.
		addPreferencesFromResource(R.xml.local_bd_preferences);
		setPreferenceBase(new LocalBDPreference(this));
	}
}
