/*
 * Drives the midweek part list of MainActivity under Robolectric: listing by period and hall,
 * editing a part, special weeks, the schedule wizard, the S-89 slips and the list export.
 * launcherWithParts seeds the database through a throwaway host activity and closes it, then
 * starts MainActivity and waits with settle() for the list to load. Tests press menu items through
 * the shadow, build the activity each started intent names, and hand its result back with
 * receiveResult, since nothing delivers it on its own. The export tests install
 * TestSupport.MediaFiles and poll with waitFor for the written file. The PDF forms are built here
 * with OpenPDF, and their field names come from the app's own strings.
 */
package com.service.meetingschedule;

import static com.service.common.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RadioCheckField;
import com.lowagie.text.pdf.TextField;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import com.service.common.DateUtil;
import com.service.common.actionbar.GroupAdapter;
import com.service.meetingschedule.preferences.ExportPreference;

import com.service.common.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** The midweek list, assigning a part, the S-89 slips and the list's export. */
@RunWith(RobolectricTestRunner.class)
public class MidweekTest {

    /** The 15th of this month, in the list's default period. */
    private static DateUtil.DateValue day() {
        DateUtil.DateValue day = DateUtil.now();
        day.day = 15;
        return day;
    }

    /** Two parts in week of the 15th, stored as the wizard stores them, and two sisters and a brother as the student editor stores them. */
    private static MainActivity launcherWithParts() {
        // The tests later find these as the Bible reading row with study point 5 and the initial
        // call row with study point 7.
        return launcherWithParts(new WeekFragment.Assignment(0, "L", "5"), new WeekFragment.Assignment(1, "C", "7"));
    }

