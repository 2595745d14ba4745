/*
 * Robolectric tests of the import settings page: importing each kind of spreadsheet, the how-to
 * text for each kind, and the contacts permission answer. choose writes rows into a new xlsx in
 * MediaStore Downloads, picks it on the page and chooses the kind. importSheet then waits for the
 * success toast and checks the imported count. row and counts read the "bks" database file
 * directly to check what was stored. The first test imports its kinds in order, so that the
 * speaker-assignment rows find the talks and speakers imported before them.
 */
package com.service.meetingschedule.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;

import app.data.XlsxWorkbook;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.service.common.ToolbarResourceIds;
import com.service.meetingschedule.MeetingScheduleDatabase;

import com.service.common.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** Importing a spreadsheet of each kind, and the how-to texts. */
@RunWith(RobolectricTestRunner.class)
public class ImportPreferenceTest {

    @Test
    public void importsEachKindAndShowsHowTo() throws Exception {
        // Contacts permission is granted up front; without it the import waits for the permission
        // answer, as the last test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PreferenceActivity page = TestSupport.open("PREFS_IMPORT");
        String[] tables = { "students", "assignments", "publictalks", "publictalks_assignments" };
        // Row counts are taken before any import, so the checks below look at differences only.
        int[] before = counts(page, tables);

        // students: name, first name, male; the row without a name is skipped
        importSheet(page, ImportPreference.ItemStudents, 2, new Object[][] {
                { "Smith", "John", 1 }, { "Brown", "Ann", 0 }, { "", "Nobody", 1 } });
        // student assignments: student, assistant, date (required), assignment 1
        importSheet(page, ImportPreference.ItemStudentsAssignments, 1, new Object[][] {
                { "Smith John", "", 20270104, 1 }, { "Smith John", "", "", 1 } });
        // public talks: number (required, above 0), title, subject, disabled
        importSheet(page, ImportPreference.ItemPublicTalks, 2, new Object[][] {
                { 901, "First talk", "Faith", 0 }, { 902, "Second talk", "Faith", 0 }, { 0, "No number", "", 0 } });
        // speakers: name, second name, talks, disabled, congregation, pioneer, ministerial servant
        importSheet(page, ImportPreference.ItemSpeakers, 1, new Object[][] {
                { "Paul Green", "", "1", 1, "North", 1, 1 } });
        // The speaker row comes back as Approved 1, Disabled 1, Pioneer 1, Status 3 and no rating;
        // row turns the null into the text "null".
        assertEquals("1 null 1 1 3", row(page, "SELECT Approved, Rating, Disabled, Pioneer, Status FROM students WHERE LastName='Green'"));
        // speaker assignments: date (required), chairman, talk number, title, speaker, his congregation, symposium, reader, prayer
        importSheet(page, ImportPreference.ItemPublicTalkAssignments, 1, new Object[][] {
                { 20270110, "Carl", 901, "First talk", "Paul Green", "North", "", "Eve", "Paul Green" } });
        // Chairman "Carl" and reader "Eve" are found as students by name; the last value, 1, shows
        // the speaker matched Paul Green instead of adding a second Green.
        assertEquals("Green North Carl Eve 1 1", row(page, "SELECT s.LastName, c.Name, IFNULL(h.FirstName,'')||IFNULL(h.LastName,''),"
                + " IFNULL(r.FirstName,'')||IFNULL(r.LastName,''), a.Prayer, (SELECT COUNT(*) FROM students WHERE LastName='Green')"
                + " FROM publictalks_assignments a JOIN students s ON s._id=a.idStudent JOIN congregation c ON c._id=s.idCongregation"
                + " JOIN students h ON h._id=a.idChairman JOIN students r ON r._id=a.idReader"));

        // new rows: at least the students Smith, Brown and the speaker Paul Green; two talks; one of each assignment
        int[] after = counts(page, tables);
        // At least three new students rather than exactly three, since names met during the later
        // imports may add students too.
        assertTrue(after[0] - before[0] >= 3);
        assertEquals(1, after[1] - before[1]);
        assertEquals(2, after[2] - before[2]);
        assertEquals(1, after[3] - before[3]);

        // how-to: one text per kind, naming each column by its letter as the imports above read it
        assertTrue(howTo(page, ImportPreference.ItemPublicTalks).contains("D: Disabled"));
        String text = howTo(page, ImportPreference.ItemSpeakers) + howTo(page, ImportPreference.ItemPublicTalkAssignments);
        for (String column : new String[] { "F: Pioneer", "G: Ministerial servant", "B: Chairman", "E: Speaker", "H: Reader" })
            assertTrue(column, text.contains(column));
    }

