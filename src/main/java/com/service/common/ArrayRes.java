package com.service.common;

/**
 * Arrays (R.array).
 */
public final class ArrayRes {
	private ArrayRes() {}

	public static final int months = R.array.months;
	public static final int securityTimeoutValues = R.array.securityTimeoutValues;
	public static final int weekdays = R.array.weekdays;
}
