/*
 * Lists special weeks from MeetingScheduleDatabase filtered by an event type id, a DateValue, the
 * search text and the sort order. Each filter change goes through reloadCursor, which restarts a
 * SpecialWeekLoader with a state Bundle; the loader copies the filters from it and queries on a
 * background thread. The same filters drive runInBackground, which repeats the query on its own
 * thread and shares the rows as a three-column table. The week type is stored as a number and
 * turned into a label by weekTypeLabel, both in the list rows and in the exported cells.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.data.CellVisitor;
import app.data.ColumnSet;
import app.data.XlsxWorkbook.Sheet;
import app.data.XlsxWorkbook.Sheet.Cell;
import app.data.XlsxWorkbook.Sheet.Row;
import app.share.ShareHelper;
import app.share.StringUtils;

import com.service.common.CursorListFragment;
import com.service.common.DateUtil;
import com.service.common.file.FileUtils;

public class SpecialWeekFragment extends CursorListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private int eventTypeId;
    private DateUtil.DateValue groupFilter;

    /**
     * Reads the week type at the given column of the current row and maps it to its label.
     */
    public static String weekTypeText(Context context, Cursor cursor, int weekTypeIndex){
        return weekTypeLabel(context, cursor.getInt(weekTypeIndex));
    }

    /**
     * Only codes 1 to 4 have labels; 0 or any other value yields an empty string, e.g. a code of 5
     * shows an empty type cell.
     */
    public static String weekTypeLabel(Context context, int weekType){
        switch (weekType) {
            case 1:
                return context.getString(R.string.loc_event_CircuitOverseerVisit_short);
            case 2:
                return context.getString(R.string.loc_event_Memorial);
            case 3:
                return context.getString(R.string.loc_event_Assembly);
            case 4:
                return context.getString(R.string.loc_event_Convention);
        }
        return "";
    }

    /**
     * Binds the Year, WeekType and Notes columns to the three text views of a row; the cursor
     * starts null and arrives through the loader.
     */
    private SimpleCursorAdapter createWeekAdapter(){
        String[] from = new String[] { "Year",
                "WeekType",
                "Notes"};
        int[] to = new int[] { R.id.txtDate, R.id.txtWeekType, R.id.txtNotes };
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                context, R.layout.specialweek_row, null, from, to, 0);

        // Returning true tells SimpleCursorAdapter the binder set the view itself; returning false
        // lets the default text binding run.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor,
                                        int columnIndex) {
                if(columnIndex == cursor.getColumnIndex("WeekType")){
                    ((TextView)view).setText(weekTypeText(context, cursor, columnIndex));
                    return true;
                }
                // The date text is built from the whole row through DateValue(cursor), not only
                // from the Year value.
                if(columnIndex == cursor.getColumnIndex("Year")){
                    ((TextView)view).setText(new DateUtil.DateValue(cursor)
                            .getFormattedDate(context));
                    return true;
                }
                if(columnIndex == cursor.getColumnIndex("Notes")){
                    // Visibility is set on every bind, either way, so a recycled row view never
                    // keeps an earlier row's state; returning false still lets the adapter write
                    // the text.
                    view.setVisibility(StringUtils.isEmpty(cursor.getString(columnIndex)) ? View.GONE : View.VISIBLE);
                    return false;
                }
                return false;
            }
        });
        return adapter;
    }

    /**
     * Stores the filters without reloading, which suits setup before onListReady starts the
     * loader; the cast keeps only the low 32 bits of groupId, and value must be non-null since
     * copy is called on it.
     */
    public void setFilter(long groupId, DateUtil.DateValue value, String sortOrder) {
        this.eventTypeId = (int)groupId;
        // A copy, so setGroup can tell the caller's later changes from the shown date.
        this.groupFilter = value.copy();
        // The sort order is held in sortOrder, which setSortOrder compares and both queries
        // receive.
        this.sortOrder = sortOrder;
    }

    /**
     * idGroup is stored with putSerializable as a boxed Integer, which getInt reads back; the date
     * filter is rebuilt from the same Bundle.
     */
    @Override
    public void restoreExtraState(Bundle savedInstanceState) {
        eventTypeId = savedInstanceState.getInt("idGroup");
        groupFilter = new DateUtil.DateValue(savedInstanceState);
    }

    /**
     * The adapter is bound before the loader starts, so the first cursor has a target.
     */
    @Override
    public void onListReady() {
        SimpleCursorAdapter adapter = createWeekAdapter();

        bindAdapter(adapter);
        initLoader(createStateBundle());
    }

    /**
     * groupFilter must already be set by setFilter or restoreExtraState, since it is written
     * without a null check.
     */
    @Override
    public void saveExtraState(Bundle outState) {
        outState.putSerializable("idGroup", eventTypeId);
        groupFilter.writeToBundle(outState);
    }

    /**
     * Every loader id gets the same loader type; the args Bundle must carry the keys the
     * SpecialWeekLoader constructor reads.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SpecialWeekLoader(context, args);
    }

    /**
     * Reloads only when the text differs; searchQuery must be non-null, because equals is called
     * on it.
     */
    public void setSearchText(String query) {
        if (!this.searchQuery.equals(query)) {
            this.searchQuery = query;
            reloadCursor();
        }
    }

    /**
     * The activity is taken on the calling thread and handed to the task, which uses it for
     * strings, the database and sharing.
     */
    public void runInBackground(final FileUtils.ShareType type, final String eventId) {
        final Activity activity = getActivity();
        new Thread(createLoadTask(type, activity, eventId)).start();
    }

    private Runnable createLoadTask(final FileUtils.ShareType type, final Activity activity, final String eventId) {
        return new Runnable() {
            public void run() {
                // Load data in background
                Context context = activity;
                // A separate database instance for this thread, released in finally even when the
                // query or the share throws.
                MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
                try {
                    db.withDefaultLimit();
                    // Uses the fragment's filter fields as they stand when the thread runs, so the
                    // export follows the same filters as the list.
                    Cursor cursor = db.querySpecialWeeks(eventTypeId, groupFilter, searchQuery, sortOrder);

                    String title = activity.getString(R.string.loc_SpecialEvents_plural);
                    // Only WeekType cells are rewritten, with the list's labels, so the sheet
                    // shows text in place of numeric codes; the other callbacks do nothing.
                    CellVisitor cellVisitor = new CellVisitor() {
                        @Override
                        public boolean matchesRow(Sheet sheet, Cursor cursor,
                                                  int columnIndex, int rowIndex, Row row) {
                            if(columnIndex == cursor.getColumnIndex("WeekType")) {
                                row.setString(rowIndex, weekTypeText(context, cursor, columnIndex));
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onRowEnd(Sheet sheet, Cursor cursor, int startIndex,
                                             int endIndex, Row row) {}

                        @Override
                        public void onColumn(Sheet sheet, Cursor cursor,
                                int columnIndex, Cell cell, Row currentRow) {}
                    };

                    // The exported columns are the same three the list adapter binds.
                    ColumnSet columns = new ColumnSet(activity, cursor);
                    columns.addColumn("Year", activity.getString(R.string.com_date), 1.4F);
                    columns.addColumn("WeekType", activity.getString(R.string.com_description), 2.8F);
                    columns.addColumn("Notes", activity.getString(R.string.com_notes_2), 4.5F);

                    FileUtils.shareCursorByType(type, cursor,
                            columns, null, cellVisitor,
                            activity, title, eventId, MeetingScheduleUtil.resolveIdOrDefault(eventTypeId, groupFilter),
                            R.drawable.ic_calendar_multiselect_white, null, MeetingScheduleUtil.getMeetingsTitle(activity));

                } catch (Exception e) {
                    // A failure in the query or the share is reported through the activity instead
                    // of ending the thread with an uncaught exception.
                    ShareHelper.reportActivityException(e, activity);
                } finally {
                    db.closeHelper();
                }
            }
        };
    }

    /**
     * Starts the loader again with a fresh state Bundle, so a new SpecialWeekLoader picks up the
     * current filters.
     */
    public void reloadCursor() {
        startLoader(false, createStateBundle());
    }

    /**
     * Both values are compared before a single reload, so changing the id and the date together
     * still queries only once.
     */
    public void setGroup(int idValue, DateUtil.DateValue groupFilter) {
        boolean modified = false;
        if(this.eventTypeId != idValue) {
            this.eventTypeId = idValue;
            modified = true;
        }
        if(!this.groupFilter.isSameDate(groupFilter)) {
            this.groupFilter = groupFilter.copy();
            modified = true;
        }
        if(modified){
            reloadCursor();
        }
    }

    /**
     * The null-safe comparison lets a null sort order be set or cleared; the list reloads only on
     * change.
     */
    public void setSortOrder(String sortOrder){
        if(!StringUtils.equalsNullSafe(this.sortOrder, sortOrder)){
            this.sortOrder = sortOrder;
            reloadCursor();
        }
    }

    /**
     * Static, so the loader holds no reference to the fragment; it keeps its own copies of the
     * filters, read once at construction.
     */
    public static final class SpecialWeekLoader extends CursorLoader {

        private Context context;
        private String searchQuery;
        private String sortOrder;
        private int groupId;
        private DateUtil.DateValue filter;

        /**
         * The Bundle keys must match those the fragment writes: idGroup, the DateValue fields,
         * SEARCH_KEY and SORT_KEY.
         */
        public SpecialWeekLoader(Context context, Bundle savedInstanceState) {
            super(context);
            this.context = context;
            groupId = savedInstanceState.getInt("idGroup");
            filter = new DateUtil.DateValue(savedInstanceState);
            searchQuery = savedInstanceState.getString(CursorListFragment.SEARCH_KEY);
            sortOrder = savedInstanceState.getString(CursorListFragment.SORT_KEY);
        }

        /**
         * Opens its own database on each run and returns the query's cursor, or null when the
         * query gives none.
         */
        @Override
        public Cursor loadInBackground() {
            MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
            Cursor cursor = null;
            try {

                db.withDefaultLimit();
                cursor = db.querySpecialWeeks(groupId, filter, searchQuery, sortOrder);

                // getCount runs before closeHelper in the finally block, so the rows are fetched
                // while the helper is still open.
                if (cursor != null) {
                    // Ensure the cursor window is filled
                    cursor.getCount();
                }
            } finally {
                db.closeHelper();
            }

            return cursor;
        }

    }
}
