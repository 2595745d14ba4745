package com.service.common;

/**
 * Theme attributes read through resolveAttribute.
 */
public final class ResourceIds3 {
	public static final int resIdFirst = R.attr.colorAccent;
	public static final int resIdSecond = R.attr.colorPrimary;
	public static final int resIdThird = R.attr.colorPrimaryDark;

}
