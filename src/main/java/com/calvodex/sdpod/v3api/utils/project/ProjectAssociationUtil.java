/*
 * Records project association changes and their audit trail. addHistoryAndDiffInDB builds one
 * history row, plus one diff row for each changed field, in caller-named tables. All of these rows
 * go into a single DataObject that is stored with one add call. createUserAuditLogs writes an
 * association or dissociation audit entry whose module and sub-module order depends on which
 * resource the request path starts from. The shared instance is created lazily on the first
 * getInstance call.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ProjectAssociationUtil {

	private static ProjectAssociationUtil instance;

	public static ProjectAssociationUtil getInstance() {
		if (instance == null) {
			instance = new ProjectAssociationUtil();
		}
		return instance;
	}

	public void addHistoryAndDiffInDB(APIRequest apiRequest, List<FieldDiff> histroyDiffValues, String operationName, JSONObject additionalInfo, String historyTable, String historyDiffTable) throws Exception{

		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();

		// The description is passed as null, so this path never sets DESCRIPTION. The HISTORYID
		// value is read from this still-unsaved row and reused for every diff row.
		Row historyRow = fillHistoryRow(historyTable, operationName, apiRequest.userId, null, additionalInfo);

		fillHistoryDiffRows(histroyDiffValues, historyDiffTable, historyDO, historyRow.get("HISTORYID"));

		// The same HISTORYID value is exposed to the rest of the request as the transient value
		// "HistoryId".
		apiRequest.setTransientValue("HistoryId", historyRow.get("HISTORYID"));
		historyDO.addRow(historyRow);

		ResourcesUtil.getInstance().add(historyDO);
	}

	private Row fillHistoryRow(String tableName, String operation, Long userId, String desc, JSONObject additionalInfo) throws Exception {

		Row r = new Row(tableName);
		r.set("OPERATION", operation);
		r.set("OPERATIONOWNERID", userId);
		r.set("OPERATIONTIME", System.currentTimeMillis());

		// Each non-null value is set on the column named by its key, so keys must be columns of
		// the history table. Because this runs after the fixed columns are set, a key such as
		// "OPERATION" overwrites them.
		if (additionalInfo != null) {
			Iterator<?> additionalValues = additionalInfo.keySet().iterator();
			while (additionalValues.hasNext()) {
				String key = (String) additionalValues.next();
				Object value = additionalInfo.opt(key);
				if (value != null) {
					r.set(key, value);
				}
			}
		}

		if (desc != null) {
			r.set("DESCRIPTION", desc);
		}

		return r;
	}

	private void fillHistoryDiffRows(List<FieldDiff> differingValues, String hisdiff, DataObject historyDO, Object historyID) throws DataAccessException {

		Row diffRow = null;

		try {

			// An empty list adds no diff rows, so only the history row is stored.
			for (FieldDiff fieldDiff : differingValues) {

				diffRow = new Row(hisdiff);
				Object oldVal = fieldDiff.getOldValue();
				Object newVal = fieldDiff.getNewValue();

				diffRow.set("COLUMNNAME", fieldDiff.getFieldOrColName());
				// A null old or new value leaves that column unset, which records an added or
				// cleared field.
				if (oldVal != null) {
					diffRow.set("PREV_VALUE", oldVal);
				}
				if (newVal != null) {
					diffRow.set("CURRENT_VALUE", newVal);
				}
				diffRow.set("HISTORYID", historyID);
				historyDO.addRow(diffRow);

			}
		} catch (DataAccessException e) {
			e.printStackTrace();
			// The exception is rethrown after printing, so the caller stores nothing.
			throw e;
		}

	}

	public void createUserAuditLogs(Long projectID, String associatedEntity, Long associatedEntityID, boolean isAssociation, APIRequest apiRequest) throws Exception {
		JSONObject userAudit = new JSONObject();
		userAudit.put("action", isAssociation ? "Association" : "Dissociation");

		// For a path starting with "projects", project 10 and task 42 become module project/10
		// with sub_module task/42. Any other path swaps the two pairs.
		if ("projects".equals(apiRequest.firstTokenInPath)){
			userAudit.put("module", "project");
			userAudit.put("module_id", projectID);
			userAudit.put("sub_module", associatedEntity);
			userAudit.put("sub_module_id", associatedEntityID);
		}else{
			userAudit.put("module", associatedEntity);
			userAudit.put("module_id", associatedEntityID);
			userAudit.put("sub_module", "project");
			userAudit.put("sub_module_id", projectID);
		}
		// Only internal calls get a "mode" entry.
		if(apiRequest.isInternalCall())
			userAudit.put("mode", "application");

		UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
	}
}
