package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import app.data.CellVisitor;
import app.data.ColumnSet;
import app.data.BorderSide;
import app.data.CellFormat;
import app.data.Color;
import app.data.Sheet;
import app.share.ShareHelper;
import app.share.StringUtils;
import com.service.common.AppUtils;
import com.service.common.CursorListFragment;
import com.service.common.DateUtil;
import com.service.common.DateUtil.DateValue;
import com.service.common.actionbar.CursorListAdapter;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.GroupAdapter;
import com.service.common.file.FileUtils;

public class AssignmentFragment extends CursorListFragment {

    private GroupAdapter.GroupItem mFilter;
    private DateUtil.DateValue mWeek;
    private int mAssignmentType;
    /**
     * This stays false until switchToWeekView sets it, and it is saved and restored under
     * KEY_WEEK_89.
     */
    private boolean mWeekLayout = false;

    private static String KEY_WEEK_89 = "S89";

    public static final class AssignmentLoader extends CursorLoader {
        private Context mContext;
        private String mSortOrder;
        private GroupAdapter.GroupItem mFilter;
        private DateUtil.DateValue mWeek;
        private int mAssignmentType;
        private boolean mWeekLayout;

        public AssignmentLoader(Context context, Bundle args) {
            super(context);
            mContext = context;
            // The args carry the same keys as the saved state, including KEY_WEEK_89.
            mWeek = new DateUtil.DateValue(args);
            mAssignmentType = args.getInt(MeetingScheduleUtil.optionLabel);
            mSortOrder = args.getString(SORT_KEY);
            mFilter = new GroupAdapter.GroupItem(args);
            mWeekLayout = args.getBoolean(KEY_WEEK_89);
        }

