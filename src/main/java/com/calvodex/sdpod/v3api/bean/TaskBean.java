/*
 * Adds readers for the reference ids of a task, which are stored either as {"id": ...} objects or
 * as plain values, and a writer that stores an owner in the object form.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/** A task: "associated_entity" names the module it belongs to, whose field holds that record. */
public class TaskBean extends EntityBeanObject {

	/** The id of the record under the key (a reference object or a plain id), or null. */
	public Long getReferEntityID(String key) {
		Object value = opt(key);
		if (value instanceof JSONObject) {
			value = ((JSONObject) value).opt("id");
		}
		// Both {"id": "12"} and 12 give 12; an absent value or JSON null gives null.
		return value == null || JSONObject.NULL.equals(value) ? null : Long.valueOf(value.toString());
	}

	/** The id of the record the task belongs to. */
	public Long getAssociatedEntityId() {
		// A two-step lookup: associated_entity holds a key name, e.g. "request", and the id is
		// then read from that key.
		return getReferEntityID(optString("associated_entity"));
	}

	/** Sets the owner (the key, e.g. "owner") as {"id": id}. */
	public void setOwnerId(long id, String key) {
		// Stored in the {"id": ...} form that getReferEntityID reads back.
		put(key, new JSONObject().put("id", id));
	}

	public Long getOwnerId() {
		return getReferEntityID("owner");
	}
}
