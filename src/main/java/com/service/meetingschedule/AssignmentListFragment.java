/*
 * Shows one student's assignments in a cursor-backed list, and exports the same query as a shared
 * file. Filter values (studentId, groupId, sortOrder, assignmentAssistant) live in fields.
 * StudentAssignmentLoader reads them from a bundle and both the loader and the export pass them to
 * queryAssignments. The list's view binder and the export's CellVisitor each reformat columns of
 * that cursor in their own way. The setters near the end reload only when a value actually
 * changes. Export runs on its own thread with a separate database instance that is closed in
 * finally.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.TextView;
import app.data.CellVisitor;
import app.data.ColumnSet;
import app.data.XlsxWorkbook.CellFormat;
import app.data.XlsxWorkbook.Color;
import app.data.XlsxWorkbook.Sheet;
import app.share.ShareHelper;
import app.share.StringUtils;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import com.service.common.CursorListFragment;
import com.service.common.DateUtil;
import com.service.common.file.FileUtils;

public class AssignmentListFragment extends CursorListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Student whose assignments are queried; setStudentFromBundle replaces it with the bundle's
     * _ID value.
     */
    private long studentId;
    /**
     * Passed to queryAssignments; in export it also adds a StudentName column and widens
     * StudyPoint.
     */
    private boolean assignmentAssistant;


    private SimpleCursorAdapter createAdapter() {

        // from and to are paired by position, so each cursor column must sit at the same index as
        // the view that shows it.
        String[] from = new String[] {MeetingScheduleDatabase.YEAR_WEEK, "Hall", "WeekType", "Assignment", "StudyPoint", "StudentName", "AssistantName", "AssignmentAssistant", "Notes", "AssignmentNotes"};
        int[] to = new int[] {R.id.txtDate, R.id.txtHall, R.id.txtCircuitOverseerVisit, R.id.txtAssignment, R.id.txtStudyPoint, R.id.txtStudent, R.id.txtAssistant, R.id.txtAssignmentAssistant, R.id.txtNotes, R.id.txtNotesAssistant};

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.assignment_row_student, null, from, to, 0);

        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                // A null AssignmentAssistant marks the student's own assignment, which shows its
                // text here. Otherwise this view is hidden, because the AssignmentAssistant column
                // carries the text for that row.
                if (columnIndex == cursor.getColumnIndex("Assignment")) {

                    if (cursor.isNull(cursor.getColumnIndex("AssignmentAssistant"))) {

                        ((TextView)view).setText(AssignmentFragment.getAssignmentText(context, cursor, columnIndex));
                        view.setVisibility(View.VISIBLE);

                    } else {

                        ((TextView)view).setText("");
                        view.setVisibility(View.GONE);
                    }

                    return true;
                }

                // The assignment text is computed from the AssignmentAssistant column index, so it
                // appears only on assistant rows.
                if (columnIndex == cursor.getColumnIndex("AssignmentAssistant")) {

                    if (cursor.isNull(cursor.getColumnIndex("AssignmentAssistant")))
                        ((TextView)view).setText("");
                    else
                        ((TextView)view).setText(AssignmentFragment.getAssignmentText(context, cursor, columnIndex));

                    return true;
                }

                // Week type 1 leaves the hall blank; any other week type shows the label
                // getWeekTypeLabel derives from the Hall integer.
                if (columnIndex == cursor.getColumnIndex("Hall")) {

                    int weekType = cursor.getInt(cursor.getColumnIndex("WeekType"));

                    if (weekType == 1)
                        ((TextView) view).setText("");
                    else
                        ((TextView) view).setText(AssignmentFragment.getWeekTypeLabel(context, cursor.getInt(columnIndex)));

                    return true;

                }
                if (columnIndex == cursor.getColumnIndex("WeekType")) {

                    // INVISIBLE rather than GONE keeps the view's space in the row, so layouts
                    // line up whether or not the week is type 1.
                    view.setVisibility(cursor.getInt(columnIndex)==1?View.VISIBLE:View.INVISIBLE);

                    return true;
                }

                if (columnIndex == cursor.getColumnIndex(MeetingScheduleDatabase.YEAR_WEEK)) {
                    ((TextView)view).setText(new DateUtil.DateValue(cursor, "Week").getFormattedDate(context));

                    return true;
                }

                if (columnIndex == cursor.getColumnIndex("AssistantName")) {
                    // On own-assignment rows only visibility is set and no return is reached. The
                    // method falls through to return false, so the adapter writes the assistant
                    // name itself. Assistant rows instead show the fixed Assistant label.
                    if(cursor.isNull(cursor.getColumnIndex("AssignmentAssistant"))) {

                        view.setVisibility(StringUtils.isEmpty(cursor.getString(columnIndex))?View.GONE:View.VISIBLE);

                    } else {

                        view.setVisibility(View.VISIBLE);
                        ((TextView)view).setText(context.getString(R.string.loc_Assistant));
                        return true;

                    }

                }
                if (columnIndex == cursor.getColumnIndex("StudyPoint")) {
                    // Example: study point 7 on an own assignment shows "(7)"; a null value or any
                    // assistant row shows nothing.
                    if(cursor.isNull(columnIndex)|| !cursor.isNull(cursor.getColumnIndex("AssignmentAssistant")))
                    {
                        ((TextView)view).setText("");

                    } else {
                        ((TextView)view).setText("(" + String.valueOf(cursor.getInt(columnIndex)) + ")");
                    }
                    return true;
                }

                // Only visibility is decided here; returning false lets the adapter fill in the
                // column text.
                if (columnIndex == cursor.getColumnIndex("StudentName")
                        || columnIndex == cursor.getColumnIndex("Notes")
                        || columnIndex == cursor.getColumnIndex("AssignmentNotes"))
                    view.setVisibility(StringUtils.isEmpty(cursor.getString(columnIndex))?View.GONE:View.VISIBLE);

                return false;
            }
        });

        return adapter;
    }



    /**
     * Stores the filter without reloading, unlike the change-checking setters further down;
     * groupId and sortOrder are fields of the base class.
     */
    public void setFilter(long studentId, long groupId, String sortOrder, boolean assistant) {

        this.studentId = studentId;

        this.groupId = groupId;

        this.sortOrder = sortOrder;

        assignmentAssistant = assistant;
    }

    @Override
    public void restoreExtraState(Bundle bundle) {
        // Keys match saveExtraState; groupId and sortOrder are not restored by this pair.
        studentId = bundle.getLong("idStudent");

        assignmentAssistant = bundle.getBoolean("AssignmentAssistant");
    }


    @Override
    public void onListReady() {

        // The adapter is created and bound before the loader starts with a bundle built from the
        // current state.
        bindAdapter(createAdapter());

        initLoader(createStateBundle());

    }

    @Override
    public void saveExtraState(Bundle outState) {

        outState.putLong("idStudent", studentId);

        outState.putBoolean("AssignmentAssistant", assignmentAssistant);

    }


    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle args) {

        // The loader copies its filter values from args once, in its constructor.
        return new StudentAssignmentLoader(context, args);
    }


    @SuppressWarnings("ConstantConditions")
    private Runnable createExportTask(final FileUtils.ShareType shareType, final Activity activity, final String subject) {

        return new Runnable() {

            @Override
            public void run() {

                // A fresh database instance keeps this background thread independent of the
                // loader's; finally closes it even when the query or sharing throws.
                MeetingScheduleDatabase database = new MeetingScheduleDatabase(activity, true);

                try {

                    database.withDefaultLimit();

                    Cursor cursor = database.queryAssignments(studentId, groupId, sortOrder, assignmentAssistant);

                    String title = activity.getString(R.string.loc_Assignment_plural);

                    // Group 0 appends the public-meetings text directly after the plural title,
                    // with no separator.
                    if (groupId == 0)
                        title += activity.getString(R.string.Public) + " " + activity.getString(R.string.meetings_last_week, 5);
                    // Columns appear in the order of these addColumn calls, each with a cursor
                    // column name, a localized header and a number.
                    ColumnSet columns = new ColumnSet(activity, cursor);

                    columns.addColumn("Year", activity.getString(R.string.com_year_2), 1.5f);

                    columns.addColumn("Assignment", activity.getString(R.string.loc_Assignment), 2.3f);


                    // In assistant mode the StudyPoint cell can hold the Assistant label, so its
                    // number is 1.4 instead of 0.7.
                    if (assignmentAssistant) {

                        columns.addColumn("StudyPoint", activity.getString(R.string.loc_studyPoint), 1.4f);

                        columns.addColumn("AssistantName", activity.getString(R.string.loc_Assistant), 2.5f);

                        columns.addColumn("StudentName", activity.getString(R.string.loc_Student), 2.5f);

                    } else {

                        columns.addColumn("StudyPoint", activity.getString(R.string.loc_studyPoint), 0.7f);

                        columns.addColumn("AssistantName", activity.getString(R.string.loc_Assistant), 2.5f);
                    }


                    columns.addColumn("Hall", activity.getString(R.string.loc_hall), 2.5f);

                    columns.addColumn("Notes", activity.getString(R.string.com_notes_2), 3f);

                    // matchesRow returns true when it has written the cell itself; false leaves
                    // the cell to the default handling.
                    CellVisitor visitor = new CellVisitor() {

                        // Formats created when the Hall column is reached: red font and bold font
                        CellFormat redFormat, boldRedFormat;

                        @Override
                        public void onColumn(Sheet sheet, Cursor cursor, int columnIndex, Sheet.Cell cell, Sheet.Row row) {

                            if (columnIndex == cursor.getColumnIndex("Hall")) {

                                // Both formats stay null until onColumn sees the Hall column, and
                                // matchesRow applies them to Hall, StudyPoint and StudentName
                                // cells.
                                redFormat = sheet.defaultFormat();

                                redFormat.font = sheet.workbook.newFontStyle();
                                redFormat.font.color = new Color("C0392B");

                                boldRedFormat = sheet.defaultFormat();

                                boldRedFormat.font = sheet.workbook.newFontStyle();
                                // This format only sets bold; no font color is assigned to it.
                                boldRedFormat.font.bold = true;

                            }

                        }

                        @Override
                        public void onRowEnd(Sheet sheet, Cursor cursor, int columnIndex, int rowIndex, Sheet.Row row) {

                        }

                        @Override
                        public boolean matchesRow(Sheet sheet, Cursor cursor, int columnIndex, int rowIndex, Sheet.Row row) {

                            if (columnIndex == cursor.getColumnIndex("Assignment")) {

                                row.setString(rowIndex, AssignmentFragment.getAssignmentText(activity, cursor, columnIndex));

                                return true;
                            }

                            // Unlike the list, which leaves it blank, week type 1 writes the
                            // Midweek label in red; other weeks get the hall label.
                            if (columnIndex == cursor.getColumnIndex("Hall")) {
                                int weekType = cursor.getInt(cursor.getColumnIndex("WeekType"));
                                if (weekType == 1)
                                    row.setString(rowIndex, activity.getString(R.string.loc_Midweek)).setStyle(redFormat);
                                else
                                    row.setString(rowIndex, AssignmentFragment.getWeekTypeLabel(activity, cursor.getInt(cursor.getColumnIndex("Hall"))));

                                return true;
                            }


                            if (columnIndex == cursor.getColumnIndex("StudyPoint")) {

                                // An own assignment with study point 0 returns true without
                                // writing, so the cell stays empty. A nonzero point falls through
                                // to false and gets default output. Assistant rows get the bold
                                // Assistant label.
                                if (cursor.isNull(cursor.getColumnIndex("AssignmentAssistant"))) {
                                    if (cursor.getInt(columnIndex) == 0)

                                        return true;

                                } else {
                                    row.setString(rowIndex, activity.getString(R.string.loc_Assistant)).setStyle(boldRedFormat);

                                    return true;
                                }

                            } else if (columnIndex == cursor.getColumnIndex("StudentName")) {

                                // Every student name cell is written with the bold format.
                                row.setString(rowIndex, cursor.getString(cursor.getColumnIndex("StudentName"))).setStyle(boldRedFormat);

                                return true;
                            }

                            return false;
                        }
                    };

                    // The cursor, column set and visitor go to shareCursorByType together. A value
                    // encoded from studentId and groupId, cast to int, is passed along with them.
                    FileUtils.shareCursorByType(shareType, cursor, columns, activity.getString(R.string.loc_Assignment_plural), visitor, activity, title, subject, MeetingScheduleUtil.encodeSecondsOffset(studentId, (int)groupId), R.drawable.ic_calendar_clock, null, MeetingScheduleUtil.getMeetingsTitle(activity));


                } catch(Exception exception) {

                    // Any failure during query or sharing is reported through the activity instead
                    // of ending the thread.
                    ShareHelper.reportActivityException(exception, activity);
                } finally {

                    database.closeHelper();
                }
            }
        };
    }

    public void runExport(final FileUtils.ShareType shareType, final String subject) {

        // getActivity() is read when runExport is called, and the task keeps that reference for
        // its whole run.
        Thread thread = new Thread(createExportTask(shareType, getActivity(), subject));

        thread.start();

    }



    /**
     * Runs the same queryAssignments call as the export, with values copied from the bundle at
     * construction.
     */
    public static final class StudentAssignmentLoader extends CursorLoader {

        private Context context;
        private long studentId;
        private long groupId;
        private String sortOrder;
        private boolean assignmentAssistant;

        public StudentAssignmentLoader(Context context, Bundle bundle) {

            super(context);
            this.context = context;

            studentId = bundle.getLong("idStudent");
            groupId = bundle.getLong("idGroup");
            // SORT_KEY is an inherited constant; the other keys are literals matching those used
            // in saveExtraState.
            sortOrder = bundle.getString(SORT_KEY);
            assignmentAssistant = bundle.getBoolean("AssignmentAssistant");
        }


        @Override
        public Cursor loadInBackground() {

            MeetingScheduleDatabase database = new MeetingScheduleDatabase(context, true);

            Cursor cursor;

            try {
                database.withDefaultLimit();

                cursor = database.queryAssignments(studentId, groupId, sortOrder, assignmentAssistant);

                // getCount makes the cursor execute its query here, while the database helper is
                // still open and still in the background thread.
                if(cursor!=null)
                    cursor.getCount();

            } finally {

                database.closeHelper();
            }

            // The cursor may be null if queryAssignments returns null; getCount is skipped in that
            // case.
            return cursor;
        }
    }

    public void reloadCursor() {

        startLoader(false, createStateBundle());
    }


    public void setGroupId(long groupId) {

        // Reloading only on change avoids restarting the loader when the same group is set again.
        if (this.groupId != groupId) {

            this.groupId = groupId;

            reloadCursor();
        }
    }

    public void setStudentFromBundle(Bundle args) {

		// getLong returns 0 when the bundle has no _ID, which then counts as a change unless
		// studentId is already 0.
		if(studentId != args.getLong(BaseColumns._ID)) {

            studentId = args.getLong(BaseColumns._ID);

            reloadCursor();
        }
    }


    public void setAssignmentAssistant(Boolean assignmentAssistant) {

        if(this.assignmentAssistant != assignmentAssistant) {

            this.assignmentAssistant = assignmentAssistant;

            reloadCursor();
        }
    }

    public void setNameAndGroup(String sortOrder, long groupId) {

        // equalsNullSafe lets a null sort order be compared; a change in either value triggers a
        // single reload.
        if(!StringUtils.equalsNullSafe(this.sortOrder, sortOrder) || this.groupId != groupId) {

            this.groupId = groupId;

            this.sortOrder = sortOrder;

            reloadCursor();
        }
    }

}
