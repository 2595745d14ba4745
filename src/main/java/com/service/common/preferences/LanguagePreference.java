package com.service.common.preferences;

import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import app.share.StringUtils;

import com.service.common.BaseApplication;

import java.util.Calendar;

/**
 * Language and date settings (PREFS_LANGUAGES): the app language, the date format and the first
 * day of the week. A new language restarts the calling screen.
 */
@SuppressWarnings("deprecation")
public class LanguagePreference extends PreferenceBase {
	public static final String Key_prefConflanguage = "prefConflanguage";
	public static final String Key_prefDateFormat = "prefDateFormat";
	public static final String Key_prefDateFirstDay = "prefDateFirstDay";

	public LanguagePreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public LanguagePreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	private void LoadPreferences() {
		BaseApplication application = (BaseApplication) mContext.getApplicationContext();
		ListPreference language = (ListPreference) findPreference(Key_prefConflanguage);
		// The application gives the language names and codes (getBackupVersion/getMinVersion).
		language.setEntries(application.getBackupVersion());
		language.setEntryValues(application.getMinVersion());
		language.setSummary(language.getEntry());
		language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				backupManagerDataChanged();
				setActivityRestart(mActivity);
				return true;
			}
		});

		ListPreference dateFormat = (ListPreference) findPreference(Key_prefDateFormat);
		dateFormat.setSummary(dateFormat.getEntry());
		dateFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference list = (ListPreference) preference;
				list.setSummary(list.getEntries()[list.findIndexOfValue((String) newValue)]);
				backupManagerDataChanged();
				return true;
			}
		});

		ListPreference firstDay = (ListPreference) findPreference(Key_prefDateFirstDay);
		firstDay.setValue(String.valueOf(getFirstDayOfWeek(mContext)));
		firstDay.setSummary(firstDay.getEntry());
		firstDay.setEnabled(FirstDayOfWeekAvailable());
		firstDay.setOnPreferenceChangeListener(dateFormat.getOnPreferenceChangeListener());
	}

	/**
	 * The chosen date pattern, or null for the system format.
	 */
	public static String getDateFormatPattern(Context context) {
		String pattern = PreferenceManager.getDefaultSharedPreferences(context).getString(Key_prefDateFormat, "");
		return StringUtils.isEmpty(pattern) ? null : pattern;
	}

	/**
	 * The order of day ('d'), month ('M') and year ('y') in the date format.
	 */
	public static char[] getDateFormatOrder(Context context) {
		String pattern = getDateFormatPattern(context);
		if (pattern == null)
			return android.text.format.DateFormat.getDateFormatOrder(context);
		StringBuilder order = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			if ((ch == 'd' || ch == 'M' || ch == 'y') && order.indexOf(String.valueOf(ch)) < 0)
				order.append(ch);
		}
		return order.toString().toCharArray();
	}

	/**
	 * DatePicker.setFirstDayOfWeek exists from API 21.
	 */
	public static boolean FirstDayOfWeekAvailable() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * A Calendar day (Calendar.SUNDAY ...); the locale's first day when none was chosen.
	 */
	public static int getFirstDayOfWeek(Context context) {
		String day = PreferenceManager.getDefaultSharedPreferences(context).getString(Key_prefDateFirstDay, "");
		return StringUtils.isEmpty(day) ? Calendar.getInstance().getFirstDayOfWeek() : Integer.parseInt(day);
	}
}