    private static MainActivity launcherWithParts(WeekFragment.Assignment... parts) {
        // A bare activity only supplies a context for seeding the database before MainActivity
        // exists.
        Activity host = Robolectric.buildActivity(Activity.class).get();
        MeetingScheduleDatabase db = ScheduleTests.database(host);
        // Each part goes into the week of day() through the same save call the wizard uses.
        for (WeekFragment.Assignment part : parts) db.saveAssignment(day(), part, 0);
        for (String[] name : new String[][] {{"Ann", "Lee"}, {"Bea", "Kay"}, {"Cal", "Roe"}}) {
            // Only Cal is saved as male, so the assistant picker for a sister offers only the
            // other sister.
            db.insertStudent(db.buildPersonValuesSimple(name[0], name[1], null, null, name[0].equals("Cal"), 0, 1, 1, 1, 1, 1, 0,
                    100, 2, new DateUtil.DateValue(), new DateUtil.DateValue(), 0, 0, null, null, null));
        }
        // Closed before launching, so MainActivity opens its own connection to the seeded file.
        db.closeHelper();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    private static AssignmentFragment list(MainActivity main) {
        return (AssignmentFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** The list position of the first row showing the text. */
    private static int rowWith(AssignmentFragment list, String text) {
        ListAdapter rows = ScheduleTests.rows(list);
        for (int i = 0; i < rows.getCount(); i++) {
            // Item id 0 marks header rows, which are skipped; the text must match txtAssignment
            // exactly, and -1 means no row matched.
            if (rows.getItemId(i) != 0 && ScheduleTests.rowText(list, i, R.id.txtAssignment).equals(text)) return i;
        }
        return -1;
    }

    @Test
    public void listsPartsByPeriod() {
        MainActivity main = launcherWithParts();
        AssignmentFragment list = list(main);
        int reading = rowWith(list, main.getString(R.string.loc_BibleReading));
        assertTrue(reading >= 0);
        // The study point is shown in parentheses, and a part with no student shows the
        // to-be-defined text.
        assertEquals("(5)", ScheduleTests.rowText(list, reading, R.id.txtStudyPoint));
        assertEquals(main.getString(R.string.loc_toBeDefined), ScheduleTests.rowText(list, reading, R.id.txtStudent));
        assertTrue(rowWith(list, main.getString(R.string.loc_InitialCall)) >= 0);

        // the parts are in the main hall, none in the first auxiliary classroom
        shadowOf(main).clickMenuItem(R.id.main_filter_hall1);
        settle();
        assertEquals(-1, rowWith(list(main), main.getString(R.string.loc_BibleReading)));
        shadowOf(main).clickMenuItem(R.id.main_filter_hall0);
        settle();
        assertTrue(rowWith(list(main), main.getString(R.string.loc_BibleReading)) >= 0);

        // a year shows one row per week with its part slots
        shadowOf(main).clickMenuItem(R.id.main_menu_year);
        settle();
        // Subtracting the header rows leaves the week rows; both seeded parts share one week, so
        // exactly one remains.
        assertEquals(1, ScheduleTests.rows(list(main)).getCount() - countHeaders(list(main)));
        // next month has none
        shadowOf(main).clickMenuItem(R.id.main_menu_month);
        shadowOf(main).clickMenuItem(R.id.main_menu_next);
        settle();
        // The parts exist only in the current month, so the next month has no rows besides
        // headers.
        assertEquals(0, ScheduleTests.rows(list(main)).getCount() - countHeaders(list(main)));
    }

    /**
     * Counts rows with item id 0, the headers that rowWith also skips.
     */
    private static int countHeaders(AssignmentFragment list) {
        int headers = 0;
        for (int i = 0; i < ScheduleTests.rows(list).getCount(); i++) {
            if (ScheduleTests.rows(list).getItemId(i) == 0) headers++;
        }
        return headers;
    }

    @Test
    public void assignsStudentAndAssistant() {
        MainActivity main = launcherWithParts();
        AssignmentFragment list = list(main);
        // Tapping a part starts the editor; the test builds AssignmentDetailSave from that intent
        // itself.
        ScheduleTests.clickRow(list, rowWith(list, main.getString(R.string.loc_InitialCall)));
        Intent edit = shadowOf(main).getNextStartedActivity();
        AssignmentDetailSave save = Robolectric.buildActivity(AssignmentDetailSave.class, edit).setup().get();
        assertEquals("7", ((EditText) save.findViewById(R.id.txtStudyPoint)).getText().toString());
        // The student picker offers every student, Cal the brother included.
        assertTrue(pick(save, R.id.txtStudent, "Ann Lee").contains("Cal Roe"));
        // the partner of a sister is a sister
        assertEquals("Bea Kay|", pick(save, R.id.txtAssistant, "Bea Kay"));
        assertEquals("Bea Kay", ((EditText) save.findViewById(R.id.txtAssistant)).getText().toString());
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        assertTrue(save.isFinishing());
        // The editor's result is handed back by hand, after which the list must show the chosen
        // names.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, shadowOf(save).getResultIntent());
        settle();
        int row = rowWith(list, main.getString(R.string.loc_InitialCall));
        assertEquals("Ann Lee", ScheduleTests.rowText(list, row, R.id.txtStudent));
        assertTrue(ScheduleTests.rowText(list, row, R.id.txtAssistant).contains("Bea"));

        // from a student: a new part of that student
        MeetingScheduleUtil.openAssignmentForStudent(main, save.getIntent().getLongExtra("idStudent", 0) + 1, "Ann Lee", 3);
        Intent forStudent = shadowOf(main).getNextStartedActivity();
        assertEquals("Ann Lee", forStudent.getStringExtra("StudentName"));
        save = Robolectric.buildActivity(AssignmentDetailSave.class, forStudent).setup().get();
        assertEquals("Ann Lee", ((EditText) save.findViewById(R.id.txtStudent)).getText().toString());
        ((com.service.common.widgets.EditTextDate) save.findViewById(R.id.txtDate)).setDate(day());
        shadowOf(save).clickMenuItem(R.id.com_menu_save);
        assertTrue(save.isFinishing());
        // Read straight from the "bks" file: the edited initial call and the new part are the two
        // assignments with a student.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("bks").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT count(*) FROM assignments WHERE idStudent IS NOT NULL", null);
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        c.close();
        db.close();
    }

    /** Taps the editor's student or assistant and picks the name in the student list it opens; returns the names offered. */
    private static String pick(AssignmentDetailSave save, int field, String name) {
        // Clicking the field starts the student list for a result; that list is built from the
        // intent and its rows are read after settle().
        save.findViewById(field).performClick();
        Intent pick = shadowOf(save).getNextStartedActivityForResult().intent;
        StudentListActivity students = Robolectric.buildActivity(StudentListActivity.class, pick).setup().get();
        settle();
        StudentListFragment list = (StudentListFragment) students.getSupportFragmentManager().findFragmentById(R.id.container);
        StringBuilder names = new StringBuilder();
        for (int row = 0; row < ScheduleTests.rows(list).getCount(); row++) {
            names.append(StudentsTest.rowName(ScheduleTests.rows(list), row)).append('|');
        }
        // The name's index in the "|"-split list is its row position, which assumes the rows are
        // read in list order.
        ScheduleTests.clickRow(list, java.util.Arrays.asList(names.toString().split("\\|")).indexOf(name));
        shadowOf(save).receiveResult(pick, Activity.RESULT_OK, shadowOf(students).getResultIntent());
        // Returns every name offered, each followed by "|".
        return names.toString();
    }

    @Test
    public void specialWeekRowStaysAndListShowsItAfterTheDrawer() {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = launcher.get();
        settle();
        // Choosing the special-events drawer item starts the events list instead of switching
        // fragments.
        main.onDrawerItemSelected(new GroupAdapter.GroupItem(MainActivity.SPECIAL_EVENTS, ""));
        Intent open = shadowOf(main).getNextStartedActivity();
        // The launcher is paused and stopped while the events screen adds its entry, then
        // restarted, so the list must reload on return to show the new week.
        launcher.pause().stop();
        SpecialEventsListActivity events = Robolectric.buildActivity(SpecialEventsListActivity.class, open).setup().get();
        settle();
        SpecialEventsTest.add(events, day(), 3, "Assembly");
        launcher.restart().resume();
        settle();
        AssignmentFragment list = list(main);
        int row = rowWith(list, main.getString(R.string.loc_event_Assembly));
        assertTrue(row >= 0);
        ScheduleTests.clickRow(list, row);
        // A special-week row opens no editor when clicked.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void listShowsMonthAfterWizardOk() {
        // the wizard prepares the month after the stored one: this month
        DateUtil.DateValue last = DateUtil.now();
        last.addMonths(-1);
        RuntimeEnvironment.getApplication().getSharedPreferences("schedule", Context.MODE_PRIVATE).edit()
                .putInt("Year", last.year).putInt("Month", last.month).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        shadowOf(main).clickMenuItem(R.id.main_menu_prepare);
        // The prepare menu starts the wizard for a result, which the test builds from the started
        // intent.
        Intent wizard = shadowOf(main).getNextStartedActivityForResult().intent;
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, wizard).setup().get();
        settle();
        schedule.addEntry(new WeekFragment.Assignment(0, "L", "5"), 1);
        // Presses Next until OK becomes visible, so the test does not depend on how many pages the
        // wizard has.
        while (schedule.findViewById(R.id.btnOk).getVisibility() != android.view.View.VISIBLE) {
            schedule.findViewById(R.id.btnNext).performClick();
            settle();
        }
        schedule.findViewById(R.id.btnOk).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        shadowOf(main).receiveResult(wizard, Activity.RESULT_OK, shadowOf(schedule).getResultIntent());
        settle();
        assertTrue(rowWith(list(main), main.getString(R.string.loc_BibleReading)) >= 0);
    }

    /** The S-89 selection mode of the list, as the launcher shows it. */
    private static AssignmentFragment s89(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.main_menu_s89);
        settle();
        AssignmentFragment s89 = list(main);
        // Entering S-89 mode must check both seeded parts at once.
        assertEquals(2, s89.getListView().getCheckedItemCount());
        return s89;
    }

    /** A form with the text fields and check boxes named, placed as a media file the user picked. */
    private static void pickForm(Activity activity, String key, String[] texts, String[] boxes) throws Exception {
        // Written to the cache directory under the preference key's name; text fields are stacked
        // 25 points apart from y=700 down, then 15-point boxes continue below, so four texts take
        // 700, 675, 650 and 625 and the first box sits at 600.
        File file = new File(activity.getCacheDir(), key + ".pdf");
        Document doc = new Document();
        PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(file));
        doc.open();
        doc.add(new com.lowagie.text.Paragraph("S-89"));
        int y = 700;
        for (String name : texts) {
            writer.addAnnotation(new TextField(writer, new Rectangle(50, y, 300, y + 20), name).getTextField());
            y -= 25;
        }
        for (String name : boxes) {
            RadioCheckField box = new RadioCheckField(writer, new Rectangle(50, y, 65, y + 15), name, "Yes");
            box.setCheckType(RadioCheckField.TYPE_CHECK);
            writer.addAnnotation(box.getFullField());
            y -= 25;
        }
        doc.close();
        // Registered as a picked media file with read permission, then the key and its Uri are
        // saved in the default preferences where the export reads them.
        Uri uri = TestSupport.MediaFiles.add(file);
        activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(key, true).putString(key + "Uri", uri.toString()).commit();
    }

