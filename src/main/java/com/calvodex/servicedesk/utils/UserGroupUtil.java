/*
 * Reads user-group membership and the list of all groups through one shared instance, returning
 * plain id lists.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;

/** User groups (UserGroupDefinition) and their members (UserGroupMembers). */
public class UserGroupUtil {

	private static final UserGroupUtil INSTANCE = new UserGroupUtil();

	public static UserGroupUtil getInstance() {
		return INSTANCE;
	}

	/** The ids (Long) of the user's groups. */
	public ArrayList<Long> getUserGroupsForUser(Long userId) throws Exception {
		ArrayList<Long> ids = new ArrayList<>();
		// Gives one id per membership row, so a user in no group gets an empty list.
		DataAccessUtil.getInstance().get("UserGroupMembers", new Criteria(Column.getColumn("UserGroupMembers", "USERID"), userId, QueryConstants.EQUAL))
				.getRows("UserGroupMembers").forEachRemaining(r -> ids.add(r.getLong("USERGROUPID")));
		return ids;
	}

	/** The ids (Long) of every user group. */
	public ArrayList<Long> getUserGroupList() throws Exception {
		ArrayList<Long> ids = new ArrayList<>();
		// Reads every UserGroupDefinition row with no criteria, so the list covers all groups.
		DataAccessUtil.getInstance().get("UserGroupDefinition", null).getRows("UserGroupDefinition").forEachRemaining(r -> ids.add(r.getLong("USERGROUPID")));
		return ids;
	}
}
