/*
 * Singleton holding per-user role checks; hasCancelRequestRole passes the role name
 * "CancelRequest" to ServiceDeskUtil and lets its exceptions through.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Checks of what a user may do with requests. */
public class WorkOrderValidationUtil {

	private static final WorkOrderValidationUtil INSTANCE = new WorkOrderValidationUtil();

	public static WorkOrderValidationUtil getInstance() {
		return INSTANCE;
	}

	public boolean hasCancelRequestRole(Long userId) throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("CancelRequest", userId);
	}
}
