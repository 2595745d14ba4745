/*
 * Lists public talks with one of three row setups: talks in subject-unassigned mode, assignments,
 * or the plain talk list. Callers set sort order, sort type, index column, group, student and
 * search text through the setter methods. refresh then passes a state bundle to ListCursorLoader,
 * which reads these keys and picks one of three database queries. onListReady and rebuildAdapter
 * build the adapter from the same fields, so the row bindings match the query mode. runQuery
 * exports the same kind of selection on a new thread: it turns the cursor into spreadsheet columns
 * with per-cell formatting and hands it to FileUtils for sharing.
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
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import com.service.common.AppUtils;
import com.service.common.BaseActivity;
import com.service.common.CursorListFragment;
import com.service.common.DateUtil;
import com.service.common.DateUtil.DateValue;
import com.service.common.actionbar.CursorAdapterBase;
import com.service.common.actionbar.CursorListAdapter;
import com.service.common.actionbar.SectionCursorAdapter;
import com.service.common.file.FileUtils;
import app.data.CellVisitor;
import app.data.ColumnSet;
import app.data.XlsxWorkbook.CellAlignment;
import app.data.XlsxWorkbook.CellFormat;
import app.data.XlsxWorkbook.Sheet;
import app.data.XlsxWorkbook.Sheet.Cell;
import app.data.XlsxWorkbook.Sheet.Row;
import app.share.ShareHelper;
import app.share.StringUtils;

public class PublicTalkListFragment extends CursorListFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

  private CursorAdapterBase listAdapter;

  private int sortType;
  private long studentId;
  private boolean assignment;
  /**
   * Key used both for saved state and for the loader argument that holds the sort type.
   */
  private static String sortKey = "IdMenuSort";

  @Override
  public void restoreExtraState(Bundle bundle) {
    // These keys match saveExtraState; any missing key reads as 0 or false.
    sortType = bundle.getInt(sortKey);
    studentId = bundle.getLong("idStudent");
    assignment = bundle.getBoolean("Assignment");
  }

  @Override
  public void onListReady() {
    // The adapter and the loader both start from the current field values, so the first delivered
    // cursor is bound in the mode those fields select.
    listAdapter = buildCurrentAdapter();
    bindAdapter(listAdapter);
    initLoader(createStateBundle());
  }

  private CursorAdapterBase buildCurrentAdapter() {
    return buildAdapter(context, this, indexValue, sortType, assignment, studentId, null);
  }

  @Override
  public void saveExtraState(Bundle outState) {
    outState.putInt(sortKey, sortType);
    outState.putLong("idStudent", studentId);
    outState.putBoolean("Assignment", assignment);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new ListCursorLoader(context, args);
  }

  private static boolean bindRowView(final Context context, View view, Cursor cursor, int columnIndex) {
    // For StudentName the view is hidden when the name is empty. Otherwise it shows the name,
    // followed by a bullet and the "Last" date when that date is set, giving text such as "name •
    // date". The text uses the public-talk colour when the date is today or later. The method
    // returns true here so the default text binding does not overwrite it.
    if (columnIndex == cursor.getColumnIndex("StudentName")) {
      if (StringUtils.isEmpty(cursor.getString(columnIndex))) {
        view.setVisibility(View.GONE);
      } else {
        StringBuilder nameText = new StringBuilder();
        nameText.append(cursor.getString(columnIndex));

        DateValue lastDate = new DateValue(cursor, "Last");
        if (!lastDate.isUnset()) {
          final String DOT = "\u2022";
          nameText.append(" ").append(DOT).append(" ").append(lastDate.getFormattedDate(context));
        }
        view.setVisibility(View.VISIBLE);
        ((TextView) view).setText(nameText.toString());

        boolean isFuture = lastDate.isAfterOrEqual(DateUtil.now());
        ((TextView) view).setTextColor(AppUtils.getColorCompat(context,
            isFuture ? R.color.loc_colorPrimaryPublicTalks : R.color.com_secundary_text_dark));
      }
      return true;
    } else if (columnIndex == cursor.getColumnIndex("Notes")) {
      view.setVisibility(StringUtils.isEmpty(cursor.getString(columnIndex)) ? View.GONE : View.VISIBLE);
    }
    return false;
  }

  private static CursorAdapterBase buildAdapter(final Context context, CursorListFragment fragment, String indexColumn, final int sortType, boolean assignment, long studentId, Cursor cursor) {
    CursorAdapterBase adapter = null;
    SimpleCursorAdapter.ViewBinder binder;

    // Subject-unassigned mode maps Subject to a header view and uses CursorListAdapter with a
    // separate header row layout. The other two modes use sectioned adapters keyed on indexColumn.
    if (PublicTalkListActivity.isSubjectUnassigned(sortType, studentId)) {
      String[] colsIn = {
          "Number",
          "Title",
          "Subject",
          "StudentName",
          "Notes"
      };
      int[] colsOut = {
          R.id.txtNumber,
          R.id.txtTitle,
          R.id.txtHeader,
          R.id.txtLast,
          R.id.txtNotes
      };

      int defaultLayout = R.layout.publictalks_row_list_select_normal;
      int rowLayout = BaseActivity.getColumnWidthOrDefault(context, fragment, R.layout.publictalks_row_list_select_small, defaultLayout, R.layout.publictalks_row_list_check);
      adapter = new CursorListAdapter(context, rowLayout, R.layout.com_row_header, cursor, colsIn, colsOut);
      binder = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
          return bindRowView(context, view, cursor, columnIndex);
        }
      };
    } else if (assignment) {
      String[] colsIn = {
          "Number",
          "Title",
          "Year",
          "Confirmed"
      };
      int[] colsOut = {
          R.id.txtNumber,
          R.id.txtTitle,
          R.id.txtDate,
          R.id.txtConfirmed
      };
      // Sort type 5 picks SectionedCursorAdapter and every other sort type picks
      // SectionCursorAdapter; the plain-list branch below makes the same split.
      if (sortType == 5) {
        adapter = new SectionedCursorAdapter(context,
            R.layout.publictalks_row_list_assignments, cursor, colsIn, colsOut, 0, indexColumn);
      } else {
        adapter = new SectionCursorAdapter(context,
            R.layout.publictalks_row_list_assignments, cursor, colsIn, colsOut, 0, indexColumn);
      }
      binder = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
          if (columnIndex == cursor.getColumnIndex("Year")) {
            // The Year cell shows the date, then an arrow and the congregation name when
            // idCongregation is non-zero. The text is coloured as upcoming when the date is today
            // or later.
            DateValue date = new DateValue(cursor);

            StringBuilder dateAndCongregation = new StringBuilder(date.getFormattedDate(context));
            long congId = cursor.getLong(cursor.getColumnIndex("idCongregation"));
            if (congId != 0) {
              dateAndCongregation.append(" ").append("\u2794").append(" ");
              dateAndCongregation.append(cursor.getString(cursor.getColumnIndex("Congregation")));
            }
            ((TextView)view).setText(dateAndCongregation.toString());

            int colorId = date.isAfterOrEqual(DateUtil.now()) ? R.color.loc_colorPrimaryPublicTalks : R.color.com_secundary_text_dark;
            int color = AppUtils.getColorCompat(context, colorId);
            ((TextView)view).setTextColor(color);
          } else
          if (columnIndex == cursor.getColumnIndex("Confirmed")) {
            // A Confirmed value of 1 hides the view, so it is visible only for rows where
            // Confirmed is not 1.
            int visibility = cursor.getInt(columnIndex) == 1 ? View.GONE : View.VISIBLE;
            view.setVisibility(visibility);
          } else
          if (columnIndex == cursor.getColumnIndex("Number")) {
            int number = cursor.getInt(columnIndex);
            // A number of 0 shows "?"; any other number returns false, so default binding writes
            // it.
            if (number == 0) {
              ((TextView)view).setText("?");
            } else {
              return false;
            }
          } else
          if (columnIndex == cursor.getColumnIndex("Title")) {
            // An empty title shows the pt_title_assigned string instead of the column text.
            if (StringUtils.isEmpty(cursor.getString(columnIndex))) {
              ((TextView)view).setText(R.string.pt_title_assigned);
            } else {
              return false;
            }
          } else {
            return false;
          }
          return true;
        }
      };
    } else {
      String[] colsIn = {
          "Number",
          "Title",
          "Subject",
          "StudentName",
          "Notes"
      };
      int[] colsOut = {
          R.id.txtNumber,
          R.id.txtTitle,
          R.id.txtSubject,
          R.id.txtLast,
          R.id.txtNotes
      };

      int defaultLayout = R.layout.publictalks_row_list_select_normal;
      int rowLayout = BaseActivity.getColumnWidthOrDefault(context, fragment, R.layout.publictalks_row_list_select_small, defaultLayout, R.layout.publictalks_row_list_check);
      if (sortType == 5) {
        adapter = new SectionedCursorAdapter(context, rowLayout, cursor, colsIn, colsOut, 0, indexColumn);
      } else {
        adapter = new SectionCursorAdapter(context, rowLayout, cursor, colsIn, colsOut, 0, indexColumn);
      }
      binder = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
          // Subject only has its visibility set, then returns false so default binding still
          // writes its text.
          if (columnIndex == cursor.getColumnIndex("Subject")) {
            view.setVisibility(StringUtils.isEmpty(cursor.getString(columnIndex)) ? View.GONE : View.VISIBLE);
            return false;
          }
          return bindRowView(context, view, cursor, columnIndex);
        }
      };
    }
    adapter.setViewBinder(binder);
    return adapter;
  }

  public static CursorAdapterBase createDefaultAdapter(Context context) {
    return createAdapter(context, null);
  };

  public static CursorAdapterBase createAdapter(Context context, Cursor cursor) {
    // The static entry points use index column "Number", sortType 5, no assignment mode and
    // student 0, and pass a null fragment to getColumnWidthOrDefault.
    return buildAdapter(context, null, "Number", 5, false, 0, cursor);
  };

  private Runnable createLoadRunnable(final FileUtils.ShareType targetType, final Activity activity,
      final String subtitle, final String idList, final String orderBy, final long groupKey,
      final int sortType, final boolean assignmentOnly, final long studentId)
  {
    return new Runnable() {
      @Override
      public void run() {
        Cursor talkCursor = null;
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, true);
        try {
          db.withDefaultLimit();
          // Query precedence: a non-empty idList wins first. Next, student 0 lists talks with an
          // empty filter. Then assignment mode lists assignments, and otherwise the student's own
          // talks are listed.
          if (!StringUtils.isEmpty(idList)) {
            talkCursor = db.getTalksByIdList(orderBy, idList, sortType);
          } else if (studentId == 0) {
            talkCursor = db.queryStudentTalks(orderBy, "", groupKey, sortType);
          } else if (assignmentOnly) {
            talkCursor = db.queryPublicTalkAssignments(orderBy, studentId, groupKey);
          } else {
            talkCursor = db.getStudentTalks(orderBy, studentId);
          }

          // The assignment visitor builds a bold format when it reaches the Number column. In the
          // Congregation column, for rows whose idCongregation is 0, it writes the non-attending
          // string in that format.
          CellVisitor cellVisitor = assignmentOnly ?
            new CellVisitor() {

              private CellFormat numberFormat;

              @Override
              public void onRowEnd(Sheet sheet, Cursor cursor, int cursorColumn, int sheetRow,
                  Row row) {
              }

              @Override
              public void onColumn(Sheet sheet, Cursor cursor, int cursorColumn, Cell cell, 
                  Row row) {
                if(cursorColumn == cursor.getColumnIndex("Number")) {
                    this.numberFormat = sheet.defaultFormat();
                    this.numberFormat.font = sheet.workbook.newFontStyle();
                    this.numberFormat.font.bold = true;
                }
              }

              @Override
              public boolean matchesRow(Sheet sheet, Cursor cursor, int cursorColumn, int sheetColumn,
                  Row row) {
                // Returns true only after writing the cell itself; every other column returns
                // false.
                if (cursorColumn == cursor.getColumnIndex("Congregation")) {
                  long congId = cursor.getLong(cursor.getColumnIndex("idCongregation"));
                  if (congId == 0) {
                    Cell cell = row.setString(sheetColumn, activity.getString(R.string.com_non_attending));
                    cell.setStyle(numberFormat);
                    return true;
                  }
                }
                return false;
              }
            } :
            new CellVisitor() {

              private CellFormat titleFormat;
              private CellFormat numberFormat;

              @Override
              public void onRowEnd(Sheet sheet, Cursor cursor, int cursorColumn, int sheetRow,
                  Row row) {
              }

              @Override
              public void onColumn(Sheet sheet, Cursor cursor, int cursorColumn, Cell cell, 
                  Row row) {
                // The formats are rebuilt each time the Number column is visited: a plain-font
                // format for number cells and a left-aligned format for titles.
                if(cursorColumn == cursor.getColumnIndex("Number")) {
                    this.numberFormat = sheet.defaultFormat();
                    this.numberFormat.font = sheet.workbook.newFontStyle();
                    this.titleFormat = sheet.defaultFormat();
                    this.titleFormat.alignment = new CellAlignment(CellAlignment.HorizontalAlignment.Left);
                }
              }

              @Override
              public boolean matchesRow(Sheet sheet, Cursor cursor, int cursorColumn, int sheetColumn,
                  Row row) {
                // A null Number puts the row's Subject text in that cell instead. Title is always
                // written with left alignment.
                if (cursorColumn == cursor.getColumnIndex("Number") &&
                    cursor.isNull(cursorColumn))
                {
                  // write the subject in place of a missing number
                  String value = cursor.getString(cursor.getColumnIndex("Subject"));
                  Cell cell = row.setString(sheetColumn, value);
                  cell.setStyle(numberFormat);
                  return true;
                } else if (cursorColumn == cursor.getColumnIndex("Title")) {
                  Cell cell = row.setString(sheetColumn, cursor.getString(cursorColumn));
                  cell.setStyle(titleFormat);
                  return true;
                }
                return false;
              }
            };

          // Columns are added in export order with relative widths. Assignments start with date
          // and congregation, every export has number and title, and assignments end with notes.
          ColumnSet columns = new ColumnSet(activity, talkCursor);
          if (assignmentOnly) {
            columns.addStringColumn("Year", R.string.pt_date_label, 1.5f);
            columns.addStringColumn("Congregation", R.string.com_congregation, 2.7f);
          }
          columns.addStringColumn("Number", R.string.pt_number_label, 1.1f);
          columns.addStringColumn("Title", R.string.pt_title_label, 6.5f);

          // Subject is exported only for the plain list, and only when groupKey is -2 (the value
          // setQuery uses) or an id list is given; it is never exported in subject-unassigned
          // mode.
          if (!assignmentOnly && ((groupKey == -2L) || idList != null) &&
              !PublicTalkListActivity.isSubjectUnassigned(sortType, studentId)) {
            columns.addStringColumn("Subject", R.string.pt_subject_name, 3.9f);
          }
          if (assignmentOnly) {
            columns.addStringColumn("Notes", R.string.ms_notes_label, 3.0f);
          }

          String subtitleText = subtitle;
          String sheetName = null;
          if (assignmentOnly) {
            sheetName = activity.getString(R.string.pt_subject_assignments);
            // groupKey is narrowed to int. A value of 1 appends the pt_group_mine text to the
            // subtitle and 2 appends pt_group_other; any other key leaves the subtitle unchanged.
            switch (Long.valueOf(groupKey).intValue()) {
            case 1:
              subtitleText = StringUtils.joinWithBullet(subtitleText, activity.getString(R.string.pt_group_mine));
              break;
            case 2:
              subtitleText = StringUtils.joinWithBullet(subtitleText, activity.getString(R.string.pt_group_other));
              break;
            }
          } else {
            sheetName = activity.getString(R.string.pt_tab_item);
          }

          // The student, group and assignment mode are packed into one code that is passed to the
          // sharing call.
          int rangeCode = MeetingScheduleUtil.encodeRangeCode(studentId, groupKey, assignmentOnly);
          FileUtils.shareCursorByType(targetType, talkCursor, columns, null, cellVisitor, activity, sheetName, subtitleText,
              rangeCode, R.drawable.ic_file_document_outline_white, null, MeetingScheduleUtil.getMeetingsTitle(activity));
        } catch (Error e) {
          ShareHelper.reportError(e, activity);
        } catch (Exception e) {
          ShareHelper.reportActivityException(e, activity);
        } finally {
          // Runs after sharing or after a failure, so the database is closed on every path.
          db.close();
        }
      }
    };
  }

  public static final class ListCursorLoader extends AsyncTaskLoader<Cursor> {

    private final String orderBy;
    private final Context context;
    private final String filterText;
    private final long groupKey;
    private final int sortType;
    private long studentId;
    private boolean assignmentOnly;

    public ListCursorLoader(Context context, Bundle args) {
      super(context);
      this.context = context;
      // Values absent from args read as null, 0 or false.
      orderBy = args.getString(SORT_KEY);
      filterText = args.getString(SEARCH_KEY);
      groupKey = args.getLong(GROUP_ID_KEY);
      sortType = args.getInt(sortKey);
      studentId = args.getLong("idStudent");
      assignmentOnly = args.getBoolean("Assignment");
    }

    // An AsyncTaskLoader delivers only once forceLoad has started it.
    @Override
    protected void onStartLoading() {
      forceLoad();
    }

    @Override
    public Cursor loadInBackground() {
      MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
      Cursor cursor = null;
      try {
        db.withDefaultLimit();
        long maxId = MeetingScheduleUtil.groupIdFactor;
        // Group keys up to groupIdFactor are mapped to a student id by integer division, which
        // truncates. For example, if the factor were 1000, a key of 500 would give student 0 and
        // the plain-list query, while a key equal to the factor would give student 1. The
        // assignment flag is cleared in this case.
        if (groupKey <= maxId) {
          studentId = groupKey / maxId;
          assignmentOnly = false;
        }
        // query
        if (studentId == 0) {
          cursor = db.queryStudentTalks(orderBy, filterText, groupKey, sortType);
        } else if (assignmentOnly) {
          cursor = db.queryPublicTalkAssignments(orderBy, studentId, groupKey);
        } else {
          cursor = db.getStudentTalks(orderBy, studentId);
        }
        if (cursor == null) {
          return null;
        }
        // Subject-unassigned mode wraps the cursor in HeaderCountingCursor. Otherwise getCount
        // makes the query run on this loader thread.
        if (PublicTalkListActivity.isSubjectUnassigned(sortType, studentId)) {
          cursor = new HeaderCountingCursor(cursor);
        } else {
          cursor.getCount();
        }
      } finally {
        db.close();
      }
      return cursor;
    }
  }

  public void setSortParams(String orderBy, int sortType, String indexColumn, long studentId) {
    // Resets assignment mode; setAssignmentParams calls this first and then turns assignment mode
    // back on.
    this.assignment = false;
    this.sortOrder = orderBy;
    this.sortType = sortType;
    this.indexValue = indexColumn;
    this.studentId = studentId;
  }

  public void setAssignmentParams(String orderBy, int sortType, String indexColumn, long groupKey, long studentId) {
    setSortParams(orderBy, sortType, indexColumn, studentId);
    this.assignment = true;
    this.groupId = groupKey;
  }

  /**
   * Leaves studentId and assignment as they were.
   */
  public void setFilterParams(String orderBy, int sortType, String indexColumn, long groupKey, boolean allowMultiSelection) {
    this.sortOrder = orderBy;
    this.sortType = sortType;
    this.indexValue = indexColumn;
    this.groupId = groupKey;
    this.multiSelection = allowMultiSelection;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    fastScroll = true;
  }

  public void setSearchQuery(String query) {
    // searchQuery must already be non-null, since equals is called on it; an unchanged query skips
    // the reload.
    if (!searchQuery.equals(query)) {
      this.searchQuery = query;
      refresh();
    }
  }

  /**
   * The current field values are captured as Runnable parameters at call time, so later setter
   * calls do not change an export that is already running. The query text becomes the export
   * subtitle.
   */
  public void runQuery(final FileUtils.ShareType shareType, final CharSequence query, final String idList) {
    final Activity activity = getActivity();
    new Thread(
        createLoadRunnable(shareType, activity, (String) query, idList, sortOrder, groupId, sortType, assignment, studentId)
    ).start();
  }

  public void refresh() {
    startLoader(false, createStateBundle());
  }

  /**
   * Changing the group triggers a reload immediately.
   */
  public void setGroupId(long groupId) {
    this.groupId = groupId;
    refresh();
  }

  /**
   * Reloads only when the "_id" in args differs from the current student.
   */
  public void restoreStudent(Bundle args) {
    // Restore when changed
    if (this.studentId != args.getLong("_id")) {
      this.studentId = args.getLong("_id");
      refresh();
    }
  }

  public void setQuery(String orderBy, int sortType, String indexColumn) {
    // Uses group key -2, the value for which the export adds a Subject column.
    setQueryWithGroup(orderBy, sortType, indexColumn, -2L);
  }

  public void setQueryWithGroup(String orderBy, int sortType, String indexColumn, long groupKey) {
    this.groupId = groupKey;
    boolean rebuild = false;
    this.sortType = sortType;
    // The adapter is rebuilt, and the index column updated, only when the order-by text changes.
    // Sort type and group are stored regardless, and the list always reloads.
    if (!sortOrder.equals(orderBy)) {
      this.sortOrder = orderBy;
      this.indexValue = indexColumn;
      rebuild = true;
    }
    if (rebuild) {
      rebuildAdapter();
    }
    refresh();
  }

  public void rebuildAdapter() {
    // Rebuilds from the current fields in the same way as onListReady, but does not restart the
    // loader.
    listAdapter = buildCurrentAdapter();
    bindAdapter(listAdapter);
  }
}
