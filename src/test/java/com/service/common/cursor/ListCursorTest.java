/*
 * Exercises ListCursor, which turns a List into a Cursor, through a small subclass whose rows are
 * String arrays. The base owns the row count, the position and the column-name lookup. The
 * subclass only maps the current position to a row and converts its cells. The test walks the list
 * forward, probes out-of-range moves, and checks that close() clears the backing list.
 */
package com.service.common.cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.CharArrayBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListCursorTest {

    /** Rows are String arrays; like ScheduleCursor, the subclass keeps the list and names the columns. */
    static class RowCursor extends ListCursor {
        /**
         * The subclass keeps the same list that went to super, so row() can index it by the
         * cursor's position.
         */
        private final List<String[]> rows;
        RowCursor(List<String[]> rows) {
            super(rows);
            this.rows = rows;
            // Set after super() so that getColumnIndex resolves "_id" to 0 and "Name" to 1.
            columns = List.of("_id", "Name");
        }
        /**
         * Valid only while the cursor is on a row; before the first row the position is -1, and
         * get(-1) would throw.
         */
        private String[] row() { return rows.get(getPosition()); }
        @Override public String getString(int i) { return row()[i]; }
        @Override public long getLong(int i) { return Long.parseLong(row()[i]); }
        @Override public int getInt(int i) { return Integer.parseInt(row()[i]); }
        @Override public short getShort(int i) { return (short) getInt(i); }
        /**
         * Float and double both go through getLong, so such cells must hold whole numbers.
         */
        @Override public float getFloat(int i) { return getLong(i); }
        @Override public double getDouble(int i) { return getLong(i); }
        @Override public byte[] getBlob(int i) { return null; }
        @Override public boolean isNull(int i) { return row()[i] == null; }
        @Override public int getType(int i) { return FIELD_TYPE_STRING; }
        @Override public void copyStringToBuffer(int i, CharArrayBuffer buffer) { }
    }

    @Test
    public void iteratesTheRowsOfItsList() {
        List<String[]> list = new ArrayList<>(List.of(new String[] {"1", "Ana"}, new String[] {"2", "Bruno"}));
        RowCursor cursor = new RowCursor(list);

        assertEquals(2, cursor.getCount());
        // A fresh cursor sits at position -1, so the loop's first moveToNext lands on row 0.
        assertTrue(cursor.isBeforeFirst());
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) names.add(cursor.getString(cursor.getColumnIndex("Name")));
        assertEquals(List.of("Ana", "Bruno"), names);
        assertTrue(cursor.isAfterLast());
        // Moving to -1 is accepted but returns false, and leaves the cursor before the first row
        // again.
        assertFalse(cursor.moveToPosition(-1));
        assertTrue(cursor.isBeforeFirst());
        assertTrue(cursor.moveToPosition(0));
        assertEquals(1L, cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        // Position 2 equals the count, so the move fails, and the cursor stays on row 0 rather
        // than moving past the end.
        assertFalse(cursor.moveToPosition(2));
        assertEquals(0, cursor.getPosition());

        cursor.close();
        assertTrue(cursor.isClosed());
        // close() empties the list the test still holds, which shows the cursor shares the list
        // rather than copying it.
        assertTrue(list.isEmpty());
    }
}
