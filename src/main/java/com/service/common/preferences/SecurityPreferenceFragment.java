/*
 * Inflates the security preferences XML and attaches a SecurityPreference that handles it.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.XmlRes;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SecurityPreferenceFragment extends PreferenceFragmentBase {

	public SecurityPreferenceFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(XmlRes.securityPreferences);
		
		// This must come after addPreferencesFromResource, because the SecurityPreference
		// constructor looks up the inflated preferences by key.
		setPreferenceBase(new SecurityPreference(this));
	}
}
