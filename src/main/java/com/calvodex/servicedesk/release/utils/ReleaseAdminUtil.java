/*
 * Reads a release template's LAYOUT and DEFAULTS JSON text into maps keyed by stage, for use by
 * the release listeners.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/** Release stages and templates (ReleaseTemplate: LAYOUT, the fields of each stage; DEFAULTS, their default values). */
public class ReleaseAdminUtil {

	private static final ReleaseAdminUtil INSTANCE = new ReleaseAdminUtil();

	public static ReleaseAdminUtil getInstance() {
		return INSTANCE;
	}

	public enum ReleaseStages {
		SUBMISSION("submission");

		private final String internalName;

		ReleaseStages(String internalName) {
			this.internalName = internalName;
		}

		public String getInternalName() {
			return internalName;
		}
	}

	/** LAYOUT_WISE_FIELDS (stage internal name to its field names) and DEFAULT_TEMPLATE_VALUES_FIELDS of the template (empty without one). */
	public HashMap<String, Object> getTemplateProperties(Long templateId) throws Exception {
		// A null id skips the query, so all properties come out empty.
		Row template = templateId == null ? null
				: DataAccess.get("ReleaseTemplate", new Criteria(Column.getColumn("ReleaseTemplate", "TEMPLATEID"), templateId, QueryConstants.EQUAL)).getRow("ReleaseTemplate");
		// A missing LAYOUT is treated as "{}".
		JSONObject layout = new JSONObject(template == null || template.get("LAYOUT") == null ? "{}" : template.getString("LAYOUT"));
		LinkedHashMap<String, ArrayList<Object>> stageFields = new LinkedHashMap<>();
		for (ReleaseStages stage : ReleaseStages.values()) {
			// Example: LAYOUT {"submission":["title","priority"]} gives "submission" → [title,
			// priority]. A stage absent from LAYOUT gets an empty list. The LinkedHashMap keeps
			// the enum's order.
			stageFields.put(stage.getInternalName(), new ArrayList<>(layout.optJSONArray(stage.getInternalName(), new org.json.JSONArray()).toList()));
		}
		HashMap<String, Object> properties = new HashMap<>();
		properties.put("LAYOUT_WISE_FIELDS", stageFields);
		// A missing DEFAULTS gives an empty JSONObject.
		properties.put("DEFAULT_TEMPLATE_VALUES_FIELDS", new JSONObject(template == null || template.get("DEFAULTS") == null ? "{}" : template.getString("DEFAULTS")));
		return properties;
	}
}