        @Override
	    public Cursor loadInBackground() {
        	// time-consuming work here. 
	    	MeetingScheduleDatabase db = new MeetingScheduleDatabase(mContext, true);
	    	try {
                db.withDefaultLimit();
		    	// The week-view flag passed here must match the isWeekViewActive() check in
		    	// createAdapter, because the query shape and the adapter's column lists have to
		    	// agree.
		    	Cursor cursor = db.getAssignmentList(mFilter, mWeek, mAssignmentType, mSortOrder, isWeekViewType(mAssignmentType, mWeekLayout));
		    	if (cursor == null) {
		    		return null;
                }
                return new HeaderCountingCursor(cursor);
	    	} finally {
	    		// closeHelper runs on every path, including the null-cursor return.
	    		db.closeHelper();
	    	}
        }
    }

    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new AssignmentLoader(context, args);
	}

    @Override
	public void onListReady() {
        bindAdapter(createAdapter());
		initLoader(createStateBundle());
	}

    @Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // In the week layout, check every student row while nothing is checked yet.
        if (mWeekLayout && AppUtils.getCheckedItemCount(listView) == 0 && data != null && data.moveToFirst()) {
            int assignmentColumn = data.getColumnIndex("Assignment");
            int videoColumn = data.getColumnIndex("Video");
            int position = 0;
            // List positions include header views, so cursor row n is checked at list position n +
            // headerCount. With one header, row 0 becomes position 1.
            int headerCount = getHeaderCount();
            do {
                if (data.getInt(assignmentColumn) > 0 && data.getInt(videoColumn) == 0) {
                    listView.setItemChecked(position + headerCount, true);
                }
                position++;
            } while (data.moveToPosition(position));
        }
    }

    @Override
	public void restoreExtraState(Bundle bundle) {
		// This reads the same keys that saveExtraState writes, and the loader reads them from its
		// args too. The three places must stay in step.
		mWeek = new DateUtil.DateValue(bundle);
		mAssignmentType = bundle.getInt(MeetingScheduleUtil.optionLabel);
        mFilter = new GroupAdapter.GroupItem(bundle);
        mWeekLayout = bundle.getBoolean(KEY_WEEK_89);
	}

	@Override
	public void saveExtraState(Bundle outState) {
        mWeek.writeToBundle(outState);
        outState.putInt(MeetingScheduleUtil.optionLabel, mAssignmentType);
		mFilter.putInto(outState);
        outState.putBoolean(KEY_WEEK_89, mWeekLayout);
	}

	@Override
	public void S(Bundle savedInstanceState) {
		super.S(savedInstanceState);
		setEmptyText(2131624605);
	}

	@Override
	public void Y(Bundle savedInstanceState) {
		super.Y(savedInstanceState);
		// The footer shows only in the week-89 layout.
		showFooter = mWeekLayout;
	}

    public static boolean isWeekViewType(int type, boolean week89) {
		// The week-89 layout always uses the list view. Otherwise only types 2, 3, 4 and 8 use the
		// week view, so type 3 with week89 true gives false.
		return !week89 && (type == 2 
				|| type == 3 
				|| type == 4
				|| type == 8);
	}

    private boolean isWeekViewActive() {
        return isWeekViewType(mAssignmentType, mWeekLayout);
    }

    private void setSelection(int type, DateUtil.DateValue week) {
        mAssignmentType = type;
        // The copy() result is stored here, not the caller's object.
        mWeek = week.copy();
    }

    private void applyState(GroupAdapter.GroupItem filter, int type, DateUtil.DateValue week, String sort) {
        mFilter = filter;
        setSelection(type, week);
        sortOrder = sort;
    }

    public void selectFilter(GroupAdapter.GroupItem filter, int type, DateUtil.DateValue week, DatabaseAdapter.SortOrder sort) {
        applyState(filter, type, week, sort.toString());
    }

    public void switchToWeekView(GroupAdapter.GroupItem f, int type, DateUtil.DateValue week, String sort) {
        applyState(f, type, week, sort);
        mWeekLayout = true;
        // Multi-selection is turned on so onLoadFinished can check the student rows.
        multiSelection = true;
    }

    /**
     * This does not restart the loader. A type of -1 is outside isValidType's range.
     */
    public void setFilter(GroupAdapter.GroupItem filter, boolean resetType) {
        mFilter = filter;
        if (resetType) {
            mAssignmentType = -1;
        }
    }

    public void updateSelection(int type, DateUtil.DateValue week, boolean force) {
        // Nothing reloads when both type and week are unchanged.
        if (mAssignmentType != type || !mWeek.isSameDate(week)) {
	        boolean wasWeekType = isWeekViewActive(); 
	        setSelection(type, week);
            // This is true only when the change switches between the week view and the list view.
            boolean weekized = wasWeekType != isWeekViewActive();
	        if (weekized) {
	        	// The two adapters map different column lists. Unbinding before the restart keeps
	        	// the old adapter from binding the new cursor. A fresh adapter is bound only after
	        	// the restart has been issued.
	        	bindAdapter(null);
	        }
			restartLoader(false, false, createStateBundle());
            if (weekized) {
            	bindAdapter(createAdapter());
            }
        }
    }

    public void reloadList() {
		startLoader(false, createStateBundle());
	}

    public void selectPeriod(DatabaseAdapter.SortOrder sort) {
        setPeriodFilter(sort.toString());
    }

    public void setPeriodFilter(String sort) {
        // The comparison is null-safe, so a null sort order replaced by null is not a change, and
        // no reload happens.
        if (!StringUtils.equalsNullSafe(sortOrder, sort)) {
            sortOrder = sort;
            restartLoader(false, false, createStateBundle());
        }
    }

    private SimpleCursorAdapter createAdapter() {
        SimpleCursorAdapter adapter;
        SimpleCursorAdapter.ViewBinder binder;

        if (isWeekViewActive()) {
            // The fields array and the id array pair up one to one, in order. In both adapters,
            // WeekType feeds txtCircuitOverseerVisit.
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
            binder = new SimpleCursorAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    if (columnIndex == cursor.getColumnIndex("Month".concat("Week"))) {
                        DateValue week = new DateValue(cursor.getInt(cursor.getColumnIndex(MeetingScheduleDatabase.YEAR_WEEK)), cursor.getInt(columnIndex), 1);
                        TextView tv = (TextView) view;
                        tv.setText(week.formatLongDate(context));
                        return true;
                    }
                    if (columnIndex == cursor.getColumnIndex("Hall")) {
                        int wkType = cursor.getInt(cursor.getColumnIndex("WeekType"));
                        TextView tv = (TextView) view;
                        // In the week view any non-zero week type blanks the hall, while the list
                        // view blanks only type 1.
                        tv.setText(wkType > 0 ? "" : getHallText(cursor, columnIndex));
                        return true;
                    }
                    if (columnIndex == cursor.getColumnIndex("WeekType")) {
                        // INVISIBLE keeps the view's space so rows stay aligned. The assignment
                        // fields below use GONE, which collapses them.
                        if (cursor.getInt(columnIndex) == 0) {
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
                        if (cursor.isNull(columnIndex)) {
                            view.setVisibility(View.GONE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                            TextView textView = (TextView) view;
                            // The type's text lies 5 columns and its count 15 columns after the type column.
                            String type = cursor.getString(columnIndex + 5);
                            int count = cursor.getInt(columnIndex + 15);
                            // A count of 0 leaves the text bare, and a count of 2 gives "text
                            // (2)".
                            if (count != 0) {
                                type = type.concat(" (").concat(String.valueOf(count)).concat(")");
                            }
                            // A negative value shows the generic date-time label instead of a day
                            // name.
                            String label = cursor.getInt(columnIndex) < 0 ? context.getString(R.string.com_datetime) : getDayLabel(context, cursor, columnIndex);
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
                            // A null value removes the star, 1 shows it, and any other value hides
                            // it but keeps its space.
                            view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.VISIBLE : View.INVISIBLE);
                        }
                        return true;
                    }
                    return false;
                }
            };
        } else {
            String[] fields = new String[]{"Year".concat("Week"), "Hall",
                    "WeekType", "Assignment", "StudyPoint", "StudentName",
                    "StudentFavorite", "AssistantName", "AssistantFavorite", "Notes"};
            // The week-89 layout uses a different row layout but the same fields.
            adapter = new CursorListAdapter(context, mWeekLayout ? R.layout.assignment_row_week_89 : R.layout.assignment_row_week, R.layout.assignment_row_header,
                    null, fields, new int[]{R.id.txtHeader, R.id.txtHall, R.id.txtCircuitOverseerVisit, R.id.txtAssignment, R.id.txtStudyPoint,
                    R.id.txtStudent, R.id.txtStudentFavorite, R.id.txtAssistant, R.id.txtAssistantFavorite, R.id.txtNotes});

            binder = new SimpleCursorAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    if (columnIndex == cursor.getColumnIndex("Assignment")) {
                        TextView textView = (TextView) view;
                        textView.setText(getAssignmentText(context, cursor, columnIndex));
                        return true;
                    }
                    if (columnIndex == cursor.getColumnIndex("Hall")) {
                        int wkType = cursor.getInt(cursor.getColumnIndex("WeekType"));
                        TextView tv = (TextView) view;
                        if (wkType == 1) {
                            tv.setText("");
                        } else {
                            tv.setText(getHallText(cursor, columnIndex));
                        }
                        return true;
                    }
                    if (columnIndex == cursor.getColumnIndex("WeekType")) {
                        view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.VISIBLE : View.INVISIBLE);
                        return true;
                    }
                    if (columnIndex == cursor.getColumnIndex("Year".concat("Week"))) {
                        TextView tv = (TextView) view;
                        tv.setText(new DateValue(cursor, "Week").getFormattedDate(context));
                        return true;
                    }
                    if (columnIndex == cursor.getColumnIndex("StudentName")) {
                        // Video rows show the video label whatever the name column holds.
                        // Returning true stops SimpleCursorAdapter from writing the column text.
                        if (cursor.getInt(cursor.getColumnIndex("Video")) == 1) {
                            TextView textView = (TextView) view;
                            textView.setText(R.string.assignment_video);
                            textView.setTextColor(AppUtils.getColorCompat(context, R.color.com_secundary_text_dark));
                            view.setVisibility(View.VISIBLE);
                            return true;
                        }
                        // When a name is present, only the colour and visibility change. Returning
                        // false lets the adapter write the name itself.
                        if (!StringUtils.isEmpty(cursor.getString(columnIndex))) {
                            TextView textView = (TextView) view;
                            textView.setTextColor(AppUtils.getColorCompat(context, R.color.com_secundary_text_dark));
                            view.setVisibility(View.VISIBLE);
                            return false;
                        }
                        int assignmentType = cursor.getInt(cursor.getColumnIndex("Assignment"));
                        // With no name, types 1..7 show the to-do placeholder. Other types hide
                        // the view, and the closing return false still lets the adapter write the
                        // empty column value.
                        if (AssignmentFragment.isValidType(assignmentType)) {
                            TextView textView = (TextView) view;
                            textView.setText(R.string.loading_schedule_todo);
                            textView.setTextColor(AppUtils.getColorCompat(context, R.color.loc_toBeDefined));
                            view.setVisibility(View.VISIBLE);
                            return true;
                        }
                        view.setVisibility(View.GONE);
                    } else if (columnIndex == cursor.getColumnIndex("StudentFavorite")
                            || columnIndex == cursor.getColumnIndex("AssistantFavorite")) {
                        view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.VISIBLE : View.GONE);
                        return true;
                    } else if (columnIndex == cursor.getColumnIndex("AssistantName")) {
                        if (!StringUtils.isEmpty(cursor.getString(columnIndex))) {
                            view.setVisibility(View.VISIBLE);
                            TextView textView = (TextView) view;
                            textView.setTextColor(AppUtils.getColorCompat(context, R.color.com_tertiary_text_dark));
                            return false;
                        }
                        int assignmentType = cursor.getInt(cursor.getColumnIndex("Assignment"));
                        // The assistant placeholder appears only for student parts 2..6 that are
                        // not video rows.
                        if (AssignmentFragment.isStudentPart(assignmentType) && cursor.getInt(cursor.getColumnIndex("Video")) == 0) {
                            view.setVisibility(View.VISIBLE);
                            TextView textView = (TextView) view;
                            textView.setText(R.string.loading_schedule_todo);
                            textView.setTextColor(AppUtils.getColorCompat(context, R.color.loc_toBeDefined));
                            return true;
                        }
                        view.setVisibility(View.GONE);
                    } else if (columnIndex == cursor.getColumnIndex("Notes")) {
                        boolean show = false;
                        // Notes are always hidden in the week-89 layout. Returning false still
                        // lets the adapter fill in the text.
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
                            // For example, study point 7 shows as "(7)", and a null study point
                            // shows as blank.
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

    public static String getStatusText(Context context, DateUtil.DateValue week, int status) {
        // Status -10 is checked first. Status 1 yields an empty string, statuses 2 and 3 prepend
        // their own label to the described action, and all others use the action alone.
        if (status == -10) {
            return context.getString(R.string.status_circuit_overseer_visit);
        }
        if (status == 1) {
            return "";
        } else if (status == 2) {
            return StringUtils.joinLabels(context, context.getString(R.string.status_special_week), DateUtil.describeAction(context, week, status).toString());
        } else if (status == 3) {
            return StringUtils.joinLabels(context, context.getString(2131624118), DateUtil.describeAction(context, week, status).toString());
        } else {
            return DateUtil.describeAction(context, week, status).toString();
        }
    }

    public static boolean isStudentPart(int assignmentType) {
        // Only 2..6 count as student parts, so 1 and 7 never get the assistant placeholder.
        return assignmentType == 2
            || assignmentType == 3
            || assignmentType == 4
            || assignmentType == 5
            || assignmentType == 6;
    }

    public static boolean isValidType(int assignmentType) {
        // The range 1..7 is inclusive, so the -1 set by setFilter is not valid.
        return assignmentType >= 1 && assignmentType <= 7;
    }

    private String getHallText(Cursor cursor, int columnIndex) {
        // A null hall column also yields null.
        return cursor.isNull(columnIndex) ? null : getWeekTypeLabel(context, cursor.getInt(columnIndex));
    }

    private static String getDayLabel(Context context, Cursor cursor, int columnIndex) {
        int labelId;
        switch(cursor.getInt(columnIndex)) {
            case 1:
                labelId = R.string.assignment_sunday;
                break;
            case 2:
                labelId = R.string.assignment_tuesday;
                break;
            case 3:
                // For value 3, the label depends on the row's format, read through the Week
                // columns.
                labelId = AssignmentDetailSave.isNewFormatFor(cursor, "Week") ? R.string.assignment_special_weeks : R.string.assignment_thursday;
                break;
            case 4:
                labelId = R.string.assignment_friday;
                break;
            case 5:
                labelId = R.string.assignment_saturday;
                break;
            case 6:
                labelId = R.string.assignment_monday;
                break;
            case 7:
                labelId = R.string.assignment_wednesday;
                break;
            default:
                // The type's own text lies 20 columns after the type column.
                String label = cursor.getString(columnIndex + 20);
                if (!StringUtils.isEmpty(label)) {
                    return label;
                }
                labelId = R.string.assignment_other_day;
                break;
        }
        return context.getString(labelId);
    }

    public static String getAssignmentText(Context context, Cursor cursor, int columnIndex) {
        // Only type 3 needs the row's date, because its label depends on the format. Other types
        // get a default DateValue.
        DateValue week = cursor.getInt(columnIndex) == 3
                ? new DateValue(cursor) : new DateValue();
        return getAssignmentLabel(context, cursor, columnIndex, week, "");
    }

    public static String getAssignmentLabel(Context context, Cursor cursor, int columnIndex, DateValue week, String suffix) {
        int labelId;
        int assignment = cursor.getInt(columnIndex);
        switch (assignment) {
            case -4:
                labelId = 2131624500;
                break;
            case -3:
                labelId = 2131624498;
                break;
            case -2:
                labelId = 2131624501;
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
                // Values -1, 0 and 8 or more land here. The column read is "OtherTxt" plus the
                // suffix, so suffix "2" reads "OtherTxt2", and an empty name falls back to the
                // generic label.
                String typeName = cursor.getString(cursor.getColumnIndex("OtherTxt".concat(suffix)));
                if (!StringUtils.isEmpty(typeName)) {
                    return typeName;
                }
                labelId = R.string.assignment_other_occasions;
                break;
        }
        return context.getString(labelId);
    }

    public static String getAssignmentLabelShort(Context context, Cursor cursor, int columnIndex, String suffix) {
        int labelId;
        switch (cursor.getInt(columnIndex)) {
            case 1:
                labelId = 2131624377;
                break;
            case 2:
                labelId = 2131624392;
                break;
            case 3:
                labelId = AssignmentDetailSave.isNewFormatFor(cursor, suffix) ? R.string.assignment_special_weeks : 2131624412;
                break;
            case 4:
                labelId = 2131624415;
                break;
            case 5:
                labelId = 2131624417;
                break;
            case 6:
                labelId = 2131624379;
                break;
            case 7:
                labelId = 2131624456;
                break;
            default:
                String typeName = cursor.getString(cursor.getColumnIndex("OtherTxt".concat(suffix)));
                if (!StringUtils.isEmpty(typeName)) {
                    return typeName;
                }
                labelId = 2131624396;
                break;
        }
        return context.getString(labelId);
    }

    public static String getTypeLabel(Context context, int assignment, DateValue week) {
        int labelId;
        switch (assignment) {
            case 1:
                labelId = R.string.assignment_public_talks;
                break;
            case 2:
                labelId = R.string.assignment_reading_cong_bible_study;
                break;
            case 3:
                // Type 3 has two labels, chosen by the week's format.
                labelId = AssignmentDetailSave.isNewFormat(week) ? R.string.assignment_special_weeks : R.string.assignment_help_return_visits;
                break;
            case 4:
                labelId = R.string.assignment_prepare_return_visits;
                break;
            case 5:
                labelId = R.string.assignment_prepare_householder_talks;
                break;
            case 6:
                labelId = R.string.assignment_fortify_faith;
                break;
            case 7:
                labelId = R.string.assignment_living_as_christians;
                break;
            default:
                labelId = R.string.assignment_other_occasions;
                break;
        }
        return context.getString(labelId);
    }

    public static String getWeekTypeLabel(Context context, int type) {
        int labelId;
        switch (type) {
            case 0:
                labelId = R.string.assignment_regular_meeting_schedule;
                break;
            case 1:
                labelId = R.string.hall_free_week;
                break;
            case 2:
                labelId = R.string.assignment_convention;
                break;
            default:
                // Week types other than 0, 1 and 2 return null, which getHallText passes on.
                return null;
        }
       return context.getString(labelId);

    }

    private Runnable createExportTask(FileUtils.ShareType shareType, Activity activity) {
        return new Runnable() {

            @Override
            public void run() {
                // This runs on the worker thread started by exportAssignments. It reads the
                // fragment's filter, week, type and sort at run time. Any exception is reported to
                // the activity, and the helper is closed on every path.
                MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, true);
                try {
                    db.withDefaultLimit();
                    Cursor cursor = db.getAssignmentsWithSpecialWeeks(mFilter, mWeek, mAssignmentType, sortOrder, false, true);
                    String fileLabel = activity.getString(R.string.title_assignements);
                    String description = getStatusText(activity, mWeek, mAssignmentType);
                    String weekColumn = "Year".concat("Week");

                    // Only status -10 turns off month grouping, so its export has no month header
                    // rows.
                    boolean monthGroup = mAssignmentType != -10;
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
                                // The formats are created when onColumn reaches StudentName, and
                                // matchesRow uses them afterwards. That requires StudentName to
                                // stay in the ColumnSet.
                                nameFormat = spreadSheet.createFormat();
                                nameFormat.font = spreadSheet.workbook.newFontStyle();
                                nameFormat.font.color = new Color("C0392B");
                                boldFormat = spreadSheet.createFormat();
                                boldFormat.font = spreadSheet.workbook.newFontStyle();
                                boldFormat.font.bold = true;
                                timeFormat = spreadSheet.createFormat();
                                timeFormat.font = spreadSheet.workbook.boldFont();
                                headerFormat = spreadSheet.createFormat();
                                headerFormat.font = spreadSheet.workbook.boldFont();
                                headerFormat.fill = spreadSheet.solidFill("d9e5fa");
                                headerFormat.border = spreadSheet.newBorder();
                                headerFormat.border.left.style = BorderSide.BorderStyle.none;
                                headerFormat.border.top.style = BorderSide.BorderStyle.none;
                                headerFormat.border.right.style = BorderSide.BorderStyle.none;
                                headerFormat.border.bottom.style = BorderSide.BorderStyle.none;
                            }
                        }

                        @Override
                        public boolean matchesRow(Sheet spreadSheet, Cursor cursor, int columnIndex, int columnCount, Sheet.Row row) {
                            // Only rows with _id 0 write a date. When the month changes, a 3-point
                            // row carries the long month date, and the date then goes on the next
                            // row. From then on currentRow no longer equals the row passed in for
                            // this cursor row, which is how the later columns detect it.
                            if (columnIndex == cursor.getColumnIndex(weekColumn)) {
                                currentRow = row;
                                if (cursor.getLong(cursor.getColumnIndex("_id")) == 0) {
                                    DateUtil.DateValue week = new DateUtil.DateValue(cursor, "Week");
                                    if (monthGroup && !this.lastWeek.isSameMonth(week)) {
                                        row.setHeight(3f);
                                        this.lastWeek = week.copy();
                                        row.setCell(columnCount, week.formatLongDate(activity)).setFormat(headerFormat);
                                        currentRow = spreadSheet.nextRow(row.index + 1);
                                        row = currentRow;
                                    } else {
                                        row.setHeight(15f);
                                    }
                                    row.setCell(columnCount, "    ".concat(week.getFormattedDate(activity))).setFormat(timeFormat);
                                }
                                return true;
                            }
                            if (columnIndex == cursor.getColumnIndex("Assignment")) {
                                // When currentRow differs from row, this cursor row started a new
                                // month. Its cells only take the header format.
                                if (currentRow != row) {
                                    row.getCell(columnCount).setFormat(headerFormat);
                                } else {
                                    // Note: "No Meeting" rows have no ID, and should show the type in "Hall" column.
                                    if (cursor.getLong(cursor.getColumnIndex("_id")) != 0) {
                                        String label = getAssignmentText(activity, cursor, columnIndex);
                                        row.setCell(columnCount, label);
                                    }
                                }
                                return true;
                            }
                            if (columnIndex == cursor.getColumnIndex("StudyPoint")) {
                                if (cursor.getLong(cursor.getColumnIndex("_id")) != 0) {
                                    // For assigned rows, returning true leaves the cell empty,
                                    // which happens for video rows and for study point 0.
                                    // Otherwise the default writing puts in the number.
                                    return cursor.getInt(cursor.getColumnIndex("Video")) == 1
                                            || cursor.getInt(columnIndex) == 0;
                                }
                                // Rows with _id 0 use the study point column for the week's
                                // status. Week type 1 shows the circuit overseer text in the
                                // coloured name format, and other week types show the hall text in
                                // bold.
                                if (monthGroup) {
                                    if (currentRow != row) {
                                        row.getCell(columnCount).setFormat(headerFormat);
                                    }
                                    if (cursor.getInt(cursor.getColumnIndex("WeekType")) == 1) {
                                        currentRow.setCell(columnCount, activity.getString(R.string.status_circuit_overseer_visit)).setFormat(nameFormat);
                                    } else {
                                        currentRow.setCell(columnCount, getHallText(cursor, cursor.getColumnIndex("Hall"))).setFormat(boldFormat);
                                    }
                                }
                                return true;
                            }
                            if (columnIndex == cursor.getColumnIndex("StudentName")) {
                                if (currentRow != row) {
                                    row.getCell(columnCount).setFormat(headerFormat);
                                } else if (cursor.getInt(cursor.getColumnIndex("Video")) == 1) {
                                    row.setCell(columnCount, activity.getString(R.string.assignment_video)).setFormat(boldFormat);
                                } else {
                                    return false;
                                }
                                return true;
                            }
                            if (columnIndex == cursor.getColumnIndex("Notes")) {
                                if (currentRow != row) {
                                    row.getCell(columnCount).setFormat(headerFormat);
                                } else {
                                    if (!StringUtils.isEmpty(cursor.getString(columnIndex))) {
                                        this.hasNotes = true;
                                    }
                                    int assignmentType = cursor.getInt(cursor.getColumnIndex("Assignment"));
                                    // For negative assignment types, the notes go into sheet
                                    // column 2, where StudyPoint sits in the ColumnSet order.
                                    if (assignmentType < 0) {
                                        row.setCell(2, cursor.getString(columnIndex)).setFormat(boldFormat);
                                        return true;
                                    }
                                    return false;
                                }
                                return true;
                            }
                            // This applies to columns without their own branch: header rows get
                            // the header format, and other rows use the default writing (false).
                            boolean headerRow = currentRow != row;
                            if (!headerRow) {
                                return false;
                            }
                            row.getCell(columnCount).setFormat(headerFormat);
                            return true;
                        }

                        @Override
                        public void onRowEnd(Sheet spreadSheet, Cursor cursor, int columnCount, int rowNum, Sheet.Row row) {
                            // A row that reaches the Notes column before any note has been seen
                            // gets outline level 1. hasNotes only goes from false to true, so once
                            // a note appears, later rows keep level 0.
                            if (columnCount == cursor.getColumnIndex("Notes")) {
                                if (!this.hasNotes) {
                                    spreadSheet.row(rowNum).outlineLevel = 1;
                                }
                            }
                        }
                    };

                    // The addColumn order fixes the sheet columns (0 = week, 1 = Assignment, 2 =
                    // StudyPoint …), and the literal index 2 in matchesRow relies on it. The
                    // floats are relative widths.
                    ColumnSet columnSet = new ColumnSet(activity, cursor);
                    columnSet.addColumn(weekColumn, activity.getString(R.string.com_datetime), 0.8F);
                    columnSet.addColumn("Assignment", activity.getString(R.string.assignment_university_part), 2.0F);
                    columnSet.addColumn("StudyPoint", activity.getString(R.string.assignment_sort_by_discourse), 0.7F);
                    columnSet.addColumn("StudentName", activity.getString(R.string.title_assignee), 2.5F);
                    columnSet.addColumn("AssistantName", activity.getString(R.string.title_assistant), 2.5F);
                    columnSet.addColumn("Notes", activity.getString(R.string.bizpoint_notes), 3.0F);
                    FileUtils.shareCursorByType(shareType, cursor, columnSet, activity.getString(R.string.title_school_schedule), visitor, activity,
                            fileLabel, description, MeetingScheduleUtil.encodeType100000(mWeek, mAssignmentType), R.drawable.ic_calendar_clock, null, MeetingScheduleUtil.getMeetingsTitle(activity));
                } catch (Exception ex) {
                    ShareHelper.reportActivityException(ex, activity);
                } finally {
                    db.closeHelper();
                }
            }
        };
    }

    public void selectAssignment(int type, DateValue week) {
        // The force flag is the same change test that updateSelection repeats itself.
        updateSelection(type, week, mAssignmentType != type || !mWeek.isSameDate(week));
    }

    public void exportAssignments(FileUtils.ShareType shareType) {
        // The export runs off the UI thread on a new Thread.
        new Thread(createExportTask(shareType, f())).start();
    }
}
