/*
 * Looks up a change's projects and releases through the v3 API helpers, and records user-audit
 * entries when an entity is associated with or dissociated from another. Each lookup builds a path
 * under /changes/{id}, sends a list or GET call and reads the GET-shaped result JSON. Callers
 * share one lazily created instance from getInstance.
 */
package com.calvodex.servicedesk.changes.util;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.util.ChangeAPIConstants;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeAssociationUtil {
	
	private static ChangeAssociationUtil changeAssocUtil=null;
	
	/**
	 * The instance is created on the first call, and every later call returns that same object.
	 */
	public static ChangeAssociationUtil getInstance() throws Exception {
		if(changeAssocUtil == null) {
			changeAssocUtil = new ChangeAssociationUtil();
		}
		return changeAssocUtil;
	}
	
	/**
	 * The search criteria keep only projects whose initiated_by is "change", and the list call
	 * asks for 25 rows. The whole result JSON is returned, not just the project array.
	 */
	public JSONObject getInCompleteProjectsInitiatedbyChange(Long changeId) throws  Exception{
		String path = "/changes/"+changeId+"/projects";
		
		JSONArray search_criteria = new JSONArray();
		 search_criteria.put(new JSONObject().put("field","initiated_by").put("condition","is").put("value","change").put("logical_operator", ChangeAPIConstants.AND));
		 JSONObject listInfo = new JSONObject().put("search_criteria",search_criteria);
		listInfo.put("row_count", 25);
		APIRequest projectListReq = SDPAPIUtil.invokeListAPICall("change_project_association",listInfo, path, null, true, false);
		
		return projectListReq.result.getResultJSON(EntityOperation.GET);
	}
	
	/**
	 * Returns the "releases" array from the GET result, or null if the result has no such key,
	 * because optJSONArray is used; skipAuth is passed straight to the API call.
	 */
	public JSONArray getAssociatedRelease(Long changeId, boolean skipAuth) throws Exception {
		String urlPath = "/changes/"+changeId+"/releases";

		APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("release_change_association", null, urlPath, null, skipAuth, false, false, null);

		JSONObject resultJson = apiRequest.result.getResultJSON(EntityOperation.GET);

		return resultJson.optJSONArray("releases");

	}
	
	public void createUserAuditLogs(Long entityId, String associatedEntity, Long associatedEntityId, boolean isAssociation, String entity) throws Exception {
		JSONObject userAudit = new JSONObject();
		userAudit.put("action", (isAssociation ? "Association" : "Dissociation"));
		userAudit.put("module", entity);
		userAudit.put("module_id", entityId);
		userAudit.put("sub_module", associatedEntity);
		userAudit.put("sub_module_id", associatedEntityId);
		// Since && binds tighter than ||, "application" mode is set when the current request is an
		// internal call or there is no current request at all.
		if(APIContext.getAPIRequest() != null && APIContext.getAPIRequest().isInternalCall() || (APIContext.getAPIRequest() == null)) {
			userAudit.put("mode", "application");
		}
		UserAuditUtil.getInstance().addUserAuditLogs(userAudit,null);
	}
}
