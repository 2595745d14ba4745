/*
 * Fragment that loads the S89 PDF export preference XML and attaches an ExportS89PdfPreference to
 * it.
 */
package com.service.meetingschedule.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExportS89PdfPreferenceFragment extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded before the preference object is built, because its constructor looks up keys that
		// must already be in the hierarchy.
		addPreferencesFromResource(R.xml.preferences_export_s89_pdf);
		setPreferenceBase(new ExportS89PdfPreference(this));
	}

}
