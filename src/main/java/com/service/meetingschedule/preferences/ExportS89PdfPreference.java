/*
 * Sets up the PDF S89 size settings screen. The two size preferences share one click listener from
 * the base class, and their summaries are filled in as soon as the screen loads. A reset entry
 * asks for confirmation first. On OK it writes the default strings back for both keys, tells the
 * base class that backup data changed, and refreshes the summaries so the screen shows the
 * restored values.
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

public class ExportS89PdfPreference extends FormPreferences {

	public static final String KEY_prefExportS89ConfSizeReports	= "prefExportS89ConfSizeReports";
	public static final String KEY_prefExportS89ConfSizeOther	= "prefExportS89ConfSizeOther";

	public ExportS89PdfPreference(PreferenceActivity PrefActivity) {
		super(PrefActivity);
		LoadPreferences();
	}

	public ExportS89PdfPreference(PreferenceFragment PrefFragment) {
		super(PrefFragment);
		LoadPreferences();
	}

	private void LoadPreferences() {		

		// Both size entries share this single listener instance.
		final Preference.OnPreferenceClickListener sizeClickListener = getSizeClickListener();

		((PreferenceScreen) findPreference(KEY_prefExportS89ConfSizeReports)).setOnPreferenceClickListener(sizeClickListener);
		((PreferenceScreen) findPreference(KEY_prefExportS89ConfSizeOther)).setOnPreferenceClickListener(sizeClickListener);
		// Called at load time so the summaries show the stored values before anything is clicked.
		setSummarySize();
		((PreferenceScreen) findPreference("prefExportS89Reset")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The confirmation dialog can be cancelled, and the cancel button has no listener,
				// so dismissing it leaves both values unchanged.
				new AlertDialog.Builder(mContext)
					.setIcon(AppUtils.getAppIcon(mContext))
					.setTitle(R.string.pdf_prefExportResetTitle)
					.setMessage(R.string.pdf_prefExportResetSummary)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
							// These literal keys must match the KEY_ constants above, or the reset
							// would write to keys that no screen reads.
							editor.putString("prefExportS89ConfSizeReports", mContext.getString(R.string.DefaultS89SizeReports));
							editor.putString("prefExportS89ConfSizeOther", mContext.getString(R.string.DefaultS89SizeOther));
							// apply updates the in-memory preferences at once, so the
							// setSummarySize call below already sees the reset values.
							editor.apply();
							backupManagerDataChanged();
							setSummarySize();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	/**
	 * For each size key, passes the key and its default string resource to the base overload,
	 * which produces the summary.
	 */
	private void setSummarySize() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
		setSummarySize(settings, KEY_prefExportS89ConfSizeReports, R.string.DefaultS89SizeReports);
		setSummarySize(settings, KEY_prefExportS89ConfSizeOther, R.string.DefaultS89SizeOther);
	}

}
