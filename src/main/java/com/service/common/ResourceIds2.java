package com.service.common;

/**
 * Each constant only repeats a string resource id under a local name.
 */
public final class ResourceIds2 {
	public static final int firstResId = R.string.comment_boundary_first;

	public static final int secondResId = R.string.prefs_boundary1;

	public static final int thirdResId = R.string.voice_searching_tap_to_cancel;
}
