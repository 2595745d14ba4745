/*
 * Drives the ScheduleActivity wizard for midweek meetings. It moves through a month page and week
 * pages, then checks the parts it keeps in memory, what survives recreation, what it imports from
 * a CSV served over HTTP, and what it writes on OK. The helpers start, tab, addPart and next carry
 * each test: start opens the wizard with MidWeek set, and next clicks Next and settles. tab finds
 * a page's fragment by its selected tab, so the view comes from the fragment currently attached.
 * Several tests seed the "schedule" preferences with Year and Month before the activity starts,
 * because the wizard opens the month after the stored one.
 */
package com.service.meetingschedule;

import static com.service.common.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.service.common.DateUtil;
import com.service.common.TabStateFragment;

import com.service.common.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Preparing a month's parts in the wizard. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {

    /**
     * The wizard is started with the MidWeek extra set to true, and it is settled before the
     * controller is handed back.
     */
    private static ActivityController<ScheduleActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class).putExtra("MidWeek", true);
        ActivityController<ScheduleActivity> controller = Robolectric.buildActivity(ScheduleActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** The pager's fragment of the tab: 0 the month, 1..5 the weeks. */
    private static Fragment tab(ScheduleActivity activity, int tabId) {
        // The fragments are searched each time they're needed, because the pager can rebuild them
        // and earlier references may then point to detached views.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TabStateFragment && ((TabStateFragment) f).selectedTab == tabId) return f;
        }
        // Failing loudly here makes a missing page an assertion error rather than a null view
        // further on.
        throw new AssertionError("no tab " + tabId);
    }

    /**
     * Adds one part to the week view. The radio button picks the kind and studyPoint fills the
     * study point field before the dialog is accepted.
     */
    private static void addPart(View week, int radio, String studyPoint) {
        week.findViewById(R.id.btnAdd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(radio)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.txtStudyPoint)).setText(studyPoint);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The dialog must have closed, which shows the part was accepted and not rejected by the
        // dialog.
        assertFalse(dialog.isShowing());
    }

    private static void next(ScheduleActivity activity) {
        activity.findViewById(R.id.btnNext).performClick();
        settle();
    }

    @Test
    public void preparesMonthAndStoresParts() {
        ScheduleActivity activity = start().get();
        // the month: back and forth, then week 1 gets two parts and the meeting day is Thursday
        ScheduleFragment header = ((ScheduleFragment) tab(activity, 0));
        TextView month = header.getView().findViewById(R.id.txtMonth);
        String shown = month.getText().toString();
        header.getView().findViewById(R.id.btnMonthNext).performClick();
        header.getView().findViewById(R.id.btnMonthPrevious).performClick();
        // Going one month forward and then one back must bring back the text first shown.
        assertEquals(shown, month.getText().toString());
        ((Spinner) header.getView().findViewById(R.id.spinMeetingDay)).setSelection(3);
        settle();
        next(activity);
        View week1 = tab(activity, 1).getView();
        addPart(week1, R.id.rdoBibleReading, "5");
        addPart(week1, R.id.rdoInitialCall, "7");
        ((EditText) week1.findViewById(R.id.txtAuxiliary)).setText("1");
        // getClassDay(1) holds the parts entered for week 1, and the auxiliary class count is not
        // counted among them.
        assertEquals(2, activity.getClassDay(1).entries.size());

        // on to the last week, then back to the month page: its view is rebuilt
        while (activity.findViewById(R.id.btnOk).getVisibility() != View.VISIBLE) next(activity);
        // Previous is clicked while it is visible, which leads back to tab 0.
        while (activity.findViewById(R.id.btnPrevious).getVisibility() == View.VISIBLE) {
            activity.findViewById(R.id.btnPrevious).performClick();
            settle();
        }
        // After the round trip the month page fragment is looked up again rather than reused.
        header = (ScheduleFragment) tab(activity, 0);
        header.getView().findViewById(R.id.btnMonthNext).performClick();
        header.getView().findViewById(R.id.btnMonthPrevious).performClick();
        assertEquals(shown, ((TextView) header.getView().findViewById(R.id.txtMonth)).getText().toString());
        while (activity.findViewById(R.id.btnOk).getVisibility() != View.VISIBLE) next(activity);

        activity.findViewById(R.id.btnOk).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // each part once per hall (main hall and one auxiliary class), on the Thursday of the
        // month's first week (the week of its first Monday)
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("bks").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Sorting by Assignment and then Hall makes the first row the Bible reading in hall 0.
        Cursor c = db.rawQuery("SELECT Assignment, StudyPoint, Hall, Year, Month, Day FROM assignments ORDER BY Assignment, Hall", null);
        // There are four rows because each of the two parts is stored for hall 0 and for the one
        // auxiliary class.
        assertEquals(4, c.getCount());
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        assertEquals(5, c.getInt(1));
        assertEquals(0, c.getInt(2));
        SharedPreferences sp = activity.getSharedPreferences("schedule", Context.MODE_PRIVATE);
        // The Year and Month the wizard stored are rebuilt as day 1 of that month, then moved
        // forward to the next Thursday to get the expected meeting date.
        DateUtil.DateValue saved = new DateUtil.DateValue(sp.getInt("Year", 0), sp.getInt("Month", 0), 1);
        saved.nextWeekday(DateUtil.DateValue.DayOfWeek.thursday);
        assertEquals(saved.month, c.getInt(4));
        assertEquals(saved.day, c.getInt(5));
        // Spinner position 3 is stored as MeetingIndex.
        assertEquals(3, sp.getInt("MeetingIndex", 0));
        c.close();
        db.close();
    }

    @Test
    public void keepsPartsAndMeetingDayAcrossRecreation() {
        ActivityController<ScheduleActivity> controller = start();
        ScheduleActivity activity = controller.get();
        ((Spinner) ((ScheduleFragment) tab(activity, 0)).getView().findViewById(R.id.spinMeetingDay)).setSelection(2);
        settle();
        next(activity);
        View week1 = tab(activity, 1).getView();
        addPart(week1, R.id.rdoBibleReading, "5");
        addPart(week1, R.id.rdoTalk, "9");
        // deleting the first part leaves one whose position differs from its add index
        ((android.view.ViewGroup) week1.findViewById(R.id.viewAssignments)).getChildAt(0)
                .findViewById(R.id.mainLayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button of the part's dialog deletes it, which leaves the talk first in the
        // list.
        settle();
        // The third part added now sits at position 1 of the list, though it was added third.
        addPart(week1, R.id.rdoBibleStudy, "12");

        // Recreation rebuilds the activity, so the parts have to survive through saved state.
        controller.recreate();
        settle();
        activity = controller.get();
        ScheduleActivity.ClassDay day = activity.getClassDay(1);
        // The two remaining parts are the talk with study point 9 and the part of assignment type
        // 6.
        assertEquals(2, day.entries.size());
        assertEquals("9", String.valueOf(day.entries.get(0).studyPoint));
        assertEquals(6, day.entries.get(1).assignmentType);
        while (activity.findViewById(R.id.btnOk).getVisibility() != View.VISIBLE) next(activity);
        activity.findViewById(R.id.btnOk).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(2, activity.getSharedPreferences("schedule", Context.MODE_PRIVATE).getInt("MeetingIndex", 0));
    }

    /** The month's parts read from the spreadsheet online (the Sheets stand-in server). */
    @Test
    public void importsPartsFromSpreadsheet() throws Exception {
        // The local server serves files from this folder, so the sheet's CSV is written where the
        // server maps the sheet request.
        java.io.File folder = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "standin");
        java.io.File sheet = new java.io.File(folder, "sheets/YOUR_SPREADSHEET_ID.csv");
        sheet.getParentFile().mkdirs();
        // title, headings, then a week a row from the schedule start in A3: B the reading's study
        // point, then (kind, study point or V for a video) pairs
        java.nio.file.Files.write(sheet.toPath(), ("Midweek schedule\nWeek,Reading,Part,Point\n"
                + "27/07/2026,1,C,1\n,5,C,7,R,V,E,12,D,9\n,6,R,8\n,7\n,8\n,9\n").getBytes());
        com.google.standin.StandInServer server = com.google.standin.StandInServer.start(folder, 0);
        try {
            android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("prefServerRootUrl", server.getRootUrl()).commit();
            RuntimeEnvironment.getApplication().getSharedPreferences("schedule", Context.MODE_PRIVATE).edit()
                    .putInt("Year", 2026).putInt("Month", 6).commit();
            ScheduleActivity activity = start().get();
            ((CheckBox) tab(activity, 0).getView().findViewById(R.id.chkDownload)).setChecked(true);
            activity.findViewById(R.id.btnNext).performClick();
            // August 2026: week 1 (from Monday 3 Aug) is row 4, the row after the one of 27 Jul
            TestSupport.waitFor(() -> activity.getClassDay(1).entries.size() == 5);
            settle();
            java.util.List<WeekFragment.Assignment> parts = activity.getClassDay(1).entries;
            // The reading comes first with type 1 and point 5, then C as type 2; the R pair is the
            // video, then E as type 6 and D as type 7.
            assertEquals(1, parts.get(0).assignmentType);
            assertEquals(5, parts.get(0).studyPoint);
            assertEquals(2, parts.get(1).assignmentType);
            assertTrue(parts.get(2).video);
            assertEquals(6, parts.get(3).assignmentType);
            assertEquals(7, parts.get(4).assignmentType);
            assertEquals(5, ((android.view.ViewGroup) tab(activity, 1).getView().findViewById(R.id.viewAssignments)).getChildCount());
            // Week 2 comes from row 5 (",6,R,8"), so its second part has study point 8.
            assertEquals(8, activity.getClassDay(2).entries.get(1).studyPoint);
            // Week 5 comes from the last row, ",9", so its reading has study point 9.
            assertEquals(9, activity.getClassDay(5).entries.get(0).studyPoint);
        } finally {
            // The server is stopped in finally, so a failed assertion doesn't leave it running.
            server.stop();
        }
    }

    @Test
    public void specialWeekDisablesItsOwnWeek() {
        // the wizard opens the month after the stored one: August 2026, weeks from Monday 3 Aug
        RuntimeEnvironment.getApplication().getSharedPreferences("schedule", Context.MODE_PRIVATE).edit()
                .putInt("Year", 2026).putInt("Month", 6).commit();
        // The activity exists only to open the database before the wizard starts.
        Activity host = Robolectric.buildActivity(Activity.class).get();
        MeetingScheduleDatabase db = ScheduleTests.database(host);
        // DateValue(2026, 7, 12) is 12 Aug, since months are zero-based. It falls in the week of
        // 10 to 16 Aug, the second week counting from Monday 3 Aug, so class day 2 gets week type
        // 3.
        db.insertSpecialWeek(db.buildWeekTypeValues(new DateUtil.DateValue(2026, 7, 12), 3, null));
        db.closeHelper();

        ScheduleActivity activity = start().get();
        assertEquals(3, activity.getClassDay(2).weekType);
        assertFalse(activity.getClassDay(2).hasAssignments);
        // The next week, class day 3, keeps its parts.
        assertTrue(activity.getClassDay(3).hasAssignments);
        next(activity);
        next(activity);
        // After two Next clicks the wizard is on week 2, where adding parts is disabled.
        assertFalse(tab(activity, 2).getView().findViewById(R.id.btnAdd).isEnabled());
        next(activity);
        assertTrue(tab(activity, 3).getView().findViewById(R.id.btnAdd).isEnabled());
    }
}
