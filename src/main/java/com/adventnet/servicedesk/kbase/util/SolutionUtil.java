/*
 * Reads and updates knowledge-base records. updateTopicCount keeps a topic's SOLUTIONCOUNT by
 * loading the topic, changing the count and saving it. getSolutionDetails turns a Solution row
 * into a SolutionForm. createUserAuditLogs records an API association as a JSON entry through
 * UserAuditUtil.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import org.json.JSONObject;

/** Solutions of the knowledge base (Solution) and their topics (SolutionTopic). */
public class SolutionUtil {

	private static final SolutionUtil INSTANCE = new SolutionUtil();

	public static SolutionUtil getInstance() {
		return INSTANCE;
	}

	/** Counts one solution more (TRUE) or less (FALSE) in the topic (SolutionTopic.SOLUTIONCOUNT, not below 0). */
	public void updateTopicCount(Long topicId, Boolean increment) throws Exception {
		// Read and write are separate steps, so two calls at once can overwrite each other's
		// change.
		DataObject topic = DataAccess.get("SolutionTopic", new Criteria(Column.getColumn("SolutionTopic", "TOPICID"), topicId, QueryConstants.EQUAL));
		Row row = topic.getRow("SolutionTopic");
		// An unknown topic changes nothing.
		if (row != null) {
			long count = row.get("SOLUTIONCOUNT") == null ? 0 : ((Number) row.get("SOLUTIONCOUNT")).longValue();
			// A null count counts as 0. Decrementing 0 stays 0, and 4 with TRUE becomes 5. A null
			// increment throws NullPointerException on unboxing.
			row.set("SOLUTIONCOUNT", Math.max(0, count + (increment ? 1 : -1)));
			DataAccess.update(topic);
		}
	}

	/** The solution (title, status, author), or null. */
	public SolutionForm getSolutionDetails(Long solutionId) throws Exception {
		Row row = DataAccess.get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, QueryConstants.EQUAL)).getRow("Solution");
		// An unknown solution gives null, which the notification code ignores.
		return row == null ? null : new SolutionForm(solutionId, row.getString("TITLE"), row.getString("STATUS"), row.getLong("CREATEDBY"));
	}

	/** The audit entry of an association of a solution (the parent of the request's path) with another record. */
	public void createUserAuditLogs(APIRequest request, String actionName) throws Exception {
		// Missing ids are stored as JSONObject.NULL, so module_id and sub_module_id are always
		// present in the entry.
		JSONObject audit = new JSONObject().put("module", "solution").put("sub_module", request.entity.getName()).put("action", actionName)
				.put("module_id", request.navigationInfo == null ? JSONObject.NULL : request.navigationInfo.getParentId())
				.put("sub_module_id", request.entityId == null ? JSONObject.NULL : request.entityId);
		UserAuditUtil.getInstance().addUserAuditLogs(audit, null);
	}
}
