/*
 * Reads string settings: a system property wins, and otherwise the value comes from
 * servicedesk.properties on the class path.
 */
package com.calvodex.servicedesk.utils;

import java.io.InputStream;
import java.util.Properties;

/**
 * The settings file (servicedesk.properties on the class path); a system property of the same
 * name overrides each entry.
 */
public final class AppSettings {

	private static final Properties PROPS = new Properties();

	static {
		// A missing file leaves the properties empty. A read failure makes class initialisation
		// fail with ExceptionInInitializerError.
		try (InputStream in = AppSettings.class.getResourceAsStream("/servicedesk.properties")) {
			if (in != null) {
				PROPS.load(in);
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private AppSettings() {
	}

	public static String get(String key) {
		// The file's value serves as the default for System.getProperty, so a system property of
		// the same key always overrides it.
		return System.getProperty(key, PROPS.getProperty(key));
	}

	public static String get(String key, String defaultValue) {
		String value = get(key);
		return value == null ? defaultValue : value;
	}
}
