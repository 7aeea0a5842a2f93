/*
 * Decides whether a dashboard view's sharing rows cover a user by matching each row's reference
 * table and id against the ids the user holds in that table.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Whom a dashboard view is shared to (DashboardViewToUserMapping). */
public class HdManagerialDashBoardViewUtil {

	private static final HdManagerialDashBoardViewUtil INSTANCE = new HdManagerialDashBoardViewUtil();

	public static HdManagerialDashBoardViewUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Whether any of the mapping rows covers the user: REFERENCE_TABLE SDUSER names him, or ORGROLE,
	 * USERROLE, SUPPORTGROUP or USERGROUP one of his org roles, roles, support groups or user groups.
	 */
	@SuppressWarnings("rawtypes")
	public boolean isDashboardViewShared(Iterator mappingRows, Long userId) throws Exception {
		// The user's ids per reference table are loaded only on the first row, so an empty
		// iterator or a null user costs no lookups.
		Map<String, Collection<?>> held = null;
		// A null user is never covered.
		while (userId != null && mappingRows.hasNext()) {
			Row row = (Row) mappingRows.next();
			if (held == null) {
				held = Map.of("SDUSER", List.of(userId), "ORGROLE", ManagerialDashBoardUtil.getInstance().getOrgRolesForUser(userId),
						"USERROLE", ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId).keySet(),
						"SUPPORTGROUP", TechQueueMappingUtil.getInstance().getGroupsForTechnician(userId),
						"USERGROUP", UserGroupUtil.getInstance().getUserGroupsForUser(userId));
			}
			// A REFERENCE_TABLE outside the five known names maps to no collection, and the row is
			// skipped.
			Collection<?> ids = held.get(row.getString("REFERENCE_TABLE"));
			if (ids != null && ids.contains(row.getLong("REFERENCE_ID"))) {
				return true;
			}
		}
		return false;
	}
}
