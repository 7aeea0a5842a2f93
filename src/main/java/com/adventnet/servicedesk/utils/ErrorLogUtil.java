/*
 * One shared instance that forwards system-log entries to ServiceDeskUtil and catches whatever
 * that call throws.
 */
package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The system log of the portal; a failure to write it is logged and does not stop the caller. */
public class ErrorLogUtil {

	private static final ErrorLogUtil INSTANCE = new ErrorLogUtil();
	private static final Logger LOGGER = Logger.getLogger(ErrorLogUtil.class.getName());

	public static ErrorLogUtil getInstance() {
		return INSTANCE;
	}

	/** Writes a SystemLog entry (see ServiceDeskUtil.populateSystemLog). */
	public void populateSystemLog(String module, String subModule, String message, String title, int logType, int severity) {
		try {
			ServiceDeskUtil.getInstance().populateSystemLog(module, subModule, message, title, logType, severity);
		} catch (Exception e) {
			// Any exception is logged at SEVERE with the entry's message and the cause, then
			// dropped, so the caller gets no sign that the entry is missing.
			LOGGER.log(Level.SEVERE, "The system log entry could not be written: " + message, e);
		}
	}
}
