/*
 * Keeps a form's values in one map keyed by name, written with set and read back with get.
 */
package com.calvodex.servicedesk.framework.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.HashMap;
import java.util.Map;

/** A form of the action layer whose values are kept by name (e.g. a task's "taskId", "title", "ownerId"). */
public class SDPBaseForm extends ActionForm {

	private static final long serialVersionUID = 1L;
	/**
	 * A second set under the same name replaces the value, and get of a name never set returns
	 * null.
	 */
	private final Map<String, Object> values = new HashMap<>();

	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}
}
