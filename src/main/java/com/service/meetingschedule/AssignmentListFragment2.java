/*
 * Shows weekend public-talk assignments as a sectioned list bound to a database cursor, and
 * exports the same data to a spreadsheet. The fragment holds the selection state: view type, date,
 * sort order and direction, status filter and invitation mode. It passes that state in a bundle to
 * AssignmentCursorLoader, which runs one of three database queries on a background thread.
 * buildAdapter reads the same state to choose a row layout, the column-to-view mapping and a
 * ViewBinder built from the bind helpers, so adapter and query have to describe the same variant.
 * The setters only store state; onListReady, applySelection and reloadAdapter rebuild the adapter
 * or restart the loader, and startExport runs one of three workbook builders on a new thread.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.data.CellVisitor;
import app.data.ColumnSet;
import app.data.XlsxWorkbook;
import app.share.ShareHelper;
import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.CursorListFragment;
import com.service.common.DateUtil;
import com.service.common.actionbar.CursorListAdapter;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.GroupAdapter;
import com.service.common.file.FileUtils;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses fields inherited from CursorListFragment (context, sortOrder, multiSelection, showFooter)
 * and its bindAdapter, initLoader, startLoader, restartLoader and createStateBundle calls;
 * sortOrder is held as a string and handed to the database queries as is.
 */
public class AssignmentListFragment2 extends CursorListFragment {

    /**
     * Bundle key for the sort direction; saveExtraState writes it and both restoreExtraState and
     * the loader read it, so all three must keep the same key.
     */
    private static String sortAscKey = "SortAsc";
    /**
     * Bundle key for invitation mode, read back by restoreExtraState and by
     * AssignmentCursorLoader.
     */
    public static String forInvitationKey = "forInvitation";
    /**
     * View type of the current selection. -10 switches the list to year headers and the visit row
     * layouts, and applySelection also treats a previous value of -1 as a reason to build a new
     * adapter.
     */
    private int viewType;
    /**
     * Selected date; saveExtraState and setSelectionAndRefresh dereference it, so
     * restoreSelection, setupInvitationMode, restoreExtraState or applySelection has to set it
     * first.
     */
    private DateUtil.DateValue date;
    /**
     * Set by setupInvitationMode or restored from a bundle; it switches the adapter to the
     * invitation row, the loader to getPublicTalks, and keeps filterState out of the saved state.
     */
    private boolean forInvitation = false;
    /**
     * Status filter from the group list. Id -9 selects the talks-elsewhere variant in the adapter,
     * the loader and startExport; id -8 selects the symposium layout and export while the loader
     * runs the general query for it; any other id uses the default calendar variant.
     */
    private GroupAdapter.GroupItem filterState;
    /**
     * Sort direction passed together with sortOrder to every query, in the loader and in all three
     * exports.
     */
    private boolean sortAscending;

    /**
     * A null filter counts as no special filter, so this is false until a filter is set.
     */
    private boolean isSymposiumFilter() {
        return (filterState != null && filterState.getId() == -8);
    }

    /**
     * Same null handling as isSymposiumFilter, for the talks-elsewhere id -9.
     */
    private boolean isTalksElsewhereFilter() {
        return (filterState != null && filterState.getId() == -9);
    }

    /**
     * Only updates fields; whether the adapter or loader must change is decided by the caller, as
     * applySelection does.
     */
    private void setSelection(int viewType, DateUtil.DateValue date) {
        this.viewType = viewType;
        this.date = date.copy();
    }

    /**
     * Binder for the default weekend row. The chairman (column 20) uses bindNameCell with type 1,
     * so it shows when column 9 is 0 or 1, while the reader (23) and concluding prayer (26) use
     * type 0 and show only when column 9 is 0. Columns 21, 24 and 27 are the matching favourite
     * markers; every other column goes to bindCommonCell.
     */
    private boolean bindPrayerRow(View view, Cursor cursor, int columnIndex) {

        if (columnIndex == 20) {
            return bindNameCell(view,cursor, columnIndex,R.string.loc_chairman,1);
        } else if (columnIndex == 23) {
            return bindOptionalCell(view,cursor, columnIndex,R.string.loc_Reader);
        } else if (columnIndex == 26) {
            // Column 8 equal to 1 hides the concluding prayer line outright, before
            // bindOptionalCell looks at the name or the date window.
            if (cursor.getInt(8) == 1)
            {
                view.setVisibility(View.GONE);
                return true;
            }
            return bindOptionalCell(view, cursor, columnIndex, R.string.loc_Prayer_Concluding);
        } else if ((columnIndex == 21)||(columnIndex == 24)||(columnIndex == 27)) {
            // INVISIBLE keeps the marker's layout space, unlike GONE, so the row keeps the same
            // shape with or without a favourite.
            view.setVisibility((cursor.getInt(columnIndex) == 1) ? View.VISIBLE : View.INVISIBLE);
        } else {
            return bindCommonCell(view,cursor,columnIndex);
        }

        // Returning true tells SimpleCursorAdapter the view is already bound, so its default text
        // binding is skipped.
        return true;

    }

