/*
 * Exercises the public talk list, detail and editor screens, and the S-99 export, each test
 * running against a real database through Robolectric. Rows are inserted directly with
 * SpeakersTest.addTalk, and then screens are driven through menus, dialogs and fabs. Their
 * outcomes are checked either through result intents or through SQL queries from StudentsTest. The
 * static helpers rows, title and open are shared setup steps: open builds a
 * PublicTalkListActivity, waits for it to settle and types a search query, so every check
 * afterwards sees only the matching rows.
 */
package com.service.meetingschedule;

import static com.service.meetingschedule.SpeakersTest.addTalk;
import static com.service.meetingschedule.StudentsTest.assertSharedXlsx;
import static com.service.meetingschedule.StudentsTest.menu;
import static com.service.meetingschedule.StudentsTest.query;
import static com.service.common.TestSupport.settle;
import static com.service.common.TestSupport.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.SearchView;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;

import com.service.common.DateUtil;
import com.service.meetingschedule.preferences.ExportPreference;

import com.service.common.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The public talk screens. */
@RunWith(RobolectricTestRunner.class)
public class PublicTalksTest {

    /**
     * The adapter belongs to the list fragment, so positions count data rows only, with no
     * ListView header views.
     */
    static ListAdapter rows(PublicTalkListActivity list) {
        return list.listFragment.getListAdapter();
    }

    /**
     * Reads the "Title" column of the cursor row that the adapter positions at the given index; a
     * position past the count fails inside the cursor.
     */
    static String title(ListAdapter rows, int position) {
        Cursor c = (Cursor) rows.getItem(position);
        return c.getString(c.getColumnIndex("Title"));
    }

    /**
     * The query is set with submit=false, so the list filters as typing would; an empty string
     * leaves every talk listed.
     */
    static PublicTalkListActivity open(Intent intent, String search) {
        PublicTalkListActivity list = Robolectric.buildActivity(PublicTalkListActivity.class, intent).setup().get();
        // Lets the first cursor load finish before the options menu is read.
        settle();
        ((SearchView) menu(list).findItem(R.id.searchMenuId).getActionView()).setQuery(search, false);
        // A second settle is needed because the search triggers a new load, and the row counts
        // read afterwards depend on it.
        settle();
        return list;
    }

    @Test
    public void listSearchSortAndMultiSelection() {
        // The row id of "Zebra walk" is kept, because the picker result must return exactly this
        // id.
        long walk = addTalk(901, "Zebra walk");
        addTalk(902, "Zebra run");
        PublicTalkListActivity list = open(new Intent(), "Zebra");
        // Both talks match "Zebra", so the list holds two rows before any sorting.
        assertEquals(2, rows(list).getCount());
        assertEquals("Zebra walk", title(rows(list), 0));
        shadowOf(list).clickMenuItem(6);   // sort by title
        settle();
        // After sorting by title, "Zebra run" comes before "Zebra walk" because "r" sorts before
        // "w".
        assertEquals("Zebra run", title(rows(list), 0));

        // talks picked for a subject (request 1015) go back with the subject
        Intent pick = new Intent().putExtra("ForMultiSelection", true).putExtra("IdParent", 3L);
        // In multi-selection mode the search "walk" leaves one row, so the first data row is the
        // talk to pick.
        PublicTalkListActivity picker = open(pick, "walk");
        ListView listView = picker.findViewById(android.R.id.list);
        // ListView positions include header views, so the first data row sits at
        // getHeaderViewsCount(), not at 0.
        listView.setItemChecked(listView.getHeaderViewsCount(), true);
        picker.findViewById(R.id.fabCheck).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // With a single checked row, ListIds is the id of that one talk, written as a string.
        assertEquals(String.valueOf(walk), shadowOf(picker).getResultIntent().getStringExtra("ListIds"));
        // The IdParent value given in the request intent comes back unchanged in the result.
        assertEquals(3L, shadowOf(picker).getResultIntent().getLongExtra("IdParent", 0));
    }

