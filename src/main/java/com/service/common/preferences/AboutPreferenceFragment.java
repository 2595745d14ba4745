/*
 * Inflates the About preference XML first, then attaches an AboutPreference, which needs those
 * preferences to exist when it looks them up.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Bundle;

import com.service.common.XmlRes;

@TargetApi(11)
public class AboutPreferenceFragment extends PreferenceFragmentBase {
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(XmlRes.aboutPreferences);
		this.setPreferenceBase(new AboutPreference(this));
	}
}
