/*
 * Sets up the S99 size settings screen, which has one size preference using the base class's click
 * listener. Its summary is filled in when the screen loads. A confirmed reset writes the default
 * size string, tells the base class that backup data changed, and refreshes the summary.
 */
package com.service.meetingschedule.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import app.ui.FormPreferences;

import com.service.common.AppUtils;
import com.service.meetingschedule.R;

public class ExportS99Preference extends FormPreferences {

	public static final String KEY_prefExportS99ConfSizeReports	= "prefExportS99ConfSizeReports";

	public ExportS99Preference(PreferenceActivity PrefActivity) {
		super(PrefActivity);
		LoadPreferences();
	}

	public ExportS99Preference(PreferenceFragment PrefFragment) {
		super(PrefFragment);
		LoadPreferences();
	}

	private void LoadPreferences() {		

		final Preference.OnPreferenceClickListener sizeClickListener = getSizeClickListener();

		((PreferenceScreen) findPreference(KEY_prefExportS99ConfSizeReports)).setOnPreferenceClickListener(sizeClickListener);
		// Shows the stored value in the summary before any click.
		setSummarySize();
		((PreferenceScreen) findPreference("prefExportS99Reset")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Uses the same confirmation title and message as the S89 reset, and cancelling
				// changes nothing.
				new AlertDialog.Builder(mContext)
					.setIcon(AppUtils.getAppIcon(mContext))
					.setTitle(R.string.pdf_prefExportResetTitle)
					.setMessage(R.string.pdf_prefExportResetSummary)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
							// The literal key must match KEY_prefExportS99ConfSizeReports, or the
							// reset would not affect the value shown on this screen.
							editor.putString("prefExportS99ConfSizeReports", mContext.getString(R.string.DefaultS99SizeReports));
							editor.apply();
							backupManagerDataChanged();
							// Runs after apply, so the summary already reflects the restored
							// default.
							setSummarySize();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
				return true;
			}
		});
	}

	/**
	 * Passes the key and its default string resource to the base overload.
	 */
	private void setSummarySize() {
		setSummarySize(PreferenceManager.getDefaultSharedPreferences(mActivity), KEY_prefExportS99ConfSizeReports, R.string.DefaultS99SizeReports);
	}

}
