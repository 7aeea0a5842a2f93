/*
 * Static pass-throughs to EntityMessages.localize, one for a plain key and one with arguments for
 * the placeholders.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.message.EntityMessages;

/** The API's messages (ServiceDeskResources). */
public final class SDResourceBundle {

	/**
	 * Private constructor: the class holds only static methods.
	 */
	private SDResourceBundle() {
	}

	/** The text of the key (the key itself when the bundle lacks it). */
	public static String getI18nMsg(String key) {
		return EntityMessages.localize(key);
	}

	/** The text of the key with its {0}, {1}... filled from args. */
	public static String getI18nMsg(String key, Object[] args) {
		return EntityMessages.localize(key, args);
	}
}
