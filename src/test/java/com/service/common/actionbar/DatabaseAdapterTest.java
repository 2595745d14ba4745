/*
 * Tests DatabaseAdapter's SQL helpers against a one-table subclass: column lists, name order,
 * accent-blind search, date matching, doubled arguments for UNION queries, and PersonName
 * splitting. PeopleDb creates the people table and inserts rows through the base class's FIELD_*
 * constants. The name order comes from the default preference "prefConfLastNameFirst", which the
 * first test sets to true before building its SQL. tearDown closes the database whenever a test
 * opened one.
 */
package com.service.common.actionbar;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.service.common.DateUtil.DateValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseAdapterTest {

    /** The smallest subclass: one table at version 1, a Notes column added by step 2. */
    static class PeopleDb extends DatabaseAdapter {
        PeopleDb(Context context) { super(context, true); }
        @Override public boolean isReady() { return isTableEmpty("people"); }
        @Override public void onDataReset() { }
        @Override public boolean isSecured() { return false; }
        @Override public void onOpened() { }
        @Override public boolean reopen() { return false; }
        /**
         * add writes through the FIELD_* constants, so these column names have to match them.
         */
        @Override public void onCreateSchema(SQLiteDatabase db) {
            db.execSQL("create table people (_id integer primary key autoincrement, FirstName text,"
                    + " LastName text, MiddleName text, Year integer, Month integer, Day integer)");
        }
        @Override public boolean canDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) { return true; }
        @Override public void onUpgradeVersion(SQLiteDatabase db, int version) {
            // Only step 2 changes the schema; any other version passes with no change.
            if (version == 2) addTextColumn(db, "people", "Notes");
        }
        long add(String first, String last, int year, int month, int day) {
            ContentValues values = new ContentValues();
            values.put(FIELD_FIRST_NAME, first);
            values.put(FIELD_LAST_NAME, last);
            values.put(FIELD_YEAR, year);
            values.put(FIELD_MONTH, month);
            values.put(FIELD_DAY, day);
            return insertValues("people", values);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private PeopleDb db;

    @After
    public void tearDown() {
        // Only the first test opens a database; the null check covers the second.
        if (db != null) db.close();
    }

    /**
     * Collects the first column of each row, then closes the cursor.
     */
    private List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) names.add(cursor.getString(0));
        cursor.close();
        return names;
    }

    @Test
    public void sqlBuildersSelectSortAndSearch() {
        db = new PeopleDb(context);
        db.openAndGet(1);
        // Months are stored as given and share DateValue's numbering: the row with Month 3 matches
        // DateValue(2024, 3, 1) below.
        db.add("José", "Silva", 2024, 2, 10);
        db.add("Ana", "Costa", 2024, 3, 1);
        db.add("Bruno", "Alves", 2023, 11, 5);

        // Last name first, with the name columns, the name order and an accent-blind search.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("prefConfLastNameFirst", true).commit();
        DatabaseAdapter.ColumnList columns = new DatabaseAdapter.ColumnList("p");
        // With the preference on, the expression puts the last name before the first, as the
        // expected list shows.
        columns.addExpression(DatabaseAdapter.fullNameSql(context, "p"), "FullName");
        DatabaseAdapter.SortOrder order = new DatabaseAdapter.SortOrder("p", true);
        order.addNameTerm(context, false);
        // ColumnList and SortOrder are used through toString; "WHERE 1=1 " lets appended filters
        // begin with AND.
        String sql = "SELECT" + columns + " FROM people AS p WHERE 1=1 ";
        assertEquals(List.of("Alves Bruno", "Costa Ana", "Silva José"),
                names(db.rawQuery(sql + " ORDER BY " + order, null)));
        assertEquals(List.of("Silva José"),
                names(db.rawQuery(sql + db.qualifiedFilterAll("p", "jose", "FirstName"), null)));

        // A date given as Year/Month/Day columns, and a UNION whose WHERE needs its arguments twice.
        DateValue date = new DateValue(2024, 3, 1);
        // The placeholders of dateMatchSql are bound from dateKeyYmdArgs in the order it returns
        // them.
        assertEquals(List.of("Costa Ana"), names(db.rawQuery(sql + " AND" + db.dateMatchSql("p", ""),
                DatabaseAdapter.dateKeyYmdArgs(date))));
        List<String> args = new ArrayList<>(List.of("2024"));
        // Appends a copy of the list to itself: ["2024"] becomes ["2024", "2024"], one value for
        // each UNION branch's placeholder.
        db.duplicateListInPlace(args);
        assertEquals(List.of("Ana", "Ana"), names(db.rawQueryWithList(
                "SELECT FirstName FROM people WHERE Year=? AND Month=3"
                        + " UNION ALL SELECT FirstName FROM people WHERE Year=? AND Month=3", args)));
    }

    @Test
    public void personNameFollowsTheNameOrder() {
        // With the flag true, the first word becomes the first name, the last word the last name,
        // and the words between the middle name.
        DatabaseAdapter.PersonName name = new DatabaseAdapter.PersonName(context, "Maria da Silva Santos", true);
        assertEquals("Maria", name.firstName);
        assertEquals("da Silva", name.middleName);
        assertEquals("Santos", name.lastName);
        DatabaseAdapter.PersonName single = new DatabaseAdapter.PersonName(context, "Maria");
        assertEquals("Maria", single.firstName);
        // A single word fills only firstName; lastName stays null.
        assertEquals(null, single.lastName);
    }
}
