package com.calvodex.servicedesk.change.auth;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Who may do what with changes. */
public class AccessTheChange {

	private static final AccessTheChange INSTANCE = new AccessTheChange();

	public static AccessTheChange getInstance() {
		return INSTANCE;
	}

	/** Whether the signed-in user may open the change module: SDAdmin or SDChangeManager. */
	public boolean toAccessChangeModule() throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		return util.isUserContainsRole("SDAdmin") || util.isUserContainsRole("SDChangeManager");
	}
}
