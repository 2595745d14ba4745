/*
 * Resource id constants, two given as literals and one read from R.
 */
package com.service.common;

public final class DrawerResourceIds
 {
	 public final static int drawerOpen = 2131427331;
	 public final static int drawerClose = 2131427332;
	 public final static int searchMenu = R.menu.search_menu;
 }
