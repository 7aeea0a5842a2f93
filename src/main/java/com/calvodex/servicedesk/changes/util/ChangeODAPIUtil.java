/*
 * Helpers around a change: history rows for attachment operations, field keys for field and form
 * rules, the asset limit, and listing or removing the change's associations through the v3 API.
 * The association lists come from the list API on a /changes/{id}/<sub-path> URL called as the
 * given user. Removal deletes each association record by its id. cancelTasksAssociatedToChange
 * reads ChangeToTaskDetails for the task ids, then changes the TaskDetails rows in one write.
 */
package com.calvodex.servicedesk.changes.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Changes: attachment history, field attributes, associations and tasks of a change. */
public class ChangeODAPIUtil {

	/**
	 * The class holds no state, so one shared instance serves every caller.
	 */
	private static final ChangeODAPIUtil INSTANCE = new ChangeODAPIUtil();

	public static ChangeODAPIUtil getInstance() throws Exception {
		return INSTANCE;
	}

	/** Adds to historyDO a ChangeHistory row "attachment_<operation>" of the attachment's change, with the file name as diff. */
	public void addHistoryForAttachments(DataObject historyDO, DataObject newDO, Object extra, String operation) throws Exception {
		// newDO must hold a ChangeAttachment row; it supplies both the change id and the file
		// name.
		Row attachment = newDO.getRow("ChangeAttachment");
		Row history = ProblemAndChangeUtil.getInstance().createHistoryRow(attachment.getLong("CHANGEID"), APIContext.getLoggedInUserId(), "attachment_" + operation, "Change");
		historyDO.addRow(history);
		// A delete records the file name as the old value and any other operation records it as
		// the new one: deleting "plan.pdf" gives FILENAME "plan.pdf" → null, adding it gives null
		// → "plan.pdf".
		boolean removed = "delete".equals(operation);
		historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(history.get("HISTORYID"), "FILENAME", removed ? attachment.getString("FILENAME") : null,
				removed ? null : attachment.getString("FILENAME"), "Change"));
	}

	/** The key of each change field in field and form rules: its column. */
	public Map<String, String> getFafrKeys() {
		// Built fresh on each call from the change entity's field definitions, keyed by field
		// name.
		Map<String, String> keys = new HashMap<>();
		for (Field f : Entity.getByName("change").getFields()) {
			keys.put(f.getName(), f.getColumnName());
		}
		return keys;
	}

	/** How many assets a change may carry (GlobalConfig Change/MAX_CI_COUNT, 50 when unset). */
	public int getMaxCIforChange() {
		try {
			// A missing value yields the default "50", and a value that does not parse as an
			// integer also falls back to 50.
			return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_CI_COUNT", "Change", "50"));
		} catch (Exception e) {
			return 50;
		}
	}

	private JSONArray list(Long changeId, String subPath, String entity, Long userId) {
		// At most 100 rows are requested; the result is read under the key equal to the sub-path,
		// and a missing key yields an empty array.
		APIRequest request = SDPAPIUtil.invokeListAPICall(entity, new JSONObject().put("row_count", 100), "/changes/" + changeId + "/" + subPath, userId, true, false);
		return request.result.getResultJSON(EntityOperation.GET).optJSONArray(subPath, new JSONArray());
	}

	public JSONArray getAssociatedProblemMappingJsons(Long changeId, Long userId) {
		return list(changeId, "problems", "change_problem_association", userId);
	}

	public JSONArray getInitiatedByRequestMappingJsons(Long changeId, Long userId) {
		return list(changeId, "initiated_by_requests", "request_initiated_change", userId);
	}

	public JSONArray getInitiatedRequestMappingJsons(Long changeId, Long userId) {
		return list(changeId, "initiated_requests", "request_caused_by_change", userId);
	}

	public JSONArray getAssociatedReleasesMappingJsons(Long changeId, Long userId) {
		return list(changeId, "releases", "release_change_association", userId);
	}

	/** Deletes the association records (their ids in mappings) of the change. */
	public void dissociateBulkAssociations(Long changeId, String subPath, String assocEntity, JSONArray mappings, Long userId, boolean skipAuth) {
		// Every mapping entry must carry an id; the records are deleted one API call at a time, as
		// the given user and with the given skipAuth flag.
		for (int i = 0; i < mappings.length(); i++) {
			SDPAPIUtil.invokeAPICall(assocEntity, mappings.getJSONObject(i).getLong("id"), EntityOperation.DELETE, null, userId, skipAuth, null);
		}
	}

	public void disassociateBulkProject(Long changeId, JSONArray projects, Long userId, boolean skipAuth) {
		dissociateBulkAssociations(changeId, "projects", "change_project_association", projects, userId, skipAuth);
	}

	/** Cancels the tasks of the change (ChangeToTaskDetails) that are not closed. */
	public void cancelTasksAssociatedToChange(Long changeId) throws Exception {
		// Task ids are first gathered from the link table, then all those tasks are loaded
		// together with an IN criteria.
		Iterator<Row> links = DataAccess.get("ChangeToTaskDetails", new Criteria(Column.getColumn("ChangeToTaskDetails", "CHANGEID"), changeId, QueryConstants.EQUAL)).getRows("ChangeToTaskDetails");
		List<Long> ids = new java.util.ArrayList<>();
		links.forEachRemaining(r -> ids.add(r.getLong("TASKID")));
		DataObject tasks = DataAccess.get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), ids.toArray(new Long[0]), QueryConstants.IN));
		for (Iterator<Row> it = tasks.getRows("TaskDetails"); it.hasNext();) {
			Row task = it.next();
			// Every task whose STATUS is not exactly "Closed" is set to "Canceled", including
			// tasks that are already canceled.
			if (!"Closed".equals(task.get("STATUS"))) {
				task.set("STATUS", "Canceled");
				tasks.updateRow(task);
			}
		}
		// All changed task rows are written in a single update of the loaded DataObject.
		DataAccess.update(tasks);
	}
}
