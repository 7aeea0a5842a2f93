/*
 * Fills history and audit details for operations on problem sub-module records from the ids of the
 * request path and the APIRequest, behind a shared singleton.
 */
package com.calvodex.sdpod.v3api.utils.problem;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.Map;

import org.json.JSONObject;

/** What the problem's sub-modules (symptoms and their attachments) share. */
public class ProblemAPIUtil {

	private static final ProblemAPIUtil INSTANCE = new ProblemAPIUtil();

	public static ProblemAPIUtil getInstance() {
		return INSTANCE;
	}

	/** The ProblemHistory column naming the attachment of a sub-module record. */
	public JSONObject fillFKMappingsForProblemSubModuleAttachment(Map<String, Long> entityIDMap) {
		// A missing attachment key gives null, which put drops, leaving an empty object.
		return new JSONObject().put("ATTACHMENTID", entityIDMap.get("attachment"));
	}

	/** The history name of an attachment operation: the sub-module holding it, "attachment", the operation (e.g. symptoms_attachment_add). */
	public String getOperationNameForProblemSubModuleAttachmentHistory(String operation, Map<String, Long> entityIDMap) {
		// Only whether the symptoms key is present matters, not its value. Example: add with a
		// symptoms id gives symptoms_attachment_add, and without one attachment_add.
		return (entityIDMap.containsKey("symptoms") ? "symptoms_" : "") + "attachment_" + operation;
	}

	/** A user audit entry for a change (add, update, delete) of a problem sub-module record; reads are not audited. */
	public void addAuditLogsForProblemSubmoduleOperation(APIRequest apiRequest) throws Exception {
		// A null operation is also skipped, before name() would be called on it.
		if (apiRequest.operation == EntityOperation.GET || apiRequest.operation == null) {
			return;
		}
		// A null entityId becomes JSONObject.NULL so the key stays in the entry.
		JSONObject audit = new JSONObject().put("module", "problem").put("sub_module", apiRequest.entity.getName()).put("action", apiRequest.operation.name())
				.put("sub_module_id", apiRequest.entityId == null ? JSONObject.NULL : apiRequest.entityId);
		// module_id is added only when navigation info exists; otherwise the entry carries no
		// problem id.
		if (apiRequest.navigationInfo != null) {
			audit.put("module_id", apiRequest.navigationInfo.getParentId());
		}
		// The second argument is passed as null.
		UserAuditUtil.getInstance().addUserAuditLogs(audit, null);
	}
}
