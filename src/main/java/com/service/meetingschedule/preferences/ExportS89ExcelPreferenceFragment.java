package com.service.meetingschedule.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

/**
 * PreferenceFragment exists only from Honeycomb on.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExportS89ExcelPreferenceFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML must be loaded before ExportS89ExcelPreference is built, because its constructor
		// looks preferences up by key.
		addPreferencesFromResource(R.xml.preferences_export_s89_excel);
		setPreferenceBase(new ExportS89ExcelPreference(this));
	}

}
