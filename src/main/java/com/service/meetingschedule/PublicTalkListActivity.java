/*
 * Shows the list of public talks, filtered by a subject group picked in an action-bar spinner and
 * sorted by one of four keys whose choice is saved in shared preferences. A background loader
 * fills the spinner from the subjects table, and changing the sort or group rebuilds the list
 * fragment's query. Intent extras pick the mode: plain browsing, single selection that returns the
 * tapped row, multi-selection that returns or shares the checked IDs, or assignment for a student.
 * On tablets a detail pane sits beside the list. The `extras` bundle holds the current row and is
 * set by a tap or the context menu before the open, edit, delete, disable and outline actions read
 * it.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import app.share.ShareHelper;
import app.share.StringUtils;
import app.ui.PdfFormFiller;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.AppUtils.GroupFilter;
import com.service.common.AppUtils.Refreshable;
import com.service.common.BaseActivity;
import com.service.common.CursorListFragment;
import com.service.common.DateUtil;
import com.service.common.DateUtil.DateValue;
import com.service.common.actionbar.ActionBarSpinnerAdapter;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.actionbar.GroupAdapter;
import com.service.common.actionbar.GroupAdapter.GroupItem;
import com.service.common.file.FileUtils;
import com.service.common.file.FileUtils.ShareType;
import com.service.common.file.FileUtils.StorageFile;
import com.service.meetingschedule.PublicTalkDetailActivity.PublicTalkDetailDelegate;
import com.service.meetingschedule.preferences.ExportPreference;
import com.service.meetingschedule.preferences.GeneralPreference;

import java.util.ArrayList;
import java.util.List;

public class PublicTalkListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<GroupFilter>>, Refreshable {

    // Ids of the sort sub-menu items
    private static final int MENU_SORT_NUMBER = 5;
    /**
     * Each sort id doubles as the sub-menu item id and as the value stored under "IdMenuSort", so
     * changing these numbers breaks saved preferences.
     */
    private static final int MENU_SORT_TITLE = 6;
    private static final int MENU_SORT_SUBJECT = 7;
    private static final int MENU_SORT_LAST = 8;

    /**
     * Built once per activity; it forwards search text to `listFragment`, so the fragment must
     * exist before the search view fires.
     */
    private final SearchQueryListener fragmentListener = new PublicTalkSearchQueryListener(this);
    /**
     * Null on phones and until the first row tap on a tablet; many methods branch on it to choose
     * between the pane and the plain list.
     */
    private PublicTalkDetailDelegate detailPane = null;
    private List<GroupFilter> loadedSubjects = null;
    /**
     * True when launched by `startMultiSelection` with request code 0: the check button then opens
     * the share/export menu instead of returning the checked IDs.
     */
    private boolean selectToShare = false;
    /**
     * Assignment mode; it also switches `getPreferences` to a separate store so its sort choice
     * does not overwrite the normal list's.
     */
    private boolean selectToAssign = false;
    private boolean hideButton = false;
    private LoaderManager.LoaderCallbacks<List<GroupFilter>> loaderCallbacks;
    /**
     * Extra spinner entry for the student passed in the intent; `onSubjectsLoaded` puts it first
     * in the loaded list.
     */
    private GroupFilter student;
    private ActionBarSpinnerAdapter selection;
    PublicTalkListFragment listFragment;
    private MeetingScheduleDatabase database;
    /**
     * Comma-separated IDs captured when the share/export dialog opens; the dialog's click handler
     * reads this field rather than the live selection.
     */
    private String checkedListIds;
    /**
     * Becomes RESULT_OK once a talk is deleted or disabled, so the caller learns the data changed;
     * it is saved across recreation.
     */
    private int resultCode = Activity.RESULT_CANCELED;
    private MenuItem sortMenuItem = null;
    private MenuItem sortNumberItem;
    private MenuItem sortTitleItem;
    private MenuItem sortSubjectItem;
    private MenuItem sortLastItem;
    /**
     * True means ascending. A chevron icon on the checked sort item marks descending.
     */
    private Boolean sortAscending = Boolean.TRUE;
    private int sortMenuId = MENU_SORT_NUMBER;
    /**
     * Remembers which export/share item started an S99 export, so a later permission grant with
     * request code 8501 can replay it.
     */
    private int pendingMenuAction;
	private int lastMenuId = -1;

    /**
     * Used by the context menu to decide which delete entry is offered.
     */
    private boolean isCurrentItemChecked() {
        // Returns false when no spinner item is selected, which makes the context menu offer
        // "disable" rather than "delete".
        final GroupFilter item = getSelectedItem();
        // The result goes to `populateContextMenu` as `removable`: true adds delete (id 12), false
        // adds disable (id 14).
        return item == null ? false : item.isDisabled();
    }

    /**
     * Adds the four sort entries to the inflated menu's sort sub-menu; the ids added here are the
     * ones `onOptionsItemSelected` routes to `applySortMenuItem`.
     */
    private void addSortMenuItems(Menu menu) {
        // Wires the search view first, so search works even when only the sort menu is shown.
        setupSearchView(menu, fragmentListener);
        sortMenuItem = menu.findItem(R.id.menu_sort);
        showMenuItem(sortMenuItem);
        final SubMenu subMenu = sortMenuItem.getSubMenu();
        sortNumberItem = subMenu.add(0, MENU_SORT_NUMBER, 1, R.string.com_number);
        sortTitleItem = subMenu.add(0, MENU_SORT_TITLE, 2, R.string.loc_title);
        sortSubjectItem = subMenu.add(0, MENU_SORT_SUBJECT, 3, R.string.loc_subject);
        sortLastItem = subMenu.add(0, MENU_SORT_LAST, 4, R.string.loc_lastTime);
        // Items must be checkable so `updateSortMenuIcons` can show the active key and
        // `applySortMenuItem` can read `isChecked`.
        sortNumberItem.setCheckable(true);
        sortTitleItem.setCheckable(true);
        sortSubjectItem.setCheckable(true);
        sortLastItem.setCheckable(true);
    }

    private void startMultiSelection(int requestCode) {
        startMultiSelection(this, requestCode);
    }

    /**
     * Launches a new copy of this activity in multi-selection mode. Request code 0 means "select
     * to share": no result is expected, so it uses `startActivity`. Any other code uses
     * `startActivityForResult`, and the check button then returns "ListIds" and "IdParent".
     */
    public static void startMultiSelection(Activity activity, int requestCode) {
        final Intent intent = new Intent(activity, PublicTalkListActivity.class);
        intent.putExtra("ForMultiSelection", true);
        if (requestCode == 0) {
            intent.putExtra("SelectToShare", true);
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private void showShareExportDialog(final List<GroupItem> items,
                                       DialogInterface.OnClickListener listener) {
        // Stored in a field because the dialog listener runs later and reads `checkedListIds`.
        checkedListIds = getCheckedIds();
        // With nothing checked, a toast is shown and no dialog opens.
        if (StringUtils.isEmpty(checkedListIds)) {
            ShareHelper.showShortToast(this, R.string.com_NoRecordSelected);
            return;
        }
        final int checkedCount = getCheckedCount();
        // Counts the comma-separated IDs. Example: "4,7,9" checked out of 20 rows gives a title
        // like "<subject><sep> 3 / 20".
        final int selectedCount = checkedListIds.split(",").length;
        final GroupAdapter adapter = new GroupAdapter(this, items);
        final StringBuilder titleBuilder = new StringBuilder(selection.getTitleText());
        titleBuilder.append(getString(R.string.com_sep)).append(" ").append(selectedCount)
                .append(" / ").append(checkedCount);
        new AlertDialog.Builder(this)
                .setTitle(titleBuilder.toString())
                .setAdapter(adapter, listener)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }


    private void openCurrentEditor() {
        // Opens the editor for the row held in `extras`; a tap or the context menu must have
        // filled it first.
        launchEditor(this.extras);
    }

    /**
     * Request code 1500 makes `onActivityResult` select the returned id and then close the detail
     * pane or reload the list.
     */
    private void launchEditor(final Bundle bundle) {
        MeetingScheduleUtil.openPublicTalkDetail(this,
                                                 bundle.getLong("_id"),
                                                 bundle.getInt("Number"),
                                                 bundle.getString("Title"),
                                                 1500);
    }

    /**
     * Deletes the talk whose "_id" is in `extras`. Errors are reported and give false, and the
     * database helper is closed on every path.
     */
    private boolean deleteCurrentPublicTalk() {
        final MeetingScheduleDatabase db = new MeetingScheduleDatabase(this, false);
        try {
            db.withDefaultLimit();
            return db.deletePublicTalk(this.extras.getLong("_id"));
        } catch (Exception e) {
            ShareHelper.reportActivityException(e, this);
            return false;
        } finally {
            db.closeHelper();
        }
    }

    /**
     * Builds the dialog shown by the multi-select check button in share mode. The first entry
     * carries no id, so only the share and export entries start an export of the checked IDs.
     */
    private void showExportMenu() {
        List<GroupItem> items = new ArrayList<>();
        items.add(new GroupItem(getString(R.string.com_excel_file)));
        items.add(new GroupItem(R.id.com_menu_share, getString(R.string.com_menu_share)));
        items.add(new GroupItem(R.id.com_menu_export, getString(R.string.com_menu_export)));
        showShareExportDialog(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (items.get(which).getId()) {
                    case R.id.com_menu_share:
                        startExportForIds(ShareType.Share, checkedListIds);
                        break;
                    case R.id.com_menu_export:
                        startExportForIds(ShareType.Export, checkedListIds);
                        break;
                }
            }
        });
    }

    /**
     * Asks for confirmation with the talk title; only a successful delete closes the pane or
     * reloads the list and hides the action-bar items.
     */
    private void confirmDeleteCurrent() {
        AppUtils.showOkDialog(this,
                getItemTitle(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (deleteCurrentPublicTalk()) {
                            finishDetailOrReturn();
                            hideActionBarItems();
                        }
                    }
                });
    }

    /**
     * Passes the id to the fragment as a pending item; the fragment applies it on its own reload.
     */
    private void selectListItem(long id) {
        CursorListFragment currentFragment = listFragment;
        if (currentFragment != null) {
            currentFragment.setPendingItem(id);
        }
    }

    private boolean removeCurrentFromGroup() {
        return removeFromGroup(this, extras);
    }

    /**
     * On the first tablet tap it creates and attaches the detail delegate, with tab 0 and its own
     * menu. Later taps only rebind the new row's arguments. The detail is refreshed only when
     * `showActionBarItems` reports true.
     */
    private void showDetail() {
        if (detailPane == null) {
            setTitleAndShowFab(R.string.loc_publictalk);
            detailPane = new PublicTalkDetailDelegate(this, getViewPager(), extras);
            detailPane.attach();
            // When the pane reports a different talk id, the list marks it as pending and reloads
            // so the highlighted row follows the pane.
            detailPane.setListener(getToolbar(), new OnIdSelectedListener() {
                @Override
                public void onIdSelected(long id) {
                    selectListItem(id);
                    reloadFragment();
                }
            });
            detailPane.selectTab(0);
            detailPane.bindArguments(extras);
            detailPane.setMenu(inflateMenu(R.menu.publictalk_detail));
        } else {
            detailPane.bindArguments(extras);
            detailPane.updateArguments(extras);
            if (showActionBarItems()) {
                detailPane.refreshDetail();
            }
        }
    }

    /**
     * Static so other screens can disable a talk from a bundle holding "_id". Unlike delete, a
     * failure shows an exception dialog in the given context. The helper is always closed.
     */
    public static boolean removeFromGroup(Context context, Bundle bundle) {
        final MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, false);
        try {
            db.withDefaultLimit();
            return db.disablePublicTalk(bundle.getLong("_id"));
        } catch (Exception e) {
            ShareHelper.showExceptionDialog(e, context);
            return false;
        } finally {
            db.closeHelper();
        }
    }

    /**
     * With a detail pane, the activity result is left untouched.
     */
    private void setResultIfNoDetail() {
        if (detailPane == null) {
            Intent intent = new Intent();
            setResult(resultCode, intent);
        }
    }

    private void confirmRemoveFromGroup() {
        AppUtils.showCancelDialog(this, getItemTitle(),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          if (removeCurrentFromGroup()) {
                                              finishDetailOrReturn();
                                              hideActionBarItems();
                                          }
                                      }
                                  });
    }

    /**
     * After a change: with a pane open, the pane is closed; without one, the list is reloaded and
     * RESULT_OK is recorded for the caller.
     */
    private void finishDetailOrReturn() {
        if (detailPane != null) {
            detailPane.closeDetail();
        } else {
            reloadFragment();
            resultCode = Activity.RESULT_OK;
            setResultIfNoDetail();
        }
    }

    private void openAssignDialog() {
        MeetingScheduleUtil.openPublicTalkEditor(this, extras, 1500);
    }

    /**
     * Fills a row's context menu and returns the row's bundle, which the activity stores as
     * `extras` for the handlers. It returns null, adding nothing, when no bundle can be read from
     * the menu info. Item ids 10, 11, 12, 14 and 17 must match the cases in
     * `onContextItemSelected`.
     */
    public static Bundle populateContextMenu(final Context context,
                                              final ContextMenu menu, final View v,
                                              final ContextMenu.ContextMenuInfo menuInfo,
                                              final boolean removable) {
        final Bundle bundle = MeetingScheduleUtil.loadTalkBundleFromMenu(menuInfo, context);
        if (bundle == null) {
            return null;
        }
        menu.setHeaderTitle(buildItemTitle(context, bundle));
        // Lower-cased so it reads naturally inside phrases such as "Open …" or "Edit …".
        final String itemName = context.getString(R.string.loc_publictalk).toLowerCase();
        menu.add(0, 10, 0, context.getString(R.string.com_menu_open, itemName));
        menu.add(0, 11, 0,
                 context.getString(R.string.com_menu_edit, itemName));
        if (removable) {
            menu.add(0, 12, 0,
                     context.getString(R.string.com_menu_delete, itemName));
        } else {
            menu.add(0, 14, 0,
                     context.getString(R.string.com_menu_disable, itemName));
        }
        menu.add(0, 17, 0, R.string.loc_outline_open);
        return bundle;
    }


    private GroupFilter getSelectedItem() {
        return selection.getSelectedItem();
    }

    /**
     * Clears every check and icon, then checks the chosen item. Only in descending order does it
     * get the chevron; `applySortMenuItem` reads that icon on the next tap to flip direction.
     */
    private void updateSortMenuIcons(MenuItem selectedItem) {
        sortNumberItem.setChecked(false);
        sortTitleItem.setChecked(false);
        sortSubjectItem.setChecked(false);
        sortLastItem.setChecked(false);
        selectedItem.setChecked(true);
        sortNumberItem.setIcon(null);
        sortTitleItem.setIcon(null);
        sortSubjectItem.setIcon(null);
        sortLastItem.setIcon(null);
        if (!sortAscending) {
            selectedItem.setIcon(R.drawable.com_ic_chevron_up);
        }
    }

    /**
     * Called on the main thread when the subject loader finishes. The student entry is inserted at
     * index 0 of the loaded list, so it comes first in the spinner. Failures are reported and do
     * not crash the activity.
     */
    private void onSubjectsLoaded(List<GroupFilter> data) {
        try {
            this.loadedSubjects = data;
            if (student != null) {
                data.add(0, student);
            }
            selection.setTitleAndItems(getString(R.string.loc_publictalk_plural), this.loadedSubjects);
        } catch (Exception e) {
            ShareHelper.reportActivityException(e, this);
        }
    }

    /**
     * Null when no fragment is attached, which `showShareExportDialog` treats as "nothing
     * selected".
     */
    private String getCheckedIds() {
        final CursorListFragment currentFragment = listFragment;
        if (currentFragment != null) {
            return currentFragment.getSelectionString();
        }
        return null;
    }

    private int getCheckedCount() {
        final CursorListFragment currentFragment = listFragment;
        if (currentFragment != null) {
            return currentFragment.getItemCount();
        }
        return 0;
    }

    /**
     * Builds the S99 export job, run on a new thread by `runInBackground`. It first checks storage
     * permission with request code 8501; if that fails it returns, and the grant later reruns the
     * stored menu action. Otherwise it fills the S99 PDF template, writes the year headings and
     * each assignment date into cells found by the resolver, then shares or exports the file. The
     * database cursor and helper are closed in `finally`.
     */
    private static Runnable buildExportRunnable(final ShareType shareType, final Activity host) {
        return new Runnable() {
            @Override
            public void run() {
                final StorageFile exportFile = ExportPreference.GetExportS99Folder(host);
                if (!exportFile.checkPermission(host, 8501)) {
                    return;
                }
                ShareHelper.showShortToast(host, R.string.com_newFile);
                final PdfFormFiller formHelper = new PdfFormFiller(host);
                final MeetingScheduleDatabase db = new MeetingScheduleDatabase(host, true);
                Cursor cursor = null;
                try {
                    StorageFile templateStream = ExportPreference.GetS99File(host);
                    // Export assignments from three years back to two years ahead
                    final DateValue dateNow = DateUtil.now();
                    // Six years in all. For a current year N, the range is N-3 to N+2 and the
                    // suffix is "S99_(N-3)-(N+2)".
                    final int firstYear = dateNow.year - 3;
                    final int lastYear = dateNow.year + 2;
                    String fileNameSuffix = "S99_" + firstYear + "-" + lastYear;
                    // Everything else runs only when the template was copied to the output;
                    // otherwise nothing is filled or shared.
                    if (formHelper.fillToOutput(templateStream, true, exportFile, fileNameSuffix)) {
                        final ScheduleDateResolver resolver = new ScheduleDateResolver(host, formHelper);
                        // When the resolver does not recognise the form's layout, nothing is
                        // written and no file is shared.
                        if (!resolver.isUnrecognized()) {
                            // Write years to form
                            float fontSize = AppUtils.parseFloat(PreferenceManager.getDefaultSharedPreferences(host).
                                    getString("prefExportS99ConfSizeReports", host.getString(R.string.DefaultS99SizeReports)));
                            int counter = 0;
                            // The counter runs 0..5 and wraps, so the year fields are filled in
                            // groups of six: firstYear, firstYear+1, …, firstYear+5, then
                            // firstYear again for the next group.
                            for (CharSequence name : host.getResources().getTextArray(R.array.s99_Years)) {
                                formHelper.setIntField(name.toString(), firstYear + counter, fontSize);
                                counter = counter == 5 ? 0 : counter + 1;
                            }
                            db.withDefaultLimit();
                            cursor = db.getAssignmentsByYearRange(firstYear, lastYear);
                            if (cursor != null && cursor.moveToFirst()) {
                                int yearCol = cursor.getColumnIndex("Year");
                                int monthCol = cursor.getColumnIndex("Month");
                                int dayCol = cursor.getColumnIndex("Day");
                                int numberCol = cursor.getColumnIndex("Number");
                                do {
                                    DateValue date = new DateValue(cursor, yearCol, monthCol, dayCol);
                                    String cell = resolver
                                            .getScheduleDate(date.year - firstYear, cursor.getInt(numberCol));
                                    formHelper.setTextField(cell, date.getFormattedDate(host), fontSize);
                                } while (cursor.moveToNext());
                            }

                            // The form streams are released before sharing so the output file is
                            // complete when handed on.
                            formHelper.releaseStreams();
                            FileUtils.shareFileSimple(shareType, exportFile.getOutputUri(),
                                                      host, host.getString(R.string.loc_prefExportS99Title),
                                                      host.getString(R.string.loc_S99),
                                                      MeetingScheduleUtil.encodeMonthDayOffset(dateNow),
                                                      R.drawable.ic_file_document_outline_white,
                                                      null, MeetingScheduleUtil.getMeetingsTitle(host));
                        }
                    }
                } catch (Exception e) {
                    ShareHelper.reportActivityException(e, host);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    db.closeHelper();
                }
                // Runs on every path, including early returns from the checks and after an
                // exception.
                formHelper.releaseStreams();
            }
        };
    }

    private String currentSortKey() {
        return buildSortQuery(sortMenuId, sortAscending);
    }

    /**
     * Builds the ORDER BY text for the public talk table. Number, title, subject and unknown ids
     * all end with Number as a tie-breaker. Subject also adds "GroupSort". Last-time sorts by the
     * "Last" date, then Number with the direction flag inverted, and gets no trailing Number term.
     * Example: MENU_SORT_TITLE gives Title, then Number.
     */
    public static String buildSortQuery(int sortMenuId, boolean sortAscending) {
        boolean addNumberSort = false;
        final DatabaseAdapter.SortOrder order =
                new DatabaseAdapter.SortOrder("publictalks", sortAscending);
        switch (sortMenuId) {
            case MENU_SORT_NUMBER:
                addNumberSort = true;
                break;
            case MENU_SORT_TITLE:
                order.addTerm("Title");
                addNumberSort = true;
                break;
            case MENU_SORT_SUBJECT:
                order.addTerm("Subject");
                order.addTermDesc(null, "GroupSort", true);
                addNumberSort = true;
                break;
            case MENU_SORT_LAST:
                order.addDateTerm(null, "Last");
                order.addTermDesc(null, "Number", !sortAscending);
                break;
            default:
                addNumberSort = true;
                break;
        }
        if (addNumberSort) {
            order.addTermWith(null, "Number");
        }
        return order.toString();
    }

    private void openGroups() {
        GeneralPreference.OpenListPublicTalkSubject(getDatabase(), this);
    }

	/**
	 * Records the action first, so a permission prompt raised by the S99 job can be replayed from
	 * `onRequestPermissionsResult`. S99 items run the PDF job on a background thread; Excel items
	 * go to the fragment's query export.
	 */
	private void handleExportShareMenu(final int itemId){
		this.pendingMenuAction = itemId;
		switch (itemId){
			case R.id.menu_share_s99:
				runInBackground(ShareType.Share);
				break;
			case R.id.menu_share_excel:
				startExportOrShare(ShareType.Share);
				break;
			case R.id.menu_export_s99:
				runInBackground(ShareType.Export);
				break;
			case R.id.menu_export_excel:
				startExportOrShare(ShareType.Export);
				break;
		}
	}

    /**
     * Start export of the list shown for the current selection.
     *
     * @param shareType type of operation
     */
    private void startExportOrShare(ShareType shareType) {
        // Passes the spinner's subtitle and no ID list, so the fragment exports what the current
        // filter shows.
        this.listFragment.runQuery(shareType, selection.getSubtitleText(), null);
    }

    /**
     * Start export with given list item(s).
     *
     * @param shareType type of operation
     * @param listIds   comma-separated IDs of the checked items
     */
    private void startExportForIds(ShareType shareType, String listIds) {
        // No title is passed; the ID list limits the export to the checked rows.
        this.listFragment.runQuery(shareType, null, listIds);
    }

    private void runInBackground(final ShareType shareType) {
        Thread exportThread = new Thread(buildExportRunnable(shareType, this));
        exportThread.start();
    }

    private void reloadFragment() {
        final PublicTalkListFragment currentFragment = listFragment;
        if (currentFragment != null) {
            currentFragment.refresh();
        }
    }

    /**
     * Any running load is destroyed before the restart, and `forceLoad` starts loading at once.
     */
    private void restartLoader() {
        final LoaderManager loaderManager = getSupportLoaderManager();
        if (loaderManager.hasRunningLoaders()) {
            loaderManager.destroyLoader(0);
        }
        loaderManager.restartLoader(0, null, this.loaderCallbacks).forceLoad();
    }

    /**
     * Reapplies the sort text, sort id, sort column and selected group to the fragment. It runs on
     * a sort change, after a spinner change not made by the user, and after request code 0
     * results.
     */
    private void refreshList() {
        final PublicTalkListFragment currentFragment = listFragment;
        if (currentFragment != null) {
            currentFragment.setQueryWithGroup(currentSortKey(), sortMenuId, getSortColumn(), selection.getSelectedId());
        }
    }

    /**
     * Hands the tapped row's full bundle back to the caller in single-selection mode and closes.
     */
    private void returnSelectionResult() {
        Intent intent = new Intent();
        intent.putExtras(this.extras);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Tapping an unchecked key sorts ascending. Tapping the checked key flips direction: no icon
     * (ascending) gives descending, and an icon gives ascending again. Example: Title is checked
     * and ascending; a tap sets descending and `updateSortMenuIcons` adds the chevron. The choice
     * is saved under "IdMenuSort" and "sortASC" before the icons are updated.
     */
    private void applySortMenuItem(MenuItem item) {
        sortAscending = item.getIcon() != null || (!item.isChecked());
        sortMenuId = item.getItemId();
        refreshList();
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("IdMenuSort", sortMenuId);
        editor.putBoolean("sortASC", sortAscending);
        editor.apply();
        updateSortMenuIcons(item);
    }

    private String getSortColumn() {
        return sortColumnName(sortMenuId);
    }

    /**
     * Maps a sort id to its single column name; last-time and unknown ids return null.
     */
    public static String sortColumnName(int sortMenuId){
        switch (sortMenuId) {
            case MENU_SORT_TITLE:
                return "Title";
            case MENU_SORT_NUMBER:
                return "Number";
            case MENU_SORT_SUBJECT:
                return "Subject";
            default:
                return null;
        }
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(
                selectToAssign ? "publictalksAssign" : "publictalks", Context.MODE_PRIVATE);
    }

    private String getItemTitle() {
        return buildItemTitle(this, this.extras);
    }

    /**
     * Example: talk number 12 gives the localised "public talk" word followed by "12".
     */
    public static String buildItemTitle(Context context, Bundle bundle) {
        return StringUtils.joinSpaced(context.getString(R.string.loc_publictalk),
                                      String.valueOf(bundle.getInt("Number")));
    }

    /**
     * Opened lazily and kept for the activity's life; `onDestroy` closes it and clears the field.
     */
    private MeetingScheduleDatabase getDatabase() {
        if (this.database == null) {
            this.database = new MeetingScheduleDatabase(this, false);
            this.database.withDefaultLimit();
        }
        return this.database;
    }

    /**
     * True only under subject sort with the spinner on id 0.
     */
    public static boolean isSubjectUnassigned(int sortMenuId, long selectedSubjectId) {
        return sortMenuId == MENU_SORT_SUBJECT && selectedSubjectId == 0L;
    }

    @Override
    public Loader<List<GroupFilter>> onCreateLoader(int id, Bundle args) {
        return new SubjectLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<List<GroupFilter>> loader,
                               List<GroupFilter> data) {
        // Only loader id 0 exists; results are routed by id so another loader would not overwrite
        // the spinner.
        if (loader.getId() == 0) {
            onSubjectsLoaded(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<GroupFilter>> loader) {
        // Empties the spinner when the loader's data is released.
        selection.clear();
    }

    @Override
    public void onItemClickWithPosition(Cursor cursor, View view, int position, boolean remembered) {
        final PublicTalkDetailDelegate currentDetailPane = this.detailPane;
        if (currentDetailPane != null) {
            currentDetailPane.onSelectionChanged(cursor, remembered);
        }
    }

    /**
     * On tablets a tap always shows the row in the detail pane, even in multi-selection. On phones
     * in multi-selection the activity does nothing. Otherwise the row's bundle becomes `extras`
     * and is either returned to the caller or opened in the editor.
     */
    @Override
    public void onCursorItemClick(Cursor cursor, View view, int position, boolean remembered) {
        if (isTablet()) {
            extras = AppUtils.readBundle(cursor);
            showDetail();
            return;
        }
        if (forMultiSelection) {
            return;
        }
        extras = AppUtils.readBundle(cursor);
        if (forSelection) {
            returnSelectionResult();
        } else {
            openCurrentEditor();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PublicTalkDetailDelegate currentDetailPane = this.detailPane;
        // The detail pane handles its own request codes first; if it consumes the result, nothing
        // else runs.
        if (currentDetailPane != null &&
                currentDetailPane.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // A child screen asked for a restart: the result is passed on, and this activity finishes
        // and relaunches with its original intent.
        if (data != null && data.getBooleanExtra("RESTART_ACTIVITY", false)) {
            Intent intent = getIntent();
            setResult(resultCode, data);
            finish();
            startActivity(intent);
        } else {
            // Request code 0 results always refresh the list and close the pane, whatever the
            // result code.
            final boolean forIntentResult = requestCode == 0;
            if (forIntentResult) {
                refreshList();
                finishDetailOrReturn();
            }
            if (resultCode == RESULT_OK) {
                // For request code 1500 the returned id is marked so the list highlights it after
                // the reload.
                final long id = getIdExtra(data);
                switch (requestCode) {
                    case 1500:
                        selectListItem(id);
                        finishDetailOrReturn();
                        break;
					case MeetingScheduleUtil.SUBJECT_TALKS_REQUEST_CODE:
						MeetingScheduleUtil.handleListResult(requestCode, resultCode, data, this);
						reloadFragment();
						break;
                }
            }
        }
    }

    /**
     * Static so it holds no reference to the activity. It loads the "publictalks_subjects" name
     * list off the main thread and closes the database even when the query throws.
     */
    private static final class SubjectLoader extends AsyncTaskLoader<List<GroupFilter>> {
        private Context context;

        public SubjectLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
        }

        @Override
        public List<GroupFilter> loadInBackground() {
            MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);
            try {
                db.withDefaultLimit();
                return db.buildNameListDefault("publictalks_subjects", false);
            } finally {
                db.closeHelper();
            }
        }
    }

    @Override
    public void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        // Only the detail pane adds items here; without it this menu stays empty.
        if (this.detailPane != null) {
            this.detailPane.addContextMenuItems(menu, v, info);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        // Multi-selection gets no row context menu, so `extras` is left unchanged there.
        if (!forMultiSelection) {
            this.extras = populateContextMenu(this, menu, view, info, isCurrentItemChecked());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The detail pane gets first chance at the item. The cases below use `extras`, which
        // `onCreateItemContextMenu` set for the long-pressed row.
        if (this.detailPane == null || !this.detailPane.handleContextItem(item)) {
            switch (item.getItemId()) {
                case 10:
                    openCurrentEditor();
                    break;
                case 11:
                    openAssignDialog();
                    break;
                case 12:
                    confirmDeleteCurrent();
                    break;
                case 14:
                    confirmRemoveFromGroup();
                    break;
                case 17:
                    PublicTalkDetailDelegate.openForNumber(this, extras.getInt("Number"));
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Intent flags are read before `super.onCreate`, so mode and sort defaults are in place
        // before the base class sets up the layout.
        Bundle intentBundle = getIntent().getExtras();
        if (intentBundle != null) {
            this.selectToShare = intentBundle.getBoolean("SelectToShare", false);
            this.selectToAssign = intentBundle.getBoolean("SelectToAssign", false);
            this.hideButton = intentBundle.getBoolean(AssignmentListFragment2.forInvitationKey, false);
            if (this.selectToAssign) {
                // Assignment mode defaults to last-time ascending. Values saved in the assign
                // preference store override this below.
                this.sortMenuId = MENU_SORT_LAST;
                this.sortAscending = Boolean.TRUE;
                long idStudent = intentBundle.getLong("idStudent", 0L);
                if (idStudent != 0) {
                    // The student id is scaled by `groupIdFactor` to form the spinner entry's id.
                    this.student = new GroupFilter(idStudent * MeetingScheduleUtil.groupIdFactor,
                                                  intentBundle.getString("StudentName", ""));
                }
            }
        }

        super.onCreate(savedInstanceState);
        setupLayout(R.layout.publictalk_activity, R.layout.publictalk_activity_twopanes,
                    R.string.loc_publictalk_plural, false);
        selection = new ActionBarSpinnerAdapter(this, "publictalks");
        selection.setSelectionListener(new ActionBarSpinnerAdapter.SelectionListener() {
            @Override
            public void onSelected(int position, long id, boolean byUserAction) {
                // Refreshes only for changes not made by the user.
                if (!byUserAction) {
                    refreshList();
                }
            }
        });
        SharedPreferences preferences = getPreferences();
        this.sortMenuId = preferences.getInt("IdMenuSort", sortMenuId);
        this.sortAscending = preferences.getBoolean("sortASC", sortAscending);
        long defaultGroupId = 0;
        // Without a student, the spinner's default group is used. With one, the student's id is
        // saved as the selection so the list opens filtered to that student.
        if (this.student == null) {
            defaultGroupId = selection.getDefaultId();
        } else {
            defaultGroupId = this.student.id;
            selection.saveSelectedId(defaultGroupId);
        }
        this.listFragment = (PublicTalkListFragment) getCurrentFragment();
        // The fragment gets the initial sort and group before the loader runs, so the first query
        // does not wait for the spinner data.
        this.listFragment.setFilterParams(currentSortKey(), sortMenuId, getSortColumn(), defaultGroupId, forMultiSelection);
        setupSecondaryFab();
        if (forMultiSelection) {
            secondaryFab.setVisibility(View.GONE);
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabCheck);
            fab.setVisibility(View.VISIBLE);
            // Share mode opens the share/export menu. Otherwise the checked IDs and the caller's
            // "IdParent" are returned as RESULT_OK.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectToShare) {
                        showExportMenu();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("ListIds", getCheckedIds());
                        intent.putExtra("IdParent", getIntent().getLongExtra("IdParent", 0));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            });
        } else if (hideButton) {
            secondaryFab.setVisibility(View.GONE);
        } else {
            secondaryFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // `getSelectedItem` must return a group here, since its group id is read
                    // without a null check; request code 1500 routes the editor's result back.
                    MeetingScheduleUtil.openPublicTalkForGroup(PublicTalkListActivity.this,
                                                               getSelectedItem().getGroupId(),
                                                               1500);
                }
            });
        }
        this.loaderCallbacks = this;
        getSupportLoaderManager().initLoader(0, null, this.loaderCallbacks).forceLoad();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.publictalks_activity, menu);
        addSortMenuItems(menu);
        // Falls back to the number item when the saved id is not in the sub-menu.
        MenuItem item = sortMenuItem.getSubMenu().findItem(sortMenuId);
        updateSortMenuIcons(item == null ? sortNumberItem : item);
        boolean forAllGroups = true;
        // Selection mode shows Cancel and hides group management, share, export and multi-select.
        if (forSelection) {
            // Selection mode
            menu.findItem(R.id.com_menu_cancel).setVisible(true);
            menu.findItem(R.id.menu_groups).setVisible(false);
            forAllGroups = false;
        }
        // Adjust menu for multi selection mode
        if (forMultiSelection) {
            menu.findItem(R.id.com_menu_selectAll).setVisible(true);
            menu.findItem(R.id.com_menu_unselectAll).setVisible(true);
        }
        if (!forAllGroups) {
            menu.findItem(R.id.com_menu_share).setVisible(false);
            menu.findItem(R.id.com_menu_export).setVisible(false);
            menu.findItem(R.id.menu_select).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The subject loader is destroyed so it cannot deliver into a destroyed activity.
        getSupportLoaderManager().destroyLoader(0);
        if (selection != null) {
            selection.clear();
        }
        if (this.database != null) {
            this.database.closeHelper();
            this.database = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware search key opens the search view only when the search item is visible;
        // otherwise the key goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && searchMenuItem.isVisible()) {
            androidx.core.view.MenuItemCompat.expandActionView(searchMenuItem);
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (this.detailPane != null) {
            // Any menu action clears the pane's pending flag, so a later permission grant goes to
            // the list export rather than to the pane.
            this.detailPane.hasPendingAction = false;
        }
        switch (item.getItemId()) {
            case R.id.menu_groups:
                openGroups();
                break;
            case R.id.menu_select:
                startMultiSelection(0);
                break;
            case R.id.com_menu_cancel:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.com_menu_selectAll:
                listFragment.checkAll();
                break;
            case R.id.com_menu_unselectAll:
                listFragment.uncheckAll();
                break;
            case MENU_SORT_NUMBER:
            case MENU_SORT_TITLE:
            case MENU_SORT_SUBJECT:
            case MENU_SORT_LAST:
                applySortMenuItem(item);
                break;
			case R.id.menu_export_excel:
			case R.id.menu_export_s99:
			case R.id.menu_share_excel:
			case R.id.menu_share_s99:
				handleExportShareMenu(item.getItemId());
				break;
			default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Only granted results act. 8460 means export and 8461 means share; each goes to the share
        // menu in share mode, to the detail pane if it has a pending action, or else to the list
        // export. 8501 replays the stored S99 menu action.
        if (AppUtils.checkPermissionResult(this, grantResults)) {
            switch (requestCode) {
                case 8460:
                    if (selectToShare) {
                        showExportMenu();
                    } else if (this.detailPane != null && this.detailPane.hasPendingAction) {
                        this.detailPane.startShare(ShareType.Export);
                    } else {
                        startExportOrShare(ShareType.Export);
                    }
                    break;
                case 8461:
                    if (selectToShare) {
                        showExportMenu();
                    } else if (this.detailPane != null && this.detailPane.hasPendingAction) {
                        this.detailPane.startShare(ShareType.Share);
                    } else {
                        startExportOrShare(ShareType.Share);
                    }
                    break;
				case 8501:
					handleExportShareMenu(this.pendingMenuAction);
					break;
			}
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The stored result code is reapplied so a delete or disable made before recreation still
        // reaches the caller.
        this.resultCode = savedInstanceState.getInt("ResultOk");
		this.lastMenuId = savedInstanceState.getInt("lastIdMenu");
		this.checkedListIds = savedInstanceState.getString("listIdsChecked");
        if (this.resultCode == Activity.RESULT_OK) {
            setResultIfNoDetail();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ResultOk", this.resultCode);
        outState.putString("listIdsChecked", this.checkedListIds);
        outState.putInt("lastIdMenu", this.lastMenuId);
    }

    @Override
    public void onRefresh() {
        // A refresh reloads the subject groups in the spinner rather than the list itself.
        restartLoader();
    }
}
