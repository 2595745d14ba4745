/*
 * Drawer fragment that shows a list of GroupAdapter items, tracks the checked position, and
 * reports clicks and long clicks to its host activity, which must implement
 * NavigationDrawerCallbacks. The list view comes from onCreateView, but the adapter, drawer layout
 * and toggle exist only after a setUp overload runs, so several accessors check for null. The
 * selected position survives recreation through saved state. A shared preference records that the
 * user has opened the drawer, and the drawer opens on its own only until then. A null DrawerLayout
 * gives a plain list with no drawer or toggle.
 */
package com.service.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.service.common.actionbar.GroupAdapter;

import java.util.List;

public class NavigationDrawerFragment extends androidx.fragment.app.Fragment
{
	private NavigationDrawerCallbacks callbacks;
	private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private ListView drawerListView;
	private View fragmentContainerView;
	private GroupAdapter drawerAdapter;
	/**
	 * -1 means no selection; clearSelection sets it, and getSelectedItem then returns null.
	 */
	private int currentSelectedPosition = 0;
	private boolean userLearnedDrawer;
	/**
	 * True when recreated from saved state; it keeps the drawer from opening on its own again.
	 */
	private boolean fromSavedInstanceState;
	private boolean drawerLocked = false;
	/**
	 * When false, choosing an item leaves the drawer open.
	 */
	public boolean userAwareDrawer = true;

	/**
	 * Checks the position, closes the drawer only when userAwareDrawer is set, then reports the
	 * item. Each step skips whatever is still null, so this can run before setUp.
	 */
	private void selectItem(int position)
	{
		setItemChecked(position, true);
		if ((drawerLayout != null) && userAwareDrawer) closeDrawer();
		if ((callbacks != null) && (drawerAdapter != null)) callbacks.onDrawerItemSelected(drawerAdapter.getItem(position));
	}

	public void clearSelection()
	{
		drawerListView.clearChoices();
		drawerListView.setSelection(-1);
		currentSelectedPosition = -1;
	}

	public long[] getCheckedItemIds()
	{
		if (drawerListView != null) return drawerListView.getCheckedItemIds();
		else return null;
	}

	public GroupAdapter.GroupItem getItemAt(int position)
	{
		return drawerAdapter.getItem(position);
	}

	public GroupAdapter.GroupItem getItemById(long id)
	{
		return getItemAt(findPositionById(id));
	}

	/**
	 * Returns null when nothing is selected or when the stored position is past the end of the
	 * list, for example after the items shrink.
	 */
	public GroupAdapter.GroupItem getSelectedItem()
	{
		GroupAdapter.GroupItem item = null;
		if ((currentSelectedPosition != -1) && (drawerListView != null))
		{
			if (currentSelectedPosition < drawerListView.getCount())
				item = (GroupAdapter.GroupItem) drawerListView.getItemAtPosition(currentSelectedPosition);
		}
		return item;
	}

	public long getSelectedItemId()
	{
		GroupAdapter.GroupItem item = getSelectedItem();
		if (item != null) return item.getId();
		else return -1;
	}

	public void closeDrawer()
	{
		drawerLayout.closeDrawer(fragmentContainerView);
	}

	/**
	 * Scans in order and returns the first position whose item id matches, or -1; with an empty
	 * list the loop never runs.
	 */
	public int findPositionById(long id)
	{
		int i = 0;
		while (i <= drawerListView.getCount() - 1)
		{
			GroupAdapter.GroupItem item = (GroupAdapter.GroupItem) drawerListView.getItemAtPosition(i);
			if (item.getId() == id) return i;
			i = i + 1;
		}
		return -1;
	}

	public int getItemCount()
	{
		return drawerAdapter.getCount();
	}

	public int getSelectedPosition()
	{
		return currentSelectedPosition;
	}

	/**
	 * False while locked, or before setUp has built a toggle, which only happens with a non-null
	 * DrawerLayout.
	 */
	public boolean isDrawerToggleReady()
	{
		return (!drawerLocked) && (drawerToggle != null);
	}

