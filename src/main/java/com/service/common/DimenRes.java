package com.service.common;

/**
 * Dimensions (R.dimen).
 */
public final class DimenRes {
	private DimenRes() {}

	public static final int listPadding = R.dimen.listPadding;
	public static final int list_horizontal_padding = R.dimen.list_horizontal_padding;
	public static final int thumbnailSize = R.dimen.thumbnailSize;
	public static final int toolbarHeight = R.dimen.toolbarHeight;
}
