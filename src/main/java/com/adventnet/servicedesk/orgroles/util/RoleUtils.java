/*
 * Checks whether an organisation role id exists in OrgRoles.
 */
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** Organisation roles (OrgRoles), e.g. a department head. */
public class RoleUtils {

	private static final RoleUtils INSTANCE = new RoleUtils();

	public static RoleUtils getInstance() {
		return INSTANCE;
	}

	public boolean isRoleExist(long orgRoleId) throws Exception {
		// True when the lookup returns an OrgRoles row for the id, false when it returns none.
		return DataAccessUtil.getInstance().get("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), orgRoleId, QueryConstants.EQUAL)).containsTable("OrgRoles");
	}
}
