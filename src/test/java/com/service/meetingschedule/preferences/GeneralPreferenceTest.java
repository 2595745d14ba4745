/*
 * Robolectric test of the general settings page: the last-name-first flag, the weekly public-talk
 * reminder and its day, and the outlines folder. The page is opened through TestSupport and each
 * setting is changed by tapping it. Effects are checked in DatabaseAdapter, in the default shared
 * preferences, and in the alarm manager shadow.
 */
package com.service.meetingschedule.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.service.common.actionbar.DatabaseAdapter;

import com.service.common.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** The general settings page. */
@RunWith(RobolectricTestRunner.class)
public class GeneralPreferenceTest {

    @Test
    public void lastNameFirstReminderDayAndOutlinesFolder() {
        PreferenceActivity page = TestSupport.open("PREFS_GENERAL");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page);

        // last name first: the lists read the flag through DatabaseAdapter
        boolean before = DatabaseAdapter.isLastNameFirst(page);
        TestSupport.tap(page, "prefConfLastNameFirst");
        assertEquals(!before, DatabaseAdapter.isLastNameFirst(page));

        // reminder: unchecking cancels, checking asks for the day (Monday is the first entry)
        CheckBoxPreference reminder = (CheckBoxPreference) page.findPreference("prefGeralPublictalkReminder1");
        // The first tap expects the box to have been on; unchecking it cancels the reminder.
        TestSupport.tap(page, "prefGeralPublictalkReminder1");
        assertFalse(reminder.isChecked());
        TestSupport.tap(page, "prefGeralPublictalkReminder1");
        // Checking the box opens a day list; item 0 is stored as day 0, but its summary is entry 1
        // of the long week-day names.
        shadowOf(TestSupport.dialog()).clickOnItem(0);
        TestSupport.idle();
        assertTrue(reminder.isChecked());
        assertEquals(0, prefs.getInt("prefGeralPublictalkReminder1Day", -1));
        assertEquals(page.getResources().getStringArray(com.service.meetingschedule.R.array.array_weekDaysLong)[1],
                reminder.getSummaryOn().toString());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) page.getSystemService(Context.ALARM_SERVICE));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.getNextScheduledAlarm().triggerAtTime);
        // Day 0 is expected to give an alarm on the next Monday at 12 o'clock.
        assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
        // The alarm must be in the future and at most 7 × 24 × 3600 × 1000 = 604,800,000 ms away,
        // which is one week.
        assertTrue(at.getTimeInMillis() - System.currentTimeMillis() <= 7L * 24 * 3600 * 1000);
        TestSupport.tap(page, "prefGeralPublictalkReminder1");
        assertFalse(reminder.isChecked());
        // Unchecking again leaves no alarm scheduled at all.
        assertNull(alarms.getNextScheduledAlarm());

        // outlines folder: the picked tree is stored
        TestSupport.tap(page, "prefOutlinesFolder");
        // The picked tree is stored under Key_prefOutlinesUri in the form Uri.toString gives.
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AOutlines");
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), prefs.getString(GeneralPreference.Key_prefOutlinesUri, null));
    }
}
