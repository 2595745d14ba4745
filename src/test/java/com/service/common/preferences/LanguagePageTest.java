/*
 * Opens the languages page and changes three list preferences through their change listeners,
 * checking the effect of date format, first weekday and language. A language change finishes the
 * page with RESULT_OK and the restart flag, so the caller can recreate itself.
 */
package com.service.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.service.common.DateUtil;
import com.service.common.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The languages page: a new language restarts the caller; date format and first weekday apply. */
@RunWith(RobolectricTestRunner.class)
public class LanguagePageTest {

    @Test
    public void languageRestartsDateFormatAndFirstDayApply() {
        PreferenceActivity page = TestSupport.open(PreferenceBase.ACTION_PREFS_LANGUAGES);

        ListPreference format = (ListPreference) page.findPreference("prefDateFormat");
        // No format has been chosen yet, so no pattern is stored.
        assertEquals(null, LanguagePreference.getDateFormatPattern(page));
        change(format, "yyyy-MM-dd");
        assertEquals("yyyy-MM-dd", DateUtil.getDateFormat(page).toPattern());
        // The order string lists the year, month and day fields in the order they occur in
        // yyyy-MM-dd.
        assertEquals("yMd", new String(LanguagePreference.getDateFormatOrder(page)));

        // The value is stored as the Calendar constant in string form.
        change((ListPreference) page.findPreference("prefDateFirstDay"), String.valueOf(Calendar.MONDAY));
        assertEquals(Calendar.MONDAY, LanguagePreference.getFirstDayOfWeek(page));

        ListPreference language = (ListPreference) page.findPreference("prefConflanguage");
        // More than one entry is needed so that index 1 exists.
        assertTrue(language.getEntries().length > 1);
        change(language, language.getEntryValues()[1].toString());
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(shadowOf(page).getResultIntent().getBooleanExtra(PreferenceBase.KEY_RESTART_ACTIVITY, false));
    }

    /** As the list dialog does: the listener, then the value. */
    private static void change(ListPreference preference, String value) {
        // setValue runs only if the listener accepts, so a refused change leaves the stored value
        // untouched.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value))
            preference.setValue(value);
    }
}
