/*
 * Holds per-thread context for the running work: a portal id and a map of extra string facts, each
 * in a ThreadLocal so threads never see each other's values. getHelpdesk falls back to
 * DEFAULT_HELPDESK_ID when nothing was set on this thread. remove() clears both values, so a
 * pooled thread that skips it carries the old portal and facts into its next task.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/**
 * The portal (helpdesk) the current thread works for; portal 1, the seeded one, when none is set.
 */
public class MDHThreadLocal {

	public static final Long DEFAULT_HELPDESK_ID = 1L;

	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
	/**
	 * withInitial gives each thread its own empty map on first get, so setAdditionalInfo never
	 * meets null.
	 */
	private static final ThreadLocal<Map<String, String>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

	public static Long getHelpdesk() {
		Long helpdeskId = HELPDESK.get();
		return helpdeskId == null ? DEFAULT_HELPDESK_ID : helpdeskId;
	}

	public static void setHelpdeskId(Long helpdeskId) {
		HELPDESK.set(helpdeskId);
	}

	/** Makes the portal the current thread's, as a request for that portal does. */
	public static void loadHelpdeskDetails(Long helpdeskId) {
		setHelpdeskId(helpdeskId);
	}

	public static void remove() {
		HELPDESK.remove();
		ADDITIONAL_INFO.remove();
	}

	/** Extra facts about the current work (e.g. isSchedule), kept until remove(). */
	public static void setAdditionalInfo(String key, String value) {
		ADDITIONAL_INFO.get().put(key, value);
	}

	/** Whether the work is at the level of the organisation's directory, above the portals (a multi-portal install). */
	public static boolean isESMDirectory() {
		// Reads the install-wide setting, not this thread's state, so the answer is the same on
		// every thread.
		return MDHSettings.getInstance().isMDHSetup();
	}
}
