/*
 * Shows a list of people from MeetingScheduleDatabase in one of several row layouts, and exports
 * the same data to a spreadsheet that is saved or shared. Setters such as setSpeakerOptions,
 * setTalkFilter, setStudentFilter and setFilter store the mode in fields. onListReady and
 * reloadList turn those fields into an adapter through buildAdapter, and the loader
 * (SpeakerLoader) reads them back from a state bundle to pick a query. saveExtraState and
 * restoreExtraState write and read the same bundle keys, so a key renamed in one must be renamed
 * in the other and in SpeakerLoader. startExport runs one of two export jobs on a new thread, and
 * each job opens and closes its own database.
 */
package com.service.meetingschedule;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.common.CursorListFragment;
import com.service.common.DateUtil;
import com.service.common.DateUtil.DateValue;
import com.service.common.BaseActivity;
import com.service.common.actionbar.CursorAdapterBase;
import com.service.common.actionbar.CursorListAdapter;
import com.service.common.actionbar.ImageLoader;
import com.service.common.actionbar.SectionCursorAdapter;
import com.service.common.file.FileUtils;
import com.service.meetingschedule.SpeakerListActivity.ListMode;

import java.util.ArrayList;
import java.util.List;

import app.data.CellVisitor;
import app.data.ColumnSet;
import app.data.XlsxWorkbook;
import app.share.StringUtils;
import app.share.ShareHelper;

