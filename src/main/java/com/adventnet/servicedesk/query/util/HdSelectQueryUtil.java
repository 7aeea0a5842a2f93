/*
 * Builds, without running it, the list query for the requests of an asset or of a service:
 * WorkOrder joined to its state row and status, filtered by the caller's criteria, limited to the
 * current portal and sorted newest first. The caller runs the returned SelectQuery, and the class
 * keeps no state besides its one shared instance.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.mdh.MDHSettings;

/**
 * Request (WorkOrder) queries of the list views.
 */
public class HdSelectQueryUtil {

	private static final HdSelectQueryUtil INSTANCE = new HdSelectQueryUtil();

	public static HdSelectQueryUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The current portal's requests matching crt, newest first, with their status (StatusDefinition through
	 * WorkOrderStates) and conversation and notes flags; requests of an asset (not a service) through WorkOrderToAsset.
	 * Columns WOID, Title, Status, NOTIFICATIONSTATUS, UNREPLIEDCOUNT, SHOWNOTESTOTECH.
	 */
	public SelectQuery getRequestsForAsset(Criteria crt, Boolean isService) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		String[] woId = {"WORKORDERID"};
		// This is an inner join, so a request with no WorkOrderStates row is left out of the
		// result.
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", woId, woId, Join.INNER_JOIN));
		// This is a left join, so a state whose STATUSID has no StatusDefinition row still gives a
		// result row, with a null Status.
		query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.LEFT_JOIN));
		// isService is unboxed here, so it must not be null; when it is true no asset join is
		// added and crt alone picks the requests.
		if (!isService) {
			query.addJoin(new Join("WorkOrder", "WorkOrderToAsset", woId, woId, Join.INNER_JOIN));
		}
		query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID", "WOID"));
		query.addSelectColumn(Column.getColumn("WorkOrder", "TITLE", "Title"));
		query.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME", "Status"));
		query.addSelectColumn(Column.getColumn("WorkOrderStates", "NOTIFICATIONSTATUS"));
		query.addSelectColumn(Column.getColumn("WorkOrderStates", "UNREPLIEDCOUNT"));
		query.addSelectColumn(Column.getColumn("WorkOrderStates", "SHOWNOTESTOTECH"));
		query.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "CREATEDTIME"), false));
		// crt is set before updateHelpdeskCriteria runs, so that call works on the query with the
		// caller's criteria already in it.
		query.setCriteria(crt);
		MDHSettings.getInstance().updateHelpdeskCriteria(query);
		return query;
	}
}
