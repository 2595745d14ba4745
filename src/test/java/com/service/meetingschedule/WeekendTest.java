/*
 * Robolectric tests of the weekend part of the schedule: the home, elsewhere and visit lists, the
 * talk editor, the month and year views, the three exports and the weekly public-talk reminder.
 * Each test seeds talk assignments through MeetingScheduleDatabase with addTalk, then opens
 * MainActivity on the weekend page with weekend() and drives it through menu items and started
 * activities. Results are read back from the list fragment's rows, from exported sheets, from the
 * notification and alarm shadows, or straight from the "bks" database file. Every database helper
 * opened here is closed before the activities read the same data.
 */
package com.service.meetingschedule;

import static com.service.common.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.service.common.DateUtil;
import com.service.common.actionbar.GroupAdapter;
import com.service.common.file.FileUtils;
import com.service.common.widgets.EditTextDate;

import com.service.common.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/** The weekend schedule, its editor, its exports and the weekly reminder. */
@RunWith(RobolectricTestRunner.class)
public class WeekendTest {

    /** Talk 12, "Love", given on the date by Carl Dean (of another congregation when elsewhere). */
    private static long addTalk(DateUtil.DateValue date, boolean elsewhere) {
        // A bare activity that is built but never set up is enough as a context for opening the
        // schedule database.
        Activity host = Robolectric.buildActivity(Activity.class).get();
        MeetingScheduleDatabase db = ScheduleTests.database(host);
        // the talk list comes with the numbers; the title is typed in
        long talkId = db.findPublicTalkId(12);
        db.updatePublicTalk(talkId, db.buildTalkValues(12, "Love", 0, null));
        long speaker = db.findStudentIdByName("Carl Dean");
        // An id of 0 is taken to mean no student has that name, so a second addTalk call in one
        // test reuses the same Carl Dean rather than adding another.
        if (speaker == 0) {
            speaker = db.insertSpeaker(db.buildPersonValuesSimple("Carl", "Dean", null, null, true, 0, 0, 0, 0, 0, 0, 1,
                    100, 3, new DateUtil.DateValue(), new DateUtil.DateValue(), 0, 0, null, null, null));
        }
        // Each elsewhere call inserts a new "North" congregation; 0 leaves the assignment without
        // a congregation, which puts it in the home list.
        long congregation = elsewhere ? db.insertCongregation("North", 1) : 0;
        // The notes "Bring notes" give rowWith and the edit test a unique text to find this
        // assignment's row by.
        long id = db.insertPublicTalkAssignment(db.buildTalkInvitationValues(date, talkId, null, speaker, null, 0, 1, 0, 0, 0,
                congregation, 0, 0, "Bring notes"));
        // The helper is closed so that MainActivity, opened afterwards, reads the committed rows
        // through its own helper.
        db.closeHelper();
        return id;
    }

    /**
     * Day 15 of the current month falls inside the month shown at start, and adding 7 days gives
     * day 22, which is still in that month.
     */
    private static DateUtil.DateValue fifteenth() {
        DateUtil.DateValue day = DateUtil.now();
        day.day = 15;
        return day;
    }

