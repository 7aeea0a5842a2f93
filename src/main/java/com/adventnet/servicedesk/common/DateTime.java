/*
 * Turns date text into epoch milliseconds; plain numbers pass through as milliseconds.
 */
package com.adventnet.servicedesk.common;

import java.text.SimpleDateFormat;

/** Dates as text. */
public class DateTime {

	/** The epoch milliseconds of the text: a number of milliseconds, or a date as "yyyy-MM-dd HH:mm[:ss]" or "yyyy-MM-dd". */
	public static long dateInLong(String dateText) throws Exception {
		String text = dateText.trim();
		// An optional minus and digits only counts as milliseconds and is returned unchanged.
		if (text.matches("-?\\d+")) {
			return Long.parseLong(text);
		}
		// The pattern is chosen by length after trimming: 19 characters gives seconds, 16 gives
		// minutes, 10 gives date only. Dates are parsed in the JVM's default time zone.
		String pattern = text.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : text.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
		return new SimpleDateFormat(pattern).parse(text).getTime();
	}
}
