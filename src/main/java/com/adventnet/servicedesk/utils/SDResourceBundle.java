package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The message bundle (ServiceDeskResources.properties) in a locale; a key it lacks reads as itself.
 */
public class SDResourceBundle {

	private final ResourceBundle bundle;

	public SDResourceBundle(Locale locale) {
		bundle = ResourceBundle.getBundle("ServiceDeskResources", locale);
	}

	/** The bundle for the technician; no per-user language is kept, so the default locale's. */
	public SDResourceBundle(Long technicianId) {
		this(Locale.getDefault());
	}

	public String getString(String key) {
		return bundle.containsKey(key) ? bundle.getString(key) : key;
	}
}
