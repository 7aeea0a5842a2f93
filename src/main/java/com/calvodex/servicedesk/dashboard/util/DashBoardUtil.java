/*
 * Records dashboard and home-view actions in the user audit log under the signed-in user.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import org.json.JSONObject;

/** The user audit of dashboards and home views. */
public class DashBoardUtil {

	private static final DashBoardUtil INSTANCE = new DashBoardUtil();

	public static DashBoardUtil getInstance() {
		return INSTANCE;
	}

	/** Writes a user audit entry of the signed-in user: module, sub-module, operation, and the view's name and id (each may be null). */
	public void addUserAuditLog(String module, String subModule, String operation, String name, Long entityId) throws Exception {
		// The operation is stored under "action"; org.json's put drops a key whose value is null,
		// so null arguments leave their keys out.
		JSONObject audit = new JSONObject().put("module", module).put("sub_module", subModule).put("action", operation).put("name", name).put("id", entityId);
		UserAuditUtil.getInstance().addUserAuditLogs(audit, null);
	}
}
