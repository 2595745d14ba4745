/*
 * Exercises the student list, profile and editor screens against the app's database "bks" under
 * Robolectric. The helpers create that database, insert students straight into the students table,
 * and read list rows through the FullName column of the cursor behind the ListFragment in
 * R.id.container. The tests drive the activities through menu ids, spinners, search views, tabs
 * and started intents. They check the outcome on screen, or with raw SQL on the students, family
 * and assignments tables. Tests that need the profile and editor features first turn on the three
 * profile preferences with setProfiles.
 */
package com.service.meetingschedule;

import static com.service.common.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import androidx.appcompat.widget.SwitchCompat;

import com.service.common.CursorListFragment;
import com.service.common.DateUtil;
import com.service.common.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

/** The student screens. */
@RunWith(RobolectricTestRunner.class)
public class StudentsTest {

    /** The app's database "bks", created as on first start. */
    static SQLiteDatabase db() {
        // Opening and closing a MeetingScheduleDatabase first makes the file and its tables exist,
        // so the plain open by path that follows finds them. Flag 0 opens it read-write. Each call
        // opens a new connection.
        new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), true).withDefaultLimit().close();
        return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("bks").getPath(), null, 0);
    }

    static Cursor query(String sql) {
        Cursor c = db().rawQuery(sql, null);
        // The cursor is moved to its first row so callers can read columns straight away. Where a
        // test expects no rows, it only calls getCount.
        c.moveToFirst();
        return c;
    }

    /** A student as the editor stores one; idCongregation null is the local congregation. */
    static long addPerson(String first, String last, int male, Long idCongregation) {
        // Fills the columns a saved student carries. Status follows sex: addPerson("Ann", "Lee",
        // 0, null) stores SexMF 0 and Status 2, while a male student gets Status 3. A null
        // idCongregation is stored as SQL NULL.
        ContentValues v = new ContentValues();
        v.put("FirstName", first);
        v.put("LastName", last);
        v.put("SexMF", male);
        v.put("Disabled", 0);
        v.put("Status", male == 1 ? 3 : 2);
        v.put("Approved", 1);
        v.put("BibleReading", 1);
        v.put("Frequency", 100);
        v.put("idCongregation", idCongregation);
        SQLiteDatabase db = db();
        try {
            // Returns the new row id, which the tests pass as the _id extra or compare with stored
            // ids. The finally block closes the connection even when the insert throws.
            return db.insert("students", null, v);
        } finally {
            db.close();
        }
    }

    static android.view.Menu menu(Activity activity) {
        // The list screens put their menu on the toolbar, so items such as the search view are
        // looked up on the toolbar's own menu.
        return ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static ListAdapter rows(FragmentActivity activity) {
        // The cast holds only while the container hosts a ListFragment. Both the list activity and
        // the picker do.
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getListAdapter();
    }

    static String rowName(ListAdapter rows, int position) {
        // Each adapter item is the cursor moved to that row. rowName on the first row of the
        // default list gives "Ann Lee".
        Cursor c = (Cursor) rows.getItem(position);
        return c.getString(c.getColumnIndex("FullName"));
    }

    @Test
    public void listSearchSortAndFamilyPicker() {
        long ann = addPerson("Ann", "Lee", 0, null);
        long bob = addPerson("Bob", "Kay", 1, null);
        StudentListActivity list = Robolectric.buildActivity(StudentListActivity.class, new Intent()).setup().get();
        settle();
        assertEquals(2, rows(list).getCount());
        assertEquals("Ann Lee", rowName(rows(list), 0));

        // Menu id 12 sorts by last name, so Kay now comes before Lee, while the default order had
        // Ann Lee first.
        shadowOf(list).clickMenuItem(12);   // sort by last name
        settle();
        assertEquals("Bob Kay", rowName(rows(list), 0));

        // Group position 3 lists the sisters. Only Ann has SexMF 0, so one row remains. Position 0
        // undoes the filter before the search.
        list.groups.selectPosition(3);   // the sisters
        settle();
        assertEquals(1, rows(list).getCount());
        assertEquals("Ann Lee", rowName(rows(list), 0));
        list.groups.selectPosition(0);
        settle();

        SearchView search = (SearchView) menu(list).findItem(R.id.searchMenuId).getActionView();
        search.setQuery("Ann", false);
        settle();
        assertEquals(1, rows(list).getCount());

        // the family picker of StudentDetailSaveActivity (request 184)
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), StudentListActivity.class)
                .putExtra("ForMultiSelection", true).putExtra("idStudent", ann).putExtra("FullName", "Ann Lee")
                .putExtra(StudentListFragment.KEY_FILTER_PARENT, false).putExtra(StudentListFragment.KEY_EDITING_MODE, true);
        StudentListActivity picker = Robolectric.buildActivity(StudentListActivity.class, pick).setup().get();
        settle();
        ListView listView = picker.findViewById(android.R.id.list);
        assertEquals(1, rows(picker).getCount());   // Ann herself is not offered
        // ListView positions count header views, so the first data row is at
        // getHeaderViewsCount().
        listView.setItemChecked(listView.getHeaderViewsCount(), true);
        picker.findViewById(R.id.fab).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The fab returns the checked ids as the string extra ListIds. With only Bob checked, it
        // is his id alone.
        assertEquals(String.valueOf(bob), shadowOf(picker).getResultIntent().getStringExtra("ListIds"));
    }

    @Test
    public void listRowOpensTheProfile() {
        long ann = addPerson("Ann", "Lee", 0, null);
        StudentListActivity list = Robolectric.buildActivity(StudentListActivity.class, new Intent()).setup().get();
        settle();
        ScheduleTests.clickRow((CursorListFragment) list.getSupportFragmentManager().findFragmentById(R.id.container), 0);
        // A row tap opens the profile for a result, with the row's id in the _id extra.
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(StudentDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ann, open.getLongExtra("_id", 0));
    }

    @Test
    public void disabledStudentListedUnderDisabledEntryAndEnabledAgain() {
        setProfiles();
        long ann = addPerson("Ann", "Lee", 0, null);
        addPerson("Bob", "Kay", 1, null);
        // Disabled is set directly in the table, so the list opens with only Bob.
        db().execSQL("UPDATE students SET Disabled=1 WHERE _id=" + ann);
        StudentListActivity list = Robolectric.buildActivity(StudentListActivity.class, new Intent()).setup().get();
        settle();
        assertEquals(1, rows(list).getCount());
        // The last group entry lists the disabled students. The choice is kept, so the second list
        // activity opens on it with Ann as row 0.
        list.groups.selectPosition(list.groups.itemCount() - 1);   // the disabled students, kept for the next start
        settle();
        assertEquals(1, rows(list).getCount());
        StudentListActivity again = Robolectric.buildActivity(StudentListActivity.class, new Intent()).setup().get();
        settle();
        ScheduleTests.clickRow((CursorListFragment) again.getSupportFragmentManager().findFragmentById(R.id.container), 0);
        StudentDetailActivity profile = Robolectric.buildActivity(StudentDetailActivity.class,
                shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
        settle();
        android.widget.TextView disabled = profile.findViewById(R.id.txtDisabled);
        assertEquals(View.VISIBLE, disabled.getVisibility());
        assertEquals(profile.getString(R.string.com_disabled), disabled.getText().toString());

        // enabled again in the editor
        profile.findViewById(R.id.fab).performClick();
        StudentDetailSaveActivity editor = Robolectric.buildActivity(StudentDetailSaveActivity.class,
                shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
        settle();
        ((android.widget.CheckBox) editor.findViewById(R.id.chkDisabled)).setChecked(false);
        shadowOf(editor).clickMenuItem(R.id.com_menu_save);
        // The saved value is read right after the save click, with no settle between them, and
        // must already be 0.
        assertEquals(0, query("SELECT Disabled FROM students WHERE _id=" + ann).getInt(0));

        // Back on the first list activity, the sisters group shows Ann again once she is enabled.
        list.groups.selectPosition(3);   // the sisters: enabled ones again
        settle();
        assertEquals("Ann Lee", rowName(rows(list), 0));
    }

    /** A shared spreadsheet: an xlsx stream sent through ACTION_SEND. */
    static void assertSharedXlsx(Intent send) {
        // Checks three things on the shared intent: the ACTION_SEND action, a MIME type containing
        // "spreadsheet", and a non-null EXTRA_STREAM.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getType().contains("spreadsheet"));
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    static void setProfiles() {
        // commit writes the three flags to the "meeting" preferences synchronously, so activities
        // built afterwards read them as true.
        RuntimeEnvironment.getApplication().getSharedPreferences("meeting", Context.MODE_PRIVATE).edit()
                .putBoolean("PROFILE_LMMO", true).putBoolean("PROFILE_CBE", true).putBoolean("PROFILE_PTC", true).commit();
    }

    /** With every profile set, the profile of Ann Lee (ann) with one part this week. */
    private static StudentDetailActivity profileWithPart(long ann) {
        setProfiles();
        MeetingScheduleDatabase data = new MeetingScheduleDatabase(RuntimeEnvironment.getApplication(), false).withDefaultLimit();
        // Stores one assignment for "Ann Lee" dated now. Her history tab later shows it as a Bible
        // reading with study point "(5)".
        data.saveAssignment("Ann Lee", null, DateUtil.now(), 5, 1, null, 0, 0, 0, null);
        data.close();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), StudentDetailActivity.class)
                .putExtra("_id", ann).putExtra("FullName", "Ann Lee").putExtra("Favorite", 0);
        StudentDetailActivity profile = Robolectric.buildActivity(StudentDetailActivity.class, open).setup().get();
        settle();
        return profile;
    }

    @Test
    public void listSharedAsXlsx() {
        addPerson("Ann", "Lee", 0, null);
        StudentListActivity list = Robolectric.buildActivity(StudentListActivity.class, new Intent()).setup().get();
        settle();
        shadowOf(list).clickMenuItem(R.id.menu_share_complete);
        // The shared intent is taken through TestSupport.waitFor rather than read once after the
        // click.
        assertSharedXlsx(TestSupport.waitFor(() -> shadowOf(list).getNextStartedActivity()));
    }

    @Test
    public void profileShowsAndSharesStudent() throws Exception {
        long ann = addPerson("Ann", "Lee", 0, null);
        StudentDetailActivity profile = profileWithPart(ann);
        assertEquals("Ann", ((android.widget.TextView) profile.findViewById(R.id.txtFirstName)).getText().toString());
        assertEquals(profile.getString(R.string.loc_BibleReading),
                ((android.widget.TextView) profile.findViewById(R.id.txtBibleReading)).getText().toString());

        shadowOf(profile).clickMenuItem(R.id.menu_share_complete);
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The text is read from the intent wrapped in the chooser's EXTRA_INTENT. If there is
        // none, it is read from the started intent itself.
        assertTrue((send == null ? chooser : send).getStringExtra(Intent.EXTRA_TEXT).contains("Lee"));

        profile.findViewById(R.id.fab).performClick();
        assertEquals(StudentDetailSaveActivity.class.getName(),
                shadowOf(profile).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // tab 1: her assignment history, exported as a spreadsheet
        ((androidx.viewpager.widget.ViewPager) profile.findViewById(R.id.container)).setCurrentItem(1);
        settle();
        // Pager pages are found by the tag "android:switcher:<container id>:<position>", which
        // FragmentPagerAdapter gives them. Position 1 is the history tab.
        AssignmentListFragment history = (AssignmentListFragment) profile.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":1");
        assertEquals(1, ScheduleTests.rows(history).getCount());
        assertEquals(profile.getString(R.string.loc_BibleReading), ScheduleTests.rowText(history, 0, R.id.txtAssignment));
        assertEquals("(5)", ScheduleTests.rowText(history, 0, R.id.txtStudyPoint));
        // Installed before the export click so that the written sheet can be read back.
        Callable<File> exported = TestSupport.MediaFiles.install();
        shadowOf(profile).clickMenuItem(R.id.com_menu_export);
        String sheet = ScheduleTests.awaitSheet(exported);
        assertTrue(sheet, sheet.contains(profile.getString(R.string.loc_BibleReading)));
    }

    @Test
    public void familyLinkAddedOnSaveAndRemoved() {
        setProfiles();
        long ann = addPerson("Ann", "Lee", 0, null);
        long bob = addPerson("Bob", "Kay", 1, null);
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), StudentDetailSaveActivity.class)
                .putExtras(MeetingScheduleUtil.loadStudentBundle(ann, RuntimeEnvironment.getApplication()));
        StudentDetailSaveActivity editor = Robolectric.buildActivity(StudentDetailSaveActivity.class, edit).setup().get();
        settle();
        ((androidx.viewpager.widget.ViewPager) editor.findViewById(R.id.container)).setCurrentItem(1);
        settle();
        // On tab 1, the fab opens the student list as the family picker. The test answers for it
        // with Bob's id in ListIds.
        editor.findViewById(R.id.fab).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(StudentListActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("ListIds", String.valueOf(bob)));
        settle();
        shadowOf(editor).clickMenuItem(R.id.com_menu_save);
        // Saving writes one family row with Bob in idFamily and a null operation column.
        Cursor link = query("SELECT idStudent, idFamily, operation FROM family");
        assertEquals(1, link.getCount());
        assertEquals(bob, link.getLong(1));
        assertTrue(link.isNull(2));

        // remove the link from the row's menu, then save
        StudentDetailSaveActivity again = Robolectric.buildActivity(StudentDetailSaveActivity.class, edit).setup().get();
        settle();
        ((androidx.viewpager.widget.ViewPager) again.findViewById(R.id.container)).setCurrentItem(1);
        settle();
        // The family row is found through its btnMore button's parent view. Context item 12
        // removes the link, and the save then leaves the family table empty.
        View row = (View) again.findViewById(R.id.btnMore).getParent();
        ((ListView) again.findViewById(android.R.id.list)).showContextMenuForChild(row);
        again.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(12));
        settle();
        shadowOf(again).clickMenuItem(R.id.com_menu_save);
        assertEquals(0, query("SELECT * FROM family").getCount());
    }

    @Test
    public void addStudentValidatesNameAndStatusAndKeepsSex() {
        setProfiles();
        StudentDetailSaveActivity editor = Robolectric.buildActivity(StudentDetailSaveActivity.class, new Intent()).setup().get();
        settle();
        // With empty names the save is refused, and the editor stays open.
        shadowOf(editor).clickMenuItem(R.id.com_menu_save);
        assertFalse(editor.isFinishing());

        ((EditText) editor.findViewById(R.id.txtFirstName)).setText("Ann");
        ((EditText) editor.findViewById(R.id.txtLastName)).setText("Lee");
        ((SwitchCompat) editor.findViewById(R.id.switchGender)).setChecked(false);
        android.widget.Spinner status = editor.findViewById(R.id.spinnerBox);
        // Status position 3 is refused for a female student, while position 2 is accepted and
        // closes the editor.
        status.setSelection(3);   // a sister cannot be a ministerial servant
        shadowOf(editor).clickMenuItem(R.id.com_menu_save);
        assertFalse(editor.isFinishing());
        status.setSelection(2);
        shadowOf(editor).clickMenuItem(R.id.com_menu_save);
        assertTrue(editor.isFinishing());

        Cursor c = query("SELECT SexMF FROM students WHERE FirstName='Ann'");
        assertEquals(1, c.getCount());
        // The unchecked gender switch is stored as SexMF 0.
        assertEquals(0, c.getInt(0));
    }

    @Test
    public void historyRowOpensPartAndButtonAddsPartForStudent() {
        long ann = addPerson("Ann", "Lee", 0, null);
        StudentDetailActivity profile = profileWithPart(ann);
        ((androidx.viewpager.widget.ViewPager) profile.findViewById(R.id.container)).setCurrentItem(1);
        settle();
        // the history row carries no student: the editor shows hers and saving keeps her
        ScheduleTests.clickRow((AssignmentListFragment) profile.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":1"), 0);
        // The history row opens the part editor. The editor shows Ann's name, and saving writes
        // her id into assignments.idStudent.
        Intent edit = shadowOf(profile).getNextStartedActivityForResult().intent;
        AssignmentDetailSave save = Robolectric.buildActivity(AssignmentDetailSave.class, edit).setup().get();
        assertEquals("Ann Lee", ((EditText) save.findViewById(R.id.txtStudent)).getText().toString());
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        assertTrue(save.isFinishing());
        assertEquals(ann, query("SELECT idStudent FROM assignments").getLong(0));

        // the button of the history tab: a new part for her
        profile.findViewById(R.id.fab).performClick();
        save = Robolectric.buildActivity(AssignmentDetailSave.class, shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
        // The history tab's fab opens the editor for a new part. It has no _id extra, so the
        // default -1 comes back, but Ann is already filled in as the student.
        assertEquals(-1, save.getIntent().getLongExtra("_id", -1));
        assertEquals("Ann Lee", ((EditText) save.findViewById(R.id.txtStudent)).getText().toString());
    }
}
