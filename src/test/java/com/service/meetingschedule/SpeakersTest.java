/*
 * Exercises the speaker list, detail and editor screens and the congregation settings dialogs
 * against a real database. Speakers and talks are seeded through StudentsTest helpers and addTalk,
 * and screens are then driven through menus, pickers and dialogs. The result intents or SQL rows
 * are checked, with the talk picker and speaker picker returned through receiveResult. The static
 * helpers addTalk, detail, openCongregations and chooseCongregation are shared, and
 * PublicTalksTest uses addTalk too.
 */
package com.service.meetingschedule;

import static com.service.meetingschedule.StudentsTest.addPerson;
import static com.service.meetingschedule.StudentsTest.assertSharedXlsx;
import static com.service.meetingschedule.StudentsTest.menu;
import static com.service.meetingschedule.StudentsTest.query;
import static com.service.meetingschedule.StudentsTest.rowName;
import static com.service.meetingschedule.StudentsTest.rows;
import static com.service.common.TestSupport.settle;
import static com.service.common.TestSupport.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Spinner;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.service.common.CursorListFragment;
import com.service.common.DateUtil;
import com.service.common.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The speaker screens. */
@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {

    @Test
    public void listSearchAndCongregationPicker() {
        addPerson("Carl", "Dunn", 1, null);
        long eli = addPerson("Eli", "Fox", 1, null);
        SpeakerListActivity list = Robolectric.buildActivity(SpeakerListActivity.class, new Intent()).setup().get();
        settle();
        // Both people were added with the flag that makes them speakers, so both are listed.
        assertEquals(2, rows(list).getCount());
        SearchView search = (SearchView) menu(list).findItem(R.id.searchMenuId).getActionView();
        search.setQuery("Eli", false);
        settle();
        assertEquals(1, rows(list).getCount());
        assertEquals("Eli Fox", rowName(rows(list), 0));

        // the congregation page of the general settings (request 1025)
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), SpeakerListActivity.class)
                .putExtra("ForMultiSelection", true).putExtra("IdParent", 7L);
        SpeakerListActivity picker = Robolectric.buildActivity(SpeakerListActivity.class, pick).setup().get();
        settle();
        ListView listView = picker.findViewById(android.R.id.list);
        // The sort order isn't assumed here: the row checked is whichever of the first two holds
        // "Eli Fox", offset by the header count.
        listView.setItemChecked(listView.getHeaderViewsCount() + ("Eli Fox".equals(rowName(rows(picker), 0)) ? 0 : 1), true);
        picker.findViewById(R.id.fab).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(String.valueOf(eli), shadowOf(picker).getResultIntent().getStringExtra("ListIds"));
        // IdParent 7 from the request comes back with the selection, so the caller knows which
        // congregation to assign.
        assertEquals(7L, shadowOf(picker).getResultIntent().getLongExtra("IdParent", 0));
    }

    @Test
    public void listFiltersByCongregationSortsAndOpensTheProfile() {
        ContentValues north = new ContentValues();
        north.put("Name", "North");
        north.put("Favorite", 1);
        long carl = addPerson("Carl", "Dunn", 1, null);
        // Eli is put into North, a favorite congregation, while Carl has no congregation.
        addPerson("Eli", "Fox", 1, StudentsTest.db().insert("congregation", null, north));
        // Carl is marked as a favorite, which is expected to carry over as the Favorite extra when
        // his profile opens.
        StudentsTest.db().execSQL("UPDATE students SET Favorite=1 WHERE _id=" + carl);
        SpeakerListActivity list = Robolectric.buildActivity(SpeakerListActivity.class, new Intent()).setup().get();
        settle();
        list.groups.selectPosition(3);   // all, local, other congregations, North
        settle();
        assertEquals(1, rows(list).getCount());
        assertEquals("Eli Fox", rowName(rows(list), 0));
        list.groups.selectPosition(1);
        settle();
        assertEquals("Carl Dunn", rowName(rows(list), 0));

        shadowOf(list).clickMenuItem(5);   // by congregation, with a header row each
        settle();
        // The four rows are the two speakers, each under its own header row, so Carl's row sits at
        // 3.
        assertEquals(4, rows(list).getCount());
        assertEquals("North", ((Cursor) rows(list).getItem(0)).getString(((Cursor) rows(list).getItem(0)).getColumnIndex("Congregation")));
        assertEquals("Eli Fox", rowName(rows(list), 1));

        // clickRow adds the header count, so 3 is the adapter position of Carl's row.
        ScheduleTests.clickRow((CursorListFragment) list.getSupportFragmentManager().findFragmentById(R.id.container), 3);
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(SpeakerDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(carl, open.getLongExtra("_id", 0));
        assertEquals(1, open.getIntExtra("Favorite", 0));
    }

    static long addTalk(int number, String title) {
        ContentValues v = new ContentValues();
        v.put("Number", number);
        v.put("Title", title);
        v.put("Disabled", 0);
        // Inserts an enabled talk straight into the table and returns its row id.
        return StudentsTest.db().insert("publictalks", null, v);
    }

    static Intent detail(long id, String fullName) {
        // Favorite is always sent as 0, so the detail screen starts unfavorited.
        return new Intent(RuntimeEnvironment.getApplication(), SpeakerDetailActivity.class)
                .putExtra("_id", id).putExtra("FullName", fullName).putExtra("Favorite", 0);
    }

    @Test
    public void detailFavoriteTalksAndDelete() {
        long carl = addPerson("Carl", "Dunn", 1, null);
        long talk = addTalk(912, "Nine twelve");
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false).withDefaultLimit();
        DateUtil.DateValue next = DateUtil.now();
        // The assignment is a week ahead, so it appears on the speaker's assignments tab.
        next.addDays(7);
        db.insertPublicTalkAssignment(db.buildTalkInvitationValues(next, talk, null, carl, null, 0, 1, 0, 0, 0, 0, 0, 0, null));
        db.close();
        SpeakerDetailActivity speaker = Robolectric.buildActivity(SpeakerDetailActivity.class, detail(carl, "Carl Dunn")).setup().get();
        settle();
        assertEquals("Carl", ((android.widget.TextView) speaker.findViewById(R.id.txtFirstName)).getText().toString());

        shadowOf(speaker).clickMenuItem(R.id.menu_favorite);
        // The favorite menu item writes the flag straight to the students row.
        assertEquals(1, query("SELECT Favorite FROM students WHERE _id=" + carl).getInt(0));

        // tab 1: the fab picks talks for the speaker
        ((androidx.viewpager.widget.ViewPager) speaker.findViewById(R.id.container)).setCurrentItem(1);
        settle();
        speaker.findViewById(R.id.fab).performClick();
        Intent pick = shadowOf(speaker).getNextStartedActivityForResult().intent;
        assertEquals(PublicTalkListActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(speaker).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("ListIds", String.valueOf(talk)));
        settle();
        // ListTalks records the talk's number, 912, not its row id, and a link row goes into
        // publictalks_speakers.
        assertEquals("912", query("SELECT ListTalks FROM students WHERE _id=" + carl).getString(0));
        assertEquals(1, query("SELECT * FROM publictalks_speakers WHERE idStudent=" + carl).getCount());

        // tab 2: the speaker's public-talk assignments
        ((androidx.viewpager.widget.ViewPager) speaker.findViewById(R.id.container)).setCurrentItem(2);
        settle();
        PublicTalkListFragment assignments = (PublicTalkListFragment) speaker.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":2");
        assertEquals("Nine twelve", ScheduleTests.rowText(assignments, 0, R.id.txtTitle));

        shadowOf(speaker).clickMenuItem(R.id.com_menu_delete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, query("SELECT * FROM students WHERE _id=" + carl).getCount());
    }

    @Test
    public void detailStatusLinesNameTheStatus() {
        long carl = addPerson("Carl", "Dunn", 1, null);
        // Every status flag is set at once, so each status line should show.
        StudentsTest.db().execSQL("UPDATE students SET Disabled=1, Pioneer=1, Chairman=1, Visiting=1, Symposium=1 WHERE _id=" + carl);
        SpeakerDetailActivity speaker = Robolectric.buildActivity(SpeakerDetailActivity.class, detail(carl, "Carl Dunn")).setup().get();
        settle();
        int[][] lines = {{R.id.txtDisabled, R.string.com_disabled}, {R.id.txtPioneer, R.string.loc_Pioneer},
                {R.id.txtChairman, R.string.loc_chairman}, {R.id.txtVisiting, R.string.loc_Speaker_visiting},
                {R.id.txtSymposium, R.string.loc_Symposium_do}};
        // Each pair is a view and its expected string: the view must be visible and show that
        // text.
        for (int[] line : lines) {
            TextView view = speaker.findViewById(line[0]);
            assertEquals(android.view.View.VISIBLE, view.getVisibility());
            assertEquals(speaker.getString(line[1]), view.getText().toString());
        }
    }

    @Test
    public void addSpeakerPresetsTheSpeakersCongregation() {
        ContentValues north = new ContentValues();
        north.put("Name", "North");
        long congregation = StudentsTest.db().insert("congregation", null, north);
        long carl = addPerson("Carl", "Dunn", 1, congregation);
        SpeakerDetailActivity speaker = Robolectric.buildActivity(SpeakerDetailActivity.class, detail(carl, "Carl Dunn")).setup().get();
        settle();
        shadowOf(speaker).clickMenuItem(R.id.com_menu_add);
        Intent add = shadowOf(speaker).getNextStartedActivityForResult().intent;
        assertEquals(SpeakerDetailSave.class.getName(), add.getComponent().getClassName());
        // Adding from a speaker's page passes that speaker's congregation on to the new editor.
        assertEquals(congregation, add.getLongExtra("idCongregation", 0));
    }

    @Test
    public void newSpeakerInNewCongregation() {
        SpeakerDetailSave editor = Robolectric.buildActivity(SpeakerDetailSave.class, new Intent()).setup().get();
        settle();
        Spinner congregations = editor.findViewById(R.id.spinnerBox);
        int last = congregations.getCount() - 1;
        // The last spinner entry has id -2, and choosing it opens the new-congregation name dialog
        // instead of picking a congregation.
        assertEquals(-2L, congregations.getItemIdAtPosition(last));
        congregations.setSelection(last);
        settle();
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(com.service.common.IdRes.name_edit)).setText("North");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        ((EditText) editor.findViewById(R.id.txtFirstName)).setText("Dan");
        ((EditText) editor.findViewById(R.id.txtLastName)).setText("Gray");
        ((RatingBar) editor.findViewById(R.id.ratingBar)).setRating(3.5f);
        shadowOf(editor).clickMenuItem(R.id.com_menu_save);
        assertTrue(editor.isFinishing());
        Cursor c = query("SELECT congregation.Name, students.SexMF, students._id, students.Rating FROM students JOIN congregation ON students.idCongregation = congregation._id WHERE FirstName='Dan'");
        assertEquals("North", c.getString(0));
        // SexMF is 1 even though the editor never set it.
        assertEquals(1, c.getInt(1));

        // the rating (7 of 10, "B") is stored and shown on the speaker's page
        assertEquals(7, c.getInt(3));
        SpeakerDetailActivity speaker = Robolectric.buildActivity(SpeakerDetailActivity.class, detail(c.getLong(2), "Dan Gray")).setup().get();
        settle();
        assertTrue(((TextView) speaker.findViewById(R.id.txtRating)).getText().toString().endsWith(" B"));
    }

    @Test
    public void listAndTalksSheetExports() {
        long carl = addPerson("Carl", "Dunn", 1, null);
        addTalk(912, "Nine twelve");
        ContentValues talks = new ContentValues();
        talks.put("ListTalks", "912");
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false).withDefaultLimit();
        // Giving Carl a talk list makes the talks export include him.
        db.updateSpeaker(carl, talks);
        db.close();
        SpeakerListActivity list = Robolectric.buildActivity(SpeakerListActivity.class, new Intent()).setup().get();
        settle();
        shadowOf(list).clickMenuItem(R.id.menu_share_complete);
        assertSharedXlsx(TestSupport.waitFor(() -> shadowOf(list).getNextStartedActivity()));

        shadowOf(list).clickMenuItem(R.id.menu_share_talks);
        // Each export waits for its own share intent, because both are written in the background.
        assertSharedXlsx(TestSupport.waitFor(() -> shadowOf(list).getNextStartedActivity()));
    }

    /** Opens the congregation list of the general settings as its row does. */
    static void openCongregations(PreferenceActivity page) {
        // The row is tapped by its preference key, just as a user would open it.
        TestSupport.tap(page, "prefConfCongregation");
        settle();
    }

    static void chooseCongregation(long id) {
        AlertDialog list = dialog();
        int position = 0;
        while (list.getListView().getAdapter().getItemId(position) != id) position++;
        shadowOf(list).clickOnItem(position);
        settle();
    }

    @Test
    public void congregationsAddRenameAssignAndDelete() {
        long eli = addPerson("Eli", "Fox", 1, null);
        PreferenceActivity page = TestSupport.open("PREFS_GENERAL");
        openCongregations(page);
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        ((EditText) dialog().findViewById(com.service.common.IdRes.name_edit)).setText("North");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Cursor north = query("SELECT _id, Favorite FROM congregation WHERE Name='North'");
        // A congregation created in this dialog is stored with Favorite set to 1.
        assertEquals(1, north.getInt(1));
        long id = north.getLong(0);

        // rename, and move a speaker into it through the speaker picker (request 1025)
        openCongregations(page);
        chooseCongregation(id);
        ((EditText) dialog().findViewById(com.service.common.IdRes.name_edit)).setText("South");
        // The search button starts the speaker picker for this congregation while the rename
        // dialog stays open.
        dialog().findViewById(com.service.common.IdRes.search_button).performClick();
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(SpeakerListActivity.class.getName(), pick.getComponent().getClassName());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, query("SELECT * FROM congregation WHERE Name='South'").getCount());
        // The picker's result, with Eli's id and the congregation as IdParent, moves Eli into the
        // congregation.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("ListIds", String.valueOf(eli)).putExtra("IdParent", id));
        settle();
        assertEquals(id, query("SELECT idCongregation FROM students WHERE _id=" + eli).getLong(0));

        openCongregations(page);
        chooseCongregation(id);
        // The neutral button asks to delete, and the positive button that follows confirms it.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, query("SELECT * FROM congregation WHERE _id=" + id).getCount());
    }
}
