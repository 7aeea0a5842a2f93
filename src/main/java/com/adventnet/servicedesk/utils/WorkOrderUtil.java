/*
 * Reads and updates requests (WorkOrder) and the data around them: SLA/OLA definitions, history
 * rows, request modes and status. Request-level checks go through getWorkOrderRow, which filters
 * by both id and the current portal from MDHThreadLocal, so a request in another portal looks the
 * same as one that does not exist. Settings come from GlobalConfig category RequestConfig, where
 * only the exact text "true" turns a feature on. Access checks rely on ServiceDeskUtil's user type
 * for the signed-in user.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WorkOrderUtil {

	private static final WorkOrderUtil INSTANCE = new WorkOrderUtil();

	public static WorkOrderUtil getInstance() {
		return INSTANCE;
	}

	/** The SLADefinition rows of the site, with their OLADefinition rows. */
	public DataObject getSLADO(Long siteId) throws Exception {
		// A site with no SLAs gives a DataObject with no SLADefinition rows, not null.
		return getSLAs(new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteId, QueryConstants.EQUAL));
	}

	/** The SLA of a service template (not bound to a site), with its OLADefinition rows. */
	public DataObject getSLADOForServiceTemplate(Long slaId) throws Exception {
		return getSLAs(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, QueryConstants.EQUAL));
	}

	/**
	 * Shared by the site and service-template lookups; only the criteria differs between them.
	 */
	private DataObject getSLAs(Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SLADefinition"));
		// LEFT_JOIN keeps SLAs that have no OLAs. An inner join would drop them.
		query.addJoin(new Join("SLADefinition", "OLADefinition", new String[] {"SLAID"}, new String[] {"SLAID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("SLADefinition", "*"));
		query.addSelectColumn(Column.getColumn("OLADefinition", "*"));
		query.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(query);
	}

	/** A new WorkOrderHistory row of the operation, done now by the user; the caller adds and writes it. */
	public Row createHistoryRow(Long woId, Long userId, String operation) {
		// Nothing is written here: the row exists only in memory until the caller adds it to a
		// DataObject and persists it.
		Row row = new Row("WorkOrderHistory");
		row.set("WORKORDERID", woId);
		row.set("OPERATOR", userId);
		row.set("OPERATION", operation);
		// The time is the server clock in epoch milliseconds at the moment the row is built, not
		// when it is saved.
		row.set("OPERATIONTIME", System.currentTimeMillis());
		return row;
	}

	/** Whether resolved requests are closed automatically (GlobalConfig RequestConfig/is_auto_close_enabled). */
	public boolean isAgingEnabled() throws Exception {
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("is_auto_close_enabled", "RequestConfig"));
	}

	/** Whether closing a request needs a comment (GlobalConfig RequestConfig/is_close_comment_mandatory). */
	public boolean isCloseCommentsMandatory() throws Exception {
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("is_close_comment_mandatory", "RequestConfig"));
	}

	/** Sets a column of the request (e.g. SURVEYSTATUS, HASPROBLEM) to the value. */
	public void updateWorkOrder_MappedFields(String column, Object value, long workOrderId) throws Exception {
		// The column name is passed through unchecked, so it must be a real WorkOrder column name.
		UpdateQuery query = new UpdateQueryImpl("WorkOrder");
		query.setUpdateColumn(column, value);
		// Matches on WORKORDERID alone; no portal criteria is added here.
		query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(query);
	}

	/** Whether the signed-in user may work on the request: a technician, and the request of the current portal. */
	public boolean checkUserAccessPersmission(Long workOrderId) throws Exception {
		// The && short-circuits, so requesters are refused without a database query.
		return "Technician".equals(ServiceDeskUtil.getInstance().getUserType())
				&& !DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("WorkOrder", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL))).isEmpty();
	}

	/**
	 * Shared by checkParentRequest and checkTrash. A null result means the id is unknown in this
	 * portal.
	 */
	private Row getWorkOrderRow(Long workOrderId) throws Exception {
		return DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("WorkOrder", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL))).getRow("WorkOrder");
	}

	/** The request to act on for the request id: the id itself (requests here keep no parent link), or null when there is no such request in the portal. */
	public Long checkParentRequest(Long workOrderId) throws Exception {
		return getWorkOrderRow(workOrderId) == null ? null : workOrderId;
	}

	/** Whether the request is alive: it exists in the portal and is not in the trash. */
	public boolean checkTrash(Long workOrderId) throws Exception {
		Row row = getWorkOrderRow(workOrderId);
		// Boolean.TRUE.equals treats a null ISTRASHED as not trashed.
		return row != null && !Boolean.TRUE.equals(row.get("ISTRASHED"));
	}

	/** The request modes (ModeDefinition): mode id to the column named by keyColumn ("internal_name" or the name). */
	public Map modeDefinition(Object criteria, boolean flag, String keyColumn) throws Exception {
		// The criteria and flag arguments are not read; every ModeDefinition row is returned, in
		// query order, kept by the LinkedHashMap.
		Map<Long, String> modes = new LinkedHashMap<>();
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get("ModeDefinition", null).getRows("ModeDefinition"); rows.hasNext();) {
			Row row = rows.next();
			// Example: keyColumn "internal_name" maps each MODEID to INTERNALNAME. Any other
			// value, including null, maps it to MODENAME.
			modes.put(row.getLong("MODEID"), row.getString("internal_name".equals(keyColumn) ? "INTERNALNAME" : "MODENAME"));
		}
		return modes;
	}

	/** The request's status id (WorkOrderStates.STATUSID) as text, or null. */
	public String getWorkOrderStatus(String workOrderId) throws Exception {
		// Long.valueOf throws NumberFormatException for a null or non-numeric id. If several state
		// rows exist, the first one wins.
		Object status = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), Long.valueOf(workOrderId), QueryConstants.EQUAL))
				.getFirstValue("WorkOrderStates", "STATUSID");
		return status == null ? null : status.toString();
	}
}
