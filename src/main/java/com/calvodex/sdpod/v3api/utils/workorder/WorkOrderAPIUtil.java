package com.calvodex.sdpod.v3api.utils.workorder;

import org.json.JSONObject;

public class WorkOrderAPIUtil {

	private static final WorkOrderAPIUtil INSTANCE = new WorkOrderAPIUtil();

	public static WorkOrderAPIUtil getInstance() {
		return INSTANCE;
	}

	/** A copy of the input whose list_info has start_index 1 and row_count 100 where it gives none. */
	public JSONObject defaultListInfo(JSONObject input) {
		JSONObject copy = input == null ? new JSONObject() : new JSONObject(input.toString());
		JSONObject listInfo = copy.optJSONObject("list_info");
		if (listInfo == null) {
			listInfo = new JSONObject();
			copy.put("list_info", listInfo);
		}
		if (!listInfo.has("start_index")) {
			listInfo.put("start_index", 1);
		}
		if (!listInfo.has("row_count")) {
			listInfo.put("row_count", 100);
		}
		return copy;
	}

	/**
	 * Tells the technician of each request (WorkOrderStates.OWNERID, when they have an e-mail address) of the
	 * operation done on it: a notification of the type with the operation's text.
	 */
	public void sendNotificationUsingAPI(Object form, Object oldBean, java.util.ArrayList woIds, Object details, String notifyType, Object extra, String operationDetail) throws Exception {
		for (Object woId : woIds) {
			com.adventnet.persistence.DataObject wo = com.adventnet.persistence.DataAccess.get("WorkOrderStates", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0));
			Long owner = (Long) wo.getFirstValue("WorkOrderStates", "OWNERID");
			String email = owner == null ? null : com.adventnet.servicedesk.utils.HdServiceDeskUtil.getInstance().getUserEMailID(owner);
			if (email != null) {
				com.adventnet.servicedesk.helpdesk.util.NotificationUtil.getInstance().send("Request", (Long) woId, notifyType, email, "Request " + woId, operationDetail);
			}
		}
	}

	/** Refuses a request whose group serves another site than the request's (QueueDefinition.SITEID). */
	public void validateSGT(com.calvodex.sdpod.v3api.bean.WorkOrder workOrder) throws Exception {
		JSONObject site = workOrder.optJSONObject("site");
		JSONObject group = workOrder.optJSONObject("group");
		if (site != null && site.has("id") && group != null && group.has("id")) {
			Object groupSite = com.adventnet.persistence.DataAccess.get("QueueDefinition", new com.adventnet.ds.query.Criteria(
					com.adventnet.ds.query.Column.getColumn("QueueDefinition", "QUEUEID"), group.getLong("id"), 0)).getFirstValue("QueueDefinition", "SITEID");
			if (groupSite != null && ((Number) groupSite).longValue() != site.getLong("id")) {
				throw new Exception("The group " + group.get("id") + " does not serve the site " + site.get("id"));
			}
		}
	}
}
