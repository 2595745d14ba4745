/*
 * Shows the midweek assignments as a checkable list and exports or prints them. AssignmentLoader
 * queries MeetingScheduleDatabase in the background using the filter, week, assignment type, sort
 * order and layout flag that saveExtraState and restoreExtraState keep in a Bundle. createAdapter
 * builds one of two row bindings, chosen by isWeekViewType: a monthly summary with up to five
 * parts per row, or one row per part. Changing type, week or sort restarts the loader, and the
 * adapter is rebuilt when the view kind flips. exportAssignments writes a spreadsheet through a
 * CellVisitor, and printS89Slips copies the checked rows into Bundles and fills xlsx or PDF
 * templates on a worker thread.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import app.data.CellVisitor;
import app.data.ColumnSet;
import app.data.XlsxWorkbook.BorderSide;
import app.data.XlsxWorkbook.CellFormat;
import app.data.XlsxWorkbook.Color;
import app.data.XlsxWorkbook.Sheet;
import app.data.XlsxWorkbook;
import app.share.ShareHelper;
import app.ui.PdfFormFiller;
import app.share.StringUtils;
import com.service.common.AppUtils;
import com.service.common.CursorListFragment;
import com.service.common.DateUtil;
import com.service.common.DateUtil.DateValue;
import com.service.common.actionbar.CursorListAdapter;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.GroupAdapter;
import com.service.common.file.FileUtils;
import com.service.meetingschedule.preferences.ExportPreference;
import com.service.meetingschedule.preferences.ExportS89ExcelPreference;
import com.service.meetingschedule.preferences.ExportS89PdfPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the selection as plain fields that the loader, the row binders, the export task and the
 * S-89 printers all read, so a field change takes effect only once the loader is restarted or the
 * adapter is rebuilt.
 */
public class AssignmentFragment extends CursorListFragment {

    /**
     * Group filter passed to every database query and export; saveExtraState calls putInto on it,
     * so it must be set before state is saved.
     */
    private GroupAdapter.GroupItem mFilter;
    /**
     * Selected week, compared with isSameDate in updateSelection and used as the period for
     * queries, export descriptions and notification ids.
     */
    private DateUtil.DateValue mWeek;
    /**
     * Selected assignment type; setFilter can reset it to -1, -10 makes getStatusText return the
     * circuit overseer label, and with mWeekLayout false the values 2, 3, 4 and 8 select the week
     * view.
     */
    private int mAssignmentType;
    /**
     * Set to true only by switchToWeekView and otherwise changed only by restoreExtraState; it
     * picks the S-89 row layout, hides notes, and turns on automatic checking of student rows.
     */
    private boolean mWeekLayout = false;

    /**
     * Bundle key for mWeekLayout, shared by the loader, saveExtraState and restoreExtraState so
     * all three read and write the same entry.
     */
    private static String KEY_WEEK_89 = "S89";

    /**
     * Loader that copies the query parameters out of the arguments Bundle at construction, so a
     * later change to the fragment's fields only takes effect after a restart with a new Bundle.
     */
    public static final class AssignmentLoader extends CursorLoader {
        private Context mContext;
        private String mSortOrder;
        private GroupAdapter.GroupItem mFilter;
        private DateUtil.DateValue mWeek;
        private int mAssignmentType;
        private boolean mWeekLayout;

        /**
         * Reads the same keys that saveExtraState writes; a key missing from args falls back to
         * the Bundle default, which is 0, false or null.
         */
        public AssignmentLoader(Context context, Bundle args) {
            super(context);
            mContext = context;
            mWeek = new DateUtil.DateValue(args);
            mAssignmentType = args.getInt(MeetingScheduleUtil.viewTypeKey);
            mSortOrder = args.getString(SORT_KEY);
            mFilter = new GroupAdapter.GroupItem(args);
            mWeekLayout = args.getBoolean(KEY_WEEK_89);
        }

