package com.service.common;

/**
 * Drawables (R.drawable).
 */
public final class DrawableRes {
	private DrawableRes() {}

	public static final int AVATAR = R.drawable.avatar;
	public static final int contactPlaceholder = R.drawable.ic_contact_placeholder;
	public static final int dat = R.drawable.ic_dat;
	public static final int file = R.drawable.ic_file;
	public static final int fingerprint_error_icon = R.drawable.fingerprint_error_icon;
	public static final int fingerprint_icon = R.drawable.fingerprint_icon;
	public static final int fingerprint_success_icon = R.drawable.fingerprint_success_icon;
	public static final int folder = R.drawable.ic_folder;
	public static final int folder_up = R.drawable.ic_folder_up;
	public static final int gridIcon = R.drawable.ic_grid;
	public static final int icMenu = R.drawable.ic_menu_more;
	public static final int icPick = R.drawable.ic_pick;
	public static final int ic_app = R.drawable.ic_app;
	public static final int ic_info = R.drawable.ic_info;
	public static final int ic_meeting_schedule = R.drawable.ic_meeting_schedule;
	public static final int ic_relatorios = R.drawable.ic_relatorios;
	public static final int ic_secretary = R.drawable.ic_secretary;
	public static final int ic_service_reports = R.drawable.ic_service_reports;
	public static final int ic_territory = R.drawable.ic_territory;
	public static final int ic_toolmaps = R.drawable.ic_toolmaps;
	public static final int ic_warning = R.drawable.ic_warning;
	public static final int ic_water_meter = R.drawable.ic_water_meter;
	public static final int image = R.drawable.ic_image;
	public static final int kml = R.drawable.ic_kml;
	public static final int listIcon = R.drawable.ic_list;
	public static final int more = R.drawable.ic_more;
	public static final int pdf = R.drawable.ic_pdf;
	public static final int pinDotEmpty = R.drawable.pin_dot_empty;
	public static final int pinDotFilled = R.drawable.pin_dot_filled;
	public static final int share = R.drawable.ic_share;
	public static final int sortDescIcon = R.drawable.ic_sort_desc;
	public static final int spreadsheet = R.drawable.ic_spreadsheet;
}