    @Test
    public void detailShowsSharesAndEdits() {
        long walk = addTalk(901, "Zebra walk");
        // The detail screen takes its id, number and title from intent extras, so the same intent
        // is reused below to open it again.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PublicTalkDetailActivity.class)
                .putExtra("_id", walk).putExtra("Number", 901).putExtra("Title", "Zebra walk");
        PublicTalkDetailActivity detail = Robolectric.buildActivity(PublicTalkDetailActivity.class, open).setup().get();
        settle();
        assertEquals("Zebra walk", ((android.widget.TextView) detail.findViewById(R.id.txtTitle)).getText().toString());
        shadowOf(detail).clickMenuItem(R.id.com_menu_share);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Some shares carry the send intent inside a chooser as EXTRA_INTENT, so the check falls
        // back to the started intent itself when that extra is absent.
        assertTrue((send == null ? chooser : send).getStringExtra(Intent.EXTRA_TEXT).contains("Zebra walk"));
        detail.findViewById(R.id.fab).performClick();
        // The fab opens the editor for a result, not as a plain start.
        assertEquals(PublicTalkDetailSave.class.getName(),
                shadowOf(detail).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // a disabled talk says so
        StudentsTest.db().execSQL("UPDATE publictalks SET Disabled=1 WHERE _id=" + walk);
        // A new activity is built from the same intent, because the Disabled flag is read when the
        // screen loads.
        PublicTalkDetailActivity disabled = Robolectric.buildActivity(PublicTalkDetailActivity.class, open).setup().get();
        settle();
        android.widget.TextView line = disabled.findViewById(R.id.txtDisabled);
        assertTrue(line.isShown());
        assertEquals(disabled.getString(R.string.com_disabled), line.getText().toString());
    }

    @Test
    public void addEditDisableAndDeleteTalk() {
        long walk = addTalk(901, "Zebra walk");
        PublicTalkListActivity list = open(new Intent(), "Zebra");
        // The secondary fab on the list opens an empty editor for a new talk.
        list.findViewById(com.service.common.IdRes.secondaryFabId).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        PublicTalkDetailSave editor = Robolectric.buildActivity(PublicTalkDetailSave.class, add).setup().get();
        settle();
        ((EditText) editor.findViewById(R.id.txtNumber)).setText("901");   // taken
        ((EditText) editor.findViewById(R.id.txtTitle)).setText("Zebra jump");
        shadowOf(editor).clickMenuItem(R.id.com_menu_save);
        // Number 901 already belongs to "Zebra walk", so saving is refused and the editor stays
        // open.
        assertFalse(editor.isFinishing());
        ((EditText) editor.findViewById(R.id.txtNumber)).setText("903");
        shadowOf(editor).clickMenuItem(R.id.com_menu_save);
        // With the free number 903 the save succeeds and the editor finishes.
        assertTrue(editor.isFinishing());
        assertEquals("Zebra jump", query("SELECT Title FROM publictalks WHERE Number=903").getString(0));

        // an unchanged talk closes without the "changes lost" question
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), PublicTalkDetailSave.class)
                .putExtras(MeetingScheduleUtil.loadTalkBundle(walk, RuntimeEnvironment.getApplication()));
        // The editor is filled from the stored talk's bundle, so its fields match the database and
        // cancel sees nothing changed.
        PublicTalkDetailSave unchanged = Robolectric.buildActivity(PublicTalkDetailSave.class, edit).setup().get();
        settle();
        shadowOf(unchanged).clickMenuItem(R.id.com_menu_cancel);
        assertTrue(unchanged.isFinishing());

