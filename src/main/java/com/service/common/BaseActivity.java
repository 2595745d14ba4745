/*
 * Base activity that reads selection mode and theme from the launch extras, then picks a phone or
 * tablet layout and, for tablets, finds the pagers, toolbar and floating button inside one root
 * view. The pagers, toolbar title, menu group 0 and the button are shown and hidden together.
 * visibilityState tracks which way they last went, and the "_id" extra decides when hiding is
 * allowed. Static helpers pick column widths and counts from the screen width and the list's
 * choice mode. onCreate must run before setupLayout, since forSelection turns off the tablet
 * check.
 */
package com.service.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.security.DataResetActivity;
import com.service.common.widgets.MyToolbar;

public abstract class BaseActivity extends DataResetActivity implements CursorListFragment.ContextMenuCallbacks
{
	private ViewPager contentPager;
	private ViewPager viewPager;
	private FloatingActionButton fab;
	protected Bundle extras;
	/**
	 * Id from the "_id" extra when the items were last shown; hideActionBarItems hides only while
	 * that extra still matches it, or when there are no extras.
	 */
	private long currentItemId;
	protected SearchView searchView;
	protected FloatingActionButton secondaryFab;
	private int menuResId;
	private MyToolbar toolbar = null;
	protected boolean forSelection = false;
	protected boolean forMultiSelection = false;
	protected MenuItem searchMenuItem = null;
	/**
	 * Starts INVISIBLE, so the first showActionBarItems call always shows the items and returns
	 * true.
	 */
	private int visibilityState = View.INVISIBLE;
	/**
	 * Only setupLayout sets this, and it leaves it false for selection screens.
	 */
	private boolean tabletLayout = false;

	public abstract class SearchQueryListener implements SearchView.OnQueryTextListener
	{
		protected SearchQueryListener()
		{
		}

		public abstract void onQueryChanged(String s);

		/**
		 * Both callbacks forward the text. onQueryTextSubmit also clears focus on searchView, so
		 * setupSearchView must have run first.
		 */
		public boolean onQueryTextChange(String s)
		{
			onQueryChanged(s);
			// false lets the SearchView go on with its default handling of the change; submit
			// returns true to mark the query as handled.
			return false;
		}

		public boolean onQueryTextSubmit(String s)
		{
			onQueryChanged(s);
			searchView.clearFocus();
			return true;
		}
	}

	public interface OnIdSelectedListener
	{
		void onIdSelected(long id);
	}

	protected MyToolbar getToolbar()
	{
		return toolbar;
	}

	public ViewPager getViewPager()
	{
		return viewPager;
	}

	public static int getColumnWidth(Context context, CursorListFragment fragment, int widthSmall, int widthLarge)
	{
		return computeColumnWidth(context, fragment, widthSmall, widthLarge, 300);
	}

	/**
	 * The width is scaled in tablet layout and compared strictly to threshold. On a 1000 dp tablet
	 * with a null fragment, 1000 × 3/7 ≈ 428.6 > 300 gives widthLarge. With a fragment that takes
	 * menu callbacks, 500 × 4/7 ≈ 285.7 gives widthSmall. A width of exactly threshold also gives
	 * widthSmall.
	 */
	public static int computeColumnWidth(Context context, CursorListFragment fragment, int widthSmall, int widthLarge,
										 int threshold)
	{
		float widthFactor = 1f;
		// In the tablet layout the list only takes part of the screen width
		if (context instanceof BaseActivity && ((BaseActivity) context).isTablet())
		{
			if (fragment == null || fragment.ignoreMenuCallbacks) widthFactor = (float) 3 / (float) 7;
			else widthFactor = (float) 4 / (float) 7;
		}
		float screenWidth = AppUtils.getScreenWidthDp(context) * widthFactor;
		return (screenWidth > threshold) ? widthLarge : widthSmall;
	}

	/**
	 * A multiple-choice list always gets listColumnWidth; otherwise, including a null fragment,
	 * defaultColumnWidth and tabletColumnWidth are the small and large choices at 300 dp.
	 */
	public static int getColumnWidthOrDefault(Context context, CursorListFragment fragment, int defaultColumnWidth,
											  int tabletColumnWidth, int listColumnWidth)
	{
		if (fragment != null && fragment.getListView().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)
			return listColumnWidth;
		else return getColumnWidth(context, fragment, defaultColumnWidth, tabletColumnWidth);
	}

	public static int getChoiceColumnCount(Context context, CursorListFragment fragment, int columnCount,
										   int choiceCount)
	{
		if (fragment != null && fragment.getListView().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)
			return choiceCount;
		else return columnCount;
	}

	/**
	 * Looks up the search item in menu; when showSearchMenu is false its show-as-action flags are
	 * replaced by collapse-action-view. The listener is attached only if the item has an action
	 * view.
	 */
	protected void setupSearchView(Menu menu, SearchQueryListener queryListener)
	{
		searchMenuItem = menu.findItem(IdRes.searchMenuId);
		if (!getResources().getBoolean(BoolRes.showSearchMenu)) MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		if (searchView != null)
		{
			searchView.setOnQueryTextListener(queryListener);
			searchView.setIconifiedByDefault(false);
		}
	}