    // Column indexes are positions in the assignment query cursor
    private boolean bindCommonCell(View view, Cursor cursor, int columnIndex) {

        // Group header: year from column 1 and month from column 2 with day fixed at 1, shown as a
        // month-year label; an unset value hides the header with GONE so no empty line remains.
        if (columnIndex == 2) {
            DateUtil.DateValue dateValue = new DateUtil.DateValue(cursor.getInt(1),
                    cursor.getInt(columnIndex), 1);
            if (dateValue.isUnset())
                view.setVisibility(View.GONE);
            else {
                view.setVisibility(View.VISIBLE);
                ((TextView) view).setText(dateValue.getMonthYearLabel(context));
            }
            return true;
        } else if (columnIndex == 9) {
            // Column 9 nonzero with column 14 at 0 shows the week type in the accent colour.
            // Otherwise, column 7 not equal to 1 shows a to-be-defined marker, and column 7 equal
            // to 1 (Confirmed) shows the confirmed text. The same column 7 test applies when column 9 is 0.
            TextView textView = (TextView) view;
            if (cursor.getInt(columnIndex) != 0) {
                if (cursor.getLong(14) == 0) {
                    textView.setText(SpecialWeekFragment.weekTypeText(context, cursor, columnIndex));
                    textView.setTextColor(AppUtils.getColorCompat(context, R.color.loc_colorAccent));
                } else if (cursor.getInt(7) != 1) {
                    textView.setText(StringUtils.joinWithBullet(SpecialWeekFragment.weekTypeText(context, cursor, columnIndex), context.getString(R.string.loc_toBeDefined)));
                    textView.setTextColor(AppUtils.getColorCompat(context, R.color.loc_toBeDefined));
                } else {
                    textView.setText(R.string.vacat);
                    textView.setTextColor(AppUtils.getColorCompat(context, R.color.com_tertiary_text_dark));
                }
            } else {
                if (cursor.getInt(7) != 1) {
                    if ((cursor.getInt(0) < 0)) {
                        textView.setText(R.string.loc_toBeDefined);
                    } else {
                        textView.setText(R.string.loc_toBeDefined);
                    }
                    textView.setTextColor(AppUtils.getColorCompat(context, R.color.loc_toBeDefined));
                } else {
                    textView.setText(R.string.vacat);
                    textView.setTextColor(AppUtils.getColorCompat(context, R.color.com_tertiary_text_dark));
                }
            }
            return true;
        } else if (columnIndex == 12) {

            // Speaker line. With a name in column 12, column 17 follows after " / ", then column
            // 15 either in parentheses when column 14 is 0 or after an arrow otherwise: names A, B
            // and C give "A / B (C)" with column 14 at 0. With no name, column 9 at 0 shows the
            // suffixed speaker label plus a coloured to-be-defined marker when column 0 is
            // positive, and any other column 9 value hides the view.
            StringBuilder builder = new StringBuilder();
            if (!cursor.isNull(columnIndex)) {
                builder.append(cursor.getString(columnIndex));
                if (!cursor.isNull(17)) {
                    builder.append(" / ");
                    builder.append(cursor.getString(17));
                }
                if (!cursor.isNull(15)) {
                    if (cursor.getLong(14) == 0) {
                        builder.append(" (");
                        builder.append(cursor.getString(15));
                        builder.append(")");
                    } else {
                        builder.append(" \u2794 ");
                        builder.append(cursor.getString(15));
                    }
                }
            } else {
                if (cursor.getInt(9) == 0) {

                    builder.append(StringUtils.appendSuffix(context, R.string.loc_Speaker));
                    builder.append(" ");
                    if (cursor.getInt(0) > 0) {
                        builder.append(AppUtils.formatColoredString(context, R.string.loc_toBeDefined, context.getString(R.string.color_toBeDefined)));
                    }
                } else {
                    // Returns early so the text and the forced VISIBLE below are skipped for this
                    // row.
                    view.setVisibility(View.GONE);
                    return true;
                }
            }
            ((TextView) view).setText(Html.fromHtml(builder.toString()));
            // List rows are recycled, so visibility is set back to VISIBLE here in case a previous
            // row left this view GONE.
            view.setVisibility(View.VISIBLE);

            return true;
        } else if (columnIndex == 29) {
            // Talk title line: column 29 with the number from column 30 in parentheses when
            // nonzero, so title T with number 12 gives "T (12)" and number 0 gives just "T". A
            // null title shows the suffixed talk label, with the to-be-defined marker only when
            // column 9 is 0 and column 0 is positive; unlike the speaker line this view never
            // hides.
            StringBuilder builder = new StringBuilder();
            if (!cursor.isNull(columnIndex)) {
                builder.append(cursor.getString(columnIndex));
                if (cursor.getInt(30) != 0) {
                    builder.append(" (");
                    builder.append(cursor.getInt(30));
                    builder.append(")");
                }

            } else {
                builder.append(StringUtils.appendSuffix(context, R.string.loc_Talk));
                builder.append(" ");
                if (cursor.getInt(9) == 0) {
                    if (cursor.getInt(0) > 0)
                        builder.append(AppUtils.formatColoredString(context, R.string.loc_toBeDefined, context.getString(R.string.color_toBeDefined)));
                }
            }
            ((TextView) view).setText(Html.fromHtml(builder.toString()));
            view.setVisibility(View.VISIBLE);

            return true;
        } else if (columnIndex == 13) {
            // Column 13 is the speaker's favourite flag; only the value 1 shows the marker.
            view.setVisibility((cursor.getInt(columnIndex) == 1) ? View.VISIBLE : View.INVISIBLE);
        } else if (columnIndex == 32) {
            // Column 32 is hidden when null, and false is returned so SimpleCursorAdapter still
            // sets the view's text through its default binding.
            view.setVisibility(cursor.isNull(columnIndex) ? View.GONE : View.VISIBLE);
            return false;
        }
        else
            return false;

        // Reached only for column 13; every unlisted column returns false above and gets the
        // adapter's default binding.
        return true;
    }

