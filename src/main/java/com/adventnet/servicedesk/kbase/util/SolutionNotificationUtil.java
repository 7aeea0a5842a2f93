/*
 * Picks who is notified about a solution and under which type. An "Approved" or "Rejected"
 * solution notifies its author. Any other status notifies every login holding the SDAdmin role.
 * Each recipient gets an entry through the v3 NotificationUtil, linked to the solution.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;

import java.util.ArrayList;
import java.util.List;

/** Notifications about solutions: an approved or rejected one to its author, any other to the approvers (SDAdmin). */
public class SolutionNotificationUtil {

	private static final SolutionNotificationUtil INSTANCE = new SolutionNotificationUtil();

	public static SolutionNotificationUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * A null solution is ignored.
	 */
	public void triggerSolutionNotifications(SolutionForm solution) throws Exception {
		if (solution == null) {
			return;
		}
		// The status is compared exactly, so "approved" in lower case counts as undecided and goes
		// to the approvers.
		boolean decided = "Approved".equals(solution.getStatus()) || "Rejected".equals(solution.getStatus());
		List<Object> users = new ArrayList<>();
		if (decided) {
			users.add(solution.getCreatedBy());
		} else {
			// AaaLogin is joined through AaaAccount and AaaAuthorizedRole to AaaRole so the logins
			// can be filtered by role name.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
			sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
			sq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
			sq.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			sq.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAdmin", QueryConstants.EQUAL));
			// A user reached through more than one row is added, and notified, once per row.
			DataAccess.get(sq).get("AaaLogin", "USER_ID").forEachRemaining(users::add);
		}
		// "Approved" gives "solution-approved" and "Rejected" gives "solution-rejected"; every
		// other status gives "solution-approval-pending".
		String type = decided ? "solution-" + solution.getStatus().toLowerCase() : "solution-approval-pending";
		for (Object user : users) {
			// A missing author or USER_ID is skipped.
			if (user != null) {
				NotificationUtil.getInstance().addNotification(((Number) user).longValue(), type, "solution", solution.getSolutionId(), type + ": " + solution.getTitle());
			}
		}
	}
}
