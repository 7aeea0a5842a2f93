/*
 * Reads the mobile app's security settings from global configuration into one JSON object.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import org.json.JSONObject;

/** Settings for the mobile app. */
public class MobileAppConfigUtil {

	/** The app's security settings (GlobalConfig category "MobileAppSecurity"); "true"/"false" become booleans. */
	public static Object getSecurityPropsForMobileApp() throws Exception {
		JSONObject props = new JSONObject();
		// Only the exact lowercase texts true and false become booleans; "TRUE" or "1" stay
		// strings.
		GlobalConfigUtil.getInstance().getGlobalConfigValues("MobileAppSecurity").forEach((name, value) ->
				props.put(name, "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value));
		return props;
	}
}
