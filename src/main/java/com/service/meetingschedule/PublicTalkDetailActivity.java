package com.service.meetingschedule;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.share.ShareHelper;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.AppUtils;
import com.service.common.BaseActivity;
import com.service.common.BaseActivity.OnIdSelectedListener;
import com.service.common.actionbar.TabFragmentAdapter;
import com.service.common.file.FileUtils;
import com.service.common.file.FileUtils.ShareType;
import com.service.common.security.DataResetActivity;
import com.service.common.widgets.MyToolbar;
import com.service.meetingschedule.preferences.GeneralPreference;

/**
 * Shows one public talk (extras _id, Number, Title). Its delegate also drives the detail pane of
 * the two-pane PublicTalkListActivity.
 */
public class PublicTalkDetailActivity extends DataResetActivity {
    private PublicTalkDetailDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupToolbar(this, R.layout.com_activity_toolbar_viewpager_fab, R.string.pt_tab_item, true);
        delegate = new PublicTalkDetailDelegate(this, (ViewPager) findViewById(R.id.container), getIntent().getExtras());
        delegate.attach();
        delegate.selectTab(0);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setIcon(R.drawable.com_ic_pencil_white_24dp);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MeetingScheduleUtil.openPublicTalkEditor(PublicTalkDetailActivity.this, delegate.args, 1);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.publictalk_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return delegate.onMenuItemClick(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (delegate.handleActivityResult(requestCode, resultCode, data)) {
            setResult(Activity.RESULT_OK, data);
        }
    }

    public static class PublicTalkDetailDelegate extends TabFragmentAdapter implements Toolbar.OnMenuItemClickListener {
        public boolean hasPendingAction = false;
        private final AppCompatActivity activity;
        private Bundle args;
        private PublicTalkDetailFragment fragment;
        private OnIdSelectedListener listener;

        public PublicTalkDetailDelegate(AppCompatActivity activity, ViewPager pager, Bundle args) {
            super(activity, pager);
            this.activity = activity;
            this.args = args;
        }

        public void attach() {
            addTab(R.string.pt_tab_item, 0);
        }

        @Override
        public Fragment createFragment(int tabId) {
            fragment = new PublicTalkDetailFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onFragmentInstantiated(Fragment fragment, int tabId) {
            this.fragment = (PublicTalkDetailFragment) fragment;
        }

        // The pane's toolbar menu comes to onMenuItemClick; the listener hears of saved talks.
        public void setListener(MyToolbar toolbar, OnIdSelectedListener listener) {
            this.listener = listener;
            toolbar.setOnMenuItemClickListener(this);
        }

        public void bindArguments(Bundle args) {
            this.args = args;
        }

        public void updateArguments(Bundle args) {
            if (fragment != null) {
                fragment.setArguments(args);
            }
        }

        // The menu's items are handled in onMenuItemClick.
        public void setMenu(Menu menu) {
        }

        public void refreshDetail() {
            if (fragment != null) {
                fragment.setItemIdFromBundle(args);
            }
        }

        public void closeDetail() {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).hideActionBarItems();
            } else {
                activity.finish();
            }
        }

        public void onSelectionChanged(Cursor cursor, boolean remembered) {
            bindArguments(AppUtils.readBundle(cursor));
            refreshDetail();
        }

        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != 1 || resultCode != Activity.RESULT_OK) {
                return false;
            }
            refreshDetail();
            if (listener != null) {
                listener.onIdSelected(args.getLong("_id"));
            }
            return true;
        }

        public void addContextMenuItems(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            Bundle bundle = PublicTalkListActivity.populateContextMenu(activity, menu, v, info, false);
            if (bundle != null) {
                args = bundle;
            }
        }

        public boolean handleContextItem(MenuItem item) {
            switch (item.getItemId()) {
                case 10:
                    refreshDetail();
                    return true;
                case 11:
                    MeetingScheduleUtil.openPublicTalkEditor(activity, args, 1);
                    return true;
                case 17:
                    openForNumber(activity, args.getInt("Number"));
                    return true;
            }
            return false;
        }

        public void startShare(ShareType shareType) {
            hasPendingAction = false;
            fragment.showDetailsDialog(shareType, 0, args.getString("Title"));
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.com_menu_edit) {
                MeetingScheduleUtil.openPublicTalkEditor(activity, args, 1);
            } else if (item.getItemId() == R.id.com_menu_share) {
                startShare(ShareType.Share);
            } else {
                return false;
            }
            return true;
        }

        // Opens the outline "<number>.pdf" from the outlines folder of the general settings.
        public static void openForNumber(Activity activity, int number) {
            FileUtils.StorageFile folder = GeneralPreference.GetOutlinesFolder(activity);
            FileUtils.StorageFile file = folder.isEmpty() ? null : folder.findChildFile(activity, number + ".pdf");
            if (file != null && file.exists(activity)) {
                FileUtils.openFile(file.toUri(activity), activity, activity.getString(R.string.loc_outline));
            } else {
                ShareHelper.showShortToast(activity, R.string.loc_outline_notFound);
            }
        }
    }
}