        /**
         * Runs on the loader's worker thread: it opens its own database instance, asks for the
         * week-view or list query, and wraps the result so callers can work with header rows.
         */
        @Override
	    public Cursor loadInBackground() {
        	// time-consuming work here. 
	    	MeetingScheduleDatabase db = new MeetingScheduleDatabase(mContext, true);
	    	try {
                db.withDefaultLimit();
		    	// The last argument is the same isWeekViewType result that createAdapter uses, so
		    	// the query's columns match the adapter's field names.
		    	Cursor cursor = db.getAssignmentList(mFilter, mWeek, mAssignmentType, mSortOrder, isWeekViewType(mAssignmentType, mWeekLayout));
		    	// A null cursor is passed on unwrapped as null instead of being wrapped in
		    	// HeaderCountingCursor.
		    	if (cursor == null) {
		    		return null;
                }
                return new HeaderCountingCursor(cursor);
	    	} finally {
	    		// Runs on every path out of the try, including the null return and a query that
	    		// throws.
	    		db.closeHelper();
	    	}
        }
    }

    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Ignores the loader id; every request gets a fresh AssignmentLoader bound to the
		// fragment's context and the given state Bundle.
		return new AssignmentLoader(context, args);
	}

    @Override
	public void onListReady() {
        // The adapter for the current view kind is bound before the loader starts, so the first
        // finished load has an adapter to receive it.
        bindAdapter(createAdapter());
		initLoader(createStateBundle());
	}

    @Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The superclass runs first so that the new cursor is in the list before positions are
        // checked below.
        super.onLoadFinished(loader, data);
        // In the week layout, check every student row while nothing is checked yet.
        if (mWeekLayout && AppUtils.getCheckedItemCount(listView) == 0 && data != null && data.moveToFirst()) {
            // Column indexes are looked up once before the loop instead of once for every row.
            int assignmentColumn = data.getColumnIndex("Assignment");
            int videoColumn = data.getColumnIndex("Video");
            int position = 0;
            // Cursor positions and list positions differ by the header count, because the list
            // places header rows before the cursor rows.
            int headerCount = getHeaderCount();
            do {
                // A row is checked when Assignment is positive and Video is 0; for example
                // Assignment 2 and Video 0 at cursor position 3 with one header row checks list
                // position 4, while a video part or an event row stays unchecked.
                if (data.getInt(assignmentColumn) > 0 && data.getInt(videoColumn) == 0) {
                    listView.setItemChecked(position + headerCount, true);
                }
                // moveToPosition returns false once position passes the last row, which ends the
                // do-while after every row has been visited exactly once.
                position++;
            } while (data.moveToPosition(position));
        }
    }

    @Override
	public void restoreExtraState(Bundle bundle) {
		// Mirrors saveExtraState key for key, so the two methods must change together when a field
		// is added.
		mWeek = new DateUtil.DateValue(bundle);
		mAssignmentType = bundle.getInt(MeetingScheduleUtil.viewTypeKey);
        mFilter = new GroupAdapter.GroupItem(bundle);
        mWeekLayout = bundle.getBoolean(KEY_WEEK_89);
	}

	@Override
	public void saveExtraState(Bundle outState) {
        // All four values are written into the same Bundle that restoreExtraState and
        // AssignmentLoader read back.
        mWeek.writeToBundle(outState);
        outState.putInt(MeetingScheduleUtil.viewTypeKey, mAssignmentType);
		mFilter.putInto(outState);
        outState.putBoolean(KEY_WEEK_89, mWeekLayout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The empty-list text is the same resource whatever type, week or layout is selected.
		setEmptyText(R.string.loc_schedule_Midweek_NO);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The footer is shown only in the week-89 layout, and the flag is copied here in onCreate
		// after the superclass call.
		showFooter = mWeekLayout;
	}

    /**
     * Static so the loader, which has no fragment instance, and createAdapter can reach the same
     * decision, keeping the query shape and the row binding consistent.
     */
    public static boolean isWeekViewType(int type, boolean weekLayout) {
		// The week-89 layout always uses the list view. Otherwise only types 2, 3, 4 and 8 use the
		// week view, so type 3 with weekLayout true gives false.
		return !weekLayout && (type == 2 
				|| type == 3 
				|| type == 4
				|| type == 8);
	}

    private boolean isWeekViewActive() {
        // Evaluated from the current fields, so updateSelection calls it before and after
        // setSelection to detect a switch between the two views.
        return isWeekViewType(mAssignmentType, mWeekLayout);
    }

    /**
     * Changes only type and week; the loader and adapter are not touched, so callers must restart
     * or rebuild them themselves.
     */
    private void setSelection(int type, DateUtil.DateValue week) {
        mAssignmentType = type;
        // Keeps the result of week.copy() rather than the caller's own object.
        mWeek = week.copy();
    }

    /**
     * Sets filter, type, week and sort together without reloading; callers restart the loader or
     * rebuild the adapter as needed.
     */
    private void applyState(GroupAdapter.GroupItem filter, int type, DateUtil.DateValue week, String sort) {
        mFilter = filter;
        setSelection(type, week);
        // sortOrder is the inherited field that setPeriodFilter compares against and the export
        // task passes to its query.
        sortOrder = sort;
    }

    public void selectFilter(GroupAdapter.GroupItem filter, int type, DateUtil.DateValue week, DatabaseAdapter.SortOrder sort) {
        // The enum's toString becomes the sort string stored for the loader and the export.
        applyState(filter, type, week, sort.toString());
    }

    /**
     * Enters the S-89 selection mode: the week layout forces the list view through isWeekViewType,
     * and multiSelection lets printS89Slips collect several checked rows.
     */
    public void switchToWeekView(GroupAdapter.GroupItem filter, int type, DateUtil.DateValue week, String sort) {
        applyState(filter, type, week, sort);
        mWeekLayout = true;
        multiSelection = true;
    }

    public void setFilter(GroupAdapter.GroupItem filter, boolean resetType) {
        // Neither this assignment nor the type reset reloads anything; reloadList or a restart has
        // to follow.
        mFilter = filter;
        if (resetType) {
            // -1 lies outside both the week-view types and the valid part types 1 to 7.
            mAssignmentType = -1;
        }
    }

    public void updateSelection(int type, DateUtil.DateValue week, boolean force) {
        // Does nothing when both type and week are unchanged, so repeated calls with the same
        // selection never restart the loader.
        if (mAssignmentType != type || !mWeek.isSameDate(week)) {
	        // Taken before setSelection so the view kind before and after the change can be
	        // compared; for example going from type 2 to type 1 with mWeekLayout false flips from
	        // the week view to the list view.
	        boolean wasWeekType = isWeekViewActive(); 
	        setSelection(type, week);
            boolean viewSwitched = wasWeekType != isWeekViewActive();
	        if (viewSwitched) {
	        	// Unbinding first keeps the old adapter, whose field names belong to the other
	        	// query, from being handed the new cursor.
	        	bindAdapter(null);
	        }
			restartLoader(false, false, createStateBundle());
            if (viewSwitched) {
            	// After the restart, an adapter with the bindings for the new view kind replaces
            	// the one removed above.
            	bindAdapter(createAdapter());
            }
        }
    }

    public void reloadList() {
		// Starts the loader from the current fields, which is how a change made by setFilter or
		// applyState takes effect.
		startLoader(false, createStateBundle());
	}

    public void selectPeriod(DatabaseAdapter.SortOrder sort) {
        // Converts the enum to its string form and applies it through setPeriodFilter.
        setPeriodFilter(sort.toString());
    }

    public void setPeriodFilter(String sort) {
        // The comparison is null-safe, so going from null to null, or setting the same sort again,
        // does not restart the loader.
        if (!StringUtils.equalsNullSafe(sortOrder, sort)) {
            sortOrder = sort;
            restartLoader(false, false, createStateBundle());
        }
    }

    /**
     * Builds a fresh adapter for the current view kind; each fields array is mapped position by
     * position onto the view id array that follows it, so both arrays must keep the same length
     * and order.
     */
    private SimpleCursorAdapter createAdapter() {
        SimpleCursorAdapter adapter;
        SimpleCursorAdapter.ViewBinder binder;

        // The week view has fourteen columns, one row per week with up to five parts; the list
        // branch has ten columns, one row per part.
        if (isWeekViewActive()) {
            String[] fields = new String[]{"Month".concat("Week"), "Day".concat("Week"), "Hall", "WeekType", "Assignment1Type",
                    "Assignment2Type", "Assignment3Type", "Assignment4Type", "Assignment5Type",
                    "Assignment1Favorite", "Assignment2Favorite", "Assignment3Favorite",
                    "Assignment4Favorite", "Assignment5Favorite",
            };
            adapter = new CursorListAdapter(context, R.layout.assignment_row_month, R.layout.com_row_header_clickable, null, fields
                    , new int[]{R.id.txtHeader, R.id.txtDay, R.id.txtHall, R.id.txtCircuitOverseerVisit, R.id.txtAssignment1Type,
                    R.id.txtAssignment2Type, R.id.txtAssignment3Type, R.id.txtAssignment4Type, R.id.txtAssignment5Type,
                    R.id.txtAssignment1Favorite, R.id.txtAssignment2Favorite, R.id.txtAssignment3Favorite,
                    R.id.txtAssignment4Favorite, R.id.txtAssignment5Favorite});
            // Returning true means the binder has filled the view itself; returning false lets
            // SimpleCursorAdapter apply its default text binding for that column.
            binder = new SimpleCursorAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    if (columnIndex == cursor.getColumnIndex("Month".concat("Week"))) {
                        // The week is built from the YEAR_WEEK column, this column's value and 1,
                        // so the header shows the month and year of that value.
                        DateValue week = new DateValue(cursor.getInt(cursor.getColumnIndex(MeetingScheduleDatabase.YEAR_WEEK)), cursor.getInt(columnIndex), 1);
                        TextView tv = (TextView) view;
                        tv.setText(week.getMonthYearLabel(context));
                        return true;
                    }
                    if (columnIndex == cursor.getColumnIndex("Hall")) {
                        int weekType = cursor.getInt(cursor.getColumnIndex("WeekType"));
                        TextView tv = (TextView) view;
                        // For any special week type above 0 the hall text is blanked; otherwise
                        // getHallText returns null for a null hall or for a value outside 0 to 2.
                        tv.setText(weekType > 0 ? "" : getHallText(cursor, columnIndex));
                        return true;
                    }
                    if (columnIndex == cursor.getColumnIndex("WeekType")) {
                        if (cursor.getInt(columnIndex) == 0) {
                            // INVISIBLE keeps the view's space in the row, so the row layout does
                            // not shift when no special week is set.
                            view.setVisibility(View.INVISIBLE);
                        } else {
                            TextView txt = (TextView) view;
                            txt.setText(SpecialWeekFragment.weekTypeText(context, cursor, columnIndex));
                            view.setVisibility(View.VISIBLE);
                        }
                        return true;
                    }
                    if (columnIndex == cursor.getColumnIndex("Assignment1Type")
                            || columnIndex == cursor.getColumnIndex("Assignment2Type")
                            || columnIndex == cursor.getColumnIndex("Assignment3Type")
                            || columnIndex == cursor.getColumnIndex("Assignment4Type")
                            || columnIndex == cursor.getColumnIndex("Assignment5Type")) {
                        // A null type means the part slot is empty, and GONE removes it from the
                        // row so that shorter weeks take less space.
                        if (cursor.isNull(columnIndex)) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                            TextView textView = (TextView) view;
                            // The type's text lies 5 columns and its count 15 columns after the type column.
                            String type = cursor.getString(columnIndex + 5);
                            int count = cursor.getInt(columnIndex + 15);
                            if (count != 0) {
                                // For example, a type text T with a count of 2 becomes "T (2)",
                                // while a count of 0 adds nothing.
                                type = type.concat(" (").concat(String.valueOf(count)).concat(")");
                            }
                            // A negative type shows the date label instead of a day label; the
                            // label is wrapped in gray HTML and followed by the type text.
                            String label = cursor.getInt(columnIndex) < 0 ? context.getString(R.string.com_date) : getDayLabel(context, cursor, columnIndex);
                            textView.setText(Html.fromHtml(AppUtils.buildColoredHtml(StringUtils.appendSuffix(context, label), "#727272") + " " + type));
                        }
                        return true;
                    }
                    if (columnIndex == cursor.getColumnIndex("Assignment1Favorite")
                            || columnIndex == cursor.getColumnIndex("Assignment2Favorite")
                            || columnIndex == cursor.getColumnIndex("Assignment3Favorite")
                            || columnIndex == cursor.getColumnIndex("Assignment4Favorite")
                            || columnIndex == cursor.getColumnIndex("Assignment5Favorite")) {
                        if (cursor.isNull(columnIndex)) {
                            view.setVisibility(View.GONE);
                        } else {
                            // A null favorite removes the star's space, while a non-null value
                            // other than 1 only hides the star and keeps its space.
                            view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.VISIBLE : View.INVISIBLE);
                        }
                        return true;
                    }
                    // Columns not handled above, such as the day column, use the default text
                    // binding.
                    return false;
                }
            };
        } else {
            String[] fields = new String[]{"Year".concat("Week"), "Hall",
                    "WeekType", "Assignment", "StudyPoint", "StudentName",
                    "StudentFavorite", "AssistantName", "AssistantFavorite", "Notes"};
            // mWeekLayout selects the S-89 row layout; the header layout is the same for both.
            adapter = new CursorListAdapter(context, mWeekLayout ? R.layout.assignment_row_week_89 : R.layout.assignment_row_week, R.layout.assignment_row_header,
                    null, fields, new int[]{R.id.txtHeader, R.id.txtHall, R.id.txtCircuitOverseerVisit, R.id.txtAssignment, R.id.txtStudyPoint,
                    R.id.txtStudent, R.id.txtStudentFavorite, R.id.txtAssistant, R.id.txtAssistantFavorite, R.id.txtNotes});

            binder = new SimpleCursorAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    if (columnIndex == cursor.getColumnIndex("Assignment")) {
                        TextView textView = (TextView) view;
                        // The label depends on the part type, and for type 3 also on the row's
                        // week, as set out in getAssignmentText.
                        textView.setText(getAssignmentText(context, cursor, columnIndex));
                        return true;
                    }
                    if (columnIndex == cursor.getColumnIndex("Hall")) {
                        int weekType = cursor.getInt(cursor.getColumnIndex("WeekType"));
                        TextView tv = (TextView) view;
                        // Unlike the week view, only week type 1 blanks the hall, so week type 2
                        // still shows its hall text here.
                        if (weekType == 1) {
                            tv.setText("");
                        } else {
                            tv.setText(getHallText(cursor, columnIndex));
                        }
                        return true;
                    }
                    if (columnIndex == cursor.getColumnIndex("WeekType")) {
                        // The special-week marker is visible only for week type 1, and it keeps
                        // its space when hidden.
                        view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.VISIBLE : View.INVISIBLE);
                        return true;
                    }
                    if (columnIndex == cursor.getColumnIndex("Year".concat("Week"))) {
                        TextView tv = (TextView) view;
                        // The date comes from the row's week columns, read by DateValue with the
                        // "Week" suffix.
                        tv.setText(new DateValue(cursor, "Week").getFormattedDate(context));
                        return true;
                    }
                    if (columnIndex == cursor.getColumnIndex("StudentName")) {
                        // Video parts show the video label instead of a name.
                        if (cursor.getInt(cursor.getColumnIndex("Video")) == 1) {
                            TextView textView = (TextView) view;
                            textView.setText(R.string.loc_video);
                            textView.setTextColor(AppUtils.getColorCompat(context, R.color.com_secundary_text_dark));
                            view.setVisibility(View.VISIBLE);
                            return true;
                        }
                        if (!StringUtils.isEmpty(cursor.getString(columnIndex))) {
                            TextView textView = (TextView) view;
                            // The color is reset on every bind because list rows are reused, and a
                            // reused view may still have the to-be-defined color; returning false
                            // lets the default binding write the name itself.
                            textView.setTextColor(AppUtils.getColorCompat(context, R.color.com_secundary_text_dark));
                            view.setVisibility(View.VISIBLE);
                            return false;
                        }
                        int assignmentType = cursor.getInt(cursor.getColumnIndex("Assignment"));
                        // An unnamed part with a valid type from 1 to 7 shows the to-be-defined
                        // text; any other unnamed row hides the view.
                        if (AssignmentFragment.isValidType(assignmentType)) {
                            TextView textView = (TextView) view;
                            textView.setText(R.string.loc_toBeDefined);
                            textView.setTextColor(AppUtils.getColorCompat(context, R.color.loc_toBeDefined));
                            view.setVisibility(View.VISIBLE);
                            return true;
                        }
                        // The chain then falls through to return false, so the default binding
                        // still sets the column's text on the hidden view.
                        view.setVisibility(View.GONE);
                    } else if (columnIndex == cursor.getColumnIndex("StudentFavorite")
                            || columnIndex == cursor.getColumnIndex("AssistantFavorite")) {
                        // Both stars are shown only when the flag is 1; unlike the week view, a
                        // hidden star frees its space.
                        view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.VISIBLE : View.GONE);
                        return true;
                    } else if (columnIndex == cursor.getColumnIndex("AssistantName")) {
                        // A non-empty assistant name gets the tertiary color and is written by the
                        // default binding.
                        if (!StringUtils.isEmpty(cursor.getString(columnIndex))) {
                            view.setVisibility(View.VISIBLE);
                            TextView textView = (TextView) view;
                            textView.setTextColor(AppUtils.getColorCompat(context, R.color.com_tertiary_text_dark));
                            return false;
                        }
                        int assignmentType = cursor.getInt(cursor.getColumnIndex("Assignment"));
                        // Only student parts (types 2 to 6) that are not video expect an
                        // assistant, so only they show the to-be-defined text; for example a type
                        // 1 part or a video part hides the view.
                        if (AssignmentFragment.isStudentPart(assignmentType) && cursor.getInt(cursor.getColumnIndex("Video")) == 0) {
                            view.setVisibility(View.VISIBLE);
                            TextView textView = (TextView) view;
                            textView.setText(R.string.loc_toBeDefined);
                            textView.setTextColor(AppUtils.getColorCompat(context, R.color.loc_toBeDefined));
                            return true;
                        }
                        view.setVisibility(View.GONE);
                    } else if (columnIndex == cursor.getColumnIndex("Notes")) {
                        boolean show = false;
                        // Notes are always hidden in the week-89 layout; returning false still
                        // lets the default binding write the text.
                        if (!mWeekLayout && !StringUtils.isEmpty(cursor.getString(columnIndex))) {
                            show = true;
                        }
                        view.setVisibility(show ? View.VISIBLE : View.GONE);
                        return false;
                    } else if (columnIndex == cursor.getColumnIndex("StudyPoint")) {
                        TextView textView = (TextView) view;
                        if (cursor.isNull(columnIndex)) {
                            textView.setText("");
                        } else {
                            // A study point of 12 is shown as "(12)", and a null study point
                            // clears the text.
                            textView.setText("(".concat(String.valueOf(cursor.getInt(columnIndex)).concat(")")));
                        }
                        return true;
                    }
                    return false;
                }
            };
        }
		adapter.setViewBinder(binder);
		return adapter;
	}

    /**
     * Builds the export description from the status value: -10 is the circuit overseer label, 1 is
     * empty, and 2 and 3 add a quarterly or biannual prefix to the describeAction text.
     */
    public static String getStatusText(Context context, DateUtil.DateValue week, int status) {
        if (status == -10) {
            return context.getString(R.string.loc_event_CircuitOverseerVisit_short);
        }
        if (status == 1) {
            return "";
        } else if (status == 2) {
            return StringUtils.joinSuffixed(context, context.getString(R.string.com_quartely), DateUtil.describeAction(context, week, status).toString());
        } else if (status == 3) {
            return StringUtils.joinSuffixed(context, context.getString(R.string.com_biannual), DateUtil.describeAction(context, week, status).toString());
        } else {
            // Every other status, including -1 and the week-view types, uses the describeAction
            // text alone.
            return DateUtil.describeAction(context, week, status).toString();
        }
    }

    /**
     * Types 2 to 6 are the student parts that take an assistant; types 1 and 7 are excluded, and
     * so are events and other types.
     */
    public static boolean isStudentPart(int assignmentType) {
        return assignmentType == 2
            || assignmentType == 3
            || assignmentType == 4
            || assignmentType == 5
            || assignmentType == 6;
    }

    /**
     * The accepted range is 1 to 7 inclusive, so 0, negative event types and 8 all return false.
     */
    public static boolean isValidType(int assignmentType) {
        return assignmentType >= 1 && assignmentType <= 7;
    }

    private String getHallText(Cursor cursor, int columnIndex) {
        // Returns null for a null column, and getWeekTypeLabel returns null for any value outside
        // 0 to 2.
        return cursor.isNull(columnIndex) ? null : getWeekTypeLabel(context, cursor.getInt(columnIndex));
    }

    /**
     * Used for the week-view part labels; for types 1 to 7 the text comes from string resources,
     * and only type 3 also depends on the row's format.
     */
    private static String getDayLabel(Context context, Cursor cursor, int columnIndex) {
        int labelId;
        switch(cursor.getInt(columnIndex)) {
            case 1:
                labelId = R.string.month_BibleReading;
                break;
            case 2:
                labelId = R.string.month_InitialCall;
                break;
            case 3:
                // The type 3 label depends on isNewFormatFor with the "Week" suffix.
                labelId = AssignmentDetailSave.isNewFormatFor(cursor, "Week") ? R.string.loc_ReturnVisit : R.string.month_ReturnVisit_first;
                break;
            case 4:
                labelId = R.string.month_ReturnVisit_second;
                break;
            case 5:
                labelId = R.string.month_ReturnVisit_third;
                break;
            case 6:
                labelId = R.string.month_BibleStudy;
                break;
            case 7:
                labelId = R.string.month_Talk;
                break;
            default:
                // The type's own text lies 20 columns after the type column.
                String label = cursor.getString(columnIndex + 20);
                // The custom text wins when present; an empty or null value falls back to the
                // generic Other label.
                if (!StringUtils.isEmpty(label)) {
                    return label;
                }
                labelId = R.string.month_Other;
                break;
        }
        return context.getString(labelId);
    }

    public static String getAssignmentText(Context context, Cursor cursor, int columnIndex) {
        // The week is read from the cursor only for type 3, because getTypeLabel uses the week
        // only in that case; every other type gets a default DateValue.
        DateValue week = cursor.getInt(columnIndex) == 3
                ? new DateValue(cursor) : new DateValue();
        return getAssignmentLabel(context, cursor, columnIndex, week, "");
    }

    /**
     * Negative values -4, -3 and -2 are events and 1 to 7 are regular parts; any other value, such
     * as 0, -1 or 8, takes its text from the OtherTxt column plus suffix.
     */
    public static String getAssignmentLabel(Context context, Cursor cursor, int columnIndex, DateValue week, String suffix) {
        int labelId;
        int assignment = cursor.getInt(columnIndex);
        switch (assignment) {
            case -4:
                labelId = R.string.loc_event_Convention;
                break;
            case -3:
                labelId = R.string.loc_event_Assembly;
                break;
            case -2:
                labelId = R.string.loc_event_Memorial;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return getTypeLabel(context, assignment, week);
            default:
                // With suffix "" the column read is "OtherTxt"; getColumnIndex returns -1 when the
                // cursor lacks that column.
                String typeName = cursor.getString(cursor.getColumnIndex("OtherTxt".concat(suffix)));
                if (!StringUtils.isEmpty(typeName)) {
                    return typeName;
                }
                labelId = R.string.loc_Other;
                break;
        }
        return context.getString(labelId);
    }

    /**
     * Short form of the labels with no event cases, so an event value such as -2 also falls to the
     * OtherTxt lookup.
     */
    public static String getAssignmentLabelShort(Context context, Cursor cursor, int columnIndex, String suffix) {
        int labelId;
        switch (cursor.getInt(columnIndex)) {
            case 1:
                labelId = R.string.loc_BibleReading_short;
                break;
            case 2:
                labelId = R.string.loc_InitialCall_short;
                break;
            case 3:
                // Here the format check for type 3 uses the caller's suffix rather than a fixed
                // one.
                labelId = AssignmentDetailSave.isNewFormatFor(cursor, suffix) ? R.string.loc_ReturnVisit : R.string.loc_ReturnVisit_first_short;
                break;
            case 4:
                labelId = R.string.loc_ReturnVisit_second_short;
                break;
            case 5:
                labelId = R.string.loc_ReturnVisit_third_short;
                break;
            case 6:
                labelId = R.string.loc_BibleStudy_short;
                break;
            case 7:
                labelId = R.string.loc_Talk_short;
                break;
            default:
                String typeName = cursor.getString(cursor.getColumnIndex("OtherTxt".concat(suffix)));
                if (!StringUtils.isEmpty(typeName)) {
                    return typeName;
                }
                labelId = R.string.loc_Other_short;
                break;
        }
        return context.getString(labelId);
    }

    /**
     * Maps only the numeric type to a label; anything outside 1 to 7 gives the generic Other
     * label, and the week affects only type 3.
     */
    public static String getTypeLabel(Context context, int assignment, DateValue week) {
        int labelId;
        switch (assignment) {
            case 1:
                labelId = R.string.loc_BibleReading;
                break;
            case 2:
                labelId = R.string.loc_InitialCall;
                break;
            case 3:
                labelId = AssignmentDetailSave.isNewFormat(week) ? R.string.loc_ReturnVisit : R.string.loc_ReturnVisit_first;
                break;
            case 4:
                labelId = R.string.loc_ReturnVisit_second;
                break;
            case 5:
                labelId = R.string.loc_ReturnVisit_third;
                break;
            case 6:
                labelId = R.string.loc_BibleStudy;
                break;
            case 7:
                labelId = R.string.loc_Talk;
                break;
            default:
                labelId = R.string.loc_Other;
                break;
        }
        return context.getString(labelId);
    }

    /**
     * Hall values 0, 1 and 2 have labels; any other value returns null, which getHallText passes
     * on to the text views.
     */
    public static String getWeekTypeLabel(Context context, int type) {
        int labelId;
        switch (type) {
            case 0:
                labelId = R.string.loc_hall0;
                break;
            case 1:
                labelId = R.string.loc_hall1;
                break;
            case 2:
                labelId = R.string.loc_hall2;
                break;
            default:
                return null;
        }
       return context.getString(labelId);

    }

    /**
     * The Runnable reads mFilter, mWeek, mAssignmentType and sortOrder when it runs, not when it
     * is created, and uses its own database instance, which is closed in finally even after an
     * exception.
     */
    private Runnable createExportTask(FileUtils.ShareType shareType, Activity activity) {
        return new Runnable() {

            @Override
            public void run() {
                MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, true);
                try {
                    db.withDefaultLimit();
                    // Unlike the loader, this query always passes false for the week-view flag, so
                    // the export is one row per part whatever the screen shows.
                    Cursor cursor = db.getAssignmentsWithSpecialWeeks(mFilter, mWeek, mAssignmentType, sortOrder, false, true);
                    String fileLabel = activity.getString(R.string.loc_Assignment_plural);
                    String description = getStatusText(activity, mWeek, mAssignmentType);
                    String weekColumn = "Year".concat("Week");

                    // Month header rows and the hall or circuit overseer cell are written only
                    // when the status is not -10.
                    boolean monthGroup = mAssignmentType != -10;
                    // Called for each column and cell while shareCursorByType writes the sheet;
                    // its fields carry state from row to row: the output row being filled, the
                    // last month written and whether any note was seen.
                    CellVisitor visitor = new CellVisitor() {
                        private Sheet.Row currentRow;
                        private CellFormat nameFormat;
                        private CellFormat boldFormat;
                        private CellFormat timeFormat;
                        private DateUtil.DateValue lastWeek = new DateUtil.DateValue();
                        private CellFormat headerFormat;
                        private boolean hasNotes = false;
                        @Override
                        public void onColumn(Sheet spreadSheet, Cursor cursor, int columnIndex, Sheet.Cell cell, Sheet.Row row) {
                            if (columnIndex == cursor.getColumnIndex("StudentName")) {
                                nameFormat = spreadSheet.defaultFormat();
                                nameFormat.font = spreadSheet.workbook.newFontStyle();
                                // nameFormat (red text) is used for the circuit overseer label,
                                // boldFormat for video, hall and event notes, and timeFormat for
                                // week dates.
                                nameFormat.font.color = new Color("C0392B");
                                boldFormat = spreadSheet.defaultFormat();
                                boldFormat.font = spreadSheet.workbook.newFontStyle();
                                boldFormat.font.bold = true;
                                timeFormat = spreadSheet.defaultFormat();
                                timeFormat.font = spreadSheet.workbook.boldFont();
                                headerFormat = spreadSheet.defaultFormat();
                                headerFormat.font = spreadSheet.workbook.boldFont();
                                // The header format has a light fill and no borders, so empty
                                // cells on a month row join into a single band.
                                headerFormat.fill = spreadSheet.solidFill("d9e5fa");
                                headerFormat.border = spreadSheet.newBorderStyle();
                                headerFormat.border.left.style = BorderSide.BorderStyle.none;
                                headerFormat.border.top.style = BorderSide.BorderStyle.none;
                                headerFormat.border.right.style = BorderSide.BorderStyle.none;
                                headerFormat.border.bottom.style = BorderSide.BorderStyle.none;
                            }
                        }

                        @Override
                        public boolean matchesRow(Sheet spreadSheet, Cursor cursor, int columnIndex, int columnCount, Sheet.Row row) {
                            if (columnIndex == cursor.getColumnIndex(weekColumn)) {
                                currentRow = row;
                                // Rows with _id 0 are week rows rather than parts; only these rows
                                // write a date or a month header.
                                if (cursor.getLong(cursor.getColumnIndex("_id")) == 0) {
                                    DateUtil.DateValue week = new DateUtil.DateValue(cursor, "Week");
                                    // At a month change the current sheet row becomes a thin
                                    // header holding the month label, and the date moves to a
                                    // newly created row below it; for example the first week of a
                                    // new month takes two sheet rows.
                                    if (monthGroup && !this.lastWeek.isSameMonth(week)) {
                                        row.setHeight(3f);
                                        this.lastWeek = week.copy();
                                        row.setString(columnCount, week.getMonthYearLabel(activity)).setStyle(headerFormat);
                                        // From here on currentRow differs from the row passed to
                                        // later calls, which is how the other branches know that
                                        // this cursor row's header row still needs filled cells.
                                        currentRow = spreadSheet.createRow(row.index + 1);
                                        row = currentRow;
                                    } else {
                                        row.setHeight(15f);
                                    }
                                    // The four leading spaces indent the date below the month
                                    // label.
                                    row.setString(columnCount, "    ".concat(week.getFormattedDate(activity))).setStyle(timeFormat);
                                }
                                return true;
                            }
                            if (columnIndex == cursor.getColumnIndex("Assignment")) {
                                if (currentRow != row) {
                                    // On a month header row the cell only gets the header fill, so
                                    // the band covers every column.
                                    row.createCell(columnCount).setStyle(headerFormat);
                                } else {
                                    // Note: "No Meeting" rows have no ID, and should show the type in "Hall" column.
                                    if (cursor.getLong(cursor.getColumnIndex("_id")) != 0) {
                                        String label = getAssignmentText(activity, cursor, columnIndex);
                                        row.setString(columnCount, label);
                                    }
                                }
                                return true;
                            }
                            if (columnIndex == cursor.getColumnIndex("StudyPoint")) {
                                if (cursor.getLong(cursor.getColumnIndex("_id")) != 0) {
                                    // For a part, a video part or a study point of 0 leaves the
                                    // cell empty; otherwise false lets the number be written.
                                    return cursor.getInt(cursor.getColumnIndex("Video")) == 1
                                            || cursor.getInt(columnIndex) == 0;
                                }
                                if (monthGroup) {
                                    if (currentRow != row) {
                                        row.createCell(columnCount).setStyle(headerFormat);
                                    }
                                    // Week type 1 writes the circuit overseer label in red into
                                    // currentRow; any other week type writes the hall label in
                                    // bold, which is null for values outside 0 to 2.
                                    if (cursor.getInt(cursor.getColumnIndex("WeekType")) == 1) {
                                        currentRow.setString(columnCount, activity.getString(R.string.loc_event_CircuitOverseerVisit_short)).setStyle(nameFormat);
                                    } else {
                                        currentRow.setString(columnCount, getHallText(cursor, cursor.getColumnIndex("Hall"))).setStyle(boldFormat);
                                    }
                                }
                                return true;
                            }
                            if (columnIndex == cursor.getColumnIndex("StudentName")) {
                                if (currentRow != row) {
                                    row.createCell(columnCount).setStyle(headerFormat);
                                } else if (cursor.getInt(cursor.getColumnIndex("Video")) == 1) {
                                    row.setString(columnCount, activity.getString(R.string.loc_video)).setStyle(boldFormat);
                                } else {
                                    return false;
                                }
                                return true;
                            }
                            if (columnIndex == cursor.getColumnIndex("Notes")) {
                                if (currentRow != row) {
                                    row.createCell(columnCount).setStyle(headerFormat);
                                } else {
                                    if (!StringUtils.isEmpty(cursor.getString(columnIndex))) {
                                        // Once any row has a non-empty note, hasNotes stays true
                                        // for the rest of the export, which affects onRowEnd.
                                        this.hasNotes = true;
                                    }
                                    int assignmentType = cursor.getInt(cursor.getColumnIndex("Assignment"));
                                    // Rows with a negative assignment (events) get their notes
                                    // written in bold into column 2 instead of the notes column.
                                    if (assignmentType < 0) {
                                        row.setString(2, cursor.getString(columnIndex)).setStyle(boldFormat);
                                        return true;
                                    }
                                    return false;
                                }
                                return true;
                            }
                            // Every other column, such as AssistantName, is written normally
                            // except on a month header row, where it gets the header fill.
                            boolean headerRow = currentRow != row;
                            if (!headerRow) {
                                return false;
                            }
                            row.createCell(columnCount).setStyle(headerFormat);
                            return true;
                        }

                        @Override
                        public void onRowEnd(Sheet spreadSheet, Cursor cursor, int columnCount, int rowNum, Sheet.Row row) {
                            // Acts only when the row ends at the Notes column and no note has been
                            // seen so far; it then sets outline level 1 on the row created at
                            // rowNum.
                            if (columnCount == cursor.getColumnIndex("Notes")) {
                                if (!this.hasNotes) {
                                    spreadSheet.createRow(rowNum).outlineLevel = 1;
                                }
                            }
                        }
                    };

                    // Each column gets its title and a relative width; the visitor's matchesRow
                    // checks the same column names.
                    ColumnSet columnSet = new ColumnSet(activity, cursor);
                    columnSet.addColumn(weekColumn, activity.getString(R.string.com_date), 0.8F);
                    columnSet.addColumn("Assignment", activity.getString(R.string.loc_Assignment), 2.0F);
                    columnSet.addColumn("StudyPoint", activity.getString(R.string.loc_studyPoint), 0.7F);
                    columnSet.addColumn("StudentName", activity.getString(R.string.loc_Student), 2.5F);
                    columnSet.addColumn("AssistantName", activity.getString(R.string.loc_Assistant), 2.5F);
                    columnSet.addColumn("Notes", activity.getString(R.string.com_notes_2), 3.0F);
                    // The notification id comes from the week and type, so exports of different
                    // selections get different notification ids.
                    FileUtils.shareCursorByType(shareType, cursor, columnSet, activity.getString(R.string.loc_meeting_midweek), visitor, activity,
                            fileLabel, description, MeetingScheduleUtil.midweekExportNotificationId(mWeek, mAssignmentType), R.drawable.ic_calendar_clock, null, MeetingScheduleUtil.getMeetingsTitle(activity));
                } catch (Exception ex) {
                    ShareHelper.reportActivityException(ex, activity);
                } finally {
                    db.closeHelper();
                }
            }
        };
    }

    public void selectAssignment(int type, DateValue week) {
        // The force flag is computed with the same test that updateSelection uses to decide
        // whether to act.
        updateSelection(type, week, mAssignmentType != type || !mWeek.isSameDate(week));
    }

    public void exportAssignments(FileUtils.ShareType shareType) {
        // Each call starts a new thread, and the activity is read here on the calling thread.
        new Thread(createExportTask(shareType, getActivity())).start();
    }

    /**
     * Prints the S-89 slips of the parts checked in the S-89 selection mode: as xlsx from the
     * S89x4.xlsx template at the positions of the S-89 Excel settings, or as PDF from the four-slip
     * template (or else the one-slip template) of the export settings, merged into one file in the
     * S-89 folder.
     */
    public void printS89Slips(FileUtils.ShareType shareType, boolean excel) {
        // The activity and the checked rows are read here on the calling thread, so the worker
        // thread does not touch the list or its cursor.
        final Activity activity = getActivity();
        final List<Bundle> parts = new ArrayList<>();
        // The positions are list positions, so header rows are included and getItemAtPosition maps
        // each one back to its cursor row.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; checked != null && i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                Bundle part = AppUtils.readBundle((Cursor) listView.getItemAtPosition(checked.keyAt(i)));
                // A null Bundle and rows with _id 0 (week rows that hold no part) are skipped, so
                // only real parts are printed.
                if (part != null && part.getLong("_id") != 0) parts.add(part);
            }
        }
        // Runs the chosen printer on a worker thread; any exception is reported to the activity
        // instead of being thrown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (excel) {
                        printS89Excel(shareType, activity, parts);
                    } else {
                        printS89Pdf(shareType, activity, parts);
                    }
                } catch (Exception ex) {
                    ShareHelper.reportActivityException(ex, activity);
                }
            }
        }).start();
    }

    /**
     * Returns without output when the template file is missing or cannot be read into the
     * workbook.
     */
    private static void printS89Excel(FileUtils.ShareType shareType, Activity activity, List<Bundle> parts) throws Exception {
        FileUtils.StorageFile template = ExportPreference.GetFileS89x4Excel(activity, ExportPreference.PERMISSION_OPEN_S89x4);
        XlsxWorkbook book = new XlsxWorkbook();
        if (!template.exists(activity) || !template.readSpreadsheet(activity, book)) return;
        ExportS89ExcelPreference.SettingsCard card = ExportS89ExcelPreference.GetSettingsCard(activity);
        // Four cards per sheet in a two-by-two grid split at the separator; every further four
        // parts get a copy of the blank template sheet.
        for (int i = 1; i * 4 < parts.size(); i++) {
            book.copySheet(0, activity.getString(R.string.loc_S89).concat(" ").concat(String.valueOf(i + 1)));
        }
        for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
            // Part n goes to sheet n / 4; odd parts shift right by the separator column and parts
            // 2 and 3 of each group shift down by the separator row, so part 6 lands bottom-left
            // on the second sheet.
            XlsxWorkbook.Sheet sheet = book.getSheet(partIndex / 4);
            Bundle part = parts.get(partIndex);
            int col = partIndex % 2 == 1 ? card.Separator.Col : 0;
            int row = partIndex % 4 >= 2 ? card.Separator.Row : 0;
            sheet.setStringCell(card.Student.Col + col, card.Student.Row + row, part.getString("StudentName"));
            sheet.setStringCell(card.Assistant.Col + col, card.Assistant.Row + row, part.getString("AssistantName"));
            sheet.setStringCell(card.Date.Col + col, card.Date.Row + row, new DateValue(part).getFormattedDate(activity));
            // A study point of 0 counts as none, and the cell is written only when the settings
            // define a study point position.
            if (card.StudyPoint != null && part.getInt("StudyPoint") != 0) {
                sheet.setIntCell(card.StudyPoint.Col + col, card.StudyPoint.Row + row, part.getInt("StudyPoint"));
            }
            // The array is indexed by type: 3, 4 and 5 all map to the same return visit position,
            // and index 0 stands for any type outside 1 to 7, so type 8 or -2 marks Other.
            ExportS89ExcelPreference.SettingsCard.Position[] partCells = {card.Other, card.BibleReading, card.InitialCall,
                    card.ReturnVisit, card.ReturnVisit, card.ReturnVisit, card.BibleStudy, card.Talk};
            int type = part.getInt("Assignment");
            ExportS89ExcelPreference.SettingsCard.Position partCell = partCells[type <= 0 || type > 7 ? 0 : type];
            sheet.setStringCell(partCell.Col + col, partCell.Row + row, "X");
            // The Other position is compared by reference; when it matches, the custom text from
            // OtherTxt is also written.
            if (partCell == card.Other) {
                sheet.setStringCell(card.OtherTxt.Col + col, card.OtherTxt.Row + row, part.getString("OtherTxt"));
            }
            // Hall 2 and hall 1 have their own cells; any other value marks the hall 0 cell.
            ExportS89ExcelPreference.SettingsCard.Position hallCell = part.getInt("Hall") == 2 ? card.Hall2 : part.getInt("Hall") == 1 ? card.Hall1 : card.Hall0;
            sheet.setStringCell(hallCell.Col + col, hallCell.Row + row, "X");
        }
        String title = activity.getString(R.string.loc_S89);
        // The file name combines the title with the part count; when no URI is returned, nothing
        // is shared.
        Uri uri = ExportPreference.GetExportS89ExcelFolder(activity).createXlsxUriWithName(activity, book, title,
                String.valueOf(parts.size()));
        if (uri != null) {
            FileUtils.shareXlsx(shareType, uri, activity, title, activity.getString(R.string.loc_S89_Title),
                    -6, R.drawable.ic_file_document_box_outline_white, null, MeetingScheduleUtil.getS89Title(activity));
        }
    }

    private static void printS89Pdf(FileUtils.ShareType shareType, Activity activity, List<Bundle> parts) throws Exception {
        // The four-slip template is used when it is enabled; otherwise the one-slip template is
        // used, and with neither enabled only a toast is shown.
        boolean fourSlips = ExportPreference.GetS89x4Enabled(activity);
        if (!fourSlips && !ExportPreference.GetS89x1Enabled(activity)) {
            ShareHelper.showShortToast(activity, R.string.pdf_notDefined);
            return;
        }
        FileUtils.StorageFile template = fourSlips ? ExportPreference.GetS89x4File(activity) : ExportPreference.GetS89x1File(activity);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // Font sizes come from the string preferences, with string resources as defaults; names
        // and dates use nameSize, while study points and other text use otherSize.
        float nameSize = AppUtils.parseFloat(settings.getString(ExportS89PdfPreference.KEY_prefExportS89ConfSizeReports,
                activity.getString(R.string.DefaultS89SizeReports)));
        float otherSize = AppUtils.parseFloat(settings.getString(ExportS89PdfPreference.KEY_prefExportS89ConfSizeOther,
                activity.getString(R.string.DefaultS89SizeOther)));
        // One filler per page is collected for the final merge: one per four parts in four-slip
        // mode and one per part in one-slip mode.
        ArrayList<PdfFormFiller> filled = new ArrayList<>();
        PdfFormFiller filler = null;
        MeetingArrays fields = null;
        for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
            Bundle part = parts.get(partIndex);
            // For example, 6 parts in four-slip mode use slips 0, 1, 2, 3, 0, 1, so two fillers
            // are created; in one-slip mode every part is slip 0.
            int slip = fourSlips ? partIndex % 4 : 0;
            if (slip == 0) {
                filler = new PdfFormFiller(activity);
                // A template that fails to load stops the whole print, and pages already filled
                // are neither merged nor shared.
                if (!filler.fillFromFile(template, true)) return;
                filled.add(filler);
                if (fourSlips) {
                    // Field names are resolved once for each four-slip page; a template whose
                    // fields are not recognized stops the print.
                    fields = new MeetingArrays(activity, filler);
                    if (fields.isNotRecognized()) return;
                }
            }
            String date = new DateValue(part).getFormattedDate(activity);
            int type = part.getInt("Assignment");
            int hall = part.getInt("Hall");
            if (fourSlips) {
                filler.setTextField(fields.getStudent(slip), part.getString("StudentName"), nameSize);
                filler.setTextField(fields.getAssistant(slip), part.getString("AssistantName"), nameSize);
                filler.setTextField(fields.getDate(slip), date, nameSize);
                if (part.getInt("StudyPoint") != 0) filler.setIntField(fields.getStudyPoint(slip), part.getInt("StudyPoint"), otherSize);
                // Unlike the Excel layout, types 3, 4 and 5 mark separate return visit fields
                // here; index 0 is used for any type outside 1 to 7.
                String[] partFields = {fields.getOther(slip), fields.getBibleReading(slip), fields.getInitialCall(slip),
                        fields.getReturnVisit1(slip), fields.getReturnVisit2(slip), fields.getReturnVisit3(slip),
                        fields.getBibleStudy(slip), fields.getTalk(slip)};
                filler.setFieldValue(partFields[type <= 0 || type > 7 ? 0 : type], true);
                // The custom text is written under the same condition that selected the Other
                // field above.
                if (type <= 0 || type > 7) filler.setTextField(fields.getOtherText(slip), part.getString("OtherTxt"), otherSize);
                filler.setFieldValue(hall == 2 ? fields.getHall2(slip) : hall == 1 ? fields.getHall1(slip) : fields.getHall0(slip), true);
            } else {
                // Field labels are resolved for each part; hasField guards each checkbox, and type
                // 6 has no field in this template, so it gets no mark.
                MeetingStrings labels = new MeetingStrings(activity, filler);
                if (labels.isNotRecognized()) return;
                filler.setTextField(labels.getStudentLabel(), part.getString("StudentName"), nameSize);
                filler.setTextField(labels.getAssistantLabel(), part.getString("AssistantName"), nameSize);
                filler.setTextField(labels.getDateLabel(), date, nameSize);
                if (part.getInt("StudyPoint") != 0) filler.setIntField(labels.getStudyLabel(), part.getInt("StudyPoint"), otherSize);
                String[] partFields = {labels.getOtherLabel(), labels.getBibleReadingLabel(), labels.getInitialCallLabel(),
                        labels.getReturnVisitLabel(), labels.getReturnVisit2Label(), labels.getReturnVisit3Label(),
                        null, labels.getTalkLabel()};
                String partField = partFields[type <= 0 || type > 7 ? 0 : type];
                if (partField != null && filler.hasField(partField)) filler.setFieldValue(partField, true);
                // In one-slip mode only hall 0 is marked, and only when the template has that
                // field.
                if (hall == 0 && filler.hasField(labels.getHallLabel())) filler.setFieldValue(labels.getHallLabel(), true);
            }
        }
        FileUtils.StorageFile folder = ExportPreference.GetExportS89PdfFolder(activity);
        String name = activity.getString(R.string.loc_S89).concat("_").concat(String.valueOf(parts.size()));
        // Merging is skipped when nothing was filled, and sharing happens only after a successful
        // merge into the S-89 PDF folder.
        if (!filled.isEmpty() && PdfFormFiller.mergeDocuments(activity, folder, name, filled)) {
            FileUtils.shareFileSimple(shareType, folder.getOutputUri(), activity, activity.getString(R.string.loc_S89),
                    activity.getString(R.string.loc_S89_Title), -6, R.drawable.ic_file_document_box_outline_white, null,
                    MeetingScheduleUtil.getS89Title(activity));
        }
    }
}
