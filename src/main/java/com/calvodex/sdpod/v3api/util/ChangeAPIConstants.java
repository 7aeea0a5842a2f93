/*
 * Holds string constants shared by the change API code.
 */
package com.calvodex.sdpod.v3api.util;

/** Constants of the change API. */
public final class ChangeAPIConstants {

	/** The logical operator joining search criteria. */
	public static final String AND = "AND";

	private ChangeAPIConstants() {
	}
}