    @Test
    public void studentRowBuiltByItsHowToComesBackWhereItSays() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PreferenceActivity page = TestSupport.open("PREFS_IMPORT");
        // The how-to text for students decides which column each test value is written to.
        String text = howTo(page, ImportPreference.ItemStudents);
        // the field as the how-to names it, the cell put under its letter, the column read back, its value
        Object[][] fields = { { "Name", "Rose", "FirstName", "Rose" }, { "Second name", "Hill", "LastName", "Hill" },
                { "Man", 1, "SexMF", "1" }, { "Bible study", 1, "BibleStudy", "1" }, { "Talk", 1, "Talk", "1" },
                { "Frequency", 50, "Frequency", "50" }, { "Baptized publisher", 1, "Status", "2" }, { "Pioneer", 1, "Pioneer", "1" },
                { "Birth date", 19900315, "YearBirth||'-'||MonthBirth||'-'||DayBirth", "1990-2-15" },
                { "Baptism date", "20/06/2005", "YearBapt||'-'||MonthBapt||'-'||DayBapt", "2005-5-20" },
                { "Notes", "Evenings", "Notes", "Evenings" } };
        // Twenty cells all start as empty strings, so choose writes an empty string cell in every
        // column no field uses.
        Object[] cells = new Object[20];
        Arrays.fill(cells, "");
        StringBuilder columns = new StringBuilder("SELECT ''"), expected = new StringBuilder();
        for (Object[] field : fields) {
            // The field must be followed by ";", a newline or the end of the text, so a name is
            // not matched at the start of a longer field name.
            Matcher letter = Pattern.compile("([A-Z]): " + field[0] + "(;|\\n|$)").matcher(text);
            assertTrue((String) field[0], letter.find());
            // The letter becomes a cell index: "C" gives 'C' - 'A' = 2.
            cells[letter.group(1).charAt(0) - 'A'] = field[1];
            columns.append(", ").append(field[2]);
            // Each expected value is put after a space; row joins its values with spaces after the
            // leading '' column, so both strings start with one space.
            expected.append(" ").append(field[3]);
        }
        importSheet(page, ImportPreference.ItemStudents, 1, new Object[][] { cells });
        // The birth date 19900315 reads back as 1990-2-15 and "20/06/2005" as 2005-5-20, so months
        // are stored one below the calendar month; Baptized publisher 1 is stored as Status 2.
        assertEquals(expected.toString(), row(page, columns + " FROM students WHERE LastName='Hill'"));
    }

    private static String howTo(PreferenceActivity page, int kind) {
        // The kind is chosen in one dialog and confirmed, and the how-to text is the message of
        // the dialog shown next.
        TestSupport.tap(page, "prefImportHowTo");
        shadowOf(TestSupport.dialog()).clickOnItem(kind);
        TestSupport.press(AlertDialog.BUTTON_POSITIVE);
        return shadowOf(TestSupport.dialog()).getMessage().toString();
    }

    @Test
    public void contactsAnswerRestartsOrDropsTheWaitingImport() throws Exception {
        PreferenceActivity page = TestSupport.open("PREFS_IMPORT");
        String[] contacts = { Manifest.permission.READ_CONTACTS };

        // denied: nothing is imported, the user is told
        choose(page, ImportPreference.ItemStudents, new Object[][] { { "White", "Eve", 0 } });
        // Request code 10 and the contacts permission are passed straight to the page's permission
        // callback.
        page.onRequestPermissionsResult(10, contacts, new int[] { PackageManager.PERMISSION_DENIED });
        TestSupport.idle();
        // A denial imports nothing and shows the permission-denied toast.
        assertEquals(page.getString(com.service.meetingschedule.R.string.com_PermissionDenied_2), ShadowToast.getTextOfLatestToast());

        // granted: the same import starts again
        ShadowToast.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant starts the waiting import again without a new pick; its toast reports the
        // single row.
        page.onRequestPermissionsResult(10, contacts, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(page.getResources().getQuantityString(ToolbarResourceIds.success_count, 1, 1), TestSupport.waitFor(ShadowToast::getTextOfLatestToast));
    }

    private static void importSheet(PreferenceActivity page, int kind, int imported, Object[][] rows) throws Exception {
        choose(page, kind, rows);
        // The expected toast is the quantity string for the number imported, which makes the
        // import count part of the check.
        String expected = page.getResources().getQuantityString(ToolbarResourceIds.success_count, imported, imported);
        assertEquals("kind " + kind, expected, TestSupport.waitFor(ShadowToast::getTextOfLatestToast));
    }

    /** Picks a new xlsx holding rows and chooses the kind of import. */
    private static void choose(PreferenceActivity page, int kind, Object[][] rows) throws Exception {
        // Integer values become number cells and every other value is cast to String, so only
        // these two types may be passed.
        XlsxWorkbook book = new XlsxWorkbook();
        XlsxWorkbook.Sheet sheet = book.newSheet();
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++)
                if (rows[r][c] instanceof Integer) sheet.setIntCell(c, r, (Integer) rows[r][c]);
                else sheet.setStringCell(c, r, (String) rows[r][c]);
        ContentValues values = new ContentValues();
        // The display name includes the kind, so each import in one test writes to a file of its
        // own.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "import" + kind + ".xlsx");
        Uri file = page.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        book.write(page, page.getContentResolver().openOutputStream(file));

        TestSupport.tap(page, "prefImportTables");
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        TestSupport.idle();
        // Toasts are reset after the pick and before the kind is chosen, so waitFor sees only the
        // toast from this import.
        ShadowToast.reset();
        shadowOf(TestSupport.dialog()).clickOnItem(kind);
        TestSupport.press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The first row of sql, its values joined by spaces. */
    private static String row(PreferenceActivity page, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(page.getDatabasePath("bks").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery(sql, null);
        StringBuilder values = new StringBuilder();
        // Gives an empty string when the query has no row; SQL nulls come back as the text "null".
        for (int i = 0; c.moveToFirst() && i < c.getColumnCount(); i++) values.append(i == 0 ? "" : " ").append(c.getString(i));
        c.close();
        db.close();
        return values.toString();
    }

    private static int[] counts(PreferenceActivity page, String... tables) {
        // Opening and closing the app's helper first makes sure the database file exists before it
        // is opened read-only.
        new MeetingScheduleDatabase(page, false).withDefaultLimit().closeHelper();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(page.getDatabasePath("bks").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        int[] n = new int[tables.length];
        for (int i = 0; i < tables.length; i++) {
            // Table names are joined into the SQL text, so only the fixed names of the tests are
            // passed here.
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + tables[i], null);
            c.moveToFirst();
            n[i] = c.getInt(0);
            c.close();
        }
        db.close();
        return n;
    }
}
