/*
 * Wraps the ServiceDeskResources bundle so that lookups fall back to the key itself, and adds a
 * formatted getString; every constructor ends up in the Locale one.
 */
package com.adventnet.servicedesk.utils;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import java.text.MessageFormat;

/**
 * The message bundle (ServiceDeskResources.properties) in a locale; a key it lacks reads as itself.
 */
public class SDResourceBundle extends ResourceBundle {

	private final ResourceBundle bundle;

	public SDResourceBundle(Locale locale) {
		bundle = ResourceBundle.getBundle("ServiceDeskResources", locale);
	}

	/** The bundle for the technician; no per-user language is kept, so the default locale's. */
	public SDResourceBundle(Long technicianId) {
		this(Locale.getDefault());
	}

	@Override
	protected Object handleGetObject(String key) {
		// A missing key returns the key itself, so getString never throws MissingResourceException
		// for an absent key.
		return bundle.containsKey(key) ? bundle.getObject(key) : key;
	}

	@Override
	public Enumeration<String> getKeys() {
		return bundle.getKeys();
	}

	/** The bundle in the request's locale. */
	public SDResourceBundle(HttpServletRequest request) {
		this(request.getLocale());
	}

	/** The message with its {0}, {1}... placeholders filled from args. */
	public String getString(String key, Object[] args) {
		// A missing key becomes the pattern itself; for example, "{0} open" with args {3} gives "3
		// open".
		return MessageFormat.format(getString(key), args);
	}
}
