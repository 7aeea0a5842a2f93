/*
 * Records one field's value before and after an operation; the values are fixed once built, and
 * toJSON renders them as field, old_value and new_value.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/** One field's value before and after an operation. */
public class FieldDiff {

	private final String fieldOrColName;
	private final Object oldValue;
	private final Object newValue;

	public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
		this.fieldOrColName = fieldOrColName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getFieldOrColName() {
		return fieldOrColName;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	public JSONObject toJSON() {
		// Null values become JSONObject.NULL because JSONObject.put with a null value removes the
		// key, so the reply always carries both old_value and new_value.
		return new JSONObject().put("field", fieldOrColName).put("old_value", oldValue == null ? JSONObject.NULL : oldValue)
				.put("new_value", newValue == null ? JSONObject.NULL : newValue);
	}
}