	private void setVisibilityState(int value)
	{
		visibilityState = value;
		if (contentPager != null) contentPager.setVisibility(value);
		if (viewPager != null) viewPager.setVisibility(value);
	}

	/**
	 * Acts only when the items are visible. Pagers become INVISIBLE and keep their space, while
	 * the button becomes GONE.
	 */
	public void hideActionBarItems()
	{
		if (visibilityState == View.VISIBLE)
		{
			if (extras == null || currentItemId == extras.getLong("_id"))
			{
				setVisibilityState(View.INVISIBLE);
				if (toolbar != null)
				{
					toolbar.setDisplayShowTitleEnabled(false);
					toolbar.getMenu().setGroupVisible(0, false);
				}
				if (fab != null) fab.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true only when the items were not visible and have just been shown; the id is
	 * recorded either way.
	 */
	protected boolean showActionBarItems()
	{
		currentItemId = extras.getLong("_id");
		if (visibilityState != View.VISIBLE)
		{
			setVisibilityState(View.VISIBLE);
			if (toolbar != null)
			{
				toolbar.getMenu().setGroupVisible(0, true);
				toolbar.setDisplayShowTitleEnabled(true);
			}
			if (fab != null) fab.setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}

	protected void showMenuItem(MenuItem menu)
	{
		// When showMenuItems is false the item always goes to the overflow; otherwise its declared
		// flags are left alone.
		if (!getResources().getBoolean(BoolRes.showMenuItems)) MenuItemCompat.setShowAsAction(menu, MenuItem.SHOW_AS_ACTION_NEVER);
	}

	/**
	 * Selection flags and theme are read before super.onCreate so the theme is in place before
	 * views are created. ForMultiSelection implies forSelection, and an explicit "theme" extra
	 * wins over the selection theme.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			forMultiSelection = extras.getBoolean("ForMultiSelection", forMultiSelection);
			forSelection = forMultiSelection || extras.getBoolean("ForSelection", forSelection);
			if (extras.containsKey("theme")) setTheme(extras.getInt("theme"));
			else
			{
				if (forSelection) setTheme(ThemeRes.selectionTheme);
			}
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * Selection screens always use phoneLayout. In tablet layout the content pager and button
	 * start hidden until showActionBarItems, and the toolbar's start inset is set to the toolbar
	 * height.
	 */
	public void setupLayout(int phoneLayout, int tabletLayout, int contentPagerId, boolean contentPagerVisible)
	{
		if (!forSelection) this.tabletLayout = getResources().getBoolean(BoolRes.isTabletLayout);
		AppUtils.setupToolbar(this, this.tabletLayout ? tabletLayout : phoneLayout, contentPagerId,
			contentPagerVisible);
		if (this.tabletLayout)
		{
			View toolbarLayout = findViewById(IdRes.tabletRootId);
			contentPager = (ViewPager) toolbarLayout.findViewById(IdRes.contentPagerId);
			viewPager = (ViewPager) toolbarLayout.findViewById(IdRes.viewPagerId);
			if (contentPager != null) contentPager.setVisibility(View.INVISIBLE);
			View secondaryPanel = findViewById(IdRes.secondaryPanelId);
			if (secondaryPanel != null) secondaryPanel.setVisibility(View.VISIBLE);
			toolbar = (MyToolbar) toolbarLayout.findViewById(IdRes.toolbarId);
			toolbar.setContentInsetsRelative(
				getResources().getDimensionPixelSize(DimenRes.toolbarHeight), 0);
			fab = (FloatingActionButton) toolbarLayout.findViewById(IdRes.fabId);
			if (fab != null)
			{
				fab.setVisibility(View.GONE);
				fab.setSize(1);
			}
		}
	}

	protected void setTitleAndShowFab(int titleResId)
	{
		// Sets visibilityState without touching the pagers, so a later showActionBarItems returns
		// false while hideActionBarItems can still hide.
		currentItemId = extras.getLong("_id");
		toolbar.setTitle(titleResId);
		if (fab != null) fab.setVisibility(View.VISIBLE);
		visibilityState = View.VISIBLE;

		if (fab != null) fab.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
			}
		});
	}

	public boolean isTablet()
	{
		return tabletLayout;
	}

	protected void setupSecondaryFab()
	{
		secondaryFab = (FloatingActionButton) findViewById(IdRes.secondaryFabId);
		if (tabletLayout) secondaryFab.setSize(1);
	}

	/**
	 * Setting ignoreMenuCallbacks here makes computeColumnWidth use the 3/7 tablet factor for this
	 * fragment.
	 */
	public CursorListFragment getCurrentFragment()
	{
		CursorListFragment fragment = (CursorListFragment) getSupportFragmentManager().findFragmentById(IdRes.fragmentId);
		fragment.singleChoice = tabletLayout;
		fragment.ignoreMenuCallbacks = true;
		return fragment;
	}

	/**
	 * Returns null in phone layout, where the toolbar field is never set.
	 */
	public Menu inflateMenu(int menuResId)
	{
		this.menuResId = menuResId;
		if (contentPager != null) contentPager.setVisibility(View.VISIBLE);
		if (toolbar != null)
		{
			toolbar.inflateMenu(menuResId);
			return toolbar.getMenu();
		}
		return null;
	}
}
