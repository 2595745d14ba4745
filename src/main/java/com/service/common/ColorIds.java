package com.service.common;

/**
 * Colours (R.color).
 */
public final class ColorIds {
	private ColorIds() {}

	public static final int bottom_navigation_divider = R.color.bottom_navigation_divider;
	public static final int checkedBackground = R.color.checkedBackground;
	public static final int divider = R.color.divider;
	public static final int fingerprint_error = R.color.fingerprint_error;
	public static final int fingerprint_hint = R.color.fingerprint_hint;
	public static final int fingerprint_success = R.color.fingerprint_success;
	public static final int hintDisabled = R.color.hintDisabled;
	public static final int hintEnabled = R.color.hintEnabled;
	public static final int tabStripBackground = R.color.tabStripBackground;
	public static final int tabStripText = R.color.tabStripText;
}
