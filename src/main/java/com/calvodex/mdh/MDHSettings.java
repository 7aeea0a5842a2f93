/*
 * Scopes data to the current portal, whose id comes from MDHThreadLocal, and reads portal details
 * from HelpdeskDetails. updateHelpdeskCriteria changes a caller's query in place. Callers should
 * run it once, after their own criteria are set, because it reads the existing criteria and adds
 * to it. Name lookups read the whole HelpdeskDetails table on every call.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.AppSettings;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Portal (helpdesk) settings.
 */
public class MDHSettings {

	private static final MDHSettings INSTANCE = new MDHSettings();

	public static MDHSettings getInstance() {
		return INSTANCE;
	}

	/**
	 * Limits the query to the current portal: users through their PortalUsers row, other tables
	 * through their own HELPDESKID column.
	 */
	public void updateHelpdeskCriteria(SelectQuery query) throws Exception {
		// The first table in the query's table list is taken as the base table.
		String baseTable = ((Table) query.getTableList().get(0)).getTableName();
		Criteria portalCriteria;
		// Users have no HELPDESKID column of their own, so they are tied to a portal through a
		// PortalUsers join.
		if ("AaaUser".equalsIgnoreCase(baseTable)) {
			// An inner join, so users with no PortalUsers row for this portal drop out of the
			// result.
			query.addJoin(new Join(baseTable, "PortalUsers", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
			portalCriteria = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
		} else {
			portalCriteria = new Criteria(Column.getColumn(baseTable, "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
		}
		Criteria criteria = query.getCriteria();
		// The caller's criteria is kept and ANDed with the portal filter. Calling this twice adds
		// the filter, and for users the join, a second time.
		query.setCriteria(criteria == null ? portalCriteria : criteria.and(portalCriteria));
	}

	/** Portal id to portal name, every portal. */
	public Map<Long, String> getAllHelpdeskNames() throws Exception {
		Map<Long, String> names = new LinkedHashMap<>();
		// Null criteria reads every portal row.
		Iterator<Row> rows = DataAccess.get("HelpdeskDetails", null).getRows("HelpdeskDetails");
		while (rows.hasNext()) {
			Row row = rows.next();
			names.put(row.getLong("HELPDESKID"), row.getString("HELPDESKNAME"));
		}
		return names;
	}

	/** The current portal's own table of the kind, e.g. WorkLog_Fields_1 for WorkLog_Fields in portal 1. */
	public String getDynamicTableName(String tableName) {
		// Plain concatenation, so with no portal set on the thread the suffix is the text "null".
		return tableName + "_" + MDHThreadLocal.getHelpdesk();
	}

	/** The short name of the current portal (HelpdeskDetails.SHORTNAME), or null. */
	public String getPortalShortNameForHelpdesk() throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("HelpdeskDetails", new Criteria(Column.getColumn("HelpdeskDetails", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0), "SHORTNAME");
	}

	/** Whether the install runs as a multi-portal organisation (setting mdh.setup). */
	public boolean isMDHSetup() {
		// Only "true" in any letter case turns the setting on; an unset setting defaults to false.
		return Boolean.parseBoolean(AppSettings.get("mdh.setup", "false"));
	}

	/** The portal first set up, the default one. */
	public Long getDefaultHelpdeskId() {
		return MDHThreadLocal.DEFAULT_HELPDESK_ID;
	}

	/** The portal of the request (WorkOrder), or null. */
	public Long getHelpdeskId(Long workOrderId) throws Exception {
		Object id = DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, 0), "HELPDESKID");
		// The Number cast accepts whichever numeric type the column returns.
		return id == null ? null : ((Number) id).longValue();
	}

	/** Every portal: portal id to its name. */
	public Map<Long, String> getHelpdeskDetails() throws Exception {
		return getAllHelpdeskNames();
	}

	/** The portal's name, or null. */
	public String getHelpdeskName(Long helpdeskId) {
		try {
			// A read failure gives null, the same answer as an unknown portal id.
			return getAllHelpdeskNames().get(helpdeskId);
		} catch (Exception e) {
			return null;
		}
	}

	/** Whether the portal is retired or its licence has expired: this install holds no licence, so every portal counts as expired. */
	public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) {
		return true;
	}
}
