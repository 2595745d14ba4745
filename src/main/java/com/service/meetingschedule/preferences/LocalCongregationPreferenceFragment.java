/*
 * Loads the local congregation preference XML, then attaches a LocalCongregationPreference. The
 * loading must come first, because that constructor looks up every screen by key.
 */
package com.service.meetingschedule.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.meetingschedule.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LocalCongregationPreferenceFragment extends PreferenceFragmentBase
{	  @SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.preferences_localcongregation);
	    setPreferenceBase(new LocalCongregationPreference(this));
	}
}
