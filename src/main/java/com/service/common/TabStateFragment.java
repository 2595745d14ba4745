package com.service.common;

import android.os.Bundle;

public abstract class TabStateFragment extends a.h.a.d
{
	private static String TAB_KEY = "keyTab";
	public int selectedTab;

	@Override
	public void Y(Bundle savedInstanceState)
	{
		super.Y(savedInstanceState);
		// Without a saved bundle, selectedTab keeps its current value, 0 by default.
		if (savedInstanceState != null) selectedTab = savedInstanceState.getInt(TAB_KEY);
	}

	@Override
	public void t0(Bundle savedInstanceState)
	{
		super.t0(savedInstanceState);
		savedInstanceState.putInt(TAB_KEY, selectedTab);
	}
}
