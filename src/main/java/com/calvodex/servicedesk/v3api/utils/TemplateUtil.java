/*
 * Static helpers over a template bean: reading its layouts array, checking that some layout holds
 * a field, and stripping fields from the layouts and from the default-value object stored under
 * the module's key. getLayouts gives an empty array when the template has none, so the other
 * methods then loop zero times. The removal methods change the JSON they are handed in place and
 * return nothing new.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.Layout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Template layouts ("layouts": [{"sections": [{"fields": [...]}]}]) and default values (under the module's key, e.g. "problem"). */
public final class TemplateUtil {

	/**
	 * Only static members, so instantiation is blocked.
	 */
	private TemplateUtil() {
	}

	public static JSONArray getLayouts(EntityBeanObject template) {
		return template.optJSONArray("layouts", new JSONArray());
	}

	/** Fails with 4001 (api.common.template.error.defaultfieldmissing) when no layout of the template holds the field. */
	public static void checkFieldInTemplate(EntityBeanObject template, String field) throws SDPAPIException {
		JSONArray layouts = getLayouts(template);
		for (int i = 0; i < layouts.length(); i++) {
			// The first layout that holds the field ends the search, and later layouts are not
			// parsed; an empty layouts array falls through to the exception.
			if (Layout.parse(layouts.getJSONObject(i)).getField(field) != null) {
				return;
			}
		}
		throw new SDPAPIException("api.common.template.error.defaultfieldmissing", 4001, field);
	}

	/** Removes the fields from every section of the layouts; true when any was there. */
	public static boolean removeFieldsFromLayout(JSONArray layouts, List<String> fields) {
		boolean removed = false;
		for (int l = 0; l < layouts.length(); l++) {
			JSONArray sections = layouts.getJSONObject(l).optJSONArray("sections", new JSONArray());
			for (int s = 0; s < sections.length(); s++) {
				JSONArray sectionFields = sections.getJSONObject(s).optJSONArray("fields", new JSONArray());
				// Runs backwards so that remove(f) only shifts entries already visited; walking
				// forward over fields [a, b] with both listed would remove a, move b to index 0
				// and skip it.
				for (int f = sectionFields.length() - 1; f >= 0; f--) {
					if (fields.contains(sectionFields.getJSONObject(f).optString("name"))) {
						sectionFields.remove(f);
						removed = true;
					}
				}
			}
		}
		return removed;
	}

	/** Drops the fields' default values (the template's object under the module's name). */
	public static void removeDefaultValueForFields(String module, EntityBeanObject template, List<String> fields) {
		JSONObject defaults = template.optJSONObject(module);
		if (defaults != null) {
			// A field with no default is a no-op for JSONObject.remove.
			fields.forEach(defaults::remove);
		}
	}
}
