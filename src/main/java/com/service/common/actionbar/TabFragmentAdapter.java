/*
 * Drives a ViewPager of fragments from a list of tabs that can be hidden, and mirrors the visible
 * tabs in the action bar when the bar is in tab navigation mode. Each tab has a stable tabId,
 * while pager positions count only visible tabs, so lookups walk the list and skip hidden entries.
 * Subclasses create a fragment for each tabId and are told when one is instantiated. The tabId is
 * stored into and read back from one of four fragment base classes, so getItemPosition can
 * relocate pages after tabs are shown or hidden. Page changes are reported to a listener along
 * with flags saying whether code caused them.
 */
package com.service.common.actionbar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.service.common.BaseActivity;
import com.service.common.BaseFragment;
import com.service.common.BaseItemFragment;
import com.service.common.CursorListFragment;
import com.service.common.IdRes;
import com.service.common.TabStateFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class TabFragmentAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    private ActionBar actionBar;
    private ViewParent actionBarContainer;
    public FragmentActivity activity;
    public Bundle savedState;
    /**
     * Every tab in insertion order, hidden ones included.
     */
    private List<TabInfo> tabs;
    private OnTabChangeListener tabChangeListener;
    /**
     * Number of visible tabs and the pager's page count, kept in step by addTab, setTabVisible and
     * clearTabs.
     */
    private int tabCount;
    /**
     * Set just before code changes the page and cleared once onPageSelected has reported the
     * change, so the listener can tell code-driven changes apart.
     */
    private boolean programmaticChange;
    /**
     * Starts true. selectTabInternal sets it false and nothing here sets it back; after that,
     * onPageSelected also syncs the action bar and the spinner.
     */
    private boolean userScroll;
    private ViewPager viewPager;

    public TabFragmentAdapter(AppCompatActivity activity, ViewPager viewPager) {
        super(activity.getSupportFragmentManager());
        this.actionBar = null;
        this.actionBarContainer = null;
        this.tabs = new ArrayList<>();
        this.tabCount = 0;
        this.userScroll = true;
        this.programmaticChange = false;
        this.activity = activity;
        this.viewPager = viewPager;
        viewPager.setAdapter(this);
        // Registering as page listener routes every page change through onPageSelected.
        this.viewPager.setOnPageChangeListener(this);
        ActionBar supportActionBar = activity.getSupportActionBar();
        // only an action bar in tab navigation mode mirrors the pages
        if(supportActionBar != null && supportActionBar.getNavigationMode() == 2) {
            this.actionBar = supportActionBar;
            // The parent of the content view is kept so findSpinner can search the area around the
            // content for a navigation spinner.
            this.actionBarContainer = activity.findViewById(android.R.id.content).getParent();
        }
    }

    private void addActionTab(TabInfo tabInfo) {
        if(this.actionBar != null) {
            ActionBar.Tab tab = this.actionBar.newTab().setText(tabInfo.title);
            tab.setTabListener((ActionBar.TabListener) this);
            // Inserted at its position among the visible tabs.
            this.actionBar.addTab(tab, this.indexOfVisibleTab(tabInfo.tabId));
        }
    }

    /**
     * Depth-first search that returns the first Spinner found. It does not descend into the
     * content view, so spinners inside page layouts are skipped. Any other input, null included,
     * gives null.
     */
    private static Spinner findSpinner(Object view) {
        if((view instanceof Spinner)) {
            return Spinner.class.cast(view);
        }

        if((view instanceof ViewGroup)) {
            ViewGroup group = ViewGroup.class.cast(view);
            if(group.getId() != android.R.id.content) {
                for(int i = 0; i < group.getChildCount(); ++i) {
                    Spinner spinner = TabFragmentAdapter.findSpinner(group.getChildAt(i));
                    if(spinner != null) {
                        return spinner;
                    }
                }
            }
        }

        return null;
    }

    // -2 for a hidden tab, -1 for an unknown one
    private int indexOfVisibleTab(int tabId) {
        // For example, with tabs A, B (hidden) and C, C is at visible position 1, B gives -2 and
        // an id not in the list gives -1.
        int position = 0;
        for(TabInfo tab : this.tabs) {
            if(tab.tabId == tabId) {
                return !tab.visible ? -2 : position;
            }

            if(tab.visible) {
                ++position;
            }
        }

        return -1;
    }

    public void clearTabs() {
        // The current position is stored in the default preferences under LastTab before the list
        // is emptied.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        editor.putInt("LastTab", this.getCurrentPosition());
        editor.apply();
        this.tabs.clear();
        this.tabCount = 0;
        if(this.actionBar != null) {
            this.actionBar.removeAllTabs();
        }
    }

    public abstract Fragment createFragment(int tabId);

    @Override
    public void onPageSelected(int position) {
        // Only after selectTabInternal has cleared userScroll does a page change push the position
        // to the action bar tabs and to any navigation spinner.
        if(!this.userScroll && this.actionBar != null) {
            this.actionBar.setSelectedNavigationItem(position);
            Spinner spinner = TabFragmentAdapter.findSpinner(this.actionBarContainer);
            if(spinner != null) {
                spinner.setSelection(position);
            }
        }

        if(this.tabChangeListener != null) {
            // The position must map to a visible tab, because getTabId dereferences the result of
            // getVisibleTab.
            this.tabChangeListener.onTabChanged(position, this.getTabId(position), this.userScroll, this.programmaticChange);
        }

        // Reset after each report, so a later swipe is not flagged as code-driven.
        this.programmaticChange = false;
    }

    public void selectTabInternal(int position, boolean showStrip) {
        // With showStrip false the pager's tab strip is hidden; nothing here makes it visible
        // again.
        if(!showStrip) {
            ((androidx.viewpager.widget.PagerTabStrip) this.activity.findViewById(IdRes.pagerStrip)).setVisibility(View.GONE);
        }

        this.userScroll = false;
        this.programmaticChange = true;
        // Both flags are set before setCurrentItem, because the pager can call onPageSelected from
        // inside it.
        this.viewPager.setCurrentItem(position);
        this.notifyDataSetChanged();
    }

    public void addTab(int titleRes, int tabId) {
        this.addTab(this.activity.getString(titleRes), tabId);
    }

    public void addTab(String title, int tabId) {
        // index records the tab's place in the full list, hidden tabs included; new tabs start
        // visible.
        TabInfo tabInfo = new TabInfo(tabId, title, this.tabs.size());
        ++this.tabCount;
        this.tabs.add(tabInfo);
        this.addActionTab(tabInfo);
    }

    public int getCurrentPosition() {
        return this.viewPager.getCurrentItem();
    }

    public int getCurrentTabId() {
        return this.getTabId(this.getCurrentPosition());
    }

    public TabInfo findTabById(int id) {
        for(TabInfo tab : this.tabs) {
            if(tab.tabId == id) {
                return tab;
            }
        }

        return null;
    }

    public abstract void onFragmentInstantiated(Fragment fragment, int tabId);

    public void handleBackPress() {
        if(!this.tryHandleBackInHost()) {
            this.activity.finish();
        }
    }

    protected int getTabId(int position) {
        // position counts visible tabs only.
        return this.getVisibleTab(position).tabId;
    }

    public TabInfo getVisibleTab(int position) {
        int visibleIndex = -1;
        for(TabInfo tab : this.tabs) {
            // The pre-increment counts this tab before the comparison, so visibleIndex is the
            // tab's visible position. For example, with A, B hidden and C, position 1 returns C.
            if(tab.visible && ++visibleIndex == position) {
                return tab;
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        return this.tabCount;
    }

    @Override
    public int getItemPosition(Object object) {
        int tabId;
        if(object instanceof CursorListFragment) {
            tabId = CursorListFragment.class.cast(object).tabIndexValue;
        }
        else if(object instanceof BaseFragment) {
            tabId = BaseFragment.class.cast(object).currentTab;
        }
        else if(object instanceof BaseItemFragment) {
            tabId = BaseItemFragment.class.cast(object).tabIndex;
        }
        else if(object instanceof TabStateFragment) {
            tabId = TabStateFragment.class.cast(object).selectedTab;
        }
        else {
            return -1;
        }

        return this.indexOfVisibleTab(tabId);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int visibleIndex = 0;
        for(TabInfo tab : this.tabs) {
            if(tab.visible) {
                if(position == visibleIndex) {
                    return tab.title;
                }

                ++visibleIndex;
            }
        }

        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int tabId;
        // The parent either reuses a fragment the FragmentManager already holds or calls getItem.
        // In both cases the tabId stored on the fragment tells the subclass which tab it belongs
        // to.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if((fragment instanceof CursorListFragment)) {
            tabId = CursorListFragment.class.cast(fragment).tabIndexValue;
        }
        else if((fragment instanceof BaseFragment)) {
            tabId = BaseFragment.class.cast(fragment).currentTab;
        }
        else if((fragment instanceof BaseItemFragment)) {
            tabId = BaseItemFragment.class.cast(fragment).tabIndex;
        }
        else if((fragment instanceof TabStateFragment)) {
            tabId = TabStateFragment.class.cast(fragment).selectedTab;
        }
        else {
            throw new IllegalStateException("Fragment must implement ListFragmentBase or FragmentBase.");
        }

        this.onFragmentInstantiated(fragment, tabId);
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment gets its tabId written into whichever base class it extends, which is
        // what instantiateItem and getItemPosition later read. A fragment of none of these types
        // is returned untouched.
        TabInfo tabInfo = this.getVisibleTab(position);
        Fragment fragment = this.createFragment(tabInfo.tabId);
        if((fragment instanceof CursorListFragment)) {
            CursorListFragment.class.cast(fragment).tabIndexValue = tabInfo.tabId;
        }
        else if((fragment instanceof BaseFragment)) {
            BaseFragment.class.cast(fragment).currentTab = tabInfo.tabId;
        }
        else if((fragment instanceof BaseItemFragment)) {
            BaseItemFragment.class.cast(fragment).tabIndex = tabInfo.tabId;
        }
        else if((fragment instanceof TabStateFragment)) {
            TabStateFragment.class.cast(fragment).selectedTab = tabInfo.tabId;
        }

        return fragment;
    }

    @Override
    public long getItemId(int position) {
        TabInfo tabInfo = this.getVisibleTab(position);
        return tabInfo != null ? ((long)tabInfo.tabId) : -1;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public boolean tryHandleBackInHost() {
        // Returns true when the host is a BaseActivity, after asking it to hide its action bar
        // items; handleBackPress finishes the activity only when this returns false.
        FragmentActivity host = this.activity;
        if((host instanceof BaseActivity)) {
            ((BaseActivity)host).hideActionBarItems();
            return true;
        }

        return false;
    }

    public void setState(Bundle state) {
        this.savedState = state;
    }

    public void selectTab(int position) {
        // The tab strip stays visible only when more than one tab is visible.
        this.selectTabInternal(position, this.getCount() > 1);
    }

    public void smoothScrollToTab(int position) {
        // userScroll is left unchanged here, so the action bar is synced only if selectTabInternal
        // has run before.
        this.programmaticChange = true;
        this.viewPager.setCurrentItem(position, true);
    }

    public void renameTab(String title, int tabId) {
        TabInfo tabInfo = this.findTabById(tabId);
        // The tabId must exist, since findTabById returns null for an unknown id.
        tabInfo.title = title;
        this.notifyDataSetChanged();
        int position = this.indexOfVisibleTab(tabId);
        // Only a visible tab is relabelled in the action bar, because a hidden tab has no action
        // bar entry.
        if(this.actionBar != null && position >= 0) {
            this.actionBar.getTabAt(position).setText(tabInfo.title);
        }
    }

    public void setTabVisible(int tabId, boolean visible) {
        TabInfo tabInfo = this.findTabById(tabId);
        if(tabInfo.visible == visible) {
            return;
        }

        if(visible) {
            // The visible count grows before notifyDataSetChanged so the pager sees the new page
            // count; the action bar tab is then inserted at its visible position.
            tabInfo.visible = visible;
            ++this.tabCount;
            this.notifyDataSetChanged();
            this.addActionTab(tabInfo);
            return;
        }

        // move away from the tab before it disappears
        int position = this.indexOfVisibleTab(tabId);
        // For example, hiding the current tab at visible position 2 moves the pager to 1, and
        // hiding the current first tab moves it to 1 when another visible tab exists.
        if(position >= 0 && this.getCurrentPosition() == position) {
            if(position > 0) {
                this.programmaticChange = true;
                this.viewPager.setCurrentItem(position - 1);
            }
            else if(position == 0 && this.getCount() > 1) {
                this.programmaticChange = true;
                this.viewPager.setCurrentItem(1);
            }
        }

        // Visibility and count change only after the move, so the pager still has the tab while it
        // switches away.
        tabInfo.visible = visible;
        --this.tabCount;
        this.notifyDataSetChanged();
        if(this.actionBar != null) {
            // The action bar tab is removed by its visible position.
            this.actionBar.removeTabAt(position);
        }
    }

    public void setTabChangeListener(OnTabChangeListener listener) {
        this.tabChangeListener = listener;
    }

    /**
     * Record for one tab. tabId is the stable key used throughout, while title and visible can
     * change after creation.
     */
    private class TabInfo {
        public int tabId;
        public String title;
        public int index;
        public boolean visible;

        public TabInfo(int tabId, String title, int index) {
            super();
            this.tabId = tabId;
            this.title = title;
            this.index = index;
            this.visible = true;
        }
    }

    public interface OnTabChangeListener {
        /**
         * userScroll is false once selectTabInternal has run. programmaticChange is true when the
         * change came from selectTab, smoothScrollToTab or setTabVisible.
         */
        void onTabChanged(int position, int tabId, boolean userScroll, boolean programmaticChange);
    }
}
