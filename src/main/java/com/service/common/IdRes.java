package com.service.common;

/**
 * View and menu item ids (R.id).
 */
public final class IdRes {
	private IdRes() {}

	public static final int appName = R.id.appName;
	public static final int autoCompleteText = R.id.autoCompleteText;
	public static final int backspaceButton = R.id.backspaceButton;
	public static final int bottom_navigation_background = R.id.bottom_navigation_background;
	public static final int bottom_navigation_items = R.id.bottom_navigation_items;
	public static final int btnDate = R.id.btnDate;
	public static final int btnSearch = R.id.btnSearch;
	public static final int cancelItem = R.id.cancelItem;
	public static final int contentPagerId = R.id.contentPagerId;
	public static final int countLabel = R.id.countLabel;
	public static final int date = R.id.date;
	public static final int dropDownMarker = R.id.dropDownMarker;
	public static final int fabButton = R.id.fabButton;
	public static final int fabId = R.id.fabId;
	public static final int fingerprintIcon = R.id.fingerprintIcon;
	public static final int fingerprintStatus = R.id.fingerprintStatus;
	public static final int fragmentId = R.id.fragmentId;
	public static final int grid = R.id.grid;
	public static final int headerText = R.id.headerText;
	public static final int headerView = R.id.headerView;
	public static final int icon = R.id.icon;
	public static final int image = R.id.image;
	public static final int imgCheck = R.id.imgCheck;
	public static final int imgIcon = R.id.imgIcon;
	public static final int item_count = R.id.item_count;
	public static final int label = R.id.label;
	public static final int menuClear = R.id.menuClear;
	public static final int menuLongClick = R.id.menuLongClick;
	public static final int menuSearch = R.id.menuSearch;
	public static final int messageText = R.id.messageText;
	public static final int name = R.id.name;
	public static final int name_edit = R.id.name_edit;
	public static final int newFolderItem = R.id.newFolderItem;
	public static final int okButton = R.id.okButton;
	public static final int pagerStrip = R.id.pagerStrip;
	public static final int pathText = R.id.pathText;
	public static final int pinDot1 = R.id.pinDot1;
	public static final int pinDot2 = R.id.pinDot2;
	public static final int pinDot3 = R.id.pinDot3;
	public static final int pinDot4 = R.id.pinDot4;
	public static final int primaryFragmentContainer = R.id.primaryFragmentContainer;
	public static final int refreshItem = R.id.refreshItem;
	public static final int searchMenuId = R.id.searchMenuId;
	public static final int search_button = R.id.search_button;
	public static final int secondaryFabId = R.id.secondaryFabId;
	public static final int secondaryFragmentContainer = R.id.secondaryFragmentContainer;
	public static final int secondaryPanelId = R.id.secondaryPanelId;
	public static final int size = R.id.size;
	public static final int sortMenu = R.id.sortMenu;
	public static final int subtitleText = R.id.subtitleText;
	public static final int tabletRootId = R.id.tabletRootId;
	public static final int titleText = R.id.titleText;
	public static final int toolbar = R.id.toolbar;
	public static final int toolbarId = R.id.toolbarId;
	public static final int txtCaption = R.id.txtCaption;
	public static final int txtDate = R.id.editTextDateField;
	public static final int txtLabel = R.id.txtLabel;
	public static final int viewPagerId = R.id.viewPagerId;
	public static final int viewToggleMenu = R.id.viewToggleMenu;
}
