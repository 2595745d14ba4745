package com.service.common;

/**
 * Styleable attribute sets (R.styleable): X is the int[] and X_attr its index.
 */
public final class StyleableRes {
	private StyleableRes() {}

	public static final int[] CaptionAttrs = R.styleable.CaptionAttrs;
	public static final int CaptionAttrs_title = R.styleable.CaptionAttrs_android_title;
	public static final int CaptionAttrs_noMargins = R.styleable.CaptionAttrs_noMargins;
	public static final int[] EditTextAttrs = R.styleable.EditTextAttrs;
	public static final int EditTextAttrs_hint = R.styleable.EditTextAttrs_android_hint;
	public static final int EditTextAttrs_inputType = R.styleable.EditTextAttrs_android_inputType;
}
