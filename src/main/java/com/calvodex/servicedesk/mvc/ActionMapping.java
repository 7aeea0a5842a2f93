/*
 * A view of one configured path, built fresh by the dispatcher for each request. It looks up
 * forward names in the path's own map first and then in the shared global map.
 */
package com.calvodex.servicedesk.mvc;

import java.util.Map;

/**
 * One path of the action configuration: its action class, form and named forwards.
 */
public class ActionMapping {

	private final String path;
	private final Map<String, String> forwards;
	private final Map<String, String> globalForwards;

	ActionMapping(String path, Map<String, String> forwards, Map<String, String> globalForwards) {
		this.path = path;
		this.forwards = forwards;
		this.globalForwards = globalForwards;
	}

	public String getPath() {
		return path;
	}

	/** The named forward of this path, else the global one; null for a null or unknown name. */
	public ActionForward findForward(String name) {
		if (name == null) {
			return null;
		}
		// A forward of this path hides a global forward of the same name.
		String page = forwards.containsKey(name) ? forwards.get(name) : globalForwards.get(name);
		// Forwards resolved here always forward and never redirect.
		return page == null ? null : new ActionForward(page, false);
	}
}