public class SpeakerListFragment extends CursorListFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * SORT_OPTION_KEY and ITEM_KEY serve both the saved instance state and the loader argument
	 * bundle, which SpeakerLoader reads with the same keys.
	 */
	private static String SORT_OPTION_KEY = "IdMenuSort", ITEM_KEY = "Item";
	/**
	 * Zero means a weekly list queried by group; any other value selects talk-based queries and
	 * columns. It can also be derived from a talk-encoding groupId in buildAdapter and
	 * SpeakerLoader.
	 */
	private long talkId;
	/**
	 * When true, rows use the assignment layout with Confirmed and Year columns, and the loader
	 * calls queryStudentsForAssignment. Both buildAdapter and SpeakerLoader force it false when
	 * groupId encodes a talk.
	 */
	private boolean assignment;
	private long studentId;
	private String studentName;
    /**
     * Reference date for visiting mode, where bindAssignmentColumn colours neighbouring
     * assignments, and for the symposium header text. setAssignmentFilter never leaves it unset,
     * but setStudentFilter stores whatever it is given, including null.
     */
    private DateValue filter;
	/**
	 * Stays null until onListReady adds the symposium header, so it doubles as the "header already
	 * added" flag.
	 */
	private TextView symposiumHeaderText = null;
	/**
	 * Selects the reminder layout with phone and email in buildAdapter, which ignores every other
	 * mode setting when it is true.
	 */
	private boolean hasStatusFilter = false;
	private ListMode selectOption;
	/**
	 * itemPosition reaches the export jobs as their orderBy argument. sortOption is tested by
	 * SpeakerListActivity.isSpecialOption to choose the grouped header layout.
	 */
	private int itemPosition, sortOption;
    /**
     * Replaced wholesale by reloadList and onListReady rather than updated in place, because the
     * column-to-view mapping is fixed when an adapter is built.
     */
    private CursorAdapterBase adapter;
    /**
     * Created in onCreate and captured by every binder built in buildAdapter. Its cache is cleared
     * on reload and on destroy.
     */
    private ImageLoader listHelper;

    /**
     * Inverse of the code stored by saveExtraState, which writes selectOption.ordinal(). The round
     * trip holds only while speaker, symposium and visiting keep ordinals 1, 2 and 3. Any other
     * code, including 0 or a missing key, gives none.
     */
    private static ListMode selectOptionFromCode(
        int select) {
        ListMode result;

        switch (select) {
        case 1:
            result = ListMode.speaker;
            break;
        case 2:
            result = ListMode.symposium;
            break;
        case 3:
            result = ListMode.visiting;
            break;
        default:
            result = ListMode.none;
        }
        return result;
    }

    /**
     * Reads the date columns prefixed "Last" through DateValue and returns the formatted date as a
     * builder, so callers can append more text. An unset date hides the view and returns an empty
     * builder.
     */
    private static StringBuilder bindNameCell(
        Context context, View view, Cursor cursor,
        int columnIndex, long groupId) {

        StringBuilder result = new StringBuilder();
        DateValue value = new DateValue(cursor, "Last");

        // The view is hidden here, but bindCursorColumn still sets text on it afterwards. Only
        // visibility is decided by the date.
        if (value.isUnset()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            result.append(value.getFormattedDate(context));
            ((TextView) view).setTextColor(AppUtils
                .getColorCompat(context, value
                    .isAfter(DateUtil.now())
                    ? R.color.loc_colorAccentPublicTalks
                        : R.color.loc_colorPrimarySpeaker));
        }
        return result;
    }

    // Group ids at or below the factor encode a talk id.
    private static boolean isPastTalk(
        long groupId) {
        // buildAdapter and SpeakerLoader use the same test before deriving talkId as groupId /
        // MeetingScheduleUtil.groupIdFactor.
        return groupId <= MeetingScheduleUtil.groupIdFactor;
    }

    /**
     * Group -5, -3 and -2 count as unassigned. Any other value falls back to the past-talk test.
     * The default binder uses the result to prefix the congregation name, and setFilter uses it to
     * decide whether the adapter must be rebuilt.
     */
    private static boolean isPastOrUnassigned(
        long groupId) {
        boolean result;

        switch ((int) groupId) {
        case -5:
        case -3:
        case -2:
            result = true;
            break;
        default:
            result = isPastTalk(groupId);
        }
        return result;
    }

    /**
     * Fallback binder shared by the grouped and default layouts. It returns true when it has fully
     * filled the view. It returns false only for unlisted columns, so SimpleCursorAdapter then
     * applies its own text binding while this method has already set visibility by emptiness.
     */
    private static boolean bindCursorColumn(
        Context context, View view, Cursor cursor,
        int columnIndex, long groupId) {
        boolean result = true;
        final TextView textView;
        StringBuilder builder = null;
        final int number;
        String text;

        // Each getColumnIndex is looked up for every bound cell, so the same method works whatever
        // column set the active layout supplies.
        if (columnIndex == cursor.getColumnIndex("Rating")) {
            result = bindRatingColumn
                (context, view, cursor, columnIndex);
        } else {
            if (columnIndex == cursor.getColumnIndex("Number")) {
                // The Number column is shown in the last-date view as "date • number". For
                // example, a last date that formats as "3 Mar" with Number 12 yields "3 Mar • 12".
                // A Number of 0 leaves just the date.
                builder = bindNameCell(context, view, cursor,
                    columnIndex, groupId);
                number = cursor.getInt(columnIndex);

                if (number != 0) {
                    builder.append(" \u2022 ");
                    builder.append(number);
                }
            } else if (columnIndex == cursor
                .getColumnIndex(MeetingScheduleDatabase.lastYearKey)) {
                builder = bindNameCell(context, view, cursor,
                    columnIndex, groupId);
            } else if (columnIndex == cursor
                .getColumnIndex("Status")) {
                result = bindStatusColumn(context, view,
                    cursor, columnIndex);
            } else if (columnIndex == cursor
                .getColumnIndex("Invitations")) {
                textView = (TextView) view;
                number = cursor.getInt(columnIndex);
                // Zero pending invitations hides the view and also clears its text, so a recycled
                // row view cannot show a count left over from another person.
                if (number == 0) {
                    textView.setVisibility(View.GONE);
                    text = "";
                } else {
                    textView.setVisibility(View.VISIBLE);
                    text = context.getResources()
                        .getQuantityString(
                            R.plurals.plurals_pending_invitations,
                            number, number);
                }
                textView.setText(text);
                // Returns early because this branch has set the text itself and built no builder.
                return true;
            } else {
                // Only visibility is decided here; returning false lets SimpleCursorAdapter write
                // the column text.
                result = false;
                view.setVisibility(StringUtils
                    .isEmpty(cursor.getString(columnIndex))
                        ? View.GONE
                        : View.VISIBLE);
            }
            // The builder is non-null only in the Number and year branches, the two that build
            // text through bindNameCell.
            if (builder != null) {
                ((TextView) view).setText(builder.toString());
            }
        }
        return result;
    }

    /**
     * Binds a neighbouring assignment as "date ➔ congregation", where prefix ("Prev" or "Next")
     * picks the DateValue columns and columnIndex supplies the congregation. An unset date hides
     * the view.
     */
    private static boolean bindAssignmentColumn(
        Context context, View view, Cursor cursor,
        int columnIndex, DateValue selectedDate,
        String prefix) {
        final DateValue previousAssignmentDate;

        previousAssignmentDate = new DateValue(cursor, prefix);
        if (previousAssignmentDate.isUnset()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            StringBuilder result = new StringBuilder(
                previousAssignmentDate.getFormattedDate(context));
            result.append(" ➔ ");
            result.append(cursor.getString(columnIndex));
            final TextView textView = (TextView) view;
            textView.setText(result.toString());
            // The absolute day count makes the 30-day rule symmetric. For example, an assignment
            // 20 days before or 20 days after selectedDate turns red, while one 45 days away keeps
            // the secondary text colour.
            textView
                .setTextColor(AppUtils.getColorCompat(
                    context,
                    Math.abs(previousAssignmentDate
                        .countDaysUntil(selectedDate)) <= 30
                            ? R.color.com_accent_red
                                : R.color.com_secundary_text_dark));
        }
        // Always true, so the default text binding never overwrites the composed text.
        return true;
    }

    private static boolean bindRatingColumn(
        Context context, View view, Cursor cursor,
        int columnIndex) {
        final TextView textView;
        final int rating;
        final String ratingText;

        rating = cursor.getInt(columnIndex);
        textView = (TextView) view;
        // A rating of 0 means no rating: the view is hidden and its text cleared so recycled rows
        // stay blank.
        if (rating == 0) {
            textView.setVisibility(View.GONE);

            ratingText = "";
        } else {
            textView.setVisibility(View.VISIBLE);

            // Non-zero ratings are turned into display text by SpeakerDetailSave.toGradeLabel.
            ratingText = SpeakerDetailSave.toGradeLabel(rating);
        }
        textView.setText(ratingText);
        return true;
    }

    /**
     * Shows the pioneer and status labels joined by bullets. appendPioneerAndStatus starts every
     * label with the three-character separator " • ", so substring(3) removes only the first one.
     * A pioneer with status 3 gives "Pioneer • <minister label>". With neither flag the builder
     * stays empty and the view is hidden.
     */
    private static boolean bindStatusColumn(
        Context context, View view, Cursor cursor,
        int columnIndex) {
        final StringBuilder result = new StringBuilder();
        appendPioneerAndStatus(context, cursor, result,
            columnIndex);
        if (result.length() == 0) {
            view.setVisibility(View.GONE);
        } else {
            final TextView textView = (TextView) view;
            textView.setVisibility(View.VISIBLE);
            textView.setText(result.toString().substring(3));
        }
        return true;
    }

    /**
     * Feeds the current field values, plus this fragment for the layout-width choice, into the
     * static builder, which is also reachable through createSelectAdapter.
     */
    private CursorAdapterBase createAdapter() {
		return buildAdapter(context, this, listHelper,
            hasStatusFilter, groupId, itemPosition, indexValue,
            sortOption, assignment, talkId, filter, selectOption);
    }

    /**
     * fields and viewIds are parallel lists: the column at index i is bound to the view id at
     * index i, so entries are always added in pairs and in the same order. hasStatusFilter selects the
     * reminder row with phone and email. Otherwise the layout, the columns and the binder follow
     * assignment, selectOption and the sort option.
     */
    private static CursorAdapterBase buildAdapter(
        Context context, CursorListFragment fragment,
        ImageLoader listHelper, boolean hasStatusFilter,
        long groupId, int itemPosition, String indexValue,
        int sortOption, boolean assignment, long talkId,
        DateValue filter, ListMode selectOption) {
        final CursorAdapterBase adapter;
        final List<Integer> viewIds = new ArrayList<Integer>();
        final List<String> fields = new ArrayList<String>();
        // Every layout starts with the contact image and full name pairs. The remaining pairs
        // depend on the mode.
        fields.add("IdContact");
        viewIds.add(R.id.quickContactBg);
        fields.add("FullName");
        viewIds.add(R.id.txtFullName);
        final androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder binder;
        // The contact permission is read once per adapter build and captured by the binders. A
        // permission granted later takes effect only after the adapter is rebuilt, for example
        // through reloadList.
        final boolean hasContactsPermission = AppUtils
            .hasPermission(context,
                Manifest.permission.READ_CONTACTS);

        if (hasStatusFilter) {
            fields.add("PhoneMobile");
            viewIds.add(R.id.txtPhoneMobile);

            fields.add("Email");
            viewIds.add(R.id.txtEmail);

            adapter = new SectionCursorAdapter(context,
                R.layout.student_row_remind, null, fields,
                viewIds, 0, indexValue);
            // The reminder binder handles only the contact image. Phone and email return false and
            // get SimpleCursorAdapter's default text binding.
            binder = new androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder() {
                public boolean setViewValue(
                    View view, Cursor cursor,
                    int columnIndex) {
                    boolean result = false;

                    if (columnIndex == cursor
                        .getColumnIndex("IdContact")) {
                        // IdContact reports true even without permission, so the default binding
                        // never tries to put the raw contact id into the image view.
                        result = true;
                        if (hasContactsPermission) {
                            listHelper
                                .displayContactImage(view,
                                    cursor.getString(
                                        columnIndex)
                                        ,
                                    cursor.getString(cursor.getColumnIndex(
                                        "thumbnailUri"
                                        )));
                        }
                    }
                    return result;
                }
            };
        } else {
            // This matches SpeakerLoader: a talk-encoding groupId overrides talkId and disables
            // assignment mode. Only the local parameter copies change here, not the fragment
            // fields.
            if (isPastTalk(groupId)) {
                talkId = groupId / MeetingScheduleUtil.groupIdFactor;
                assignment = false;
            }
            // Rating is bound in every non-reminder layout.
            fields.add("Rating");
            viewIds.add(R.id.txtRating);

            // The talk list column appears only in plain lists: not in symposium mode, not in
            // assignment mode and not for a past-talk group.
            if (selectOption != ListMode.symposium
                && !assignment && !isPastTalk(groupId)) {
                fields.add("ListTalks");
                viewIds.add(R.id.txtListTalks);
            }
            // Assignment rows show confirmation and date. Other rows, except visiting ones, show
            // invitations and the last date, and the Number column is routed to txtLastDate where
            // bindCursorColumn renders it. Visiting rows get neither pair.
            if (assignment) {
                fields.add("Confirmed");
                viewIds.add(R.id.txtConfirmed);
                fields.add("Year");
                viewIds.add(R.id.txtDate);
            } else if (selectOption != ListMode.visiting) {
                fields.add("Invitations");
                viewIds.add(R.id.txtInvitations);

                fields.add("Number");
                viewIds.add(R.id.txtLastDate);
            }
            // In the grouped sort, Congregation fills the section header view and Status takes the
            // congregation slot. SpeakerLoader wraps the cursor in HeaderCountingCursor for the
            // same condition.
            if (SpeakerListActivity.isSpecialOption(
                sortOption, talkId)) {
                fields.add("Congregation");
                viewIds.add(R.id.txtHeader);

                fields.add("Status");
                viewIds.add(R.id.txtCongregation);
            } else if (selectOption == ListMode.symposium) {
                fields.add("Status");
                viewIds.add(R.id.txtCongregation);
            } else if (selectOption == ListMode.visiting) {

                fields.add("Status");
                viewIds.add(R.id.txtStatus);

                fields.add("Congregation" + "Prev");
                viewIds.add(R.id.txtAssignmentPrev);

                fields.add("Congregation" + "Next");
                viewIds.add(R.id.txtAssignmentNext);

                fields.add("Year" + "Recent");
                viewIds.add(R.id.txtAssignmentRecent);
            } else {
                fields.add("Congregation");
                viewIds.add(R.id.txtCongregation);
            }

            final int layout;

            // Assignment mode takes precedence over selectOption when choosing the row layout.
            // Mode none lets BaseActivity choose among three layouts.
            if (assignment) {
                layout = R.layout.speaker_row_assignment;
            } else if (selectOption == ListMode.none) {
                layout = BaseActivity
                    .getColumnWidthOrDefault(context,
                        fragment,
                        R.layout.speaker_row_list_select_small,
                        R.layout.speaker_row_list_select_normal,
                        R.layout.speaker_row_list_check);

            } else if (selectOption == ListMode.visiting) {
                layout = R.layout.speaker_row_list_visit;
            } else {
                layout = R.layout.speaker_row_list_select_normal;
            }
            // The grouped sort uses CursorListAdapter with a separate header layout and no index
            // value. Its binder handles only the contact image and sends every other column to
            // bindCursorColumn.
            if (SpeakerListActivity.isSpecialOption(
                sortOption, talkId)) {
                adapter = new CursorListAdapter(context, layout,
                    R.layout.com_row_header, null, fields,
                    viewIds);

                binder = new androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder() {

                    @Override
                    public boolean setViewValue(
                        View view, Cursor cursor,
                        int columnIndex) {
                        boolean result = false;

                        if (columnIndex == cursor
                            .getColumnIndex("IdContact")) {
                            result = true;
                            if (hasContactsPermission) {
                                listHelper
                                    .displayContactImage(view,
                                        cursor.getString(
                                            columnIndex)
                                            ,
                                        cursor.getString(cursor.getColumnIndex(
                                            "thumbnailUri"
                                            )));
                            }
                        } else {
                            result = bindCursorColumn(context, view,
                                cursor, columnIndex, groupId);
                        }
                        return result;
                    }
                };
            } else if (selectOption == ListMode.visiting) {
                adapter = new SectionCursorAdapter(context, layout,
                    null, fields, viewIds, 0, indexValue);
                binder = new androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder() {

                    @Override
                    public boolean setViewValue(
                        View view, Cursor cursor,
                        int columnIndex) {
                        boolean result = false;

                        if (columnIndex == cursor
                            .getColumnIndex("IdContact")) {
                            result = true;
                            if (hasContactsPermission) {
                                listHelper
                                    .displayContactImage(view,
                                        cursor.getString(
                                            columnIndex)
                                            ,
                                        cursor.getString(cursor.getColumnIndex(
                                            "thumbnailUri"
                                            )));
                            }
                        } else {
                            if (columnIndex == cursor
                                .getColumnIndex("Congregation"
                                    + "Prev")) {
                                result = bindAssignmentColumn(
                                    context, view, cursor,
                                    columnIndex, filter,
                                    "Prev");
                            } else if (columnIndex == cursor
                                .getColumnIndex("Congregation"
                                    + "Next")) {
                                result = bindAssignmentColumn(
                                    context, view, cursor,
                                    columnIndex, filter,
                                    "Next");
                            } else if (columnIndex == cursor
                                .getColumnIndex("Year"
                                    + "Recent")) {
                                result = true;

                                final DateValue previousAssignmentDate;

                                // The most recent assignment is read from the "Recent" prefixed
                                // date columns and shown as "date (recent)". When the date is
                                // unset the view is hidden and its text is left untouched.
                                previousAssignmentDate = new DateValue(
                                    cursor, "Recent");
                                if (previousAssignmentDate
                                    .isUnset()) {
                                    view.setVisibility(View.GONE);
                                } else {
                                    view.setVisibility(View.VISIBLE);
                                    StringBuilder text = new StringBuilder(
                                        previousAssignmentDate
                                            .getFormattedDate(context)).append(
                                        " (").append(
                                        context.getString(R.string.com_recent)).append(
                                        ")");
                                    final TextView textView = (TextView) view;
                                    textView.setText(text.toString());
                                }
                            } else if (columnIndex == cursor
                                .getColumnIndex("Confirmed")) {
                                result = true;
                                final int confirmed = cursor
                                    .getInt(columnIndex);
                                // Confirmed equal to 1 hides the indicator, so it is visible only
                                // for rows that are not confirmed, including those with 0 or
                                // another value.
                                view.setVisibility(confirmed == 1
                                    ? View.GONE
                                        : View.VISIBLE);
                            } else if (columnIndex == cursor
                                .getColumnIndex("Rating")) {
                                // Returns at once; bindRatingColumn always returns true.
                                return bindRatingColumn(
                                    context, view, cursor,
                                    columnIndex);
                            } else if (columnIndex == cursor
                                .getColumnIndex("Status")) {
                                result = bindStatusColumn(
                                    context, view, cursor,
                                    columnIndex);
                            } else {
                                result = false;
                                view.setVisibility(StringUtils
                                    .isEmpty(cursor
                                        .getString(columnIndex))
                                        ? View.GONE
                                            : View.VISIBLE);
                            }
                        }
                        return result;
                    }
                };
            } else {
                // Default layout: the Year date, the confirmation flag and the combined
                // congregation and status text are handled here. All other columns go to
                // bindCursorColumn.
                adapter = new SectionCursorAdapter(context, layout,
                    null, fields, viewIds, 0, indexValue);
                binder = new androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder() {

                    @Override
                    public boolean setViewValue(
                        View view, Cursor cursor,
                        int columnIndex) {
                        boolean result = false;

                        if (columnIndex == cursor
                            .getColumnIndex("IdContact")) {
                            result = true;
                            if (hasContactsPermission) {
                                listHelper
                                    .displayContactImage(view,
                                        cursor.getString(
                                            columnIndex)
                                            ,
                                        cursor.getString(cursor.getColumnIndex(
                                            "thumbnailUri"
                                            )));
                            }
                        } else {
                            if (columnIndex == cursor
                                .getColumnIndex("Year")) {
                                result = true;
                                // DateValue is built from the cursor without a prefix, unlike the
                                // "Last", "Prev", "Next" and "Recent" columns. Future dates get
                                // the public-talk accent colour.
                                DateValue value = new DateValue(
                                    cursor);
                                final TextView textView = (TextView) view;

                                textView.setText(value.getFormattedDate(context));

                                textView
                                    .setTextColor(AppUtils
                                        .getColorCompat(
                                            context,
                                            value
                                                .isAfter(DateUtil.now())
                                                    ? R.color.loc_colorAccentPublicTalks
                                                        : R.color.com_secundary_text_dark));
                            } else if (columnIndex == cursor
                                .getColumnIndex("Confirmed")) {
                                result = true;
                                final int confirmed = cursor
                                    .getInt(columnIndex);
                                view.setVisibility(confirmed == 1
                                    ? View.GONE
                                        : View.VISIBLE);
                            } else if (columnIndex == cursor
                                .getColumnIndex("Congregation")) {
                                result = true;
                                StringBuilder text = new StringBuilder();
                                // For unassigned or past-talk groups the congregation name is
                                // prepended, so group -2 with congregation "North" and a pioneer
                                // gives " • North • Pioneer", shown as "North • Pioneer" after the
                                // leading separator is cut. Other groups show only the status
                                // labels.
                                if (isPastOrUnassigned(groupId)) {
                                    text.append(" • ");

                                    text.append(cursor.getString(columnIndex));
                                }
                                appendStatus(context, cursor, text);

                                if (text.length() == 0) {
                                    view.setVisibility(View.GONE);
                                } else {
                                    final TextView textView = (TextView) view;
                                    textView.setVisibility(View.VISIBLE);
                                    textView.setText(text.toString()
                                        .substring(3));
                                }
                            } else {
                                result = bindCursorColumn(context, view,
                                    cursor, columnIndex, groupId);
                            }
                        }
                        return result;
                    }
                };
            }
        }
        // Every branch above assigns both adapter and binder, which the final declarations
        // require, so the binder is always attached before the adapter is returned.
        adapter.setViewBinder(binder);
        return adapter;
    }

    /**
     * Builds the same rows for callers outside this fragment. It has no fragment for the
     * layout-width choice, uses group -2 (so congregation names are prefixed), sort option 2, the
     * "FullName" index, talk 0 and no assignment, and selectedDate becomes the visiting reference
     * date.
     */
    public static CursorAdapterBase createSelectAdapter(
        Context context, ImageLoader imageLoader,
        DateValue selectedDate, ListMode selectOption) {
        return buildAdapter(context, null, imageLoader,
            false, -2L, 0, "FullName", 2,
            false, 0L, selectedDate, selectOption);
    }

    /**
     * Builds the export job for the non-talk menus. It runs on the thread started by startExport,
     * opens its own MeetingScheduleDatabase and closes it in finally. Errors and exceptions are reported to the
     * activity rather than thrown.
     */
    private Runnable createExportRunnable(
        final FileUtils.ShareType shareType,
        final int menuId, final Activity activity,
        final String title, final String subject,
        final String textToFind, final String tableName,
        final long groupId, final int orderBy,
        final int sortOption, final boolean assignment,
        final long talkId) {
        return new Runnable() {

            @Override
            public void run() {
                MeetingScheduleDatabase database = new MeetingScheduleDatabase(activity, true);

                try {
                    Cursor cursor = null;
                    boolean showStatus;
                    boolean showPioneer;
                    boolean showCongregation;
                    boolean showContacts;
                    boolean showNotes = false;
                    final boolean grouped;

                    // Column flags start from the list mode: assignment lists drop status, pioneer
                    // and contact columns. grouped reads the fragment's sortOption field, which is
                    // the same value startExport passes as the sortOption parameter.
                    showStatus = !assignment;
                    showPioneer = !assignment;
                    grouped = SpeakerListActivity.isSpecialOption(
                        SpeakerListFragment.this.sortOption, talkId);
                    showCongregation = !grouped;
                    showContacts = !assignment;

                    // The menu choice refines the flags: complete exports add notes, contact
                    // exports keep only names and contact details, and speaker exports drop
                    // contact details.
                    switch (menuId) {
                    case R.id.menu_export_complete:
                    case R.id.menu_share_complete:
                        showNotes = true;
                        break;
                    case R.id.menu_export_contacts:
                    case R.id.menu_share_contacts:
                        showPioneer = false;
                        showStatus = false;
                        showCongregation = false;
                        break;
                    case R.id.menu_export_speakers:
                    case R.id.menu_share_speakers:
                        showContacts = false;
                        break;
                    default:
                        break;
                    }
                    // orderBy is the list's item position. Values 8 and 9 drop the status column,
                    // and 10 drops the pioneer column, whatever the menu chose.
                    switch (orderBy) {
                    case 8:
                    case 9:
                        showStatus = false;
                        break;
                    case 10:
                        showPioneer = false;
                        break;
                    default:
                        break;
                    }
                    database.withDefaultLimit();
                    // The query follows a fixed order: a non-empty search wins, then talk 0
                    // selects the weekly group query, otherwise the talk query chosen by
                    // assignment mode.
                    if (!StringUtils.isEmpty(textToFind)) {
                        cursor = database.queryStudentsByIds(
                            tableName, textToFind,
                            sortOption, false, true);
                    } else if (talkId == 0) {
                        cursor = database.queryAssignmentsForWeek(
                            tableName, "", groupId,
                            orderBy, sortOption, false,
                            true);
                    } else {
                        if (assignment) {
                            cursor = database.queryStudentsForAssignment(
                                tableName, talkId);
                        } else {
                            cursor = database.querySpeakersForTalk(
                                tableName, talkId, true);
                        }
                    }

                    // The visitor keeps two styles between calls: onColumn creates them when it
                    // reaches the _id and ListTalks header columns, and matchesRow applies them to
                    // data cells. The styles therefore exist only if those columns were added to
                    // the ColumnSet.
                    CellVisitor cellVisitor = new CellVisitor() {

                        XlsxWorkbook.CellFormat congregationStyle, listStyle;

                        @Override
                        public void onColumn(XlsxWorkbook.Sheet sheet, Cursor cursor,
                            int columnIndex, XlsxWorkbook.Sheet.Cell column,
                            XlsxWorkbook.Sheet.Row row) {

                            if (columnIndex == cursor
                                .getColumnIndex("_id")) {
                                // The _id column carries the "Name" header and is merged with the
                                // next header cell, so the narrow unlabelled marker column and the
                                // name column share one heading.
                                congregationStyle = sheet.defaultFormat();
                                congregationStyle.font = sheet.workbook.newFontStyle();
                                column.setString(activity.getString(R.string.com_Name));

                                sheet.mergeRange(column.column,
                                    row.index, column.column + 1,
                                    row.index);
                            } else if (columnIndex == cursor
                                .getColumnIndex("ListTalks")) {
                                listStyle = sheet.defaultFormat();
                                listStyle.alignment = new XlsxWorkbook.CellAlignment();

                                listStyle.alignment.wrapText = 1;
                            }
                        }

                        @Override
                        public void onRowEnd(XlsxWorkbook.Sheet sheet, Cursor cursor,
                            int columnIndex, int cellIndex,
                            XlsxWorkbook.Sheet.Row row) {
                        }

                        @Override
                        public boolean matchesRow(XlsxWorkbook.Sheet sheet, Cursor c,
                            int columnIndex, int cellIndex,
                            XlsxWorkbook.Sheet.Row row) {
                            // Returns true for the four columns it writes itself (_id, Status,
                            // Pioneer and ListTalks) and false for every other column.
                            boolean handled = false;

                            if (columnIndex == c
                                .getColumnIndex("_id")) {
                                // Only rows whose _id is 0 put their Congregation text, in the
                                // congregation style, into this cell. Other rows leave it blank
                                // but still report it handled.
                                if (c.getLong(columnIndex) == 0) {
                                    row.setString(
                                        cellIndex,
                                        c.getString(c
                                            .getColumnIndex("Congregation")))
                                            .setStyle(congregationStyle);
                                }
                                handled = true;
                            } else if (columnIndex == c
                                .getColumnIndex("Status")) {
                                if (!c.isNull(columnIndex)) {
                                    int status = c
                                        .getInt(columnIndex);
                                    String statuses[] = activity
                                        .getResources()
                                        .getStringArray(
                                            R.array.status);
                                    // Status is an index into the status string array. For
                                    // example, status 2 writes the third entry when the array has
                                    // at least three. A null, negative or too-large value leaves
                                    // the cell empty.
                                    if (0 <= status
                                        && status < statuses.length) {
                                        row.setString(
                                            cellIndex,
                                            statuses[status]);
                                    }
                                }

                                handled = true;
                            } else if (columnIndex == c
                                .getColumnIndex("Pioneer")) {
                                // A pioneer flag of 1 writes the localised "yes". Any other value
                                // leaves the cell empty.
                                if (c.getInt(columnIndex) == 1) {
                                    row
                                        .setString(
                                            cellIndex,
                                            activity.getString(R.string.com_yes));
                                }
                                handled = true;
                            } else if (columnIndex == c
                                .getColumnIndex("ListTalks")) {
                                String list = c
                                    .getString(columnIndex);
                                row.setString(cellIndex, list).setStyle(
                                    listStyle);
                                handled = true;
                            }
                            return handled;
                        }
                    };

                    // The order of addColumn calls is the column order of the sheet, and the
                    // floats are relative widths. The grouped marker column comes first, the
                    // assignment date comes before the name, and notes come last.
                    ColumnSet setting = new ColumnSet(activity,
                        cursor);
                    if (grouped) {
                        setting.addColumn("_id", "", 0.4f);
                    }
                    if (assignment) {
                        setting.addStringColumn("Year",
                            R.string.com_date, 1.5f);
                    }
                    setting.addStringColumn("FullName",
                        R.string.com_Name, 3f);

                    // The talk list column appears only for weekly lists (talk 0), which is also
                    // when the visitor's wrap-text list style gets created.
                    if (talkId == 0) {
                        setting.addStringColumn("ListTalks",
                            R.string.com_list_talk_1, 4f);
                    }

                    if (showContacts) {
                        setting
                            .addStringColumn("PhoneMobile",
                                R.string.com_mobile,
                                2f);
                        setting.addStringColumn("Email",
                            R.string.com_email, 3.8f);
                    }
                    if (showStatus) {
                        setting.addStringColumn("Status",
                            R.string.congregation_duty_role,
                            2f);
                    }
                    if (showPioneer) {
                        setting.addStringColumn("Pioneer",
                            R.string.com_pioneer, 1.2f);
                    }
                    if (showCongregation) {
                        setting.addStringColumn(
                            "Congregation",
                            R.string.com_congregation,
                            2.9f);
                    }
                    if (showNotes) {
                        setting.addStringColumn("Notes",
                            R.string.com_Notes, 5f);
                    }

                    // The cursor, column set and visitor are handed to
                    // FileUtils.shareCursorSimple, which produces and shares the file for the
                    // chosen shareType.
                    FileUtils.shareCursorSimple(
                        shareType, cursor, setting, null,
                        cellVisitor, activity, title,
                        subject, MeetingScheduleUtil.unsetStatusCode,
                        R.drawable.ic_account_tie_white,
                        null);
                } catch (Error e) {
                    ShareHelper.reportError(e, activity);
                } catch (Exception e) {
                    ShareHelper
                        .reportActivityException(e,
                            activity);
                } finally {
                    database.close();
                }
            }
        };
    }

    /**
     * Builds a laid-out workbook by hand instead of using ColumnSet. Each person gets a name row
     * and a duty row, then one row per record with Number and Title. Rows with _id 0 become
     * congregation banners.
     */
    private Runnable createExportTalksRunnable(
        final FileUtils.ShareType shareType,
        final int menuId, final Activity activity,
        final String title, final String subject,
        final String textToFind, final String tableName,
        final long groupId, final int orderBy,
        final int sortOption) {
        return new Runnable() {

            @Override
            public void run() {
                MeetingScheduleDatabase database;

                database = new MeetingScheduleDatabase(activity,
                    true);

                try {
                    Cursor cursor = null;

                    // The inner try closes the cursor and the outer finally closes the database,
                    // so the cursor is always released before its database.
                    try {

                        FileUtils.StorageFile storageFile = FileUtils.getExportXlsFile(activity);
                        boolean canWrite;

                        // When the export file cannot be written for this shareType, the job does
                        // nothing further and reports nothing here.
                        canWrite = storageFile
                            .checkPermissionFor(activity, shareType);
                        if (canWrite) {
                            ShareHelper.showShortToast(activity,
                                activity
                                    .getString(
                                        R.string.com_save_selection_letter));

                            boolean sortedByCongregation;
                            boolean showCongregation;

                            // Sort option 5 leaves the congregation column out. Otherwise the
                            // column appears only for groups -5 and -2.
                            sortedByCongregation = sortOption == 5;

                            if (sortedByCongregation) {
                                showCongregation = false;
                            } else {
                                showCongregation = groupId == -5L
                                    || groupId == -2L;
                            }

                            XlsxWorkbook workbook;
                            XlsxWorkbook.Sheet sheet;
                            XlsxWorkbook.CellFormat dutyStyle;
                            XlsxWorkbook.CellFormat titleStyle;
                            XlsxWorkbook.Sheet.Row row;
                            String[] columns;
                            float[] widths;
                            int column;
                            XlsxWorkbook.CellFormat bigStyle;
                            XlsxWorkbook.CellFormat subStyle;
                            XlsxWorkbook.Border borders;

                            workbook = new XlsxWorkbook();

                            sheet = workbook.newSheet();
                            sheet.createTitleRow(title);
                            sheet.createHeaderRow(subject);

                            // columns and widths are parallel arrays. Without the congregation
                            // column the contact column takes its width as well: 18.4 + 8.8 + 24 +
                            // 24 and 18.4 + 8.8 + 48 both total 75.2, so the sheet keeps the same
                            // overall width.
                            if (showCongregation) {
                                columns = new String[] {
                                    context.getString(R.string.congregation_duty_role),
                                    "",
                                    context.getString(R.string.com_contact),
                                    context.getString(R.string.com_congregation) };
                                widths = new float[] {
                                    18.4f, 8.8f, 24f,
                                    24f };
                            } else {
                                columns = new String[] {
                                    context.getString(R.string.congregation_duty_role),
                                    "",
                                    context.getString(R.string.com_contact) };
                                widths = new float[] {
                                    18.4f, 8.8f, 48.0f };
                            }
                            titleStyle = sheet.headerFormat();

                            // Column headings are written at row index 5. Every later row is
                            // placed by adding 1 to the index of the previous row.
                            row = sheet.getOrCreateRow(5);
                            for (column = 0; column < columns.length; ++column) {
                                sheet.appendColumn(widths[column]);
                                row.setString(column, columns[column]).setStyle(
                                    titleStyle);
                            }
                            // The duty heading spans the first two columns, which is why the
                            // second heading is empty.
                            sheet.mergeRange(0, row.index, 1,
                                row.index);

                            // Styles share objects: dutyStyle reuses the bold font from bigStyle,
                            // and dutyStyle and nameStyle reuse the fill and border of subStyle. A
                            // change to one of those shared objects shows in every style that
                            // holds it.
                            bigStyle = sheet.defaultFormat();
                            bigStyle.font = sheet
                                .workbook.newFontStyle();

                            bigStyle.font.bold = true;

                            subStyle = sheet.defaultFormat();
                            subStyle.fill = sheet
                                .solidFill("E9E9E9");
                            borders = sheet
                                .newBorderStyle();
                            subStyle.border = borders;
                            // The border sides are set after the border object is attached to
                            // subStyle. This works because subStyle holds a reference to the same
                            // object.
                            borders.left.style = XlsxWorkbook.BorderSide.BorderStyle.none;
                            borders.top.style = XlsxWorkbook.BorderSide.BorderStyle.none;
                            borders.right.style = XlsxWorkbook.BorderSide.BorderStyle.none;
                            borders.bottom.style = XlsxWorkbook.BorderSide.BorderStyle.none;

                            dutyStyle = sheet.defaultFormat();
                            dutyStyle.font = bigStyle.font;
                            dutyStyle.fill = subStyle.fill;
                            dutyStyle.border = subStyle.border;

                            XlsxWorkbook.CellFormat nameStyle;

                            nameStyle = sheet.defaultFormat();
                            nameStyle.font = workbook
                                .newFontStyle();
                            nameStyle.fill = subStyle.fill;
                            nameStyle.border = subStyle.border;

                            XlsxWorkbook.CellFormat congregationStyle = sheet
                                .defaultFormat();

                            congregationStyle.font = workbook
                                .newFontStyle();
                            congregationStyle.fill = sheet
                                .solidFill("CCCCFF");
                            congregationStyle.alignment = new XlsxWorkbook.CellAlignment(
                                XlsxWorkbook.CellAlignment.HorizontalAlignment.Center);
                            database.withDefaultLimit();
                            // Unlike the other export, only null skips the search query here, so
                            // an empty search string still goes through queryStudentsByIds.
                            if (textToFind != null) {
                                cursor = database
                                    .queryStudentsByIds(
                                        tableName,
                                        textToFind,
                                        sortOption, true,
                                        true);
                            } else {
                                cursor = database
                                    .queryAssignmentsForWeek(tableName, "",
                                        groupId, orderBy,
                                        sortOption, true,
                                        true);
                            }

                            if (null != cursor) {
                                // An empty result writes no file and shares nothing.
                                if (cursor.moveToFirst()) {
                                    final int indexId = cursor
                                        .getColumnIndex("_id");
                                    final int indexName = cursor
                                        .getColumnIndex("FullName");
                                    final int indexDuty = cursor
                                        .getColumnIndex("Status");
                                    final int indexPioneer = cursor
                                        .getColumnIndex("Pioneer");
                                    final int indexEmail = cursor
                                        .getColumnIndex("Email");
                                    final int indexPhone = cursor
                                        .getColumnIndex("PhoneMobile");
                                    final int indexHour = cursor
                                        .getColumnIndex("Number");
                                    final int indexTitle = cursor
                                        .getColumnIndex("Title");
                                    final int indexCongregation = cursor
                                        .getColumnIndex("Congregation");
                                    long currentId;

                                    // currentId starts at 0, and records with _id 0 take the
                                    // banner branch, so the first person record always opens a new
                                    // block. For example, records with _id 5, 5 and 9 give one
                                    // name and duty block for 5 with two detail rows, then a block
                                    // for 9.
                                    currentId = 0;
                                    do {
                                        if (cursor
                                            .getLong(indexId) == 0) {
                                            row = sheet
                                                .getOrCreateRow(row.index + 1);
                                            row.setString(
                                                0,
                                                cursor.getString(indexCongregation)).setStyle(
                                                congregationStyle);

                                            // The banner spans columns 0 to 2 even when a fourth
                                            // congregation column exists.
                                            sheet
                                                .mergeRange(
                                                    0,
                                                    row.index,
                                                    2,
                                                    row.index);
                                        } else if (currentId != cursor
                                            .getLong(indexId)) {
                                            currentId = cursor
                                                .getLong(indexId);
                                            XlsxWorkbook.Sheet.Row nameRow;
                                            nameRow = sheet
                                                .getOrCreateRow(row.index + 1);

                                            nameRow.setString(
                                                0,
                                                cursor.getString(indexName)).setStyle(
                                                nameStyle);

                                            StringBuilder duty;

                                            // The three leading spaces indent the duty text, and
                                            // the length check against 3 tells whether the pioneer
                                            // label was already added. Pioneer plus status 3 gives
                                            // "   Pioneer, <servant abbreviation>". Status 3 alone
                                            // gives the full minister label followed by a space.
                                            duty = new StringBuilder("   ");

                                            if (cursor
                                                .getInt(indexPioneer) == 1) {
                                                duty.append(context
                                                    .getString(R.string.com_pioneer));
                                            }
                                            if (cursor
                                                .getInt(indexDuty) == 3) {
                                                if (duty.length() > 3) {
                                                    duty.append(", ");
                                                    duty.append(context
                                                        .getString(R.string.loc_Servant_abrev));
                                                } else {
                                                    duty.append(context
                                                        .getString(R.string.com_spiritual_minister));
                                                    duty.append(" ");
                                                }
                                            }
                                            // Empty styled cells are created in the columns
                                            // without text so the grey fill runs across the whole
                                            // block.
                                            nameRow.createCell(1).setStyle(
                                                subStyle);

                                            nameRow.setString(
                                                2,
                                                cursor.getString(indexPhone)).setStyle(
                                                subStyle);

                                            if (showCongregation) {
                                                nameRow.setString(
                                                    3,
                                                    cursor.getString(indexCongregation)).setStyle(
                                                    subStyle);
                                            }

                                            XlsxWorkbook.Sheet.Row dutyRow;

                                            dutyRow = sheet
                                                .getOrCreateRow(nameRow.index + 1);
                                            dutyRow.setString(
                                                0,
                                                duty.toString()).setStyle(
                                                dutyStyle);

                                            dutyRow.createCell(1).setStyle(
                                                subStyle);

                                            dutyRow.setString(
                                                2,
                                                cursor.getString(indexEmail)).setStyle(
                                                subStyle);

                                            if (showCongregation) {
                                                dutyRow.createCell(3).setStyle(
                                                    subStyle);
                                            }

                                            row = sheet
                                                .getOrCreateRow(dutyRow.index + 1);

                                            // The label row for the detail lines is added only
                                            // when the block's first record has a Number. Blocks
                                            // whose first Number is null get no label row.
                                            if (!cursor
                                                .isNull(indexHour)) {
                                                row.setHeight(
                                                    5.0f);
                                                row.setString(
                                                    1,
                                                    context.getString(R.string.com_hours)).setStyle(
                                                    bigStyle);

                                                row = sheet
                                                    .getOrCreateRow(row.index + 1);
                                            }
                                        }

                                        // Each record with a Number writes Number and Title on the
                                        // current row. The row then advances whether or not
                                        // anything was written, so a record with a null Number
                                        // leaves a blank row.
                                        if (!cursor
                                            .isNull(indexHour)) {
                                            row.setInt(0, cursor.getInt(indexHour));
                                            row.setString(
                                                1,
                                                cursor.getString(indexTitle));
                                        }

                                        row = sheet
                                            .getOrCreateRow(row.index + 1);
                                    } while (cursor.moveToNext());

                                    sheet
                                        .getOrCreateRow(row.index + 4);
                                    // Sharing happens only when the workbook was stored and a Uri
                                    // returned. A null Uri ends the job quietly.
                                    Uri uri = storageFile
                                        .createXlsxUriWithName(activity, workbook,
                                            title, subject);
                                    if (uri != null) {
                                        FileUtils
                                            .shareFile(shareType,
                                                uri, activity,
                                                title,
                                                subject,
                                                MeetingScheduleUtil.unsetStatusCode,
                                                R.drawable.ic_account_tie_white);
                                    }
                                }
                            }

                        }
                    } catch (Error e) {
                        // Errors and exceptions are reported to the activity, and the finally
                        // blocks still close the cursor and the database.
                        ShareHelper.reportError(e,
                            activity);
                    } catch (Exception e) {
                        ShareHelper
                            .reportActivityException(
                                e,
                                activity);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } finally {
                    database.close();
                }
            }
        };
    }

    private static void appendStatus(Context c,
        Cursor cursor, StringBuilder result) {
        // Resolves the Status column index and then defers to appendPioneerAndStatus, for callers
        // whose bound column is not Status.
        int posColumn = cursor.getColumnIndex("Status");

        appendPioneerAndStatus(c, cursor, result, posColumn);
    }

    private static void appendPioneerAndStatus(Context c,
        Cursor cursor, StringBuilder result, int posColumn) {
        // Each label is appended with a leading " • ", and callers strip the first three
        // characters to drop the leading separator. Pioneer must equal 1 and status must equal 3
        // for their labels to appear.
        if (cursor.getInt(cursor
            .getColumnIndex("Pioneer")) == 1) {
            result.append(" \u2022 ")
                .append(c.getString(R.string.com_pioneer));
        }
        if (cursor.getInt(posColumn) == 3) {
            result.append(" \u2022 ")
                .append(c
                    .getString(R.string.com_spiritual_minister));
        }
    }

    public void setFilter(String newSortOrder, int sortOption,
        String itemToSave, long groupId, int position) {
        boolean reload;

        // buildAdapter picks columns from isPastOrUnassigned and isPastTalk, so the adapter is
        // rebuilt only when the new group falls on the other side of either test or the sort order
        // changes. sortOrder must be non-null for equals.
        reload = isPastOrUnassigned(this.groupId) != isPastOrUnassigned(groupId);
        reload |= isPastTalk(this.groupId) != isPastTalk(groupId);
        this.groupId = groupId;
        this.sortOption = sortOption;
        if (!sortOrder.equals(newSortOrder)) {
            reload = true;
            sortOrder = newSortOrder;
            // The index value changes only together with the sort order. A group change alone
            // keeps the old one.
            indexValue = itemToSave;
        }
        itemPosition = position;
        if (reload) {
            reloadList();
        }
        // The loader restarts on every call, after any adapter rebuild, so new rows always arrive
        // at the adapter built for them.
        startLoaderFromState();
    }

    public void reloadList() {
        // Cached contact images are dropped before the rebuild. The new adapter then replaces the
        // old one in the list.
        listHelper.clearCache();
        adapter = createAdapter();
        bindAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Non-assignment lists for a specific talk get their own empty-list message.
        if (!assignment && talkId != 0) {
            setEmptyText(R.string.com_no_students_attended);
        }
    }

    @Override
    public void restoreExtraState(Bundle savedInstanceState) {
        // Reads back every key written by saveExtraState. filter is rebuilt from the date fields
        // that DateValue.writeToBundle stored.
        sortOption = savedInstanceState.getInt(SORT_OPTION_KEY);
        itemPosition = savedInstanceState.getInt(ITEM_KEY);

        talkId = savedInstanceState.getLong("idTalk");
        assignment = savedInstanceState
            .getBoolean("Assignment");
        selectOption = selectOptionFromCode(savedInstanceState
            .getInt("SelectOption"));
        studentId = savedInstanceState.getLong("idStudent");
        studentName = savedInstanceState
            .getString("StudentName");
        filter = new DateValue(savedInstanceState);
    }

    @Override
    public void onListReady() {

        // The header row is added once, and only in symposium mode with a student name; the
        // symposiumHeaderText check keeps later calls from adding another. When a filter date is set, it
        // is joined to the name with a bullet.
        switch (selectOption) {
        case symposium:
            if (!StringUtils.isEmpty(studentName)) {
                if (symposiumHeaderText == null) {
                    LayoutInflater inflater;

                    inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View headerRowView = inflater
                        .inflate(
                            R.layout.com_header_list,
                            null);
                    symposiumHeaderText = (TextView) headerRowView
                        .findViewById(R.id.txtHeader);
                    addHeader(headerRowView);

                    String text;

                    text = studentName;
                    if (filter != null && !filter.isUnset()) {
                        text = StringUtils.joinWithBullet(
                            text,
                            filter.getFormattedDate(context));
                    }
                    symposiumHeaderText.setText(text);

                }
            }
            break;
        default:
        }

        // A new adapter is built from the current fields on each call, and the loader is then
        // initialised with the state bundle that SpeakerLoader reads.
        adapter = createAdapter();

        bindAdapter(adapter);
        initLoader(createStateBundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image loader must exist before onListReady or reloadList, because createAdapter
        // hands it to every binder.
        fastScroll = true;
        listHelper = new ImageLoader(context);
    }

    @Override
    public void saveExtraState(Bundle outState) {
        outState.putInt(SORT_OPTION_KEY, sortOption);
        outState.putInt(ITEM_KEY, itemPosition);

        outState.putLong("idTalk", talkId);
        outState.putBoolean("Assignment",
            assignment);
        // The mode is stored as its ordinal and decoded by selectOptionFromCode on restore.
        outState.putInt("SelectOption",
            selectOption.ordinal());
        outState.putLong("idStudent", studentId);
        outState.putString("StudentName",
            studentName);
        if (filter != null) {
            filter.writeToBundle(outState);
        }
    }

    /**
     * Stores the mode without rebuilding or reloading. The stored values take effect at the next
     * onListReady or reloadList and loader start.
     */
    public void setSpeakerOptions(String newSortOrder, int sortOption,
        String itemToSave, long groupId, int position,
        boolean multiSelection,
        boolean hasStatusFilter,
        ListMode selectOption) {
        this.sortOrder = newSortOrder;
        this.sortOption = sortOption;
        this.indexValue = itemToSave;
        this.groupId = groupId;
        this.itemPosition = position;
        this.multiSelection = multiSelection;
        this.hasStatusFilter = hasStatusFilter;
        this.selectOption = selectOption;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listHelper.clearCache();
    }

    /**
     * A talk filter always uses group -2 and plain mode. Like setSpeakerOptions, it applies only
     * on the next adapter build and loader start.
     */
    public void setTalkFilter(String newSortOrder, int sortOption,
        String itemToSave, boolean assignment,
        long talkId) {
        this.sortOrder = newSortOrder;
        this.sortOption = sortOption;
        this.indexValue = itemToSave;
        this.groupId = -2L;
        this.assignment = assignment;
        this.talkId = talkId;
        this.selectOption = ListMode.none;
    }

    /**
     * The student name feeds the symposium header. The id reaches queryOtherStudents through the
     * loader bundle.
     */
    public void setStudentFilter(long studentId,
        String studentName, DateValue selectedDate) {
        this.studentId = studentId;
        this.studentName = studentName;
        filter = selectedDate;
    }

    /**
     * An unset date is replaced by the current moment, so visiting mode always has a reference
     * date. selectedDate itself must not be null.
     */
    public void setAssignmentFilter(DateValue selectedDate) {
        filter = selectedDate;
        if (selectedDate.isUnset()) {
            filter = DateUtil.now();
        }
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(
        int id, Bundle args) {
        // The loader id is ignored; all query parameters come from the argument bundle.
        return new SpeakerLoader(context, args);
    }

    public static final class SpeakerLoader
        extends androidx.loader.content.CursorLoader {
        private final String sortOrder;
        private final String searchQuery;
        private final Context context;
        private final int itemKey;

        private final long studentId;

        private final int sortOption;

        private final DateValue filter;
        private final long groupId;
        /**
         * talkId and assignment are not final because loadInBackground can overwrite them from a
         * talk-encoding groupId.
         */
        private long talkId;
        private boolean assignment;

        private final ListMode selectOption;

        public SpeakerLoader(Context context,
            Bundle args) {
            super(context);

            this.context = context;
            // The loader needs every key read here in the bundle. Missing numeric keys read as 0
            // and a missing SelectOption gives ListMode.none.
            sortOrder = args.getString(SORT_KEY);
            searchQuery = args
                .getString(SEARCH_KEY);
            groupId = args.getLong(GROUP_ID_KEY);
            itemKey = args.getInt(ITEM_KEY);
            sortOption = args.getInt(SORT_OPTION_KEY);
            talkId = args.getLong("idTalk");
            assignment = args
                .getBoolean("Assignment");

            selectOption = selectOptionFromCode(args
                .getInt("SelectOption"));
            studentId = args.getLong("idStudent");
            filter = new DateValue(args);
        }

        @Override
        public Cursor loadInBackground() {
            final MeetingScheduleDatabase database;
            Cursor cursor = null;

            database = new MeetingScheduleDatabase(context, true);

            try {
                database.withDefaultLimit();
                // The first matching case picks the query: assignment mode wins over every list
                // mode, then speakers for a past talk, then symposium, visiting, the weekly group
                // list when talkId is 0, and finally speakers for the given talk.
                if (isPastTalk(groupId)) {
                    talkId = groupId / MeetingScheduleUtil.groupIdFactor;
                    assignment = false;
                }
                if (assignment) {
                    cursor = database.queryStudentsForAssignment(sortOrder,
                        talkId);
                } else if (selectOption == ListMode.speaker
                    && isPastTalk(groupId)) {
                    cursor = database.querySpeakersForTalk(sortOrder,
                        talkId, false);
                } else if (selectOption == ListMode.symposium) {
                    cursor = database.queryOtherStudents(sortOrder,
                        searchQuery, groupId, itemKey,
                        sortOption, studentId);
                } else if (selectOption == ListMode.visiting) {
                    cursor = database.queryStudentsWithNeighbourAssignments(sortOrder,
                        searchQuery, filter, talkId);
                } else if (talkId == 0) {
                    cursor = database.queryAssignmentsForWeek(sortOrder,
                        searchQuery, groupId, itemKey,
                        sortOption, false, false);
                } else {
                    cursor = database.querySpeakersForTalk(sortOrder,
                        talkId, false);
                }
                // Grouped sorts get the HeaderCountingCursor wrapper that the header adapter
                // expects. Otherwise getCount is called on the loader thread so the query runs
                // there rather than on the UI thread.
                if (cursor != null) {
                    if (SpeakerListActivity.isSpecialOption(sortOption,
                        talkId)) {
                        cursor = new HeaderCountingCursor(
                            cursor);
                    } else {
                        cursor.getCount();
                    }
                }
            } finally {
                database.close();
            }
            return cursor;
        }
    }

    public void setSearchText(String textToSearch) {
        // The loader restarts only when the text actually changes. searchQuery must be non-null
        // for equals.
        if (!searchQuery.equals(textToSearch)) {
            searchQuery = textToSearch;
            startLoaderFromState();
        }
    }

    public void startExport(FileUtils.ShareType shareType,
        int menuId, CharSequence title,
        CharSequence subject, String sharedText) {
        Thread thread = null;

        // Both talk menus use the hand-built workbook job. Every other menu uses the ColumnSet
        // export. The sort order goes in as tableName, the item position as orderBy and the shared
        // text as the search string.
        if (menuId == R.id.menu_export_talks
            || menuId == R.id.menu_share_talks) {
            // title and subject are cast to String, so they must be String instances and not
            // another CharSequence type.
            thread = new Thread(
                createExportTalksRunnable(shareType,
                    menuId, getActivity(),
                    (String) title,
                    (String) subject, sharedText,
                    sortOrder, groupId, itemPosition,
                    sortOption));
        } else {
            thread = new Thread(createExportRunnable(
                shareType, menuId, getActivity(),
                (String) title, (String) subject,
                sharedText, sortOrder, groupId, itemPosition,
                sortOption, assignment, talkId));
        }
        // A plain background thread runs the job. Progress and failures reach the user only
        // through the toast and reports inside the job.
        thread.start();
    }

    public void startLoaderFromState() {
        startLoader(false, createStateBundle());
    }

    public void setTalkIdFromBundle(Bundle args) {
        // The loader restarts only when the "_id" value differs from the current talk id.
        if (talkId != args.getLong("_id")) {
            talkId = args.getLong("_id");
            startLoaderFromState();
        }
    }

    public void applyFilter(String newSortOrder,
        int sortOption, String itemToSave) {
        // Resets to group -2 and position 0 through setFilter, so its reload rules and loader
        // restart apply.
        setFilter(newSortOrder, sortOption, itemToSave,
            -2L, 0);
    }
}