	private androidx.appcompat.app.ActionBar getActionBarCompat()
	{
		return ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * False for an unknown id as well as for an unchecked item.
	 */
	public boolean isItemCheckedById(long id)
	{
		int position = findPositionById(id);
		if ((position != -1) && (drawerListView != null)) return drawerListView.isItemChecked(position);
		return false;
	}

	/**
	 * Returns false for an unknown id, since setItemChecked ignores -1.
	 */
	public boolean selectById(long id, boolean checked)
	{
		return setItemChecked(findPositionById(id), checked);
	}

	public void notifyDataChanged()
	{
		if (drawerAdapter != null) drawerAdapter.notifyDataSetChanged();
	}

	public void setChoiceModeSingle()
	{
		drawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	/**
	 * Only checking updates currentSelectedPosition, so after unchecking, getSelectedPosition
	 * still names that item. The stored position changes even without a list view, but true comes
	 * back only when the list itself was updated.
	 */
	public boolean setItemChecked(int position, boolean checked)
	{
		if (position != -1)
		{
			if (checked) currentSelectedPosition = position;
			if (drawerListView != null)
			{
				drawerListView.setItemChecked(position, checked);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false for position -1 or when no adapter exists yet.
	 */
	public boolean setItemEnabledAt(int position, boolean enabled)
	{
		if ((position != -1) && (drawerAdapter != null))
		{
			getItemAt(position).setEnabled(enabled);
			return true;
		}
		else return false;
	}

	/**
	 * The lock flag is stored even before setUp; the drawer lock mode and indicator change only
	 * once a drawer is set up.
	 */
	public void setDrawerLocked(boolean locked)
	{
		if (drawerLayout != null)
		{
			int lockMode;
			if (locked) lockMode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
			else lockMode = DrawerLayout.LOCK_MODE_UNLOCKED;
			drawerLayout.setDrawerLockMode(lockMode);
			drawerToggle.setDrawerIndicatorEnabled(!locked);
		}
		drawerLocked = locked;
	}

	/**
	 * A non-negative position selects by position. Otherwise the item with id itemId is selected,
	 * and an unknown id leaves nothing checked.
	 */
	private void setUpDrawer(int id, DrawerLayout drawer, List<GroupAdapter.GroupItem> items, int position, long itemId)
	{
		// Without a drawer, a leading AppHeader item is disabled; items must then hold at least
		// one entry.
		if ((drawer == null) && (items.get(0).getType() == GroupAdapter.ItemType.AppHeader))
			items.get(0).setEnabled(false);
		androidx.appcompat.app.ActionBar actionBar = getActionBarCompat();
		drawerAdapter = new GroupAdapter(actionBar.getThemedContext(), items);
		drawerListView.setAdapter(drawerAdapter);
		if (position >= 0) setItemChecked(position, true);
		else
		{
			int idPosition = findPositionById(itemId);
			setItemChecked(idPosition, true);
		}
		// The container with this id is what gets opened and closed, so it must be found before
		// openDrawer below.
		fragmentContainerView = getActivity().findViewById(id);
		drawerLayout = drawer;
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		if (drawerLayout != null)
		{
			drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(getActivity(), drawerLayout, ResourceIds.res_drawer_open, ResourceIds.res_drawer_close)
			{
				public void onDrawerOpened(View view)
				{
					super.onDrawerOpened(view);
					if (NavigationDrawerFragment.this.isAdded())
					{
						// The learned flag is persisted only the first time, under the same key
						// that onCreate reads.
						if (!userLearnedDrawer)
						{
							userLearnedDrawer = true;
							PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity()).edit()
								.putBoolean("pnavigation_drawer_learned", true).apply();
						}
					}
				}

				public void onDrawerClosed(View view)
				{
					super.onDrawerClosed(view);
					if (NavigationDrawerFragment.this.isAdded()) return;
				}
			};
			// Open the drawer once until the user has seen it
			if ((!userLearnedDrawer) && (!fromSavedInstanceState)) drawerLayout.openDrawer(fragmentContainerView);
			// Posted to the drawer's message queue so syncState runs after this setup returns.
			drawerLayout.post(new Runnable()
			{
				public void run()
				{
					drawerToggle.syncState();
				}
			});
			drawerLayout.setDrawerListener(drawerToggle);
		}
	}

	@Override
	public void onActivityCreated(Bundle bundle)
	{
		super.onActivityCreated(bundle);
		// Lets this fragment receive onOptionsItemSelected, so the home button can toggle the
		// drawer.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// A host that does not implement the callbacks fails here with a clear message.
			callbacks = (NavigationDrawerCallbacks) activity;
			return;
		}
		catch (java.lang.ClassCastException e)
		{
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	public void onConfigurationChanged(Configuration configuration)
	{
		super.onConfigurationChanged(configuration);
		if (drawerToggle != null) drawerToggle.onConfigurationChanged(configuration);
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		userLearnedDrawer = preferences.getBoolean("pnavigation_drawer_learned", false);
		if (bundle != null)
		{
			currentSelectedPosition = bundle.getInt("selected_navigation_drawer_position");
			fromSavedInstanceState = true;
		}
		// Runs before the view and adapter exist, so only the stored position is applied here. The
		// callback is skipped while the adapter is null, and a saved -1 does nothing.
		selectItem(currentSelectedPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
	{
		drawerListView = (ListView) inflater.inflate(LayoutRes.drawerListItem, container, false);
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				selectItem(position);
			}
		});
		drawerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A long click is consumed only when the callback returns true.
				if ((callbacks != null) && (drawerAdapter != null))
					return callbacks.onDrawerItemLongClick(drawerAdapter.getItem(position));
				else return false;
			}
		});
		return drawerListView;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so no item is reported to a detached activity.
		callbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if ((drawerToggle != null) && (drawerToggle.onOptionsItemSelected(item))) return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		bundle.putInt("selected_navigation_drawer_position", currentSelectedPosition);
	}

	/**
	 * Reuses the position restored in onCreate; a stored -1 falls through to an id lookup for -1.
	 */
	public void setUp(int id, DrawerLayout drawer, List<GroupAdapter.GroupItem> list)
	{
		setUp(id, drawer, list, currentSelectedPosition);
	}

	public void setUp(int id, DrawerLayout drawer, List<GroupAdapter.GroupItem> list, int position)
	{
		setUpDrawer(id, drawer, list, position, -1L);
	}

	/**
	 * Position -1 forces setUpDrawer to select by itemId.
	 */
	public void setUp(int id, DrawerLayout drawer, List<GroupAdapter.GroupItem> list, long itemId)
	{
		setUpDrawer(id, drawer, list, -1, itemId);
	}

	public interface NavigationDrawerCallbacks
	{
		boolean onDrawerItemLongClick(GroupAdapter.GroupItem item);

		void onDrawerItemSelected(GroupAdapter.GroupItem item);
	}
}
