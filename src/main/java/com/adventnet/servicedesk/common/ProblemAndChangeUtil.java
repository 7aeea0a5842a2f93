/*
 * Collects helpers that problem and change code share, with the module name ("Problem" or
 * "Change") choosing table and column names. The two join helpers add user columns to a caller's
 * query. The history helpers build unsaved rows: a diff row needs the HISTORYID of a history row
 * once that row has been stored. Links, notifications and the site check read settings or call
 * NotificationUtil, ServiceDeskUtil and DataAccessUtil.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.AppSettings;

/**
 * What problems and changes share: user joins of their queries, their history rows (ProblemHistory, ChangeHistory
 * and the diff tables), links, notifications and the site restriction of technicians.
 */
public class ProblemAndChangeUtil {

	private static final ProblemAndChangeUtil INSTANCE = new ProblemAndChangeUtil();

	/**
	 * Declares Exception but only returns the shared instance.
	 */
	public static ProblemAndChangeUtil getInstance() throws Exception {
		return INSTANCE;
	}

	/** Joins (LEFT) the user of baseTable.column as alias of AaaUser, with all its columns. */
	public void addAaaUserToSQL(SelectQuery sql, String column, String baseTable, String alias) {
		// Each alias must be distinct, so the same AaaUser table can be joined several times, for
		// example owner and requester, in one query.
		sql.addJoin(new Join(baseTable, "AaaUser", new String[] {column}, new String[] {"USER_ID"}, baseTable, alias, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn(alias, "*"));
	}

	/** Joins (LEFT) the SDUser of baseAlias.column as alias, with all its columns. */
	public void addSdUserToSQL(SelectQuery sql, String column, String baseAlias, String alias) {
		// The join starts from the AaaUser table under baseAlias. That alias must already be in
		// the query, such as one added by addAaaUserToSQL, so call that method first.
		sql.addJoin(new Join("AaaUser", "SDUser", new String[] {column}, new String[] {"USERID"}, baseAlias, alias, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn(alias, "*"));
	}

	/** A new history row of the module's record (e.g. ProblemHistory.PROBLEMID) by the user now. */
	public Row createHistoryRow(Long entityId, Long userId, String operation, String module) {
		// With module "Problem" this builds a ProblemHistory row with column PROBLEMID. The row is
		// not saved here.
		Row row = new Row(module + "History");
		row.set(module.toUpperCase() + "ID", entityId);
		row.set("OPERATION", operation);
		row.set("OPERATIONOWNERID", userId);
		row.set("OPERATIONTIME", System.currentTimeMillis());
		return row;
	}

	/** A diff row of the history row: the column's previous and current value. */
	public Row createHistoryDiffRow(Object historyId, String column, String prevValue, String currentValue, String module) {
		// With module "Change" this targets ChangeHistoryDiff. historyId must match a history row
		// once both are stored.
		Row row = new Row(module + "HistoryDiff");
		row.set("HISTORYID", historyId);
		row.set("COLUMNNAME", column);
		row.set("PREV_VALUE", prevValue);
		row.set("CURRENT_VALUE", currentValue);
		return row;
	}

	/** Replaces $Link by the address of the module's record in the API (setting server.url). */
	public String replaceLink(String text, Long entityId, String module) {
		// With module "Problem", entity 7 and server.url unset, every "$Link" becomes
		// "/api/v3/problems/7". Null text stays null.
		return text == null ? null : text.replace("$Link", AppSettings.get("server.url", "") + "/api/v3/" + module.toLowerCase() + "s/" + entityId);
	}

	/** Sends the notification to the addresses (comma separated). */
	public void sendNotification(Long entityId, String to, String subject, String content, Long priority, Object attachments, String notifyType, String module)
			throws Exception {
		// priority and attachments are not passed on.
		NotificationUtil.getInstance().send(module, entityId, notifyType, to, subject, content);
	}

	/** Whether the user may reach the module's record for its site: users kept to their sites only reach records of those sites (or of none). */
	public Boolean checkSiteRestriction(String module, Long entityId, Long userId, Object extra) throws Exception {
		// Users without restricted access pass at once, and no record is read for them.
		if (!ServiceDeskUtil.getInstance().isRestrictedAccess(module, userId)) {
			return true;
		}
		// The id column follows the module's table name, e.g. Problem.PROBLEMID.
		String id = module.toUpperCase() + "ID";
		Object site = DataAccessUtil.getInstance().get(module, new Criteria(Column.getColumn(module, id), entityId, 0)).getFirstValue(module, "SITEID");
		// A record with no site is open to everyone. Otherwise a TechSiteMapping row must pair
		// this user with the record's site.
		return site == null || !DataAccessUtil.getInstance().get("TechSiteMapping", new Criteria(Column.getColumn("TechSiteMapping", "TECHNICIANID"), userId, 0)
				.and(new Criteria(Column.getColumn("TechSiteMapping", "SITEID"), site, 0))).isEmpty();
	}
}
