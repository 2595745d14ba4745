/*
 * Lists special-event weeks in a SpecialWeekFragment, filtered by a navigator group and a year,
 * and offers search, sorting, export/share, add, edit and delete. The navigator selection and
 * yearSelection together drive updateNavigation, which sets the subtitle and passes group and year
 * to the fragment; year stepping, edits and deletions rerun it through reloadNavigation. The sort
 * choice (menu id 6 or 7 plus direction) is kept in the "specialEvents" preferences and turned
 * into a sort string by buildSortKey. Adds and edits go to the detail screen under request code
 * 510. Any successful change sets RESULT_OK for this activity's caller, and that code is carried
 * across recreation.
 */
package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import app.share.ShareHelper;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.CursorListFragment;
import com.service.common.DateUtil;
import com.service.common.actionbar.ActionBarSpinnerAdapter;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.file.FileUtils;
import com.service.common.security.DataResetActivity;

import java.util.ArrayList;
import java.util.List;

public class SpecialEventsListActivity extends DataResetActivity implements CursorListFragment.ItemCallbacks {
    /**
     * Starts as cancelled and only ever raised to OK; it is saved under "ResultOk" and reapplied
     * after restore.
     */
    private int resultCode = Activity.RESULT_CANCELED;
    private SearchView searchView;
    private Boolean sortAscending = false;
    private MenuItem eventNextItem;
    private MenuItem eventPreviousItem;
    /**
     * 6 sorts by date first, 7 by week type first; these ids match the sort submenu entries added
     * in onCreateOptionsMenu.
     */
    private int sortMenuId = 6;
    /**
     * Despite their names, these two fields hold the date (6) and event (7) sort entries, not two
     * directions.
     */
    private MenuItem eventSortItemASC;
    private MenuItem eventSortItemDESC;
    private ActionBarSpinnerAdapter navigator;
    private List<AppUtils.GroupFilter> navigatorSelections;
    private SpecialWeekFragment listFragment;
    /**
     * Row last clicked or long-pressed; buildTitle, deleteRecord and openEditEvent all read it.
     */
    private Bundle selectedEventBundle;
    /**
     * Year used by the "all" group; it is restored from the "Year" key in onCreate or starts at
     * now.
     */
    private DateUtil.DateValue yearSelection;

    private final SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {
        private void applyFilterState(String queryText) {
            if (listFragment != null) listFragment.setSearchText(queryText);
        }

        @Override
        public boolean onQueryTextChange(String queryText) {
            applyFilterState(queryText);
            // Returning false leaves the default handling in place, while submit returns true to
            // consume the event and also drops focus from the field.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String queryText) {
            applyFilterState(queryText);
            searchView.clearFocus();
            return true;
        }
    };

    private void applySortOrder(String sortOrder) {
        if (listFragment != null) listFragment.setSortOrder(sortOrder);
    }

    /**
     * Switches sort column and direction, refilters the fragment, stores both values and updates
     * the checkmarks.
     */
    private void applySort(MenuItem item) {
        // The chevron icon exists only on the checked entry when descending, so tapping the
        // checked ascending entry gives false (descending), tapping it again while it shows the
        // icon gives true, and tapping the unchecked entry always starts ascending.
        sortAscending = item.getIcon() != null || !item.isChecked();
        sortMenuId = item.getItemId();
        applySortOrder(buildSortKey());
        SharedPreferences preferences = getSharedPreferences("specialEvents", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("IdMenuSort", sortMenuId);
        editor.putBoolean("sortASC", sortAscending);
        editor.apply();
        // Runs after sortAscending is updated so the icon reflects the new direction for the next
        // tap.
        checkSortItem(item);
    }

    private String buildTitle() {
        return new DateUtil.DateValue(selectedEventBundle).getFormattedDate(this);
    }

    /**
     * The ids -2, 1, 2 and 5 are the groups getNavTitle switches on, and getNavTitle also reads
     * these entries by list index, so their order matters; the parameter only picks the initial
     * subtitle.
     */
    private void setupNavigation(long yearFilter) {
        navigatorSelections = new ArrayList<>();
        navigatorSelections.add(new AppUtils.GroupFilter(-2, getString(R.string.com_all)));
        navigatorSelections.add(new AppUtils.GroupFilter(1, getString(R.string.loc_event_CircuitOverseerVisit_short), true));
        navigatorSelections.add(new AppUtils.GroupFilter(2, getString(R.string.loc_event_Memorial)));
        navigatorSelections.add(new AppUtils.GroupFilter(5, getString(R.string.loc_event_AssembliesConventions)));

        navigator.setTitlesAndItems(getString(R.string.loc_SpecialEvents_plural), getNavTitle(yearFilter), navigatorSelections);
    }

    /**
     * Sets the result immediately, so whatever code is current is in place whenever the activity
     * finishes.
     */
    private void sendResultCode() {
        Intent returnIntent = new Intent();
        setResult(resultCode, returnIntent);
    }

    private void setResultOk() {
        resultCode = Activity.RESULT_OK;
        sendResultCode();
    }

    private void checkSortItem(MenuItem sortingItem) {
        eventSortItemASC.setChecked(false);
        eventSortItemDESC.setChecked(false);
        sortingItem.setChecked(true);
        eventSortItemASC.setIcon(null);
        eventSortItemDESC.setIcon(null);
        // This icon marks a descending sort and is what applySort reads on the next tap.
        if (!sortAscending) sortingItem.setIcon(R.drawable.com_ic_chevron_up);
    }

    private boolean deleteRecord() {
        MeetingScheduleDatabase database = new MeetingScheduleDatabase(this, false);
        try {
            database.withDefaultLimit();
            return database.deleteSpecialWeek(selectedEventBundle.getLong("_id"));
        } catch (Exception ex) {
            ShareHelper.reportActivityException(ex, this);
            return false;
        } finally {
            database.closeHelper();
        }
    }

    private void confirmDelete() {
        AppUtils.showOkDialog(this, buildTitle(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After a delete, the navigation is reapplied, the cursor is reloaded explicitly
                // and the caller is told that data changed.
                if (deleteRecord()) {
                    reloadNavigation();
                    listFragment.reloadCursor();
                    setResultOk();
                }
            }
        });
    }

