package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/** Timesheet settings, kept in GlobalConfig category "Timesheet" (lists as JSON text). */
public class TimesheetUtil {

	private static final String CATEGORY = "Timesheet";
	private static final TimesheetUtil INSTANCE = new TimesheetUtil();

	public static TimesheetUtil getInstance() {
		return INSTANCE;
	}

	/** Stores every setting of the first input and returns the settings as they now stand. */
	public JSONObject updateTimesheetConfigs(JSONArray inputData) throws Exception {
		JSONObject input = inputData.getJSONObject(0);
		for (String name : input.keySet()) {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(name, CATEGORY, input.get(name).toString());
		}
		return getTimesheetConfiguration();
	}

	public JSONObject getTimesheetConfiguration() throws Exception {
		JSONObject configs = new JSONObject();
		GlobalConfigUtil.getInstance().getGlobalConfigValues(CATEGORY).forEach((name, value) ->
				configs.put(name, value.startsWith("[") ? new JSONArray(value) : "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value));
		return configs;
	}
}
