package com.service.common;

/**
 * Themes (R.style).
 */
public final class ThemeRes {
	private ThemeRes() {}

	public static final int selectionTheme = R.style.selectionTheme;
}
