/*
 * Gives each thread its own map, made empty on its first get and kept for the life of the thread.
 */
package com.calvodex.servicedesk.utils;

import java.util.HashMap;

/** Values kept for the work of the current thread. */
public class SDPThreadLocal {

	private static final ThreadLocal<HashMap> VALUES = ThreadLocal.withInitial(HashMap::new);

	public static HashMap get() {
		return VALUES.get();
	}
}
