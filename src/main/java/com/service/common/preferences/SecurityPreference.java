/*
 * Drives the security screen: a PIN check box, which enables or disables the fingerprint, timeout
 * and reset-PIN settings, and the reset-data category. Turning the PIN, fingerprint or reset-PIN
 * option on does not change the box at once. It launches AuthenticationActivity with an operation
 * extra and a request code. onActivityResult then ticks the box only when the result is RESULT_OK.
 * The timeout summary and its index are rewritten from the list's value on load and on each
 * change, and every accepted change notifies the backup helper.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import app.share.ShareHelper;
import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.ResourceIds;
import com.service.common.security.AuthenticationActivity;
import com.service.common.security.FingerprintHelper;

public class SecurityPreference extends PreferenceBase {

	private CheckBoxPreference prefSecurityPin;
	private CheckBoxPreference prefSecurityFingerprint;
	private ListPreference prefSecurityTimeout;
	private CheckBoxPreference prefDataResetPin;
	private PreferenceCategory prefDataReset;
	
	public static final String Key_prefSecurityPin = "prefSecurityPin";
	private static final String Key_prefSecurityFingerprint = "prefSecurityFingerprint";
	private static final String Key_prefSecurityTimeout = "prefSecurityTimeout";
	public static final String Key_prefSecurityTimeoutIndex = "prefSecurityTimeoutIndex";

	public static final String Key_prefDataReset = "prefDataReset";
	public static final String Key_prefDataResetPin = "prefDataResetPin";
	
	/**
	 * Request codes for the AuthenticationActivity launches. onActivityResult tells the outcomes
	 * apart by these values.
	 */
	private static final int DEFINE_PIN = 2;
	private static final int REMOVE_PIN = 3;
	private static final int ENABLED_FINGERPRINT = 4;
	private static final int DEFINE_RESETPIN = 5;

	public SecurityPreference(PreferenceActivity prefActivity) {
		super(prefActivity);

		LoadPreferences();
	}
	
	public SecurityPreference(PreferenceFragment prefActivity) {
		super(prefActivity);

		LoadPreferences();
	}
	
	/**
	 * Every preference looked up here must exist in the loaded XML. A missing one leaves a null
	 * field, which the calls that follow dereference.
	 */
	private void LoadPreferences() {
		prefSecurityPin = (CheckBoxPreference) findPreference(Key_prefSecurityPin);
		prefSecurityFingerprint = (CheckBoxPreference) findPreference(Key_prefSecurityFingerprint);
		prefSecurityTimeout = (ListPreference) findPreference(Key_prefSecurityTimeout);
		prefDataResetPin = (CheckBoxPreference) findPreference(Key_prefDataResetPin);
		prefDataReset = (PreferenceCategory) findPreference(Key_prefDataReset);
		
        // The eleven labels replace the list's entries, so index i of the list's entry values must
        // line up with index i here for the summary to match.
        String[] times = new String[] {
				mContext.getResources().getString(ResourceIds.timeoutShortFormat, 1),
				mContext.getResources().getString(ResourceIds.timeoutShortFormat, 15),
				mContext.getResources().getString(ResourceIds.timeoutShortFormat, 30),
				mContext.getResources().getString(ResourceIds.timeoutShortFormat, 60),
				mContext.getResources().getString(ResourceIds.timeoutLongFormat, 2),
				mContext.getResources().getString(ResourceIds.timeoutLongFormat, 3),
				mContext.getResources().getString(ResourceIds.timeoutLongFormat, 5),
				mContext.getResources().getString(ResourceIds.timeoutLongFormat, 10),
				mContext.getResources().getString(ResourceIds.timeoutLongFormat, 15),
				mContext.getResources().getString(ResourceIds.timeoutLongFormat, 30),
				mContext.getResources().getString(ResourceIds.timeoutLongFormat, 60)};
		
		prefSecurityTimeout.setEntries(times);
		
		// Runs on load, so the stored index and the summary reflect the current value even before
		// the user changes it.
		setSummarySecurityTimeout();
		
		prefSecurityTimeout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setSummarySecurityTimeout((String) newValue);
				backupManagerDataChanged();
				return true;
			}
		});
		
		// The check box and the enabled state of the dependent settings are set from whether a PIN
		// actually exists, not from the stored check-box value.
		if (AuthenticationActivity.hasSecurityPin(mContext)) {
			prefSecurityPin.setChecked(true);
			setEnabledPreferenceSecurity(true);
		}
		else {
			prefSecurityPin.setChecked(false);
			setEnabledPreferenceSecurity(false);
		}
		
		prefDataResetPin.setChecked(AuthenticationActivity.hasResetPin(mContext));
		
		prefSecurityPin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Intent request;
				
				if (newValue.equals(true)) {
					request = new Intent(mActivity, AuthenticationActivity.class);
					request.putExtra("operation", AuthenticationActivity.AuthMode.DefinePin.ordinal());
					startActivityForResult(request, DEFINE_PIN);
				} else {
					request = new Intent(mActivity, AuthenticationActivity.class);
					request.putExtra("operation", AuthenticationActivity.AuthMode.RemovePin.ordinal());
					startActivityForResult(request, REMOVE_PIN);
				}
			
				// Returning false keeps the box unchanged. It changes only when onActivityResult
				// gets RESULT_OK for DEFINE_PIN or REMOVE_PIN.
				return false;
			}
		});
		
		if (IsFingerPrintAvailable()) {
			prefSecurityFingerprint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Intent request;

					if (newValue.equals(true)) {
						request = new Intent(mActivity, AuthenticationActivity.class);
						request.putExtra("operation", AuthenticationActivity.AuthMode.ConfirmOperation.ordinal());
						startActivityForResult(request, ENABLED_FINGERPRINT);
					} else {
						backupManagerDataChanged();
						// Turning fingerprint off needs no authentication, so the change is
						// accepted at once. Only turning it on goes through ConfirmOperation.
						return true;
					}

					return false;
				}
            });
        }
        else {
            // Without fingerprint support, the option is removed from the "prefSecurity" category
            // instead of being left disabled.
            Preference pref = findPreference(Key_prefSecurityFingerprint);
            PreferenceCategory category = (PreferenceCategory) findPreference("prefSecurity");
            category.removePreference(pref);
        }
		
		prefDataResetPin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.equals(true)) {
					new AlertDialog.Builder(mContext)
					.setTitle(ResourceIds.warning)
					.setIcon(AppUtils.getAppIcon(mContext))
					.setMessage(StringUtils.joinLinesResources(mContext,
							ResourceIds.resetPinWarning,
							ResourceIds.resetPinQuestion))
        			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent requestSecurityPrefs = new Intent(mActivity, AuthenticationActivity.class);
							requestSecurityPrefs.putExtra("operation", AuthenticationActivity.AuthMode.DefineResetPin.ordinal());
							startActivityForResult(requestSecurityPrefs, DEFINE_RESETPIN);
						}
        			})
        			.setNegativeButton(android.R.string.cancel, null)
        			.show();
					
					// The dialog is shown and the change is refused. The box is ticked later, only
					// if DEFINE_RESETPIN returns RESULT_OK.
					return false;
				}
				
				// Unticking clears the reset data at once and accepts the change.
				AuthenticationActivity.clearResetPrefs(mContext);
				backupManagerDataChanged();
				return true;
			}
		});
	}
	
	/**
	 * The reset-data category is added to or removed from the screen as a whole, while the three
	 * other settings are only enabled or disabled.
	 */
	private void setEnabledPreferenceSecurity(boolean value) {
		prefSecurityFingerprint.setEnabled(value);
		prefSecurityTimeout.setEnabled(value);

		prefDataResetPin.setEnabled(value);

		if (value)
			addPreference(prefDataReset);
		else
			removePreference(prefDataReset);
	}
	
	private void setSummarySecurityTimeout() {
		setSummarySecurityTimeout(prefSecurityTimeout.getValue());
	}
	
	private void setSummarySecurityTimeout(String value) {
		int i = prefSecurityTimeout.findIndexOfValue(value);
		// Unknown value falls back to the third entry
		if (i == -1)
			i = 2;
		
		// Saves the index rather than the value. For example, a value not found in the list
		// becomes index 2, so the stored index is 2 and the summary is the third label, the short
		// format filled with 30.
		saveSettings(Key_prefSecurityTimeoutIndex, i);
		
		prefSecurityTimeout.setSummary(prefSecurityTimeout.getEntries()[i]);
	}

	/**
	 * Reads the boolean the fingerprint check box stores under its key. It is false when nothing
	 * has been stored.
	 */
	public static boolean GetFingerprintEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Key_prefSecurityFingerprint, false);
	}
	
	/**
	 * Below Android M, and when FingerprintHelper throws, this gives false, which removes the
	 * fingerprint option from the screen.
	 */
	private boolean IsFingerPrintAvailable() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				FingerprintHelper fingerprintHelper = new FingerprintHelper(mContext.getSystemService(FingerprintManager.class), null, null, null);
				
				return fingerprintHelper.isFingerprintAvailable();
			}
		} catch (Exception exc) {
			ShareHelper.reportActivityException(exc, mActivity);
		}
		
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK)
		{
			try {
				switch (requestCode) {
				case DEFINE_PIN:
					prefSecurityPin.setChecked(true);
					setEnabledPreferenceSecurity(true);
					break;
				case REMOVE_PIN:
					prefSecurityPin.setChecked(false);
					setEnabledPreferenceSecurity(false);
					break;
				case ENABLED_FINGERPRINT:
					prefSecurityFingerprint.setChecked(true);
					break;
				case DEFINE_RESETPIN:
					prefDataResetPin.setChecked(true);
					break;
				default:
					// An unknown request code returns here, so the backup helper is not notified.
					return;
				}
				
				backupManagerDataChanged();
			} catch (Exception exc) {
				ShareHelper.reportActivityException(exc, mActivity);
			}
		}
	}
}