    /**
     * Maps a group id to its subtitle through the list built in setupNavigation, so group 5 reads
     * index 3 and group 1 reads index 1. The "all" id -2 and any unknown id show the selected year
     * number instead.
     */
    private CharSequence getNavTitle(long group) {
        switch ((int) group) {
            case 5:
                return navigatorSelections.get(3).toString();
            case 1:
                return navigatorSelections.get(1).toString();
            case 2:
                return navigatorSelections.get(2).toString();
            case -2:
            default:
                return String.valueOf(yearSelection.year);
        }
    }

    private String buildSortKey() {
        // Sort on "specialweeks" in the chosen direction. Id 7 orders by week type before the
        // default terms; 6 and any other id put the default terms first and week type second.
        DatabaseAdapter.SortOrder sortOrder = new DatabaseAdapter.SortOrder("specialweeks", sortAscending);
        switch (sortMenuId) {
            case 7:
                sortOrder.addTerm("WeekType");
                sortOrder.addDefault();
                break;
            case 6:
            default:
                sortOrder.addDefault();
                sortOrder.addTerm("WeekType");
                break;
        }
        return sortOrder.toString();
    }

    private void moveNext() {
        // yearSelection is passed to DateUtil and not reassigned, and reloadNavigation then pushes
        // the new year to the subtitle and the fragment.
        DateUtil.stepForward(yearSelection, 4);
        reloadNavigation();
    }

    private void movePrevious() {
        DateUtil.stepBackward(yearSelection, 4);
        reloadNavigation();
    }

    private void performAction(FileUtils.ShareType shareType) {
        if (listFragment != null)
            listFragment.runInBackground(shareType, navigator.getSubtitleText().toString());
    }

    private void reloadNavigation() {
        // Reapplies the current navigator id, so the fragment picks up a changed year or changed
        // data without a new selection.
        updateNavigation(navigator.getSelectedId());
    }

    private void updateNavigation(long group) {
        navigator.setSubtitle(getNavTitle(group));
        if (listFragment != null) {
            listFragment.setGroup((int) group, yearSelection);
        }
    }

    public void openEditEvent() {
        // Request code 510 is the one onActivityResult reacts to.
        MeetingScheduleUtil.openSpecialEventEditor(this, selectedEventBundle, 510);
    }

    public void addEvent() {
        Intent intent = new Intent(this, SpecialEventsDetailSave.class);
        // The navigator position, not its group id, is sent. The "all" entry at position 0 presets
        // nothing, while the assemblies entry at position 3 sends 3.
        long weekType = navigator.getSelectedPosition();
        if (weekType != 0) intent.putExtra("WeekType", (int)weekType);
        startActivityForResult(intent, 510);
    }

