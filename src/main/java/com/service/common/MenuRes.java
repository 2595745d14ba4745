package com.service.common;

/**
 * Menus (R.menu).
 */
public final class MenuRes {
	private MenuRes() {}

	public static final int fileListMenu = R.menu.file_list_menu;
}
