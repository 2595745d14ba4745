/*
 * Robolectric test of the local congregation settings page: it types a value into each text
 * preference and checks both the stored default-preference value and the shown summary, then adds,
 * edits and deletes one meeting time and checks the summary after each step. The meeting-time
 * steps share one page and must run in this order, because the edit and delete steps work on the
 * single row the add step saved.
 */
package com.service.meetingschedule.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.service.common.DateUtil;
import com.service.common.widgets.EditTextDate;
import com.service.meetingschedule.R;

import com.service.common.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local congregation page. */
@RunWith(RobolectricTestRunner.class)
public class LocalCongregationPreferenceTest {

    @Test
    public void textsAndMeetingTimes() {
        PreferenceActivity page = TestSupport.open("PREFS_LOCALCONGREGATION");

        String[] keys = { "prefLocalCongregationName", "prefLocalCongregationAddress", "prefLocalZoom",
                "prefLocalWatchtowerConductor", "prefLocalResponsibleName" };
        for (String key : keys) {
            TestSupport.tap(page, key);
            TestSupport.enter("Value of " + key);
            // Each typed text must be stored in the default shared preferences under the
            // preference's own key and also appear as that preference's summary.
            assertEquals("Value of " + key, PreferenceManager.getDefaultSharedPreferences(page).getString(key, null));
            assertEquals("Value of " + key, page.findPreference(key).getSummary().toString());
        }

        // empty table: the tap goes straight to a new meeting time, in force since 2020 on Sunday 10:00
        String none = page.getString(R.string.loc_meeting_times_plural);
        assertEquals(none, page.findPreference("prefLocalCongregationMeetingTimes").getSummary().toString());
        TestSupport.tap(page, "prefLocalCongregationMeetingTimes");
        AlertDialog editor = TestSupport.dialog();
        ((EditTextDate) editor.findViewById(R.id.txtDate)).setDate(new DateUtil.DateValue(2020, 0, 1));
        editor.findViewById(R.id.rdoSunday).performClick();
        ((android.widget.EditText) editor.findViewById(R.id.txtHour)).setText("10:00");
        TestSupport.press(AlertDialog.BUTTON_POSITIVE);
        // Index 0 of array_weekDaysLong is taken as Sunday and index 6 as Saturday, so these
        // checks depend on that array's order.
        String sunday = page.getResources().getStringArray(R.array.array_weekDaysLong)[0];
        assertEquals(sunday + " 10:00", page.findPreference("prefLocalCongregationMeetingTimes").getSummary().toString());

        // edit the row: Saturday 18:30
        TestSupport.tap(page, "prefLocalCongregationMeetingTimes");
        // Item 0 is the single row that the add step saved.
        shadowOf(TestSupport.dialog()).clickOnItem(0);
        TestSupport.idle();
        editor = TestSupport.dialog();
        editor.findViewById(R.id.rdoSaturday).performClick();
        ((android.widget.EditText) editor.findViewById(R.id.txtHour)).setText("18:30");
        TestSupport.press(AlertDialog.BUTTON_POSITIVE);
        String saturday = page.getResources().getStringArray(R.array.array_weekDaysLong)[6];
        assertEquals(saturday + " 18:30", page.findPreference("prefLocalCongregationMeetingTimes").getSummary().toString());

        // delete it: neutral button, then confirm
        TestSupport.tap(page, "prefLocalCongregationMeetingTimes");
        shadowOf(TestSupport.dialog()).clickOnItem(0);
        TestSupport.idle();
        TestSupport.press(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button must open a second, confirming dialog; after its positive button
        // removes the row, the summary falls back to the empty-table text.
        assertNotEquals(null, TestSupport.dialog());
        TestSupport.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(none, page.findPreference("prefLocalCongregationMeetingTimes").getSummary().toString());
    }
}
