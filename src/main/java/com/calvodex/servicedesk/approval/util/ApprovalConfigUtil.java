/*
 * Passes the parameter and category unchanged to GlobalConfigUtil, so an approval setting is read
 * like any other global configuration value.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** Approval settings, kept in GlobalConfig under their own categories. */
public class ApprovalConfigUtil {

	private static final ApprovalConfigUtil INSTANCE = new ApprovalConfigUtil();

	public static ApprovalConfigUtil getInstance() {
		return INSTANCE;
	}

	/** The value of the approval setting, or null. */
	public String getApprovalConfigValue(String parameter, String category) throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}
}
