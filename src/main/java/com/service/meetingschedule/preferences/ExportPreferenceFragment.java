/*
 * Loads the export preference XML first and only then attaches an ExportPreference, whose
 * constructor looks the items up at once.
 */
package com.service.meetingschedule.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExportPreferenceFragment extends PreferenceFragmentBase
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_export);
        setPreferenceBase(new ExportPreference(this));
    }
}
