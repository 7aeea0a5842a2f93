/*
 * Reads roles and users for user administration through DataAccessUtil, from one shared instance
 * with no other state.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/** User administration: roles (AaaRole). */
public class UserAdminUtil {

	private static final UserAdminUtil INSTANCE = new UserAdminUtil();

	public static UserAdminUtil getInstance() {
		return INSTANCE;
	}

	/** Every role: id (Long) to name. */
	public Map<Long, String> getUserRoles() throws Exception {
		Map<Long, String> roles = new LinkedHashMap<>();
		// Null criteria fetch every AaaRole row, and the LinkedHashMap keeps the roles in the
		// order the rows come back.
		DataAccessUtil.getInstance().get("AaaRole", null).getRows("AaaRole").forEachRemaining(r -> roles.put(r.getLong("ROLE_ID"), r.getString("NAME")));
		return roles;
	}

	/** The user (AaaUser row) whose telephony extension that is; no AaaUser row when nobody has it. */
	public DataObject getUserDOForExtension(String extension) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		// Links each user to its Services rows by AaaUser.USER_ID = Services.USERID; the inner
		// join drops users that have no Services row.
		query.addJoin(new Join("AaaUser", "Services", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		// Both conditions must hold, so an extension listed under another service name does not
		// match; if several users share the same Telephony extension, all of them come back.
		query.setCriteria(new Criteria(Column.getColumn("Services", "SERVICENAME"), "Telephony", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Services", "EXTENSION"), extension, QueryConstants.EQUAL)));
		return DataAccessUtil.getInstance().get(query);
	}
}
