/*
 * A fragment that inflates preferences_import, then sets a new ImportPreference, built around this
 * fragment, as its preference base.
 */
package com.service.meetingschedule.preferences;

import android.annotation.TargetApi;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

@TargetApi(11)
public class ImportPreferenceFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_import);
		setPreferenceBase(new ImportPreference(this));
	}
}
