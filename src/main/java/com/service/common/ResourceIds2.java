package com.service.common;

/**
 * Each constant only repeats a string resource id from com.colour.plus under a local name.
 */
public final class ResourceIds2 {
	public static final int firstResId = com.colour.plus.R.string.comment_boundary_first;

	public static final int secondResId = com.colour.plus.R.string.prefs_boundary1;

	public static final int thirdResId = com.colour.plus.R.string.voice_searching_tap_to_cancel;
}
