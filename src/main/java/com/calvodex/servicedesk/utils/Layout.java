/*
 * Wraps a layout JSON object and finds fields by name across its sections; parse keeps the given
 * object rather than a copy, so later changes to it show through.
 */
package com.calvodex.servicedesk.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/** A template layout: sections of fields ({"sections": [{"fields": [{"name": ...}]}]}). */
public class Layout {

	private final JSONObject layout;

	private Layout(JSONObject layout) {
		this.layout = layout;
	}

	public static Layout parse(JSONObject layout) {
		return new Layout(layout);
	}

	/** The field of that name in any section, or null. */
	public JSONObject getField(String name) {
		// A missing sections or fields array counts as empty, and the first matching field, in
		// section order, wins.
		JSONArray sections = layout.optJSONArray("sections", new JSONArray());
		for (int s = 0; s < sections.length(); s++) {
			JSONArray fields = sections.getJSONObject(s).optJSONArray("fields", new JSONArray());
			for (int f = 0; f < fields.length(); f++) {
				if (name.equals(fields.getJSONObject(f).optString("name"))) {
					return fields.getJSONObject(f);
				}
			}
		}
		return null;
	}
}