    @Override
    public void onCursorItemClick(Cursor cursor, View view, int position, boolean isContextMenu) {
        // The context-menu flag is ignored; any item click opens the editor for that row.
        selectedEventBundle = AppUtils.readBundle(cursor);
        openEditEvent();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        selectedEventBundle = MeetingScheduleUtil.loadCongregationBundleFromMenu(contextMenuInfo, this);
        // No edit or delete entries are added when no row bundle could be loaded.
        if (selectedEventBundle != null) {
            menu.setHeaderTitle(buildTitle());
            String deleteTitle = getString(R.string.loc_SpecialEvent).toLowerCase();
            // Item ids 11 and 12 are the ones onContextItemSelected handles.
            menu.add(0, 11, Menu.NONE, getString(R.string.com_menu_edit, deleteTitle));
            menu.add(0, 12, Menu.NONE, getString(R.string.com_menu_delete, deleteTitle));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only OK results from the detail screen (code 510) trigger a refresh and an OK result for
        // this activity.
        if (resultCode == Activity.RESULT_OK && requestCode == 510) {
            reloadNavigation();
            // The same group and year do not reload by themselves; the weeks changed.
            listFragment.reloadCursor();
            setResultOk();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                openEditEvent();
                break;
            case 12:
                confirmDelete();
                break;
        }
        // Returns true even for ids other than 11 and 12.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupToolbar(this, R.layout.com_activity_toolbar_fab, R.string.loc_SpecialEvents_plural, false);
        if (savedInstanceState != null) {
            yearSelection = new DateUtil.DateValue(savedInstanceState, "Year");
        } else {
            yearSelection = DateUtil.now();
        }

        navigator = new ActionBarSpinnerAdapter(this, "specialEvents");
        navigator.setSelectionListener(new ActionBarSpinnerAdapter.SelectionListener() {
            @Override
            public void onSelected(int position, long id, boolean dismissed) {
                // A dismissed selection does not refilter, but the year-stepping visibility is
                // still updated.
                if (!dismissed) {
                    updateNavigation(id);
                }
                // Year stepping is only offered in the year view (set again when the menu is
                // created after this first selection)
                if (eventNextItem != null) {
                    eventNextItem.setVisible(id == -2L);
                    eventPreviousItem.setVisible(id == -2L);
                }
            }
        });
        SharedPreferences persistedValues = getSharedPreferences("specialEvents", Context.MODE_PRIVATE);
        // Stored preferences override the field defaults before the first sort key is built.
        sortMenuId = persistedValues.getInt("IdMenuSort", sortMenuId);
        sortAscending = persistedValues.getBoolean("sortASC", sortAscending);

        // The navigator's default id both filters the fragment and picks the first subtitle.
        long lastIndex = navigator.getDefaultId();
        listFragment = new SpecialWeekFragment();
        // The filter is set before the fragment is attached, so its first load already uses the
        // group, year and sort.
        listFragment.setFilter(lastIndex, yearSelection, buildSortKey());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, listFragment);
        transaction.commit();
        // setupNavigation fills navigatorSelections before calling getNavTitle, which reads those
        // entries by index.
        setupNavigation(lastIndex);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setIcon(R.drawable.com_ic_plus_white_24dp);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addEvent();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.specialevents_activity, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            searchView.setOnQueryTextListener(searchQueryListener);
            searchView.setIconifiedByDefault(false);
        }
        eventNextItem = menu.findItem(R.id.menu_next);
        eventPreviousItem = menu.findItem(R.id.menu_previous);
        // Next and previous are shown only in the "all" view, where the list is filtered by year.
        eventNextItem.setVisible(navigator.getSelectedId() == -2L);
        eventPreviousItem.setVisible(navigator.getSelectedId() == -2L);
        MenuItem eventSortItem = menu.findItem(R.id.menu_sort);
        SubMenu sortMenu = eventSortItem.getSubMenu();
        eventSortItemASC = sortMenu.add(Menu.NONE, 6, 2, R.string.com_date);
        eventSortItemDESC = sortMenu.add(Menu.NONE, 7, 2, R.string.loc_Event);
        eventSortItemASC.setCheckable(true);
        eventSortItemDESC.setCheckable(true);
        // A stored sort id with no matching entry falls back to the date entry.
        MenuItem selectedSort = eventSortItem.getSubMenu().findItem(sortMenuId);
        if (selectedSort == null) selectedSort = eventSortItemASC;
        checkSortItem(selectedSort);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home leaves the current result untouched; the break also passes the item to super.
            case android.R.id.home:
                finish();
                break;
            case R.id.com_menu_cancel:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            case R.id.menu_next:
                moveNext();
                return true;
            case R.id.menu_previous:
                movePrevious();
                return true;
            case R.id.com_menu_export:
                performAction(FileUtils.ShareType.Export);
                return true;
            case R.id.com_menu_share:
                performAction(FileUtils.ShareType.Share);
                return true;
            case 6:
            case 7:
                applySort(item);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Requests 8460 and 8461 rerun export or share after permission is granted; a denial
        // returns without action.
        if (!AppUtils.checkPermissionResult(this, grantResults)) return;
        switch (requestCode) {
            case 8460:
                performAction(FileUtils.ShareType.Export);
                break;
            case 8461:
                performAction(FileUtils.ShareType.Share);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored code is applied again with setResult, so the caller still receives OK after
        // recreation.
        resultCode = savedInstanceState.getInt("ResultOk");
        if (resultCode == Activity.RESULT_OK) sendResultCode();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ResultOk", resultCode);
        // Written under "Year", the key onCreate reads when recreating.
        if (yearSelection != null) yearSelection.writeToBundleKeyed(outState, "Year");
    }
}
