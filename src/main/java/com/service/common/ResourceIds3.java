package com.service.common;

public final class ResourceIds3 {
	public static final int resIdFirst = 2130903121;
	public static final int resIdSecond = 2130903128;
	public static final int resIdThird = 2130903129;

}
