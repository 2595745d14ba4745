/*
 * Base fragment for showing one item, keyed by the long "_id". onCreate reads the id, and the tab
 * index, from saved state when there is any; otherwise it reads the id from the fragment
 * arguments. onSaveInstanceState writes both back under the same keys. setItemId stores a new id
 * and then calls the subclass's reload.
 */
package com.service.common;

import android.content.Context;
import android.os.Bundle;

// The basic things about showing an item in a fragment.
public abstract class BaseItemFragment extends androidx.fragment.app.Fragment {
	private static String TAB_KEY = "keyTab";
	protected Context context;
	protected Bundle args;
	public int tabIndex;
	public long itemId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		
		// Use the saved state if there is one, else the arguments
		if (savedInstanceState != null) {
			args = savedInstanceState;
			tabIndex = savedInstanceState.getInt(TAB_KEY);
		} else {
			args = getArguments();
		}
		
		// With no bundle, or no "_id" entry, the id is -1, which is the value isNewItem tests for.
		itemId = args != null ? args.getLong("_id", -1) : -1;
	}
	
	protected abstract void reload();
	
	public void setItemId(long _id) {
		this.itemId = _id;
		reload();
	}
	
	public void setItemIdFromBundle(Bundle extras) {
		setItemId(extras.getLong("_id"));
	}

	
	protected boolean isNewItem() {
		return itemId == -1;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putLong("_id", itemId);
		outState.putInt(TAB_KEY, tabIndex);
	}

}
