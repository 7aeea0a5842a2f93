/*
 * Offers helpers for requests: paging defaults for list input, technician notifications and a
 * group-site check. The notifications go through the servicedesk NotificationUtil imported here,
 * not the v3 project one of the same name. Each method works alone, with no shared state beyond
 * the singleton.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class WorkOrderAPIUtil {

	private static final WorkOrderAPIUtil INSTANCE = new WorkOrderAPIUtil();

	public static WorkOrderAPIUtil getInstance() {
		return INSTANCE;
	}

	/** A copy of the input whose list_info has start_index 1 and row_count 100 where it gives none. */
	public JSONObject defaultListInfo(JSONObject input) {
		// Copying through toString leaves the caller's object unchanged. A null input gives
		// {"list_info":{"start_index":1,"row_count":100}}.
		JSONObject copy = input == null ? new JSONObject() : new JSONObject(input.toString());
		JSONObject listInfo = copy.optJSONObject("list_info");
		if (listInfo == null) {
			listInfo = new JSONObject();
			copy.put("list_info", listInfo);
		}
		// has() keeps any value the caller gave, including 0 or JSON null.
		// {"list_info":{"row_count":10}} becomes start_index 1, row_count 10.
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
	public void sendNotificationUsingAPI(Object form, Object oldBean, ArrayList woIds, Object details, String notifyType, Object extra, String operationDetail) throws Exception {
		for (Object woId : woIds) {
			// This runs one WorkOrderStates lookup per id in woIds, in list order.
			DataObject wo = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0));
			// The cast requires OWNERID to be stored as a Long.
			Long owner = (Long) wo.getFirstValue("WorkOrderStates", "OWNERID");
			String email = owner == null ? null : HdServiceDeskUtil.getInstance().getUserEMailID(owner);
			// Requests without an owner, or whose owner has no e-mail address, are skipped without
			// error.
			if (email != null) {
				NotificationUtil.getInstance().send("Request", (Long) woId, notifyType, email, "Request " + woId, operationDetail);
			}
		}
	}

	/** Refuses a request whose group serves another site than the request's (QueueDefinition.SITEID). */
	public void validateSGT(com.calvodex.sdpod.v3api.bean.WorkOrder workOrder) throws Exception {
		JSONObject site = workOrder.optJSONObject("site");
		JSONObject group = workOrder.optJSONObject("group");
		// The check runs only when both site and group carry an id; otherwise nothing is read.
		if (site != null && site.has("id") && group != null && group.has("id")) {
			Object groupSite = DataAccess.get("QueueDefinition", new Criteria(
					Column.getColumn("QueueDefinition", "QUEUEID"), group.getLong("id"), 0)).getFirstValue("QueueDefinition", "SITEID");
			// Comparing through Number.longValue accepts any numeric SITEID type. A group with no
			// SITEID passes for every site. For example, group 3 with SITEID 9 and site 5 throws.
			if (groupSite != null && ((Number) groupSite).longValue() != site.getLong("id")) {
				throw new Exception("The group " + group.get("id") + " does not serve the site " + site.get("id"));
			}
		}
	}
}
