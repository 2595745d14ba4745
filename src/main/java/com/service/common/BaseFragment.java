/*
 * Base fragment that saves a current tab number under "keyTab" and restores it on recreation.
 * Subclasses get the same Bundle through onSaveState and onRestoreState. It also caches the host
 * activity as both activity and context in onCreate.
 */
package com.service.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class BaseFragment extends androidx.fragment.app.Fragment
{
	private static String TAB_KEY = "keyTab";
	public int currentTab;
	protected Activity activity;
	protected Context context;
	private boolean restored = false;

	public abstract void onRestoreState(Bundle savedInstanceState);

	public abstract void onSaveState(Bundle savedInstanceState);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = getActivity();
		context = activity;
		// Restoring runs only on recreation; a bundle without the key leaves currentTab unchanged.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(TAB_KEY)) currentTab = savedInstanceState.getInt(TAB_KEY);
			onRestoreState(savedInstanceState);
		}
	}

	public void saveInstanceState(Bundle outState)
	{
		outState.putInt(TAB_KEY, currentTab);
		onSaveState(outState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		saveInstanceState(outState);
	}
}
