package com.service.common.preferences;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Base of the settings pages shown as fragments (header layout). It hands results, permission
 * answers and saved state on to the page's PreferenceBase.
 */
@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferenceFragmentBase extends PreferenceFragment {
	private PreferenceBase preferenceBase;
	private Bundle savedState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
	}

	/**
	 * Called by the subclass once its XML is loaded; restores the state saved before.
	 */
	public void setPreferenceBase(PreferenceBase preferenceBase) {
		this.preferenceBase = preferenceBase;
		if (savedState != null)
			preferenceBase.onRestoreInstanceState(savedState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (preferenceBase != null)
			preferenceBase.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (preferenceBase != null)
			preferenceBase.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (preferenceBase != null)
			preferenceBase.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		if (preferenceBase != null)
			preferenceBase.dispose();
		super.onDestroy();
	}
}
