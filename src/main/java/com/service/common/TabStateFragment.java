/*
 * Keeps selectedTab across recreation by saving it under "keyTab" and reading it back in onCreate;
 * a fresh start leaves it at 0.
 */
package com.service.common;

import android.os.Bundle;

public abstract class TabStateFragment extends androidx.fragment.app.Fragment
{
	private static String TAB_KEY = "keyTab";
	public int selectedTab;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) selectedTab = savedInstanceState.getInt(TAB_KEY);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(TAB_KEY, selectedTab);
	}
}
