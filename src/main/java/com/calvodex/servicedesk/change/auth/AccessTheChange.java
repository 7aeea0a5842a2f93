/*
 * Answers access questions about a change. Every check reads the ChangeDetails row afresh through
 * change(), and roles through hasRole, which gives false for a null user. isSuperUser underlies
 * the others. isUserHasSpecificPermission is the main per-stage check, reached with the signed-in
 * user through authorizeUserOperation and canAssociateProjectInChange.
 */
package com.calvodex.servicedesk.change.auth;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONObject;

/**
 * Who may do what with a change. A super user of a change is an SDAdmin or the change's manager. Viewing needs the
 * role ViewChanges or a part in the change (owner, manager or requester); editing needs ModifyChanges and is
 * possible only in the change's current stage; super users may do both in any stage, and edit globally.
 */
public class AccessTheChange {

	private static final AccessTheChange INSTANCE = new AccessTheChange();

	public static AccessTheChange getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns null when no change has that id.
	 */
	private static Row change(Long changeId) throws Exception {
		return DataAccess.get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL)).getRow("ChangeDetails");
	}

	/**
	 * A null user gives false without asking about roles.
	 */
	private static boolean hasRole(String role, Long userId) throws Exception {
		return userId != null && ServiceDeskUtil.getInstance().isUserContainsRole(role, userId);
	}

	public boolean isSuperUser(String userId, String changeId) throws Exception {
		Row change = change(Long.valueOf(changeId));
		// SDAdmin is checked first, so an admin passes even when the change is missing.
		// Non-numeric ids throw NumberFormatException. The manager match needs CHANGEMANAGERID
		// stored as a Long.
		return hasRole("SDAdmin", Long.valueOf(userId)) || change != null && Long.valueOf(userId).equals(change.get("CHANGEMANAGERID"));
	}

	public boolean isSuperUser(String userId, String changeId, EntityBeanObject bean) throws Exception {
		// This overload delegates; the bean plays no part.
		return isSuperUser(userId, changeId);
	}

	/** Whether the signed-in user may set the assets of changes: an SDAdmin, or a technician holding ViewInventoryWS. */
	public boolean isAssetConfigurableForUser() throws Exception {
		Long userId = APIContext.getLoggedInUserId();
		// && binds before ||, so this is SDAdmin, or a Technician who also holds ViewInventoryWS.
		return hasRole("SDAdmin", userId) || "Technician".equals(ServiceDeskUtil.getInstance().getUserType(userId)) && hasRole("ViewInventoryWS", userId);
	}

	/** Whether the signed-in user has the permission (view/edit) in the stage of the change. */
	public boolean authorizeUserOperation(JSONObject stageJSON, EntityBeanObject bean, String operation, boolean forTask) throws Exception {
		// Boolean.TRUE.equals turns a null answer into false. A stage JSON without an id gives 0,
		// which matches only a current stage of 0.
		return Boolean.TRUE.equals(isUserHasSpecificPermission(null, bean.getId(), stageJSON.optLong("id"), APIContext.getLoggedInUserId(), operation));
	}

	/** Global edit (fields of every stage, and the stage, template and workflow): super users only. */
	public boolean toAllowGlobalEdit(Long userId, Long changeId, Object extra) throws Exception {
		// A null user is refused before any lookup.
		return userId != null && isSuperUser(userId.toString(), changeId.toString());
	}

	public boolean toAllowGlobalEdit(Long userId, Long changeId, Object extra, EntityBeanObject bean) throws Exception {
		return toAllowGlobalEdit(userId, changeId, extra);
	}

	/** Projects may be associated by users who may edit the change in its stage, and listed by those who may view it. */
	public Boolean canAssociateProjectInChange(JSONObject stageJSON, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		// GET asks for view; every other operation asks for edit.
		return authorizeUserOperation(stageJSON, bean, apiRequest.operation == EntityOperation.GET ? "view" : "edit", false);
	}

	/** The user's permission (view/edit) in the stage of the change; the key of users not signed in gives none. */
	public Boolean isUserHasSpecificPermission(String nonLoginKey, Long changeId, Long stageId, Long userId, String permission) throws Exception {
		Row change = change(changeId);
		// A missing change or user is refused before the super-user check.
		if (change == null || userId == null) {
			return false;
		}
		if (isSuperUser(userId.toString(), changeId.toString())) {
			return true;
		}
		if ("view".equals(permission)) {
			// Viewing ignores the stage: the role or a part in the change suffices.
			return hasRole("ViewChanges", userId) || isUserAssociatedToChange(changeId, userId);
		}
		// The change's current stage is the STAGEID of the status in its WFSTATUSID.
		Object currentStage = DBUtilities.getInstance().getResultObject("ChangeStatus", new Criteria(Column.getColumn("ChangeStatus", "STATUSID"), change.get("WFSTATUSID"), QueryConstants.EQUAL), "STAGEID");
		// Any permission other than view or edit gives false. For a ModifyChanges user on a change
		// in stage 2, edit for stage 2 is true and for stage 1 false.
		return "edit".equals(permission) && hasRole("ModifyChanges", userId) && currentStage != null && currentStage.equals(stageId);
	}

	/** Whether the user has a part in the change (owner, manager or requester) or is a super user of it. */
	public boolean isUserAssociatedToChange(Long changeId, Long userId) throws Exception {
		Row change = change(changeId);
		// The super-user check comes last, so its lookups run only when the user has no direct
		// part.
		return change != null && userId != null && (userId.equals(change.get("OWNERID")) || userId.equals(change.get("CHANGEMANAGERID"))
				|| userId.equals(change.get("INITIATORID")) || isSuperUser(userId.toString(), changeId.toString()));
	}

	/** Whether the signed-in user may use the change module: it is on, and the user is an SDAdmin or holds ViewChanges. */
	public boolean toAccessChangeModule() throws Exception {
		Long userId = APIContext.getLoggedInUserId();
		// A disabled module refuses everyone, admins included, before roles are checked.
		return ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && (hasRole("SDAdmin", userId) || hasRole("ViewChanges", userId));
	}
}