        // the row's context menu disables, then deletes
        ListView listView = list.findViewById(android.R.id.list);
        // getChildAt counts header views as children, so the first data row is found after them.
        View row = listView.getChildAt(listView.getHeaderViewsCount());
        listView.showContextMenuForChild(row);
        // Going by the assertion that follows, menu item 14 sets Disabled to 1 once its
        // confirmation dialog is accepted.
        list.onContextItemSelected(new RoboMenuItem(14));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, query("SELECT Disabled FROM publictalks WHERE _id=" + walk).getInt(0));
        // Going by the assertion that follows, menu item 12 removes the row after confirmation.
        list.onContextItemSelected(new RoboMenuItem(12));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, query("SELECT * FROM publictalks WHERE _id=" + walk).getCount());
    }

    @Test
    public void subjectsAddRenameAndAssignTalks() {
        long walk = addTalk(901, "Zebra walk");
        PublicTalkListActivity list = open(new Intent(), "Zebra");
        shadowOf(list).clickMenuItem(R.id.menu_groups);
        // In the subjects dialog, the neutral button opens the name dialog for a new subject.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        ((EditText) dialog().findViewById(com.service.common.IdRes.name_edit)).setText("Family life");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Exactly one subject with that name must exist, and its id is used later to find it in
        // the choice list and as IdParent.
        Cursor subject = query("SELECT _id FROM publictalks_subjects WHERE Name='Family life'");
        assertEquals(1, subject.getCount());
        long id = subject.getLong(0);

        // choose the subject: rename it, then pick its talks
        shadowOf(list).clickMenuItem(R.id.menu_groups);
        AlertDialog choices = dialog();
        // Positions in the choice list don't match database ids, so the loop scans item ids until
        // it reaches the new subject.
        int position = 0;
        while (choices.getListView().getAdapter().getItemId(position) != id) position++;
        shadowOf(choices).clickOnItem(position);
        settle();
        ((EditText) dialog().findViewById(com.service.common.IdRes.name_edit)).setText("Family");
        // The search button starts the talk picker for this subject while the rename dialog stays
        // open.
        dialog().findViewById(com.service.common.IdRes.search_button).performClick();
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(id, pick.getLongExtra("IdParent", 0));
        // Accepting the dialog stores the rename from "Family life" to "Family".
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, query("SELECT * FROM publictalks_subjects WHERE Name='Family'").getCount());
        // This mimics the picker returning the walk's id, so the list screen assigns that talk to
        // the subject given by IdParent.
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("ListIds", String.valueOf(walk)).putExtra("IdParent", id));
        settle();
        assertEquals(id, query("SELECT idGroup FROM publictalks WHERE _id=" + walk).getLong(0));
    }

    @Test
    public void listSharedAsXlsx() {
        addTalk(901, "Zebra walk");
        PublicTalkListActivity list = open(new Intent(), "Zebra");
        shadowOf(list).clickMenuItem(R.id.menu_share_excel);
        // The xlsx is written in the background, so the test waits for the share intent instead of
        // reading it at once.
        assertSharedXlsx(TestSupport.waitFor(() -> shadowOf(list).getNextStartedActivity()));
    }

    @Test
    public void s99FilledFromTheChosenTemplate() throws Exception {
        // install returns a Callable that later yields the exported file, or null while none
        // exists yet.
        Callable<File> exported = TestSupport.MediaFiles.install();
        PublicTalkListActivity list = open(new Intent(), "");
        DateUtil.DateValue today = DateUtil.now();
        MeetingScheduleDatabase db = ScheduleTests.database(list);
        // Assigns talk number 12 to a new speaker for today, so the S-99 export has a dated entry
        // for that talk.
        db.insertPublicTalkAssignment(db.buildTalkInvitationValues(today, db.findPublicTalkId(12), null,
                StudentsTest.addPerson("Carl", "Dean", 1, null), null, 0, 1, 0, 0, 0, 0, 0, 0, null));
        // The helper is closed before exporting, so the export reads the committed row.
        db.closeHelper();

        // the S-99 the user picks in the export settings: the probe field of the plain form, the
        // six years, and the cell of talk 12 in this year (the fourth of the six)
        String[] years = list.getResources().getStringArray(R.array.s99_Years);
        // Index 11 is talk 12 in this array, because the array is zero-based.
        String cell = list.getResources().getStringArray(R.array.s99_Dates4)[11];
        List<String> names = new ArrayList<>(Arrays.asList(years));
        // The field list holds the six year fields first, then the probe field, then the talk
        // cell.
        names.addAll(Arrays.asList("Text1.44.0", cell));
        File form = new File(list.getCacheDir(), "S99.pdf");
        Document doc = new Document();
        PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(form));
        doc.open();
        doc.add(new com.lowagie.text.Paragraph("S-99"));
        for (int i = 0; i < names.size(); i++) {
            // Each field is 250 by 20 points and sits 25 points below the one before: i=0 spans y
            // 700 to 720, and i=1 spans 675 to 695, so no two fields overlap.
            writer.addAnnotation(new TextField(writer, new Rectangle(50, 700 - 25 * i, 300, 720 - 25 * i), names.get(i)).getTextField());
        }
        doc.close();
        Uri uri = TestSupport.MediaFiles.add(form);
        // The export opens the template through this Uri later, so read permission must be
        // persisted first.
        list.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // These two preferences switch the S-99 export on and point it at the built template.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean(ExportPreference.KEY_prefExportS99, true)
                .putString(ExportPreference.KEY_prefExportS99Uri, uri.toString()).commit();

        shadowOf(list).clickMenuItem(R.id.menu_export_s99);
        // the file is whole when it is opened
        Intent view = TestSupport.waitFor(() -> shadowOf(list).getNextStartedActivity());
        File pdf = exported.call();
        // The viewer intent has already been started, so a null file here means the file was
        // opened before it was written.
        assertTrue("written before it is opened", pdf != null);
        AcroFields filled = new PdfReader(java.nio.file.Files.readAllBytes(pdf.toPath())).getAcroFields();
        // The six year fields run from three years back to two ahead: for a year Y, years[0] holds
        // Y-3 and years[5] holds Y+2, which puts Y in years[3].
        assertEquals(String.valueOf(today.year - 3), filled.getField(years[0]));
        assertEquals(String.valueOf(today.year + 2), filled.getField(years[5]));
        // Talk 12's cell for this year holds the assignment date in the app's date format.
        assertEquals(today.getFormattedDate(list), filled.getField(cell));
        assertTrue(view.getData() != null);
    }
}
