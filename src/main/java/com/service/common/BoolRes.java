package com.service.common;

/**
 * Booleans (R.bool).
 */
public final class BoolRes {
	private BoolRes() {}

	public static final int altPrivacyPolicy = R.bool.altPrivacyPolicy;
	public static final int defaultLastNameFirst = R.bool.defaultLastNameFirst;
	public static final int defaultLocalBackupAuto = R.bool.defaultLocalBackupAuto;
	public static final int extendedAbout = R.bool.extendedAbout;
	public static final int isTabletLayout = R.bool.isTabletLayout;
	public static final int showMenuItems = R.bool.showMenuItems;
	public static final int showSearchMenu = R.bool.showSearchMenu;
	public static final int twoPaneEnabled = R.bool.twoPaneEnabled;
}
