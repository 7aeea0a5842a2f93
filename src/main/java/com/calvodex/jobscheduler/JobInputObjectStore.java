/*
 * An unsynchronised HashMap keyed by string. A missing key reads as null.
 */
package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

/** Objects a queued job needs that are not JSON (forms, beans, events), by key. */
public class JobInputObjectStore {

	private final Map<String, Object> objects = new HashMap<>();

	/**
	 * Returns this so that several puts can be chained when building a job.
	 */
	public JobInputObjectStore put(String key, Object value) {
		objects.put(key, value);
		return this;
	}

	public Object getObject(String key) {
		return objects.get(key);
	}
}
