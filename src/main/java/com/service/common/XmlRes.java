package com.service.common;

/**
 * Preference screens (R.xml).
 */
public final class XmlRes {
	private XmlRes() {}

	public static final int aboutPreferences = R.xml.about_preferences;
	public static final int securityPreferences = R.xml.security_preferences;
}
