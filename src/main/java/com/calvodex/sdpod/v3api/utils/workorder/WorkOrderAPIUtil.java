package com.calvodex.sdpod.v3api.utils.workorder;

import org.json.JSONObject;

public class WorkOrderAPIUtil {

	private static final WorkOrderAPIUtil INSTANCE = new WorkOrderAPIUtil();

	public static WorkOrderAPIUtil getInstance() {
		return INSTANCE;
	}

	/** A copy of the input whose list_info has start_index 1 and row_count 100 where it gives none. */
	public JSONObject defaultListInfo(JSONObject input) {
		JSONObject copy = input == null ? new JSONObject() : new JSONObject(input.toString());
		JSONObject listInfo = copy.optJSONObject("list_info");
		if (listInfo == null) {
			listInfo = new JSONObject();
			copy.put("list_info", listInfo);
		}
		if (!listInfo.has("start_index")) {
			listInfo.put("start_index", 1);
		}
		if (!listInfo.has("row_count")) {
			listInfo.put("row_count", 100);
		}
		return copy;
	}
}
