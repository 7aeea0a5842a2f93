/*
 * Builds SelectQuery objects over archived requests without running them. Each public method
 * passes its own criteria to archived. archived adds the shared select list (WOID, Title, Status,
 * SHOWNOTESTOTECH) and hands the query to MDHSettings for the helpdesk restriction. Callers run
 * the query and read the columns by those aliases.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.mdh.MDHSettings;

/**
 * Queries of archived requests (ArcWorkOrder), which keep their status and service by name. Columns WOID, Title,
 * Status, SHOWNOTESTOTECH.
 */
public class SDArchiveQueryUtil {

	private static final SDArchiveQueryUtil INSTANCE = new SDArchiveQueryUtil();

	public static SDArchiveQueryUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Shared base of both public queries: it sets the select columns and the criteria first, and
	 * only then passes the query to updateHelpdeskCriteria.
	 */
	private SelectQuery archived(Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ArcWorkOrder"));
		query.addSelectColumn(Column.getColumn("ArcWorkOrder", "WORKORDERID", "WOID"));
		query.addSelectColumn(Column.getColumn("ArcWorkOrder", "TITLE", "Title"));
		query.addSelectColumn(Column.getColumn("ArcWorkOrder", "STATUSNAME", "Status"));
		query.addSelectColumn(Column.getColumn("ArcWorkOrder", "SHOWNOTESTOTECH"));
		query.setCriteria(criteria);
		MDHSettings.getInstance().updateHelpdeskCriteria(query);
		return query;
	}

	/** The current portal's archived requests of the asset or CI (ArcWorkOrderToAsset). */
	public SelectQuery getWsCIArcRequestSQ(String assetId) throws Exception {
		// A null or empty id becomes a null criteria value, so the query is still built. Text such
		// as "42" becomes 42L, and non-numeric text throws NumberFormatException before any query
		// is made.
		Long id = assetId == null || assetId.isEmpty() ? null : Long.valueOf(assetId);
		SelectQuery query = archived(new Criteria(Column.getColumn("ArcWorkOrderToAsset", "ASSETID"), id, QueryConstants.EQUAL));
		String[] woId = {"WORKORDERID"};
		// The criteria already names ArcWorkOrderToAsset.ASSETID, so this inner join on
		// WORKORDERID must be added for the query to be valid. Requests with no asset link drop
		// out.
		query.addJoin(new Join("ArcWorkOrder", "ArcWorkOrderToAsset", woId, woId, Join.INNER_JOIN));
		return query;
	}

	/** The current portal's archived requests of the service of that name. */
	public SelectQuery getServiceArcRequestSQ(String serviceName) throws Exception {
		// Matches the stored SERVICENAME text exactly. No join is needed because archived rows
		// keep the service by name.
		return archived(new Criteria(Column.getColumn("ArcWorkOrder", "SERVICENAME"), serviceName, QueryConstants.EQUAL));
	}
}