    /**
     * Chairman binder for symposium rows outside the -10 view: the name in column 20 is shown with
     * its label or hidden when null, with no to-be-defined prompt and no talk-type check as
     * bindNameCell has. Column 21 is its favourite marker.
     */
    private boolean bindChairmanCell(View view, Cursor cursor, int columnIndex) {
        if (columnIndex == 20) {
            if (!cursor.isNull(columnIndex)) {
                TextView textView = (TextView) view;
                textView.setText(StringUtils.joinSuffixedResources(context, R.string.loc_chairman, cursor.getString(columnIndex)));
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        } else if (columnIndex == 21) {
            view.setVisibility((cursor.getInt(columnIndex) == 1) ? View.VISIBLE : View.INVISIBLE);
        } else {
            return bindCommonCell(view,cursor,columnIndex);
        }

        return true;
    }

    /**
     * Type 0 means the cell shows only when the talk type in column 9 is 0.
     */
    private boolean bindOptionalCell(View view, Cursor cursor, int columnIndex, int label) {
        return bindNameCell(view,cursor, columnIndex,label,0);
    }

    /**
     * Labelled name cell. Besides 0, type is the one talk type in column 9 that still shows the
     * cell: with type 1, a row whose column 9 is 2 hides it. A present name is joined with the
     * label; a missing one shows the label and prompt only inside the date window below and hides
     * the view outside it. Always returns true, so no default binding follows.
     */
    private boolean bindNameCell(View view, Cursor cursor, int columnIndex, int label, int type) {
        int talkType = cursor.getInt(9);
        if ((talkType != 0)&&(talkType != type)) {
            view.setVisibility(View.GONE);
        } else
        {
            if (cursor.isNull(columnIndex)) {
                // Assignment date from year, month and day in columns 1 to 3.
                DateUtil.DateValue date = new DateUtil.DateValue(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
                DateUtil.DateValue startDate = DateUtil.now();
                // The window starts on day 1 of the current month and stopDate is two months after
                // that. With current month M it runs from day 1 of M through day 1 of M+2, both
                // ends included: a date on day 2 of M+2 is hidden, as is any date in M-1.
                startDate.day = 1;
                DateUtil.DateValue stopDate = startDate.copy();
                stopDate.addMonths(2);
                // Missing names are only flagged from the start of this month up to two months ahead
                if ((date.isAfterOrEqual(startDate) && (stopDate.isAfterOrEqual(date)))) {

                    StringBuilder builder = new StringBuilder();
                    builder.append(StringUtils.appendSuffix(context, label));
                    builder.append(" ");
                    // The coloured marker is added only when column 0 is positive; otherwise just
                    // the label is shown.
                    if (cursor.getInt(0) > 0)
                        builder.append(AppUtils.formatColoredString(context, R.string.loc_toBeDefined, context.getString(R.string.color_toBeDefined)));
                    ((TextView) view).setText(Html.fromHtml(builder.toString()));
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            } else {

                ((TextView) view).setText(StringUtils.joinSuffixedResources(context, label, cursor.getString(columnIndex)));
                view.setVisibility(View.VISIBLE);
            }

        }
        return true;
    }

    /**
     * Binder for the -10 year views: column 3 becomes a full formatted date from columns 1 to 3,
     * and all other columns go to bindCommonCell, whose false result lets a calling binder try
     * another helper.
     */
    private boolean bindVisitCell(View view, Cursor cursor, int columnIndex) {
        if (columnIndex == 3) {
            DateUtil.DateValue dateValue = new DateUtil.DateValue(cursor.getInt(1),
                    cursor.getInt(2), cursor.getInt(columnIndex));
            ((TextView) view).setText(dateValue.getFormattedDate(context));
            return true;
        } else {
            return bindCommonCell(view,cursor,columnIndex);
        }
    }

    /**
     * Builds the adapter for the current state. cols and ids are parallel lists, so the n-th
     * column name binds to the n-th view id and additions must stay paired. The branch order sets
     * the variant: invitation mode first, then talks elsewhere (-9), then symposium (-8), then the
     * default row, with viewType -10 choosing the visit layout inside the last two. The binders
     * test cursor column positions, not these names, so they depend on the query's column order.
     */
    private SimpleCursorAdapter buildAdapter() {
        int rowLayout;
        SimpleCursorAdapter.ViewBinder viewBinder;
        List<String> cols = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        // The -10 view groups by year, so the header view gets the Year column; other view types
        // head each group with Month.
        if (viewType == -10) {
            cols.add("Year");
            ids.add(R.id.txtHeader);
        } else {
            boolean talksElsewhere = isTalksElsewhereFilter();
            // header
            cols.add("Month");
            ids.add(R.id.txtHeader);
            // Only the talks-elsewhere list binds idCongregation, into the hall view.
            if (talksElsewhere)
            {
                cols.add("idCongregation");
                ids.add(R.id.txtHall);
            }
        }
        // wday
        cols.add("Day");
        ids.add(R.id.txtDay);
        // status
        cols.add("WeekType");
        ids.add(R.id.txtStatus);
        // talk
        cols.add("Title");
        ids.add(R.id.txtTalk);
        cols.add("StudentName");
        ids.add(R.id.txtSpeaker);
        cols.add("StudentFavorite");
        ids.add(R.id.txtSpeakerFavorite);
        cols.add("Notes");
        ids.add(R.id.txtNotes);
        // Invitation mode puts the pending invitation count into the chairman view and uses its
        // own row layout; filterState plays no part in this branch.
        if (forInvitation) {
            cols.add("Invitations");
            ids.add(R.id.txtChairman);
            rowLayout = R.layout.speaker_assignment_row_invitation;

            viewBinder = new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                    // Column 33 is the pending invitation count: 0 hides the view, and any other
                    // count selects the matching plural form of plurals_pending_invitations, with
                    // the count also used as its format argument.
                    if (columnIndex == 33)
                    {
                        int invitationCount = cursor.getInt(columnIndex);
                        if (invitationCount == 0)
                            view.setVisibility(View.GONE);
                        else {
                            view.setVisibility(View.VISIBLE);
                            TextView txtInvitations = (TextView) view;
                            txtInvitations.setText(context.getResources().getQuantityString(R.plurals.plurals_pending_invitations,invitationCount,invitationCount));
                            txtInvitations.setTextColor(AppUtils.getColorCompat(context, R.color.loc_colorAccentSchedule));
                        }
                        return true;
                    }
                    else
                        return bindCommonCell(view,cursor,columnIndex);
                }
            };


        } else if (isTalksElsewhereFilter())
        {
            // Talks elsewhere use the month row with only bindCommonCell, so no chairman, reader
            // or prayer columns are mapped.
            rowLayout = R.layout.speaker_assignment_row_month;

            viewBinder = new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                    return bindCommonCell(view,cursor,columnIndex);

                }
            };
        } else if (isSymposiumFilter()) {
            // Symposium in the -10 view uses the visit row, and every column goes to
            // bindVisitCell.
            if (viewType == -10) {
                rowLayout = R.layout.speaker_assignment_visitco;

                viewBinder = new SimpleCursorAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                        return bindVisitCell(view, cursor, columnIndex);
                    }
                };
            } else {
                // Outside -10, the profile flags decide whether chairman columns are mapped; with
                // cbeProfile set the row gets only the common columns and bindCommonCell.
                MeetingScheduleUtil.ProfileFlags profileFlags = new MeetingScheduleUtil.ProfileFlags(context);
                if (!profileFlags.cbeProfile) {

                    cols.add("ChairmanName");
                    ids.add(R.id.txtChairman);
                    cols.add("ChairmanFavorite");
                    ids.add(R.id.txtChairmanFavorite);

                    viewBinder = new SimpleCursorAdapter.ViewBinder() {
                        @Override
                        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                            return bindChairmanCell(view, cursor, columnIndex);
                        }
                    };
                } else {
                    viewBinder = new SimpleCursorAdapter.ViewBinder() {
                        @Override
                        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                            return bindCommonCell(view, cursor, columnIndex);
                        }
                    };
                }

                rowLayout = R.layout.speaker_assignment_row_month;

            }
        }
        else {

            // chairman
            cols.add("ChairmanName");
            ids.add(R.id.txtChairman);
            cols.add("ChairmanFavorite");
            ids.add(R.id.txtChairmanFavorite);

            // Chairman name and favourite are always mapped here; the -10 visit layout stops at
            // them, while other view types add the reader and closing prayer columns.
            if (viewType == -10) {
                rowLayout = R.layout.speaker_assignment_visitco;

                viewBinder = new SimpleCursorAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                        // bindVisitCell returns false only for columns bindCommonCell does not
                        // handle, and those, such as the chairman and its favourite, then go to
                        // bindPrayerRow.
                        if (bindVisitCell(view, cursor, columnIndex))
                            return true;
                        return bindPrayerRow(view, cursor, columnIndex);
                    }
                };
            } else {
                // wt reader
                cols.add("ReaderName");
                ids.add(R.id.txtReader);
                cols.add("ReaderFavorite");
                ids.add(R.id.txtReaderFavorite);
                // prayer
                cols.add("PrayerName_C");
                ids.add(R.id.txtPrayer_C);
                cols.add("PrayerFavorite_C");
                ids.add(R.id.txtPrayerFavorite_C);

                viewBinder = new SimpleCursorAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                        return bindPrayerRow(view, cursor, columnIndex);
                    }
                };

                rowLayout = R.layout.speaker_assignment_row_month;
            }

        }

        // The adapter is created with a null cursor; rows arrive once the loader delivers one.
        int headerLayout = R.layout.com_row_header_clickable;
        // build
        SimpleCursorAdapter adapter = new CursorListAdapter(context, rowLayout, headerLayout, null, cols, ids);
        adapter.setViewBinder(viewBinder);

        return adapter;
    }

    /**
     * Builds the weekend calendar workbook: two columns, a title row and a subtitle row, then for
     * each cursor record either a merged month header or a block of labelled rows for one day. It
     * runs on the thread startExport creates, so date, viewType and sortOrder are read when it
     * runs, not when the runnable is built. Cursor and helper are closed in finally, also after
     * the early permission return.
     */
    private Runnable createCalendarExportRunnable(FileUtils.ShareType shareType, Activity activity) {

        return new Runnable() {

            @Override
            public void run() {
                FileUtils.StorageFile excelFile;

                Cursor cursor = null;
                MeetingScheduleDatabase dbHelper = new MeetingScheduleDatabase(activity, true);
                try {
                    dbHelper.withDefaultLimit();
                    cursor = dbHelper.queryPublicTalks(date,viewType,sortOrder,sortAscending);

                    String title = activity.getString(R.string.loc_meeting_weekend);
                    String subtitle = AssignmentFragment.getStatusText(activity, date, viewType);
                    excelFile = FileUtils.getExportXlsFile(activity);
                    // Without permission for this share type the export stops here: no file, no
                    // toast, no share.
                    if (!excelFile.checkPermissionFor(activity, shareType)) {
                        return;
                    }
                    ShareHelper.showShortToast(activity, activity.getString(R.string.generating_file));

                    // Create an excel workbook to fill in the data
                    XlsxWorkbook workbook = new XlsxWorkbook();
                    // Create the workbook's first sheet
                    XlsxWorkbook.Sheet sheet = workbook.newSheet();
                    XlsxWorkbook.CellFont headerFont;
                    sheet.createTitleRow(title);
                    sheet.appendRow().setString(0, subtitle);
                    // Column 0 holds the labels and column 1 the values; these calls set their
                    // widths in that order.
                    sheet.appendColumn(24f);
                    sheet.appendColumn(62.4f);

                    // Each format is built once per export and shared by all rows: month header
                    // bold one size up with a fill, labels italic and right-aligned, the talk
                    // label bold italic, the day line bold with a grey fill, and values
                    // left-aligned with indent 1.
                    XlsxWorkbook.CellFormat monthHeaderFormat = sheet.defaultFormat();
                    headerFont = sheet.workbook.newFontStyle();
                    monthHeaderFormat.font = headerFont;
                    headerFont.bold = true;
                    // Raises the new font one size above its starting size for the month headers
                    // only.
                    headerFont.size += 1;
                    monthHeaderFormat.fill = sheet.solidFill("#d9e5fa");

                    XlsxWorkbook.CellFormat labelFormat = sheet.defaultFormat();
                    XlsxWorkbook.CellFont labelFont;
                    labelFont = sheet.workbook.newFontStyle();

                    labelFormat.font = labelFont;
                    labelFont.italic = true;
                    labelFormat.alignment = new XlsxWorkbook.CellAlignment(XlsxWorkbook.CellAlignment.HorizontalAlignment.Right);
                    // The talk label starts as a copy of the label format but gets its own font
                    // object, so setting bold on it leaves labelFont italic only.
                    XlsxWorkbook.CellFormat talkLabelFormat = sheet.copyFormat(labelFormat);
                    XlsxWorkbook.CellFont talkLabelFont = sheet.workbook.newFontStyle();
                    talkLabelFormat.font = talkLabelFont;
                    talkLabelFont.italic = true;
                    talkLabelFont.bold = true;
                    talkLabelFormat.alignment = new XlsxWorkbook.CellAlignment(XlsxWorkbook.CellAlignment.HorizontalAlignment.Right);
                    XlsxWorkbook.CellFormat qualifierFormat = sheet.defaultFormat();
                    qualifierFormat.font = sheet.workbook.boldFont();
                    qualifierFormat.fill = sheet.solidFill("#F1F1F1");
                    XlsxWorkbook.CellFormat talkFormat = sheet.defaultFormat();
                    talkFormat.alignment = new XlsxWorkbook.CellAlignment(XlsxWorkbook.CellAlignment.HorizontalAlignment.Left);
                    talkFormat.alignment.indent = 1;
                    XlsxWorkbook.CellFormat talkTitleFormat = sheet.copyFormat(talkFormat);
                    talkTitleFormat.font = sheet.workbook.boldFont();

                    // Data starts from the row created at index 4; each new row is created at
                    // row.index + 1, so row always refers to the last row written.
                    XlsxWorkbook.Sheet.Row row = sheet.createRow(4);

                    // A null or empty cursor still produces a workbook with only the title,
                    // subtitle and column setup.
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // Columns are looked up by name here, unlike the list binders, so this
                            // export does not depend on the query's column order.
                            int columnId = cursor.getColumnIndex("_id");
                            int columnYear = cursor.getColumnIndex("Year");
                            int columnMonth = cursor.getColumnIndex("Month");
                            int columnDay = cursor.getColumnIndex("Day");
                            int columnChairmanName = cursor.getColumnIndex("ChairmanName");
                            int columnSong = cursor.getColumnIndex("Song");
                            int columnTalkTitle = cursor.getColumnIndex("Title");
                            int columnStudentName = cursor.getColumnIndex("StudentName");
                            int columnCongregation = cursor.getColumnIndex("Congregation");
                            int columnReaderName = cursor.getColumnIndex("ReaderName");
                            int columnPrayerName = cursor.getColumnIndex("PrayerName_C");
                            int columnPrayerFavorite = cursor.getColumnIndex("Prayer");

                            boolean hasConductor = false;

                            // hasConductor is true when a conductor name is set. In that case the
                            // conductor row carries the extra height, and otherwise the reader row
                            // does, so exactly one of them is spaced.
                            String watchtowerConductor = LocalCongregationPreference.getWatchtowerConductor(activity);
                            if (!StringUtils.isEmpty(watchtowerConductor))
                                hasConductor = true;

                            do {
                                // Each record's date comes from its Year, Month and Day columns.
                                DateUtil.DateValue dayDate = new DateUtil.DateValue(cursor, columnYear, columnMonth, columnDay);
                                long recordId = cursor.getLong(columnId);
                                // An _id of 0 is treated as a month header and yields one row
                                // merged across both columns; any other _id yields a day block.
                                if (recordId == 0) {
                                    // month header row
                                    row = sheet.createRow(row.index + 1);
                                    row.setHeightFromDefault(6);
                                    String monthTitle = dayDate.getMonthYearLabel(activity);
                                    row.setString(0, monthTitle).setStyle(monthHeaderFormat);

                                    sheet.mergeRange(0, row.index, 1, row.index);
                                } else {
                                    // A day block takes eight rows, nine with a conductor.
                                    // Starting at 6: date 6, chairman 7, song 8, talk 9, speaker
                                    // 10, reader 11, prayer 12, then the empty row 13; the next
                                    // record starts at 14.
                                    int startIdx = row.index + 1;
                                    // New day
                                    row = sheet.createRow(startIdx);
                                    row.setString(0, "   ".concat(dayDate.getFormattedDate(activity))).setStyle(qualifierFormat);
                                    // Column 1 gets an empty cell in the same format, so the fill
                                    // covers the whole merged range.
                                    row.createCell(1).setStyle(qualifierFormat);
                                    sheet.mergeRange(0, row.index, 1, row.index);

                                    row = sheet.createRow(row.index + 1);
                                    row.setString(0, StringUtils.appendSuffix(activity, R.string.loc_chairman)).setStyle(labelFormat);
                                    row.setString(1, cursor.getString(columnChairmanName)).setStyle(talkFormat);

                                    row = sheet.createRow(row.index + 1);
                                    row.setString(0, StringUtils.appendSuffix(activity, R.string.loc_song)).setStyle(labelFormat);
                                    // A song of 0 leaves the value cell unset, so only the label
                                    // appears.
                                    if (cursor.getInt(columnSong) != 0) {
                                        row.setInt(1, cursor.getInt(columnSong)).setStyle(talkFormat);
                                    }

                                    row = sheet.createRow(row.index + 1);
                                    row.setString(0, StringUtils.appendSuffix(activity, R.string.loc_Talk)).setStyle(talkLabelFormat);
                                    row.setString(1, cursor.getString(columnTalkTitle)).setStyle(talkTitleFormat);

                                    String speaker = cursor.getString(columnStudentName);
                                    String congregation = cursor.getString(columnCongregation);
                                    // The congregation is appended only when non-empty, so speaker
                                    // S from congregation K gives "S (K)".
                                    if (!StringUtils.isEmpty(congregation)) {
                                        speaker = speaker.concat(" (").concat(congregation).concat(")");
                                    }
                                    row = sheet.createRow(row.index + 1);
                                    row.setString(0, StringUtils.appendSuffix(activity, R.string.loc_Speaker)).setStyle(labelFormat);
                                    row.setString(1, speaker).setStyle(talkFormat);

                                    if (hasConductor) {
                                        row = sheet.createRow(row.index + 1);
                                        row.setHeightFromDefault(5);
                                        row.setString(0, StringUtils.appendSuffix(activity, R.string.loc_WatchtowerConductor_abrev)).setStyle(labelFormat);
                                        row.setString(1, watchtowerConductor).setStyle(talkFormat);
                                    }

                                    row = sheet.createRow(row.index + 1);

                                    if (!hasConductor) {
                                        row.setHeightFromDefault(5);
                                    }
                                    row.setString(0, StringUtils.appendSuffix(activity, R.string.loc_Reader)).setStyle(labelFormat);
                                    row.setString(1, cursor.getString(columnReaderName)).setStyle(talkFormat);

                                    row = sheet.createRow(row.index + 1);
                                    row.setString(0, StringUtils.appendSuffix(activity, R.string.loc_Prayer)).setStyle(labelFormat);
                                    // When the Prayer column is 1, the speaker's name is used for
                                    // the prayer instead of PrayerName_C.
                                    if (cursor.getInt(columnPrayerFavorite) == 1) {
                                        row.setString(1, cursor.getString(columnStudentName)).setStyle(talkFormat);
                                    } else {
                                        row.setString(1, cursor.getString(columnPrayerName)).setStyle(talkFormat);
                                    }

                                    // Left empty as a spacer; the next record's first row is
                                    // created below it.
                                    row = sheet.createRow(row.index + 1);
                                }
                            } while (cursor.moveToNext());
                        }
                    }

                    // The file is built from the finished workbook, and a null Uri skips sharing.
                    Uri excelUri = excelFile.createXlsxUriWithName(activity, workbook,
                            title, subtitle);

                    if (excelUri != null) {
                        FileUtils.shareXlsx(shareType, excelUri, activity, title, subtitle,
                                MeetingScheduleUtil.calendarExportNotificationId(date, viewType),
                                R.drawable.ic_calendar_clock, null, MeetingScheduleUtil.getMeetingsTitle(activity));
                    }

                } catch (final Exception e) {
                    // Any failure in query, build or share is reported through the activity
                    // instead of ending the worker thread with an uncaught exception.
                    ShareHelper.reportActivityException(e, activity);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    dbHelper.closeHelper();
                }

            }
        };
    }

    /**
     * Exports the talks-elsewhere table: getCongregationPublicTalks rows go through
     * shareCursorByType as five columns (date, speaker, congregation, talk number, title), and the
     * CellVisitor writes or styles cells per record. Month header records (_id 0) get a bold date
     * cell and empty bold cells in the other visited columns. The helper opens with the fragment's
     * context while strings come from the activity, and is closed in finally.
     */
    private Runnable createTableExportRunnable(FileUtils.ShareType shareType, Activity activity) {

        return new Runnable() {

            @Override
            public void run() {

                Cursor cursor;
                MeetingScheduleDatabase dbHelper = new MeetingScheduleDatabase(context, true);
                try {
                    dbHelper.withDefaultLimit();
                    cursor = dbHelper.getCongregationPublicTalks(date,viewType,sortOrder,sortAscending,false);

                    String title = activity.getString(R.string.loc_congregations_other);
                    String subtitle = AssignmentFragment.getStatusText(activity, date, viewType);
                    // onColumn fills columnId and the three formats; matchesRow reads them.
                    CellVisitor cellVisitor = new CellVisitor() {
                        int columnId;
                        XlsxWorkbook.CellFormat talkCellFormat, headerCellFormat, studentNameFormat;
                        @Override
                        public void onColumn(XlsxWorkbook.Sheet sheet, Cursor cursor, int column, XlsxWorkbook.Sheet.Cell cell, XlsxWorkbook.Sheet.Row row) {

                            // columnId and all the formats are assigned only here. The matchesRow
                            // branches that read them depend on this call having run for
                            // StudentName first.
                            if (column == cursor.getColumnIndex("StudentName")) {
                                columnId = cursor.getColumnIndex("_id");
                                studentNameFormat = sheet.defaultFormat();
                                studentNameFormat.font = sheet.workbook.newFontStyle();
                                studentNameFormat.font.italic = true;
                                studentNameFormat.alignment = new XlsxWorkbook.CellAlignment();
                                studentNameFormat.alignment.indent = 1;
                                talkCellFormat = sheet.defaultFormat();
                                talkCellFormat.alignment = new XlsxWorkbook.CellAlignment(XlsxWorkbook.CellAlignment.HorizontalAlignment.Left);
                                talkCellFormat.alignment.indent = 1;
                                headerCellFormat = sheet.defaultFormat();
                                headerCellFormat.font = sheet.workbook.boldFont();

                            } else if (column == cursor.getColumnIndex("Title")) {
                                // Title follows Number in the column set and both carry the talk
                                // label, so merging this cell with the one before it joins those
                                // two cells of the row.
                                sheet.mergeRange(cell.column - 1, row.index, cell.column, row.index);
                            }

                        }

                        @Override
                        public boolean matchesRow(XlsxWorkbook.Sheet sheet, Cursor cursor, int column, int cellIndex, XlsxWorkbook.Sheet.Row row) {
                            // Date column: month header records get the month label in bold on a
                            // taller row, day records the formatted date after four spaces of
                            // indent.
                            if (column == cursor.getColumnIndex("Year")) {
                                DateUtil.DateValue dayDate = new DateUtil.DateValue(cursor);
                                if (cursor.getLong(cursor.getColumnIndex("_id")) == 0) {
                                    String monthTitle = dayDate.getMonthYearLabel(activity);
                                    row.setHeightFromDefault(4);
                                    row.setString(cellIndex, monthTitle).setStyle(headerCellFormat);

                                } else {
                                    row.setString(cellIndex, "    ".concat(dayDate.getFormattedDate(activity)));
                                }
                                return true;
                            }
                            else if (column == cursor.getColumnIndex("Congregation"))
                            {
                                XlsxWorkbook.Sheet.Cell cell;
                                XlsxWorkbook.CellFormat cellFormat;
                                // Congregation: header records get an empty bold cell, local talks
                                // (idCongregation 0) the local-congregation text in italics; for
                                // any other congregation false is returned and nothing is written
                                // here.
                                if (cursor.getLong(columnId) == 0) {

                                    cell = row.createCell(cellIndex);

                                    cellFormat = headerCellFormat;
                                }
                                else if (cursor.getLong(cursor.getColumnIndex("idCongregation")) == 0)
                                {
                                    cell = row.setString(cellIndex,activity.getString(R.string.loc_congregation_local));
                                    cellFormat = studentNameFormat;
                                }
                                else
                                    return false;

                                cell.setStyle(cellFormat);
                                return true;
                            }
                            else if (column == cursor.getColumnIndex("Number")) {
                                XlsxWorkbook.Sheet.Cell cell;
                                XlsxWorkbook.CellFormat cellFormat;
                                // Talk number: header records get an empty bold cell, and a number
                                // of 0 returns true without writing, so the cell stays blank;
                                // nonzero numbers return false and this visitor writes nothing for
                                // them.
                                if (cursor.getLong(columnId) == 0) {

                                    cell = row.createCell(cellIndex);

                                    cellFormat = headerCellFormat;
                                }
                                else if (cursor.getInt(column) == 0)
                                    return true;
                                else
                                    return false;

                                cell.setStyle(cellFormat);
                                return true;

                            } else if (column == cursor.getColumnIndex("Title")) {

                                XlsxWorkbook.Sheet.Cell cell;
                                XlsxWorkbook.CellFormat cellFormat;
                                // Title: the record's title in the indented format, or the
                                // to-be-defined text in italics when null; header records get an
                                // empty bold cell.
                                if (cursor.getLong(columnId) != 0) {

                                    if (!cursor.isNull(column)) {
                                        cell = row.setString(cellIndex, cursor.getString(column));
                                        cellFormat = talkCellFormat;
                                    } else {

                                        cell = row.setString(cellIndex, activity.getString(R.string.loc_toBeDefined));
                                        cellFormat = studentNameFormat;

                                    }
                                }
                                else
                                {
                                    cell = row.createCell(cellIndex);
                                    cellFormat = headerCellFormat;
                                }
                                cell.setStyle(cellFormat);
                                return true;
                            } else if (column == cursor.getColumnIndex("StudentName")) {
                                XlsxWorkbook.Sheet.Cell cell;
                                XlsxWorkbook.CellFormat cellFormat;
                                if (cursor.getLong(columnId) != 0) {

                                    // Confirmed speakers return false and are not written here;
                                    // unconfirmed ones appear as the to-be-defined label joined
                                    // with the name, in italics.
                                    if (cursor.getInt(cursor.getColumnIndex("Confirmed")) != 0)
                                        return false;

                                    String label = StringUtils.joinWithLabel(activity, activity.getString(R.string.loc_toBeDefined), cursor.getString(column));
                                    cell = row.setString(cellIndex,label);
                                    cellFormat = studentNameFormat;
                                }
                                else
                                {
                                    cell = row.createCell(cellIndex);
                                    cellFormat = headerCellFormat;
                                }
                                cell.setStyle(cellFormat);
                                return true;
                            } else
                                return false;

                        }

                        @Override
                        public void onRowEnd(XlsxWorkbook.Sheet sheet, Cursor cursor, int column, int cellIndex, XlsxWorkbook.Sheet.Row row) {

                        }
                    };

                    // The order of addColumn calls sets the sheet's column order, which the Title
                    // merge in onColumn relies on.
                    ColumnSet columnSet = new ColumnSet(activity, cursor);
                    columnSet.addColumn("Year", activity.getString(R.string.com_date), 1.7f);
                    columnSet.addColumn("StudentName", activity.getString(R.string.loc_Speaker), 3f);
                    columnSet.addColumn("Congregation", activity.getString(R.string.loc_congregation), 2.5f);
                    columnSet.addColumn("Number", "   ".concat(activity.getString(R.string.loc_Talk)), 0.7f);
                    columnSet.addColumn("Title", "   ".concat(activity.getString(R.string.loc_Talk)), 5.3f);
                    FileUtils.shareCursorByType(shareType, cursor, columnSet, activity.getString(R.string.loc_publictalk_plural), cellVisitor, activity,
                            title, subtitle,
                            MeetingScheduleUtil.talkTableExportNotificationId(date, viewType),
                            R.drawable.ic_calendar_clock, null, MeetingScheduleUtil.getMeetingsTitle(context));

                } catch (Exception e) {
                    ShareHelper.reportActivityException(e, activity);
                } finally {
                    dbHelper.closeHelper();
                }

            }
        };
    }

    /**
     * Exports the symposium schedule from queryPublicTalks in four columns: date, talk number,
     * talk title and speaker. Each day takes at least two sheet rows, with song and notes lines
     * stacked under the title and the congregation under the speaker. Month separator bands appear
     * only outside the -10 view and only when the month changes.
     */
    private Runnable createSymposiumExportRunnable(FileUtils.ShareType shareType, Activity activity) {

        return new Runnable() {

            @Override
            public void run() {

                Cursor cursor;
                MeetingScheduleDatabase dbHelper = new MeetingScheduleDatabase(activity, true);
                try {
                    dbHelper.withDefaultLimit();
                    cursor = dbHelper.queryPublicTalks(date,viewType,sortOrder,sortAscending);

                    String title = activity.getString(R.string.loc_Symposium_with);
                    String subtitle = AssignmentFragment.getStatusText(activity, date, viewType);
                    // The -10 view lists by year, so month separator bands are switched off there.
                    boolean monthSeparator = viewType != -10;
                    CellVisitor cellVisitor = new CellVisitor() {
                        // lastDate holds the month of the last separator written; row is the row
                        // this record's data goes into, which the other columns compare with the
                        // row they receive.
                        private DateUtil.DateValue lastDate = new DateUtil.DateValue();
                        // Never reset to false, so only the first row that shows a symposium name
                        // gets the taller height.
                        private boolean rowHeight;
                        private XlsxWorkbook.Sheet.Row row;

                        XlsxWorkbook.CellFormat redFormat, talkCellFormat, congTalkCellFormat, rightCellFormat, numberCellFormat, separatorCellFormat;

                        @Override
                        public void onColumn(XlsxWorkbook.Sheet sheet, Cursor cursor, int column, XlsxWorkbook.Sheet.Cell cell, XlsxWorkbook.Sheet.Row row) {

                            // All formats are built when the StudentName column is set up and
                            // shared by every later row; matchesRow depends on this having run
                            // first.
                            if (column == cursor.getColumnIndex("StudentName")) {
                                redFormat = sheet.defaultFormat();
                                redFormat.font = sheet.workbook.newFontStyle();
                                redFormat.font.color = new XlsxWorkbook.Color("C0392B");

                                congTalkCellFormat = sheet.defaultFormat();
                                congTalkCellFormat.font = sheet.workbook.newFontStyle();
                                congTalkCellFormat.font.italic = true;

                                rightCellFormat = sheet.copyFormat(congTalkCellFormat);
                                rightCellFormat.alignment = new XlsxWorkbook.CellAlignment(XlsxWorkbook.CellAlignment.HorizontalAlignment.Right);

                                talkCellFormat = sheet.defaultFormat();
                                talkCellFormat.font = sheet.workbook.boldFont();
                                talkCellFormat.alignment = new XlsxWorkbook.CellAlignment();
                                talkCellFormat.alignment.indent = 1;

                                numberCellFormat = sheet.copyFormat(talkCellFormat);
                                numberCellFormat.alignment = new XlsxWorkbook.CellAlignment(XlsxWorkbook.CellAlignment.HorizontalAlignment.Right);

                                separatorCellFormat = sheet.defaultFormat();
                                separatorCellFormat.font = sheet.workbook.boldFont();
                                separatorCellFormat.fill = sheet.solidFill("d9e5fa");
                                // The separator format gets its own border object, with all four
                                // sides set to none below.
                                separatorCellFormat.border = sheet.newBorderStyle();

                                XlsxWorkbook.Border border = separatorCellFormat.border;
                                border.left.style = XlsxWorkbook.BorderSide.BorderStyle.none;
                                border.right.style = XlsxWorkbook.BorderSide.BorderStyle.none;
                                border.top.style = XlsxWorkbook.BorderSide.BorderStyle.none;
                                border.bottom.style = XlsxWorkbook.BorderSide.BorderStyle.none;

                            } else if (column == cursor.getColumnIndex("Title")) {
                                sheet.mergeRange(cell.column - 1, row.index, cell.column, row.index);
                            }

                        }

                        @Override
                        public boolean matchesRow(XlsxWorkbook.Sheet sheet, Cursor cursor, int column, int cellIndex, XlsxWorkbook.Sheet.Row row) {
                            if (column == cursor.getColumnIndex("Year")) {
                                // Stored before any separator handling, so on an ordinary day row
                                // this.row equals the row each later column of the same record
                                // receives.
                                this.row = row;
                                DateUtil.DateValue dayDate = new DateUtil.DateValue(cursor);
                                if (cursor.getLong(cursor.getColumnIndex("_id")) == 0) {
                                    // On a new month the label is written and this.row moves to a
                                    // freshly created next row; the later columns of the same
                                    // record then see a different row and only paint
                                    // separator-styled empty cells, so the band spans all four
                                    // columns.
                                    if (monthSeparator && !lastDate.isSameMonth(dayDate)) {
                                        String monthTitle = dayDate.getMonthYearLabel(activity);
                                        row.setHeightFromDefault(2.8f);
                                        lastDate = dayDate.copy();
                                        row.setString(cellIndex, monthTitle).setStyle(separatorCellFormat);
                                        this.row = sheet.createRow(row.index + 1);
                                    }

                                } else {
                                    row.setString(cellIndex, "    ".concat(dayDate.getFormattedDate(activity)));
                                    // Day rows move the sheet's current row on by two here; the
                                    // Title branch sets the final position for the record.
                                    sheet.currentRow += 2;
                                }
                                return true;
                            }
                            else if (column == cursor.getColumnIndex("StudentName")) {
                                // A different row means this record wrote a separator band, so the
                                // cell is only styled.
                                if (this.row != row) {

                                    XlsxWorkbook.Sheet.Cell cell;
                                    cell = row.createCell(cellIndex);
                                    cell.setStyle(separatorCellFormat);
                                    return true;
                                }
                                // A non-empty congregation goes one row below the speaker,
                                // right-aligned in parentheses, as "(K)" for congregation K.
                                String congregation = cursor.getString(cursor.getColumnIndex("Congregation"));
                                if (!StringUtils.isEmpty(congregation)) {
                                    XlsxWorkbook.Sheet.Row congregationRow = sheet.createRow(row.index + 1);
                                    congregationRow.setString(cellIndex, "(".concat(congregation).concat(")")).setStyle(rightCellFormat);
                                }
                                String symposiumName = cursor.getString(cursor.getColumnIndex("SymposiumName"));
                                // With a symposium name the cell shows speaker and name joined by
                                // " / " and returns true; without one, false is returned and the
                                // speaker cell is not written here.
                                if (!StringUtils.isEmpty(symposiumName)) {
                                    symposiumName = StringUtils.joinNonEmpty(cursor.getString(column), " / ", symposiumName);
                                    row.setString(cellIndex, symposiumName);
                                    if (!rowHeight) {
                                        rowHeight = true;
                                        row.setHeight(11.2f);
                                    }
                                    return true;
                                }

                                return false;
                            } else if (column == cursor.getColumnIndex("Number")) {
                                if (this.row != row) {

                                    XlsxWorkbook.Sheet.Cell cell;
                                    cell = row.createCell(cellIndex);
                                    cell.setStyle(separatorCellFormat);
                                    return true;
                                }
                                else if (cursor.getInt(column) == 0)
                                    return true;
                                else
                                {
                                    // Nonzero numbers get a trailing space and right alignment, so
                                    // 42 becomes "42 ".
                                    row.setString(cellIndex, String.valueOf(cursor.getInt(column)).concat(" ")).setStyle(numberCellFormat);
                                    return true;
                                }

                            } else if (column == cursor.getColumnIndex("Title")) {

                                if (this.row != row) {

                                    XlsxWorkbook.Sheet.Cell cell;
                                    cell = row.createCell(cellIndex);
                                    cell.setStyle(separatorCellFormat);
                                    return true;
                                }

                                XlsxWorkbook.Sheet.Cell cell;
                                XlsxWorkbook.CellFormat cellFormat;

                                if (!cursor.isNull(column)) {
                                    cell = row.setString(cellIndex, cursor.getString(column));
                                    cellFormat = talkCellFormat;
                                } else {

                                    // With no title, WeekType 0 shows the to-be-defined text and
                                    // any other week type its label, both italic.
                                    int weekType = cursor.getInt(cursor.getColumnIndex("WeekType"));
                                    cell = row.setString(cellIndex, weekType == 0
                                            ? activity.getString(R.string.loc_toBeDefined)
                                            : SpecialWeekFragment.weekTypeLabel(activity, weekType));
                                    cellFormat = congTalkCellFormat;

                                }

                                cell.setStyle(cellFormat);

                                XlsxWorkbook.Sheet.Row lastRow = row;
                                // Song and notes each take another row under the title, and
                                // lastRow tracks the lowest row used.
                                int song = cursor.getInt(cursor.getColumnIndex("Song"));
                                if (song > 0) {
                                    lastRow = sheet.createRow(row.index + 1);
                                    String songLabel = StringUtils.joinWithLabel(activity, activity.getString(R.string.loc_song), String.valueOf(song));
                                    lastRow.setString(cellIndex,songLabel).setStyle(congTalkCellFormat);
                                }
                                String description = cursor.getString(cursor.getColumnIndex("Notes"));
                                // An unconfirmed record that has both a title and a speaker gets
                                // the to-be-defined text as the first line of its notes.
                                if ((cursor.getInt(cursor.getColumnIndex("Confirmed")) == 0)&&
                                        (!cursor.isNull(cursor.getColumnIndex("Title")))&&
                                        (!cursor.isNull(cursor.getColumnIndex("StudentName"))))
                                {
                                    description = StringUtils.joinNonEmpty(
                                            activity.getString(R.string.loc_toBeDefined),"\n",description);
                                }

                                if (!StringUtils.isEmpty(description)) {
                                    lastRow = sheet.createRow(lastRow.index + 1);
                                    lastRow.setString(cellIndex, description);
                                }

                                // The next record starts below the lowest row used but at least
                                // two rows below the day row: day on row 10 with a song on 11 and
                                // notes on 12 gives 13, and with no extra lines it gives 12.
                                sheet.currentRow = Math.max(lastRow.index + 1,row.index + 2);

                                return true;
                            } else {
                                // Any other column in a separator band is only styled.
                                if (this.row != row) {

                                    XlsxWorkbook.Sheet.Cell cell;
                                    cell = row.createCell(cellIndex);
                                    cell.setStyle(separatorCellFormat);
                                    return true;
                                }
                            }
                            return false;

                        }

                        @Override
                        public void onRowEnd(XlsxWorkbook.Sheet sheet, Cursor cursor, int column, int cellIndex, XlsxWorkbook.Sheet.Row row) {

                        }
                    };

                    // Title must follow Number here because the onColumn merge joins each Title
                    // cell with the cell before it.
                    ColumnSet columnSet = new ColumnSet(activity, cursor);
                    columnSet.addColumn("Year", activity.getString(R.string.com_date), 1.5f);
                    columnSet.addColumn("Number", "   ".concat(activity.getString(R.string.loc_Talk)), 0.7f);
                    columnSet.addColumn("Title", "   ".concat(activity.getString(R.string.loc_Talk)), 5.7f);
                    columnSet.addColumn("StudentName", activity.getString(R.string.loc_Speaker), 2.5f);
                    FileUtils.shareCursorByType(shareType, cursor, columnSet, activity.getString(R.string.loc_publictalk_plural), cellVisitor, activity,
                            title, subtitle,
                            MeetingScheduleUtil.symposiumExportNotificationId(date, viewType),
                            R.drawable.ic_calendar_clock, null, MeetingScheduleUtil.getMeetingsTitle(activity));

                } catch (Exception e) {
                    ShareHelper.reportActivityException(e, activity);
                } finally {
                    dbHelper.closeHelper();
                }

            }
        };
    }

    /**
     * Restarts the loader only when the sort string differs from the current one; the adapter
     * stays bound because sorting does not change its columns.
     */
    private void updateFilterQuery(String sortOrder) {
        if (!StringUtils.equalsNullSafe(this.sortOrder, sortOrder)) {
            this.sortOrder = sortOrder;
            restartLoader(false, false, createStateBundle());
        }
    }

    /**
     * Sets the whole selection at once without touching the adapter or loader; the sort order is
     * kept as its string form plus its direction.
     */
    public void restoreSelection(GroupAdapter.GroupItem groupItem, int viewType, DateUtil.DateValue date, DatabaseAdapter.SortOrder sortOrder) {
        filterState = groupItem;
        setSelection(viewType, date);
        this.sortOrder = sortOrder.toString();
        this.sortAscending = sortOrder.isAscending();
    }

    /**
     * Switches to invitation mode starting from now, with an ascending order clause on
     * publictalks_assignments and multi-selection on. It only sets fields; the next buildAdapter
     * and loader start pick them up.
     */
    public void setupInvitationMode() {
        forInvitation = true;
        date = DateUtil.now();
        sortAscending = true;
        sortOrder = MeetingScheduleDatabase.buildOrderClause("publictalks_assignments","",true);
        multiSelection = true;
    }

    public void setStatusFilter(GroupAdapter.GroupItem filter) {
        filterState = filter;
    }

    @Override
    public void restoreExtraState(Bundle savedInstanceState) {
        // Reads back what saveExtraState wrote under the same keys; filterState is restored only
        // outside invitation mode because only then is it saved.
        date = new DateUtil.DateValue(savedInstanceState);
        viewType = savedInstanceState.getInt(MeetingScheduleUtil.viewTypeKey);
        sortAscending = savedInstanceState.getBoolean(sortAscKey);
        forInvitation = savedInstanceState.getBoolean(forInvitationKey);
        if (!forInvitation) {
            filterState = new GroupAdapter.GroupItem(savedInstanceState);
        }
    }

    @Override
    public void onListReady()
    {
        // The adapter is bound before the loader starts, so a loaded cursor already has an adapter
        // to fill.
        bindAdapter(buildAdapter());
        initLoader(createStateBundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        showFooter = false;
    }

    @Override
    public void saveExtraState(Bundle outState) {

        date.writeToBundle(outState);
        outState.putInt(MeetingScheduleUtil.viewTypeKey,viewType);
        outState.putBoolean(sortAscKey,sortAscending);
        outState.putBoolean(forInvitationKey,forInvitation);

        // Invitation mode saves no filter; outside it putInto is called on filterState directly,
        // so it has to be set by then.
        if (!forInvitation) {
            filterState.putInto(outState);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args is the state bundle given to initLoader or restartLoader, and the loader reads its
        // whole selection from it.
        return new AssignmentCursorLoader(context, args);
    }

    /**
     * Picks the export by filter: -9 the congregation table, -8 the symposium layout, and anything
     * else, invitation mode included, the calendar. The work runs on a plain new thread that reads
     * the fragment's fields when it runs.
     */
    public void startExport(FileUtils.ShareType shareType) {

        Thread thread;
        if (isTalksElsewhereFilter()) {
            thread = new Thread(createTableExportRunnable(shareType, getActivity()));
        }
        else if (isSymposiumFilter())
        {
            thread = new Thread(createSymposiumExportRunnable(shareType, getActivity()));
        }
        else {

            thread = new Thread(createCalendarExportRunnable(shareType, getActivity()));
        }
        thread.start();
    }

    public void refreshList() {
        // Reloads with the current state bundle and keeps the current adapter.
        startLoader(false,createStateBundle());
    }

    public void setSelectionAndRefresh(int viewType, DateUtil.DateValue date) {
        // A reload happens only when the view type or the date differs from the current selection.
        applySelection(viewType,date,(this.viewType != viewType)||(!this.date.isSameDate(date)));
    }

    public void applySelection(int viewType, DateUtil.DateValue date, boolean reload) {

        if (reload) {
            // A new adapter is needed when the change crosses the -10 boundary, since buildAdapter
            // picks other header columns and layouts for -10, or when the old type was -1: 0 to
            // -10 and -10 to 3 rebuild it, 0 to 3 does not.
            boolean resetAdapter = ((this.viewType == -10) ^ (viewType == -10)) || (this.viewType == -1);
            // The selection is stored before buildAdapter runs so the new adapter matches the new
            // view type, and the old adapter is unbound before the loader restarts.
            setSelection(viewType, date);
            if (resetAdapter) bindAdapter(null);
            restartLoader(false, false, createStateBundle());
            if (resetAdapter) bindAdapter(buildAdapter());
        }
    }

    public void applySortOrder(DatabaseAdapter.SortOrder sortOrder) {
        // The direction is stored before updateFilterQuery so any bundle built for a restart
        // carries it.
        sortAscending = sortOrder.isAscending();
        updateFilterQuery(sortOrder.toString());
    }

    /**
     * Unbinds and rebuilds for the current filter and view type, which choose the layout and
     * columns in buildAdapter.
     */
    public void reloadAdapter() {
        bindAdapter(null);
        bindAdapter(buildAdapter());
    }

    /**
     * Runs the assignment query on a loader thread. The selection is copied out of the argument
     * bundle when the loader is constructed, so a new selection needs a restarted loader with a
     * new bundle.
     */
    public static final class AssignmentCursorLoader extends CursorLoader {
        private DateUtil.DateValue date;
        private int viewType;
        private String filterText;
        private boolean sortAscending;
        private GroupAdapter.GroupItem filterState;
        private Context appContext;

        private boolean forInvitation;

        public AssignmentCursorLoader(Context appContext, Bundle arguments) {
            super(appContext);
            this.appContext = appContext;
            date = new DateUtil.DateValue(arguments);
            viewType = arguments.getInt(MeetingScheduleUtil.viewTypeKey);
            // The sort order travels under the inherited SORT_KEY and reaches the queries as
            // filterText.
            filterText = arguments.getString(SORT_KEY);
            sortAscending = arguments.getBoolean(sortAscKey);
            // Always read from the bundle, even in invitation mode, where the query choice below
            // ignores it.
            filterState = new GroupAdapter.GroupItem(arguments);
            forInvitation = arguments.getBoolean(forInvitationKey);
        }

        @Override
        public Cursor loadInBackground() {

            Cursor cursor;
            // Start fetching cursor from database
            MeetingScheduleDatabase dbHelper = new MeetingScheduleDatabase(appContext, true);
            try {

                dbHelper.withDefaultLimit();
                // Invitation mode takes precedence over the filter; -9 selects the congregation
                // query, and every other filter, symposium -8 included, the general public-talk
                // query.
                if (forInvitation) {
                    cursor = dbHelper.getPublicTalks(date, viewType, filterText, sortAscending);
                } else if (filterState.getId() == -9) {
                    cursor = dbHelper.getCongregationPublicTalks(date, viewType, filterText, sortAscending,false);
                } else {
                    cursor = dbHelper.queryPublicTalks(date,viewType,filterText,sortAscending);
                }
                if (cursor != null) {
                    // getCount makes the query run here on the loader thread instead of when the
                    // list first reads the cursor.
                    cursor.getCount();
                }

            } finally {
                // The helper is closed whether or not the query throws; an exception leaves
                // loadInBackground, since nothing here catches it.
                dbHelper.closeHelper();
            }

            return cursor;

        }
    }
}
