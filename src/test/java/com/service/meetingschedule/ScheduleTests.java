/*
 * Holds shared steps for the schedule-area tests: reading an exported workbook as text, reaching
 * list fragment rows and clicking them, and opening the app database. awaitSheet combines the
 * Callable from TestSupport.MediaFiles with sheetText, and polls until the workbook can be read
 * whole.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.service.common.CursorListFragment;
import com.service.common.TestSupport;
import app.data.XlsxWorkbook;

import java.io.File;
import java.util.concurrent.Callable;

/** Shared steps of the schedule area's tests. */
final class ScheduleTests {
    private ScheduleTests() {}

    /** The text of the workbook once it is written whole. */
    static String awaitSheet(Callable<File> file) throws Exception {
        // Any failure while the file is still being written is turned into null, so waitFor never
        // gets an exception.
        return TestSupport.waitFor(() -> {
            try {
                File f = file.call();
                return f == null ? null : sheetText(f);
            } catch (Throwable writing) {
                return null;
            }
        });
    }

    /** All text of the first sheet of an exported workbook. */
    static String sheetText(File file) throws Exception {
        XlsxWorkbook book = new XlsxWorkbook();
        book.loadFile(file.getPath());
        StringBuilder text = new StringBuilder();
        for (XlsxWorkbook.Sheet.Row row : book.getSheet(0).getRows()) {
            // Each row always becomes exactly 12 cells, with "" for a missing one, and every cell
            // ends with '|'. For example, a row holding only "A" and "B" becomes "A|B|" followed
            // by ten more bars.
            for (int col = 0; col < 12; col++) text.append(row.getString(col, "")).append('|');
            text.append('\n');
        }
        return text.toString();
    }

    /** The rows the list fragment's own adapter holds (header views left out). */
    static ListAdapter rows(CursorListFragment fragment) {
        return fragment.getListAdapter();
    }

    static View row(CursorListFragment fragment, int position) {
        // The row view is built fresh from the adapter, not taken from the ListView's current
        // children.
        return fragment.getListAdapter().getView(position, null, fragment.getListView());
    }

    static String rowText(CursorListFragment fragment, int position, int id) {
        return ((TextView) row(fragment, position).findViewById(id)).getText().toString();
    }

    static void clickRow(CursorListFragment fragment, int position) {
        ListView list = fragment.getListView();
        // performItemClick works in ListView positions, which count header views. With one header,
        // data position 3 becomes 4, and the id is read at that shifted index from the list's own
        // adapter.
        int at = position + list.getHeaderViewsCount();
        list.performItemClick(row(fragment, position), at, list.getAdapter().getItemId(at));
    }

    static MeetingScheduleDatabase database(Activity activity) {
        // The caller owns the handle and must close it, as the tests do with closeHelper or close.
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, false);
        db.withDefaultLimit();
        return db;
    }
}
