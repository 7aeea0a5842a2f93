/*
 * Copies a task's user object into a map, widening small whole numbers to Long so callers can cast
 * them.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.taskengine.TaskContext;

import java.util.HashMap;
import java.util.Map;

/** Helpers of the AI training tasks. */
public class AITrainingUtil {

	/** The task's user object (e.g. JOB_ID), whole numbers as Long. */
	public static HashMap getTaskDetails(TaskContext taskContext) throws Exception {
		HashMap<Object, Object> details = new HashMap<>();
		Object userObject = taskContext.getUserObject();
		// A user object that is not a Map gives an empty map. Integer and Short values become
		// Long, and all other values are copied as they are.
		if (userObject instanceof Map) {
			((Map<?, ?>) userObject).forEach((k, v) -> details.put(k, v instanceof Integer || v instanceof Short ? Long.valueOf(((Number) v).longValue()) : v));
		}
		return details;
	}
}
