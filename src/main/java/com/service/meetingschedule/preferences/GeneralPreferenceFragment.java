/*
 * A fragment that inflates preferences_general before attaching a GeneralPreference, so its
 * findPreference calls find the inflated entries.
 */
package com.service.meetingschedule.preferences;

import android.annotation.TargetApi;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

@TargetApi(11)
public class GeneralPreferenceFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_general);
		setPreferenceBase(new GeneralPreference(this));
	}
}
