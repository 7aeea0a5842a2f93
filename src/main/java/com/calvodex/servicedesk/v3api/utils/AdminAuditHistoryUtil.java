/*
 * Records administrators' setting changes through one shared instance. A caller builds the
 * operation, entity and record id with getParamMapForAdminAudit, then passes that map with the
 * field diffs to populateAdminAuditHistory. Every row also carries the current helpdesk from the
 * thread's context.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audit of administrators' changes to settings (AdminAuditHistory): one row per changed field.
 */
public class AdminAuditHistoryUtil {

	private static final AdminAuditHistoryUtil INSTANCE = new AdminAuditHistoryUtil();

	public static AdminAuditHistoryUtil getInstance() {
		return INSTANCE;
	}

	/** What is audited: the operation, the entity and the record's id. */
	public static Map<String, Object> getParamMapForAdminAudit(String operation, String entity, Long entityId, Object extra) {
		Map<String, Object> params = new HashMap<>();
		params.put("OPERATION", operation);
		params.put("ENTITY", entity);
		params.put("ENTITYID", entityId);
		return params;
	}

	/** Writes a row per field diff, by the signed-in user (the System user when nobody is), now. */
	public void populateAdminAuditHistory(List<FieldDiff> diffs, Object unused, Map<String, Object> params) throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		// Read once, so every row of one call has the same user.
		Long userId = util.getLoggedInUserID(null);
		DataObject audit = DataAccess.constructDataObject();
		for (FieldDiff diff : diffs) {
			Row row = new Row("AdminAuditHistory");
			row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			row.set("USERID", userId == null ? util.getSystemUser() : userId);
			row.set("OPERATION", params.get("OPERATION"));
			row.set("ENTITY", params.get("ENTITY"));
			row.set("ENTITYID", params.get("ENTITYID"));
			row.set("FIELD", diff.getFieldOrColName());
			// Values are stored as their text; a null old or new value stays null rather than
			// becoming "null".
			row.set("OLDVALUE", diff.getOldValue() == null ? null : diff.getOldValue().toString());
			row.set("NEWVALUE", diff.getNewValue() == null ? null : diff.getNewValue().toString());
			row.set("AUDITTIME", System.currentTimeMillis());
			audit.addRow(row);
		}
		// The rows are collected first and added together, so one call writes all its diffs in a
		// single add.
		DataAccess.add(audit);
	}
}
