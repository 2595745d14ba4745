/*
 * Tests the schedule database class under Robolectric: creating a fresh database, upgrading a
 * hand-built version-1 file, and the insert, update, delete and list queries for each kind of
 * record. Each test calls open() first, which builds a Db and calls withDefaultLimit on it, and
 * tearDown closes whatever db still holds. The Db subclass hands out the raw SQLite handle, so
 * schema() and count() can check tables with plain SQL beside the class's own methods. setUp
 * writes a known value for the name-order preference before each test, and the upgrade test later
 * checks that this key survives.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.service.common.DateUtil.DateValue;
import com.service.common.actionbar.DatabaseAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MeetingScheduleDatabaseTest {

    private static final String[] TABLES = {"security", "datareset", "congregation", "meetingtimes",
            "students", "family", "assignments", "specialweeks", "publictalks_subjects", "publictalks",
            "publictalks_speakers", "publictalks_assignments", "invitations", "invitations_dates",
            "invitations_talks"};

    /** Gives the test the open SQLite handle. */
    static class Db extends MeetingScheduleDatabase {
        Db(Context context) { super(context, false); }
        /**
         * Returns the superclass's database field as it is, so tests can run raw queries on the
         * same connection the class uses.
         */
        SQLiteDatabase sql() { return database; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept in a field so tearDown can close it; the upgrade test closes it itself and sets it to
     * null so it is not closed twice.
     */
    private Db db;

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefConfLastNameFirst", false).commit();
    }

    @After
    public void tearDown() {
        if (db != null) db.close();
    }

    /**
     * Every test must go through this before touching db, so each instance gets withDefaultLimit
     * before its first query.
     */
    private Db open() {
        db = new Db(context);
        db.withDefaultLimit();
        return db;
    }

    /**
     * Maps each listed table to its sorted column names; TreeMap and TreeSet make two schemas
     * equal whatever order SQLite reports columns in, which lets the upgrade test compare them
     * with one assertEquals.
     */
    private static Map<String, TreeSet<String>> schema(SQLiteDatabase sql) {
        Map<String, TreeSet<String>> tables = new TreeMap<>();
        for (String table : TABLES) {
            TreeSet<String> columns = new TreeSet<>();
            try (Cursor c = sql.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (c.moveToNext()) columns.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
            tables.put(table, columns);
        }
        return tables;
    }

    /**
     * For single-value aggregate queries: binds args to the ? placeholders (none gives an empty
     * array) and returns column 0 of the first row; Count(*) always yields exactly one row, so the
     * ignored moveToFirst result is never false here.
     */
    private static int count(SQLiteDatabase sql, String query, String... args) {
        try (Cursor c = sql.rawQuery(query, args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Closes the cursor after counting it, so a query result can be passed straight in without
     * leaking.
     */
    private static int rows(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    /**
     * Builds a person with one fixed set of numeric settings and empty birth and baptism dates;
     * only the names and the sex flag vary between callers.
     */
    private ContentValues student(String first, String last, boolean male) {
        return db.buildPersonValues(first, last, null, null, male, 0, 1, 1, 1, 1, 1, 1, 100,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                1, new DateValue(), new DateValue(), 0, 0, null, null, null);
    }

    @Test
    public void freshDatabaseHasEveryTableAndTheTalksAtVersion50() {
        SQLiteDatabase sql = open().sql();
        // A fresh database must be created directly at version 50.
        assertEquals(50, sql.getVersion());
        Map<String, TreeSet<String>> tables = schema(sql);
        // The table name is the failure message, so an empty column set names the table that was
        // not created.
        for (String table : TABLES) assertFalse(table, tables.get(table).isEmpty());
        assertTrue(tables.get("students").containsAll(java.util.Arrays.asList("Counselor", "ReaderWFrequency", "Visiting", "ListTalks", "idCongregation")));
        assertTrue(tables.get("publictalks_assignments").containsAll(java.util.Arrays.asList("Confirmed", "idReader", "idPrayerC", "Prayer", "idCongregation")));
        // The talk list is loaded on creation: 194 talks, 5 of them disabled, which leaves 189
        // enabled.
        assertEquals(194, count(sql, "Select Count(*) From publictalks"));
        assertEquals(5, count(sql, "Select Count(*) From publictalks Where Disabled=1"));
        // Creation also inserts one student row with the fixed _id -1.
        assertEquals(1, count(sql, "Select Count(*) From students Where _id=-1"));
    }

    @Test
    public void upgradeFromVersion1KeepsTheDataAndEndsWithTheFreshSchema() {
        // Records the freshly created schema first, then closes and deletes the file so the next
        // open meets an old database instead of creating one.
        Map<String, TreeSet<String>> fresh = schema(open().sql());
        db.close();
        db = null;
        File file = DatabaseAdapter.databaseFile(context);
        context.deleteDatabase(file.getName());

        // Rebuilds a version-1 file by hand: the security tables come from DatabaseAdapter, and
        // the other four tables carry only their old columns.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        DatabaseAdapter.createSecurityTables(old);
        old.execSQL("create table students(_id integer primary key autoincrement, FirstName text not null, LastName text, SexMF int,"
                + " thumbnailUri text, IdContact text, Disabled int, BibleReading int, InitialCall int, ReturnVisits int, BibleStudy int,"
                + " Talk int, Assistant int, Frequency int, Status int, DayBirth int, MonthBirth int, YearBirth int, DayBapt int,"
                + " MonthBapt int, YearBapt int, Pioneer int, Favorite int, PhoneMobile text, Email text, Notes text)");
        old.execSQL("create table family(_id integer primary key autoincrement, idStudent integer, idFamily integer, operation int)");
        old.execSQL("create table assignments(_id integer primary key autoincrement, idStudent integer, idAssistant integer,"
                + " DayWeek int, MonthWeek int, YearWeek int, Day int, Month int, Year int, StudyPoint int, Assignment int,"
                + " OtherTxt text, Hall int, Absent int, Video int, Notes text)");
        old.execSQL("create table specialweeks(_id integer primary key autoincrement, DayWeek int, MonthWeek int, YearWeek int,"
                + " WeekType int, Day int, Month int, Year int)");
        // One row per old table, so the checks below can show the data survives every migration
        // step.
        old.execSQL("insert into students(FirstName, LastName, Status) values('Ann', 'Smith', 1)");
        old.execSQL("insert into assignments(idStudent, DayWeek, MonthWeek, YearWeek, Day, Month, Year, Assignment, Hall)"
                + " values(1, 6, 5, 2024, 8, 5, 2024, 3, 0)");
        old.execSQL("insert into specialweeks(DayWeek, MonthWeek, YearWeek, WeekType, Day, Month, Year) values(13, 5, 2024, 3, 15, 5, 2024)");
        // With the version set to 1, the next open must migrate all the way to 50.
        old.setVersion(1);
        old.close();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Seeded before the upgrade so its removal can be checked; the key written in setUp is the
        // control that must remain.
        prefs.edit().putString("prefExport89SepRow", "4").commit();

        SQLiteDatabase sql = open().sql();
        assertEquals(50, sql.getVersion());
        // Every table must end with exactly the fresh column set; a table the migration never
        // created would show up here as an empty set.
        assertEquals(fresh, schema(sql));
        // The old row had no SexMF value, so this also requires the upgrade to fill it with 1; the
        // Video=0 check below likewise needs the new column filled in old assignments.
        assertEquals(1, count(sql, "Select Count(*) From students Where FirstName='Ann' And LastName='Smith' And SexMF=1"));
        assertEquals(1, count(sql, "Select Count(*) From assignments Where idStudent=1 And Video=0 And Assignment=3"));
        assertEquals(1, count(sql, "Select Count(*) From specialweeks Where WeekType=3"));
        // step 43 removes the four export keys only
        assertFalse(prefs.contains("prefExport89SepRow"));
        assertTrue(prefs.contains("prefConfLastNameFirst"));
    }

    @Test
    public void speakerAndCongregationRoundTrip() {
        open();
        long congregation = db.insertCongregation("North", 1);
        // The comma list "1,2" must produce one publictalks_speakers row per entry, two in all,
        // while ListTalks keeps the text as given.
        long speaker = db.insertSpeaker(db.buildStudentValues("John", "Doe", null, null, 1, 0, 0, 0, 3, "1,2", "",
                congregation, 0, 0, 0, 0, null, null, null));
        assertEquals(2, count(db.sql(), "Select Count(*) From publictalks_speakers Where idStudent=" + speaker));
        assertEquals("1,2", db.getListTalks(speaker));
        assertTrue(db.updateCongregationField(congregation, "North Hill", 1));
        try (Cursor c = db.queryCongregation(congregation)) {
            assertTrue(c.moveToFirst());
            assertEquals("North Hill", c.getString(c.getColumnIndexOrThrow("Name")));
        }
        // Deleting a congregation keeps its speaker and only clears the speaker's idCongregation.
        assertTrue(db.deleteCongregation(congregation));
        assertEquals(1, count(db.sql(), "Select Count(*) From students Where _id=" + speaker + " And idCongregation Is Null"));
        // Deleting the student must also remove its rows in publictalks_speakers.
        assertTrue(db.deleteStudent(speaker));
        assertEquals(0, count(db.sql(), "Select Count(*) From publictalks_speakers Where idStudent=" + speaker));
    }

    @Test
    public void talkAndSubjectRoundTrip() {
        open();
        long subject = db.insertPublicTalkSubject("Family");
        long talk = db.insertPublicTalk(db.buildTalkValuesWithGroup(195, "A new talk", subject, 0, null));
        // getTalkWithSubject returns a cursor already on the row, since the values are read
        // without any moveToFirst.
        try (Cursor c = db.getTalkWithSubject(talk)) {
            assertEquals("A new talk", c.getString(c.getColumnIndexOrThrow("Title")));
            assertEquals("Family", c.getString(c.getColumnIndexOrThrow("Subject")));
        }
        assertTrue(db.updatePublicTalk(talk, db.buildTalkValuesWithGroup(195, "Renamed", subject, 0, null)));
        // Deleting the subject keeps the talk; its Subject column then comes back null instead of
        // the row being dropped.
        assertTrue(db.deletePublicTalkSubject(subject));
        try (Cursor c = db.getTalkWithSubject(talk)) {
            assertEquals("Renamed", c.getString(c.getColumnIndexOrThrow("Title")));
            assertNull(c.getString(c.getColumnIndexOrThrow("Subject")));
        }
        assertTrue(db.deletePublicTalk(talk));
        // Back to the 194 talks loaded on creation.
        assertEquals(194, count(db.sql(), "Select Count(*) From publictalks"));
    }

    @Test
    public void importedAssignmentCreatesItsStudentsOnceWithTheirNamesInPlace() {
        open();
        DateValue day = new DateValue(2024, 5, 9);
        // Saving by full name splits it into first and last name and creates missing students; the
        // second call uses "Ann Smith" again and must reuse the existing row.
        assertTrue(db.saveAssignment("Ann Smith", "Eve Stone", day, 0, 3, null, 0, 0, 0, null));
        assertTrue(db.saveAssignment("Ann Smith", null, new DateValue(2024, 5, 16), 0, 3, null, 0, 0, 0, null));
        assertEquals(1, count(db.sql(), "Select Count(*) From students Where FirstName='Ann' And LastName='Smith'"));
        assertEquals(1, count(db.sql(), "Select Count(*) From students Where FirstName='Eve' And LastName='Stone'"));
        // An assignment with no student ids, added and removed by id beside the two saved by name.
        long id = db.insertAssignment(db.buildAssignmentValues(0, 0, day, null, null, 0, 4, "Other", 0, 1, null));
        ContentValues values = db.buildAssignmentValues(0, 0, day, null, null, 0, 4, "Changed", 0, 1, null);
        assertTrue(db.updateAssignment(id, values));
        assertEquals(1, count(db.sql(), "Select Count(*) From assignments Where OtherTxt='Changed'"));
        assertTrue(db.deleteAssignment(id));
        // Only the two assignments saved by name remain.
        assertEquals(2, count(db.sql(), "Select Count(*) From assignments"));
    }

    @Test
    public void publicTalkAssignmentRoundTrip() {
        open();
        long speaker = db.insertSpeaker(db.buildStudentValues("John", "Doe", null, null, 1, 0, 0, 0, 3, "", "",
                0, 0, 0, 0, 0, null, null, null));
        // The week's own date is written with writeToValues, and the start of its week with
        // writeToValuesKeyed under the "Week" key.
        ContentValues values = db.buildInvitationValues(1, null, speaker, null, 0, 1, 0, 12, 0);
        new DateValue(2024, 5, 11).writeToValues(values);
        new DateValue(2024, 5, 6).writeToValuesKeyed(values, "Week");
        long id = db.insertPublicTalkAssignment(values);
        try (Cursor c = db.queryAssignmentById(id)) {
            assertTrue(c.moveToFirst());
            assertEquals(speaker, c.getLong(c.getColumnIndexOrThrow("idStudent")));
        }
        // the weekend schedule of May: month header, empty weeks and the assignment card
        boolean found = false;
        // The month query mixes in header and empty-week rows, so the loop skips to the row whose
        // _id is the inserted assignment.
        try (Cursor c = db.queryPublicTalks(new DateValue(2024, 5, 1), 1, "publictalks_assignments.YearWeek", true)) {
            while (c.moveToNext()) {
                if (c.getLong(c.getColumnIndexOrThrow("_id")) != id) continue;
                found = true;
                assertEquals(speaker, c.getLong(c.getColumnIndexOrThrow("idStudent")));
                assertEquals(1, c.getInt(c.getColumnIndexOrThrow("Number")));
                assertEquals(11, c.getInt(c.getColumnIndexOrThrow("Day")));
                // DayWeek comes from the date written under the "Week" key, not from the
                // assignment's own date, whose Day is 11.
                assertEquals(6, c.getInt(c.getColumnIndexOrThrow("DayWeek")));
            }
        }
        assertTrue(found);
        // The same values are reused with one field changed, so the update must rewrite the row
        // and keep a single Song=20 match.
        values.put("Song", 20);
        assertTrue(db.updatePublicTalkAssignment(id, values));
        assertEquals(1, count(db.sql(), "Select Count(*) From publictalks_assignments Where Song=20"));
        assertTrue(db.deletePublicTalkAssignment(id));
        assertEquals(0, count(db.sql(), "Select Count(*) From publictalks_assignments"));
    }

    @Test
    public void chairmanPickerShowsEachBrothersLastWeekendChairmanship() {
        open();
        ContentValues values = student("Paul", "Reed", true);
        // Chairman and Status are set on top of student()'s defaults, which the picker query then
        // filters on.
        values.put("Chairman", 1);
        values.put("Status", 2);
        long brother = db.insertStudent(values);
        // A guest invitation with no speaker id, used only to record who chaired that week.
        ContentValues week = db.buildInvitationValues(1, null, 0, "Guest", 0, 1, 0, 12, 0);
        new DateValue(2024, 3, 9).writeToValues(week);
        new DateValue(2024, 3, 4).writeToValuesKeyed(week, "Week");
        week.put("idChairman", brother);
        db.insertPublicTalkAssignment(week);
        Bundle picker = new Bundle();
        // The picker's date is the later week; the chairmanship written earlier, at month 3, must
        // come back as MonthLast.
        new DateValue(2024, 5, 11).writeToBundle(picker);
        // 43 is the weekend chairman part
        try (Cursor c = db.queryStudents("FullName", "", -2, 43, picker, false)) {
            assertTrue(c.moveToFirst());
            assertEquals(brother, c.getLong(c.getColumnIndexOrThrow("_id")));
            assertEquals(3, c.getInt(c.getColumnIndexOrThrow("MonthLast")));
            assertEquals(100, c.getInt(c.getColumnIndexOrThrow("Frequency")));
        }
    }

    @Test
    public void unionListsGetTheirArgumentsTwiceAndIdListsNeedNoArguments() {
        open();
        long subject = db.insertPublicTalkSubject("Family");
        db.insertPublicTalk(db.buildTalkValuesWithGroup(195, "A new talk", subject, 0, null));
        // 7 sorts the talk list by subject, which adds one header row per subject: 190 enabled
        // talks, a "Family" header and a "Not assigned yet" header
        assertEquals(192, rows(db.queryStudentTalks("GroupSort, Number", "", -2, 7)));
        long id = db.insertStudent(student("Mary", "Jones", false));
        // A single id with no query arguments must still run and return at least the inserted
        // student.
        assertTrue(rows(db.getStudentsByIdList("FullName", String.valueOf(id), true, false)) >= 1);
    }

    @Test
    public void linkingTwoStudentsBothWaysKeepsOneFamilyRow() {
        open();
        long ann = db.insertStudent(student("Ann", "Smith", false));
        long bob = db.insertStudent(student("Bob", "Smith", true));
        // Links Ann to Bob and then Bob to Ann with the same call.
        db.linkFamilyMembers(ann, String.valueOf(bob), false);
        db.linkFamilyMembers(bob, String.valueOf(ann), false);
        // the second call finds the Ann-to-Bob row and adds no reverse row
        assertEquals(1, count(db.sql(), "Select Count(*) From family"));
        assertEquals(1, count(db.sql(), "Select Count(*) From family Where idStudent=? And idFamily=?",
                String.valueOf(ann), String.valueOf(bob)));
    }

    @Test
    public void specialEventListGetsOneDateHeaderPerDateEvenOnTheSameDayOfMonth() {
        open();
        // two Saturdays (the default meeting day) on the 10th: February and August (0-based months)
        assertTrue(db.saveSpecialWeek(new DateValue(2024, 1, 10), 1));
        assertTrue(db.saveSpecialWeek(new DateValue(2024, 7, 10), 1));
        // -10 lists the special weeks: a header row (id 0) precedes each new date
        try (Cursor c = db.queryPublicTalks(new DateValue(2024, 1, 1), -10,
                MeetingScheduleDatabase.buildOrderClause("publictalks_assignments", "", true), true)) {
            StringBuilder rows = new StringBuilder();
            while (c.moveToNext()) {
                rows.append(c.getLong(c.getColumnIndexOrThrow("_id")) == 0 ? "H" : "E")
                        .append(c.getInt(c.getColumnIndexOrThrow("Month"))).append('/')
                        .append(c.getInt(c.getColumnIndexOrThrow("Day"))).append(' ');
            }
            // Both events fall on day 10 but in months 1 and 7, so a header keyed on the day alone
            // would give one header here instead of two.
            assertEquals("H1/10 E1/10 H7/10 E7/10 ", rows.toString());
        }
    }
}