    /**
     * The activity is set up and left to settle before the weekend drawer item is chosen, then
     * settled again so the new list fragment is in place.
     */
    private static MainActivity weekend() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.onDrawerItemSelected(new GroupAdapter.GroupItem(MainActivity.WEEKEND, ""));
        settle();
        return main;
    }

    private static AssignmentListFragment2 list(MainActivity main) {
        // Whatever fragment sits in main_container is cast, so this holds only while a schedule
        // list is shown there.
        return (AssignmentListFragment2) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * Gives the first row with a positive item id whose view with the given id contains the text,
     * or -1 if none does; rows whose id is 0 or below are skipped.
     */
    private static int rowWith(AssignmentListFragment2 list, int id, String text) {
        ListAdapter rows = ScheduleTests.rows(list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemId(i) > 0 && ScheduleTests.rowText(list, i, id).contains(text)) return i;
        }
        return -1;
    }

    /** The list in another mode, chosen from the launcher's menu. */
    private static AssignmentListFragment2 show(MainActivity main, int filterItem) {
        // The settle lets the filtered list replace the one in the container before it is fetched.
        shadowOf(main).clickMenuItem(filterItem);
        settle();
        return list(main);
    }

    @Test
    public void listsHomeTalksTalksElsewhereAndVisits() {
        // One home talk on the 15th and one elsewhere talk on the 22nd, both given by the same
        // Carl Dean.
        addTalk(fifteenth(), false);
        DateUtil.DateValue later = fifteenth();
        later.addDays(7);
        addTalk(later, true);
        MainActivity main = weekend();
        AssignmentListFragment2 list = list(main);
        // The row is matched on the "title (number)" form and its speaker cell is then checked on
        // that same row.
        int home = rowWith(list, R.id.txtTalk, "Love (12)");
        assertTrue(home >= 0);
        assertEquals("Carl Dean", ScheduleTests.rowText(list, home, R.id.txtSpeaker));
        assertTrue(rowWith(list, R.id.txtNotes, "Bring notes") >= 0);

        // talks given elsewhere by the local speakers
        AssignmentListFragment2 elsewhere = show(main, R.id.main_filter_elsewhere);
        assertTrue(rowWith(elsewhere, R.id.txtTalk, "Love (12)") >= 0);

        // circuit overseer visits
        Activity host = Robolectric.buildActivity(Activity.class).get();
        MeetingScheduleDatabase db = ScheduleTests.database(host);
        // A special week of type 1 named "Visit" on the 15th should give the visits filter at
        // least one row.
        db.insertSpecialWeek(db.buildWeekTypeValues(fifteenth(), 1, "Visit"));
        db.closeHelper();
        AssignmentListFragment2 visits = show(main, R.id.main_filter_visits);
        assertTrue(ScheduleTests.rows(visits).getCount() > 0);
    }

    @Test
    public void addsAndEditsPublicTalkAssignment() {
        // Carl Dean's congregation is set on his student row, while the assignment itself keeps no
        // congregation.
        addTalk(fifteenth(), false);
        // Carl Dean visits from North: his talks here stay in the home list
        Activity host = Robolectric.buildActivity(Activity.class).get();
        MeetingScheduleDatabase visiting = ScheduleTests.database(host);
        ContentValues north = new ContentValues();
        north.put("idCongregation", visiting.insertCongregation("North", 1));
        visiting.updateStudent(visiting.findStudentIdByName("Carl Dean"), north);
        visiting.closeHelper();
        MainActivity main = weekend();
        // The new-talk menu starts the editor; the started intent is kept and later passed back to
        // receiveResult so MainActivity can match the result to its request.
        shadowOf(main).clickMenuItem(R.id.main_menu_new);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SpeakerAssignmentDetailSave save = Robolectric.buildActivity(SpeakerAssignmentDetailSave.class, intent).setup().get();
        DateUtil.DateValue next = fifteenth();
        next.addDays(7);
        ((EditTextDate) save.findViewById(R.id.txtDate)).setDate(next);
        ((EditText) save.findViewById(R.id.txtNumber)).setText("12");
        ((EditText) save.findViewById(R.id.txtSpeaker)).setText("Carl Dean");
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        // A finishing editor shows that the save was accepted.
        assertTrue(save.isFinishing());
        // Robolectric does not deliver results between activities, so the editor's result intent
        // is handed to MainActivity by hand.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(save).getResultIntent());
        settle();
        AssignmentListFragment2 list = list(main);

        // edit the first talk from its row
        ScheduleTests.clickRow(list, rowWith(list, R.id.txtNotes, "Bring notes"));
        intent = shadowOf(main).getNextStartedActivity();
        save = Robolectric.buildActivity(SpeakerAssignmentDetailSave.class, intent).setup().get();
        assertEquals("Carl Dean", ((EditText) save.findViewById(R.id.txtSpeaker)).getText().toString());
        ((EditText) save.findViewById(R.id.TxtNotes)).setText("Projector");
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(save).getResultIntent());
        settle();
        assertTrue(rowWith(list, R.id.txtNotes, "Projector") >= 0);

        // The database file is opened read-only, so the check sees only what the app wrote.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("bks").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT count(*) FROM publictalks_assignments WHERE idTalk IS NOT NULL AND idStudent IS NOT NULL"
                + " AND idCongregation IS NULL", null);
        c.moveToFirst();
        // Two rows: one from addTalk and one from the editor. A third row would mean the edit
        // inserted a copy instead of updating, and a non-null idCongregation would mean the
        // speaker's congregation was copied onto the assignment.
        assertEquals(2, c.getInt(0));
        c.close();
        db.close();
    }

    @Test
    public void monthAndYearStartOnTheirFirstDay() {
        // the month shows the same weeks at the start as after previous then next
        MainActivity main = weekend();
        // The week count of the starting month is compared with the count after stepping back one
        // month and forward again.
        int weeks = ScheduleTests.rows(list(main)).getCount();
        shadowOf(main).clickMenuItem(R.id.main_menu_previous);
        shadowOf(main).clickMenuItem(R.id.main_menu_next);
        settle();
        assertEquals(weeks, ScheduleTests.rows(list(main)).getCount());

        // the year shows every month, from January on
        AssignmentListFragment2 year = show(main, R.id.main_menu_year);
        // The label of the first day of month 0 of this year must appear as a header in the year
        // view.
        String january = new DateUtil.DateValue(DateUtil.now().year, 0, 1).getMonthYearLabel(main);
        boolean listed = false;
        for (int i = 0; i < ScheduleTests.rows(year).getCount(); i++) {
            // The flag is or-ed across all rows, so any header that matches is enough.
            listed |= january.equals(ScheduleTests.rowText(year, i, R.id.txtHeader));
        }
        assertTrue(listed);
    }

    @Test
    public void exportsCalendarTableAndSymposium() throws Exception {
        // install hands back a callable that yields the exported file, which awaitSheet reads into
        // text.
        Callable<File> exported = TestSupport.MediaFiles.install();
        addTalk(fifteenth(), false);
        DateUtil.DateValue later = fifteenth();
        later.addDays(7);
        addTalk(later, true);
        MainActivity main = weekend();
        shadowOf(main).clickMenuItem(R.id.main_menu_export);
        String calendar = ScheduleTests.awaitSheet(exported);
        // The whole sheet text is the assertion message, so a failure shows what was exported.
        assertTrue(calendar, calendar.contains("Love|") && calendar.contains("Carl Dean|"));

        // The file count is taken before each export so the lambda returns null until a new file
        // appears, and the earlier export is not read again.
        int before = TestSupport.MediaFiles.files.size();
        show(main, R.id.main_filter_elsewhere).startExport(FileUtils.ShareType.Export);
        String table = ScheduleTests.awaitSheet(() -> TestSupport.MediaFiles.files.size() > before ? exported.call() : null);
        assertTrue(table, table.contains("North") && table.contains("Love"));

        int before2 = TestSupport.MediaFiles.files.size();
        show(main, R.id.main_filter_symposium).startExport(FileUtils.ShareType.Export);
        String symposium = ScheduleTests.awaitSheet(() -> TestSupport.MediaFiles.files.size() > before2 ? exported.call() : null);
        // "12 |" looks for the talk number followed by the cell separator in the symposium sheet.
        assertTrue(symposium, symposium.contains("Love") && symposium.contains("12 |"));
    }

    @Test
    public void weeklyReminderSnoozeAndTap() {
        Context context = RuntimeEnvironment.getApplication();
        // The talk is dated today so that this week's reminder finds an assignment.
        addTalk(DateUtil.now(), false);
        // The receiver is called directly with the notify action instead of waiting for an alarm
        // to fire.
        new AlarmReceiver().onReceive(context, new Intent("com.service.reminder1.notify"));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = null;
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // Only the notification whose text is the speaker's name counts as the reminder; any
            // others are ignored.
            if ("Carl Dean".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) reminder = n;
        }
        assertNotNull(reminder);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // After notifying, exactly one alarm is scheduled: the weekly one.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // snooze: a day later this reminder again, and the weekly alarm stays
        Intent delay = shadowOf(reminder.actions[0].actionIntent).getSavedIntent();
        new AlarmReceiver().onReceive(context, delay);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());

        // tap: the assignment opens in its editor
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        // The content intent is flagged with isReminder, and opening the editor with it loads the
        // same assignment.
        assertTrue(tap.getBooleanExtra("isReminder", false));
        SpeakerAssignmentDetailSave save = Robolectric.buildActivity(SpeakerAssignmentDetailSave.class, tap).setup().get();
        assertEquals("Carl Dean", ((EditText) save.findViewById(R.id.txtSpeaker)).getText().toString());
    }
}
