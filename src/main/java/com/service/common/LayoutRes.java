package com.service.common;

/**
 * Layouts (R.layout).
 */
public final class LayoutRes {
	private LayoutRes() {}

	public static final int authentication = R.layout.authentication;
	public static final int bottomNavigationItem = R.layout.bottom_navigation_item;
	public static final int bottom_navigation = R.layout.bottom_navigation;
	public static final int drawerListItem = R.layout.drawer_list_item;
	public static final int editTextAutoComplete = R.layout.edit_text_auto_complete;
	public static final int editTextDate = R.layout.edit_text_date;
	public static final int file_grid_item = R.layout.file_grid_item;
	public static final int file_list_footer = R.layout.file_list_footer;
	public static final int file_list_fragment = R.layout.file_list_fragment;
	public static final int file_list_row = R.layout.file_list_row;
	public static final int listAppHeader = R.layout.list_app_header;
	public static final int listFooter = R.layout.list_footer;
	public static final int listFragment = R.layout.list_fragment;
	public static final int listHeader = R.layout.list_header;
	public static final int listItemDisabled = R.layout.list_item_disabled;
	public static final int listItemIcon = R.layout.list_item_icon;
	public static final int listItemImage = R.layout.list_item_image;
	public static final int listItemText = R.layout.list_item_text;
	public static final int listSeparator = R.layout.list_separator;
	public static final int singlePaneLayout = R.layout.single_pane_layout;
	public static final int spinnerItem = R.layout.spinner_item;
	public static final int spinnerTitleView = R.layout.spinner_title_view;
	public static final int twoLineListItem = android.R.layout.simple_list_item_2;
	public static final int twoPaneLayout = R.layout.two_pane_layout;
	public static final int viewCaption = R.layout.view_caption;
}