    /**
     * Prefixes the page count, so awaitPdf can tell a one-slip-per-page file ("2 pages") from the
     * four-slip one ("1 pages").
     */
    private static String pdfText(File file) throws Exception {
        PdfReader reader = new PdfReader(java.nio.file.Files.readAllBytes(file.toPath()));
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
        }
        int pages = reader.getNumberOfPages();
        reader.close();
        return pages + " pages\n" + text;
    }

    /** The text of the PDF once it is written whole and begins so. */
    private static String awaitPdf(File file, String begin) throws Exception {
        // Any read error counts as a file still being written and yields null, so waitFor keeps
        // polling.
        return TestSupport.waitFor(() -> {
            try {
                String text = pdfText(file);
                return text.startsWith(begin) ? text : null;
            } catch (Throwable writing) {
                return null;
            }
        });
    }

    @Test
    public void printsS89SlipsAsPdfAndXlsx() throws Exception {
        // The returned callable gives the newest file the app exported.
        Callable<File> exported = TestSupport.MediaFiles.install();
        MainActivity main = launcherWithParts();
        s89(main);

        // xlsx: the four-slip workbook, the parts in the first two cards
        shadowOf(main).clickMenuItem(R.id.main_menu_s89_excel);
        String sheet = ScheduleTests.awaitSheet(() -> {
            File last = exported.call();
            return last != null && !last.getName().contains("S89x4") ? last : null;
        });
        assertTrue(sheet, sheet.contains(day().getFormattedDate(main)));
        // "X|" is a cell holding X in the sheet text, which stands for the parts placed in the
        // cards.
        assertTrue(sheet.contains("X|"));

        // PDF, one slip per page
        pickForm(main, ExportPreference.KEY_prefExportS89x1, new String[] {
                main.getString(R.string.scenario_Student), main.getString(R.string.scenario_Assistant),
                main.getString(R.string.scenario_Date), main.getString(R.string.scenario_Study)},
                new String[] {main.getString(R.string.scenario_BibleReading), main.getString(R.string.scenario_InitialCall)});
        // The file count is taken before printing, so the wait only accepts a newly written file.
        int before = TestSupport.MediaFiles.files.size();
        shadowOf(main).clickMenuItem(R.id.main_menu_s89_pdf);
        File pdf = TestSupport.waitFor(() -> TestSupport.MediaFiles.files.size() > before ? exported.call() : null);
        // One slip per page: two checked parts give two pages.
        String text = awaitPdf(pdf, "2 pages");
        assertTrue(text, text.contains(day().getFormattedDate(main)));

        // PDF, four slips on one page
        String[][] arrays = {
                main.getResources().getStringArray(R.array.s89x4_Student), main.getResources().getStringArray(R.array.s89x4_Assistant),
                main.getResources().getStringArray(R.array.s89x4_Date), main.getResources().getStringArray(R.array.s89x4_StudyPoint)};
        // Each array lists one field name per slip; the loop below takes slip 0's names, then slip
        // 1's, so the form has four full sets.
        String[][] boxes = {
                main.getResources().getStringArray(R.array.s89x4_BibleReading), main.getResources().getStringArray(R.array.s89x4_InitialCall),
                main.getResources().getStringArray(R.array.s89x4_hall0)};
        java.util.List<String> texts = new java.util.ArrayList<>(), checks = new java.util.ArrayList<>();
        for (int slip = 0; slip < 4; slip++) {
            for (String[] a : arrays) texts.add(a[slip]);
            for (String[] a : boxes) checks.add(a[slip]);
        }
        pickForm(main, ExportPreference.KEY_prefExportS89x4, texts.toArray(new String[0]), checks.toArray(new String[0]));
        shadowOf(main).clickMenuItem(R.id.main_menu_s89_pdf);
        // the same file name: the slips replace the one-slip file
        text = awaitPdf(pdf, "1 pages");
        assertTrue(text, text.contains("7"));
    }

    @Test
    public void oneSlipPdfTicksTheThirdReturnVisitAndThe2021Talk() throws Exception {
        Callable<File> exported = TestSupport.MediaFiles.install();
        // A return visit whose type is then set to 5, the case whose slip must tick the
        // third-return-visit box.
        WeekFragment.Assignment third = new WeekFragment.Assignment(0, "R", "5");
        third.assignmentType = 5;
        MainActivity main = launcherWithParts(third, new WeekFragment.Assignment(1, "D", "7"));
        s89(main);
        // each form has only the box that its part must tick
        pickForm(main, ExportPreference.KEY_prefExportS89x1, new String[] {main.getString(R.string.scenario_Student)},
                new String[] {main.getString(R.string.scenario_ReturnVisit3)});
        int before = TestSupport.MediaFiles.files.size();
        shadowOf(main).clickMenuItem(R.id.main_menu_s89_pdf);
        File pdf = TestSupport.waitFor(() -> TestSupport.MediaFiles.files.size() > before ? exported.call() : null);
        // U+2714 appears in the extracted text only where the form ticked a box, and each form has
        // just one box.
        assertTrue(awaitPdf(pdf, "2 pages").contains("\u2714"));

        // Deleted so the wait below reads the new print under the same name, not the old file.
        pdf.delete();
        pickForm(main, ExportPreference.KEY_prefExportS89x1, new String[] {main.getString(R.string.scenario_Opening_21)},
                new String[] {main.getString(R.string.scenario_Talk_21)});
        shadowOf(main).clickMenuItem(R.id.main_menu_s89_pdf);
        assertTrue(awaitPdf(pdf, "2 pages").contains("\u2714"));
    }

    @Test
    public void exportsMidweekList() throws Exception {
        Callable<File> exported = TestSupport.MediaFiles.install();
        MainActivity main = launcherWithParts();
        shadowOf(main).clickMenuItem(R.id.main_menu_export);
        // The sheet text joins cells with "|", so the initial call row must have its study point 7
        // in the next cell.
        String sheet = ScheduleTests.awaitSheet(exported);
        assertTrue(sheet, sheet.contains(main.getString(R.string.loc_BibleReading) + "|"));
        assertTrue(sheet.contains(main.getString(R.string.loc_InitialCall) + "|7|"));
    }
}
