/*
 * Hosts the editing screen for one student as a pager. It has a details form on tab 0 and an
 * assignments list on tab 1, and tab 1 is added only when the lmmoProfile flag is set. The nested
 * adapter keeps references to both fragments, and the activity routes activity results, permission
 * results, save and cancel through it. Context menus, a popup menu and row clicks each load the
 * chosen row into contextBundle and act on it through handleMenuItem. The back key and the cancel
 * action both go through confirmDiscard.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.ViewPager;

import app.share.ShareHelper;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.CursorListFragment;
import com.service.common.actionbar.TabFragmentAdapter;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

public class StudentDetailSaveActivity extends AppCompatActivity
        implements CursorListFragment.ItemCallbacks {

    /**
     * Builds the tab fragments and keeps references to them so the activity can forward events to
     * them.
     */
    public static class DetailPagerAdapter extends TabFragmentAdapter {
        private StudentSaveFragment detailFragment = null;
        private StudentListFragment assignmentFragment = null;
        private long studentId;
        private String fullName;

        public DetailPagerAdapter(AppCompatActivity activity, ViewPager pager,
                                  Bundle state, long studentId, String fullName) {
            super(activity, pager);
            setState(state);
            this.studentId = studentId;
            this.fullName = fullName;
        }

        @Override
        public Fragment createFragment(int tabIndex) {
            Fragment f;
            switch (tabIndex) {
                case 0:
                    detailFragment = new StudentSaveFragment();
                    // The details fragment takes savedState as its arguments; onCreate hands the
                    // intent extras to the adapter as its state.
                    detailFragment.setArguments(savedState);
                    f = detailFragment;
                    break;
                case 1:
                    // Writes NEW into savedState. The list fragment gets the student id and name
                    // through initFamily rather than through arguments.
                    savedState.putBoolean("NEW", true);
                    assignmentFragment = new StudentListFragment();
                    assignmentFragment.initFamily(studentId, fullName, true, true);
                    f = assignmentFragment;
                    break;
                default:
                    f = new Fragment();
                    break;
            }
            return f;
        }

        @Override
        public void onFragmentInstantiated(Fragment fragment, int tabIndex) {
            switch (tabIndex) {
                case 0:
                    detailFragment = (StudentSaveFragment) fragment;
                    break;
                case 1:
                    assignmentFragment = (StudentListFragment) fragment;
                    break;
            }
        }

        public void onPermissionFallback() {
            if (detailFragment != null) {
                detailFragment.clearContact();
            }
        }

        /**
         * Returns whether the details form has unsaved changes. This method, saveIfReady and
         * canSave dereference detailFragment without a check, so tab 0's fragment must exist when
         * they run.
         */
        public boolean isDetailValid() {
            return detailFragment.hasChanges();
        }

        public void onPermissionsGranted() {
            if (detailFragment != null) {
                detailFragment.refreshContact();
            }
        }

        public void onDetailActivityResult(int resultCode, Intent data) {
            if (detailFragment != null) {
                detailFragment.onContactResult(resultCode, data);
            }
        }

        /**
         * Reloads the assignment list. It does nothing when tab 1 was never created, as when the
         * profile flag kept it off the pager.
         */
        public void notifyAssignmentUpdated() {
            if (assignmentFragment != null) {
                assignmentFragment.restartLoader();
            }
        }

        public void saveIfReady() {
            // On success the details fragment finishes the screen with its own result; otherwise
            // the app-info helper is shown and the screen stays open.
            if (detailFragment.validateAndSave()) {
                detailFragment.finishWithResult();
            } else {
                ShareHelper.showAppInfo(activity);
            }
        }

        public boolean canSave() {
            // When validation fails, tab 0 is reselected so the form is visible, and the save is
            // blocked.
            if (!detailFragment.validate()) {
                selectTab(0);
                return false;
            }
            return true;
        }

        public Bundle getAssignmentBundle(View v) {
            CursorListFragment fragment = assignmentFragment;
            if (fragment != null) {
                return fragment.getItemArgumentsForView(v);
            }
            return null;
        }
    }

    private DetailPagerAdapter pagerAdapter;
    /**
     * Row arguments for the item most recently picked through a context menu, the popup menu or a
     * row click; the open, edit and remove actions read it.
     */
    private Bundle contextBundle;
    private MenuItem favoriteItem;
    /**
     * Favorite flag for the student being edited; it is toggled from the options menu and kept
     * across recreation under the Favorite key.
     */
    public boolean favorite;
    private long studentId;
    private String fullName;
    private FloatingActionButton fab;

    public Intent createResultIntent() {
        return new Intent();
    }

    /**
     * Only sets the canceled result with an empty intent; finish must still be called separately.
     */
    public void finishCanceled() {
        setResult(RESULT_CANCELED, createResultIntent());
    }

    /**
     * The item ids 10, 11 and 12 are the ones handleMenuItem dispatches; each label is built from
     * the lower-cased event string.
     */
    public static void addMenuItems(Context context, Menu menu) {
        String what = context.getString(R.string.event).toLowerCase();
        menu.add(0, 10, 0, context.getString(R.string.menu_context_open, what));
        menu.add(0, 11, 0, context.getString(R.string.menu_context_edit_item, what));
        menu.add(0, 12, 0, context.getString(R.string.menu_context_remove, what));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the extras before super.onCreate. A missing bundle becomes empty, and a missing
        // _id marks a new student, with studentId left at -1.
        Bundle args = getIntent().getExtras();
        if (args == null) {
            args = new Bundle();
        }
        boolean isNew = !args.containsKey("_id");
        studentId = args.getLong("_id", -1);
        fullName = args.getString("FullName");

        super.onCreate(savedInstanceState);
        AppUtils.setupToolbar(this,
                R.layout.com_activity_toolbar_viewpager_fab,
                R.string.lbl_student, true);

        fab = (FloatingActionButton)findViewById(R.id.fab);
        // The button starts hidden because tab 0 is selected first; the tab listener below shows
        // it only on tab 1.
        fab.setVisibility(View.GONE);
        fab.setIcon(R.drawable.com_ic_plus_white_24dp);
        fab.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View view) {
                                       MeetingScheduleUtil.openStudentListForSelection(StudentDetailSaveActivity.this,
                                               studentId, fullName, true);
                                   }
                               }
        );

        MeetingScheduleUtil.ProfileFlags flags = new MeetingScheduleUtil.ProfileFlags(this);

        ViewPager pager = (ViewPager)findViewById(R.id.container);
        pagerAdapter = new DetailPagerAdapter(this, pager, args,
                                                studentId, fullName);
        pagerAdapter.addTab(R.string.menu_student_details, 0);
        if (flags.lmmoProfile) {
            pagerAdapter.addTab(R.string.lbl_assignments, 1);
        }
        pagerAdapter.selectTab(0);
        pagerAdapter.setTabChangeListener(new TabFragmentAdapter.OnTabChangeListener() {
            @Override
            public void onTabChanged(int oldTabIndex, int newTabIndex, boolean byCode, boolean byUser) {
                switch (newTabIndex) {
                    case 0:
                        fab.setVisibility(View.GONE);
                        break;
                    case 1:
                        fab.setVisibility(View.VISIBLE);
                        AppUtils.hideKeyboard(StudentDetailSaveActivity.this);
                        break;
                }
            }
        });

        // On a fresh start the favorite flag comes from the extras. After recreation,
        // onRestoreInstanceState reads it from the saved state under the same key.
        if (savedInstanceState == null) {
            loadFavorite(args);
        }

        ActionBar actionBar = getSupportActionBar();
        if (isNew) {
            actionBar.setTitle(R.string.title_activity_student);
        } else {
            actionBar.setTitle(getResources().getString(R.string.menu_context_edit_item, ""));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 78 passes a contact result to the details form. Code 520, used by the open
        // and edit actions, reloads the list on RESULT_OK. Code 184 first stores the ids carried
        // in data for studentId, then reloads.
        switch (requestCode) {
            case 78:
                pagerAdapter.onDetailActivityResult(resultCode, data);
                break;
            case 520:
                if (resultCode == RESULT_OK) {
                    pagerAdapter.notifyAssignmentUpdated();
                }
                break;
            case 184:
                if (resultCode == RESULT_OK) {
                    MeetingScheduleUtil.saveListIdsFromIntent(this, studentId, data, true);
                    pagerAdapter.notifyAssignmentUpdated();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Nothing is forwarded unless the check on grantResults passes. After that, 78 refreshes
        // the contact in the details form and 780 clears it.
        if (AppUtils.checkPermissionResult(this, grantResults)) {
            switch (requestCode) {
                case 78:
                    pagerAdapter.onPermissionsGranted();
                    break;
                case 780:
                    pagerAdapter.onPermissionFallback();
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as an int under the key loadFavorite reads, so saved state and intent extras
        // share one format.
        outState.putInt("Favorite", AppUtils.booleanToInt(favorite));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            loadFavorite(savedInstanceState);
        }
    }

    private void loadFavorite(Bundle args) {
        favorite = AppUtils.isOne(args.getInt("Favorite"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.com_save_cancel, menu);
        // Item id 2 is the favorite toggle. Its icon is set at once so it matches a flag loaded
        // before the menu was built.
        favoriteItem = menu.add(0, 2,
                0, R.string.menu_favorite);
        MenuItemCompat.setShowAsAction(favoriteItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        updateFavoriteIcon();
        return true;
    }

    private void updateFavoriteIcon() {
        favoriteItem.setIcon(favorite? R.drawable.ic_star_white : R.drawable.ic_star_outline_white);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key always goes to confirmDiscard, and its result is returned without
                // calling super.onKeyDown.
                return confirmDiscard();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case 2:
                // Toggling changes only the in-memory flag and icon; nothing is written here.
                favorite = !favorite;
                updateFavoriteIcon();
                return true;
            case R.id.com_menu_save:
                if (pagerAdapter.canSave()) {
                    pagerAdapter.saveIfReady();
                }
                return true;
            case R.id.com_menu_cancel:
                confirmDiscard();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes the record for studentId, sets the canceled result and closes. Both exits in
     * confirmDiscard end here.
     */
    private void finishWithSave() {
        MeetingScheduleUtil.deleteRecordById(this, studentId);
        finishCanceled();
        finish();
    }

    private boolean saveChanges() {
        // Asks a fresh database helper whether studentId is linked to a family. An exception is
        // reported and counts as false, and the helper is closed in every case.
        MeetingScheduleDatabase dbHelper = new MeetingScheduleDatabase(this, false);
        try {
            dbHelper.withDefaultLimit();
            return dbHelper.isLinkedToFamily(studentId);
        } catch (Exception e) {
            ShareHelper.reportActivityException(e, this);
        } finally {
            dbHelper.close();
        }
        return false;
    }

    private boolean confirmDiscard() {
        // The database is queried only when the form has no changes, because the ||
        // short-circuits. With no form changes and no family link, the record is deleted and the
        // screen closes at once, returning true. Otherwise a dialog asks first, and false is
        // returned while it shows.
        if (!(pagerAdapter.isDetailValid() || saveChanges())) {
            finishWithSave();
            return true;
        }

        new AlertDialog.Builder(this)
                .setTitle(getTitle())
                .setIcon(AppUtils.getAppIcon(this))
                .setMessage(R.string.dlg_quit_no_save)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finishWithSave();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();

        return false;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is filled only when the pressed item yields a bundle, whose FullName becomes
        // the header.
        contextBundle = MeetingScheduleUtil.loadStudentBundleFromMenu(menuInfo, this);
        if (contextBundle != null) {
            menu.setHeaderTitle(contextBundle.getString("FullName"));
            addMenuItems(this, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return handleMenuItem(item.getItemId());
    }

    private boolean handleMenuItem(int itemId) {
        // Action 11 opens the editor with request code 520, so a successful edit reloads the list.
        // Unknown ids return false.
        switch (itemId) {
            case 10:
                openEditor();
                return true;
            case 11:
                MeetingScheduleUtil.openStudentEditorWithBundle(this, contextBundle, 520);
                return true;
            case 12:
                removeAndRefresh();
                return true;
        }
        return false;
    }

    private boolean removeFromSchedule() {
        // Reads the family id from contextBundle, so a row must have been picked first. It returns
        // updateFamilyLink's result; exceptions count as false, and the helper is always closed.
        MeetingScheduleDatabase dbHelper = new MeetingScheduleDatabase(this, false);
        try {
            dbHelper.withDefaultLimit();
            long familyId = contextBundle.getLong("_id");
            return dbHelper.updateFamilyLink(studentId, familyId, true);
        } catch (Exception e) {
            ShareHelper.reportActivityException(e, this);
        } finally {
            dbHelper.close();
        }
        return false;
    }

    private void openEditor() {
        if (contextBundle != null) {
            // Request code 520 makes onActivityResult reload the list when the editor returns
            // RESULT_OK.
            MeetingScheduleUtil.openStudentDetail(this, contextBundle.getLong("_id"),
                    contextBundle.getString("FullName"),
                    contextBundle.getInt("Favorite"),
                    520);
        }
    }

    private void removeAndRefresh() {
        if (removeFromSchedule()) {
            pagerAdapter.notifyAssignmentUpdated();
        }
    }

    @Override
    public void onCursorItemClick(Cursor c, View choiceView, int position, boolean isLongClick) {
        // Short and long clicks are handled alike: the clicked row becomes contextBundle and is
        // opened.
        contextBundle = AppUtils.readBundle(c);
        openEditor();
    }

    public void EditClickHandler(View v)
    {
        // The row's bundle is looked up from v only when an item is chosen, then dispatched like a
        // context-menu choice.
        PopupMenu popupMenu = new PopupMenu(this, v);
        addMenuItems(this, popupMenu.getMenu());

        popupMenu .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                contextBundle = pagerAdapter.getAssignmentBundle(v);
                handleMenuItem(item.getItemId());
                return true;
            }
        });
        popupMenu .show();
    }
}
