/*
 * Keeps chat groups, OLA names and template-to-group mappings in line with support group changes,
 * and gives new groups their default escalations. beforeDBEvent, on ADD, makes sure each of the
 * three notify fields carries its fixed escalation name, queuing a group_escalation sub-request
 * for any field the input lacks. afterDBEvent reads the group's id, name and site from the new
 * bean, or from the old bean when there is no new one. An update then syncs chat members and
 * renames the OLA and template mappings, while a real delete removes them.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;

import java.util.Hashtable;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportGroupEntityListener implements EntityListener {
	/**
	 * Input field names on the support group for the add, edit and unpick notifications.
	 */
	public static final String REQUEST_ADD_NOTIFY = "request_add_notify";
	public static final String REQUEST_EDIT_NOTIFY = "request_edit_notify";
	public static final String REQUEST_UNPICK_NOTIFY = "request_unpick_notify";
	/**
	 * Escalation names assigned to those three notify fields, in the same order.
	 */
	public static final String NOTIFY_REQ_ADD_IN_QUEUE = "NOTIFY_REQ_ADD_IN_QUEUE";
	public static final String NOTIFY_REQ_EDIT_IN_QUEUE = "NOTIFY_REQ_EDIT_IN_QUEUE";
	public static final String NOTIFY_UNPICK_REQ_IN_QUEUE = "NOTIFY_UNPICK_REQ_IN_QUEUE";

	private static Logger logger = Logger.getLogger(SupportGroupEntityListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		logger.info("afterDBEvent of Support Group started");
		EntityOperation operation = event.request.operation;
		String queueName = null;
		Long queueID = null;
		Long siteID = null;

		// The site stays null when values come from the old bean, so the delete branch passes a
		// null site to the OLA removal.
		if (event.new_beanobj == null) {
			queueID = event.old_ro_beanobj.getLong("id");
			queueName = event.old_ro_beanobj.getString("name");
		} else {
			queueName = event.new_beanobj.getString("name");
			queueID = event.new_beanobj.getLong("id");

			siteID = null;
			if (event.new_beanobj.optJSONObject("site") != null) {
				siteID = event.new_beanobj.getJSONObject("site").getLong("id");
			}
		}

		if (operation == EntityOperation.UPDATE) {
			String oldQueueName = event.old_ro_beanobj.getString("name");
			Hashtable oldUsersTable = new Hashtable();
			Hashtable newUsersTable = new Hashtable();

			JSONArray oldTechs = event.old_ro_beanobj.getJSONArray("technicians");
			// Falls back to the old technicians when the updated bean carries none
			JSONArray newTechs = (event.new_beanobj != null && event.new_beanobj.has("technicians"))
					? event.new_beanobj.getJSONArray("technicians") : oldTechs;

			// Both tables map technician id to name, and a repeated id keeps only its last name.
			// ChatUtil receives the before and after maps for the group chat.
			int oldTechsSize = oldTechs.length();
			for (int i = 0; i < oldTechsSize; i++) {
				oldUsersTable.put(oldTechs.getJSONObject(i).get("id"), oldTechs.getJSONObject(i).get("name"));
			}

			int newTechsSize = newTechs.length();
			for (int i = 0; i < newTechsSize; i++) {
				newUsersTable.put(newTechs.getJSONObject(i).get("id"), newTechs.getJSONObject(i).get("name"));
			}

			ChatUtil.getInstance().updateUsersForGroupChat(queueID, MDHUsers.getInstance().getUserId(), oldUsersTable,
					newUsersTable);
			// The old name comes from the old bean and the new name from the new bean, so an
			// update that keeps the name passes the same value twice.
			SLAUtil.getInstance().renameOLAName(oldQueueName, queueName, siteID);
			TemplateToGroupUtil.getInstance().renameTemplateToGroupMapping(queueName, oldQueueName);
		} else if (operation == EntityOperation.DELETE && !(event.getType().toString().equals("MARKED_AS_DELETED"))) {
			ChatUtil.getInstance().deleteChatEntity(queueID, "support_group_chat", MDHUsers.getInstance().getUserId());
			SLAUtil.getInstance().deleteFromOLA(queueName, siteID);
			WOTemplateUtil.getInstance().deleteFromTemplateGroupMapping(queueName);
		}
		logger.info("afterDBEvent of Support Group ended");
	}

	public void beforeDBEvent(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		if (eventType == EventType.ADD) {
			APIRequest apiRequest = event.request;
			JSONObject eobj = apiRequest.inputData.getCurrentBeanObject();
			// Runs before the database write, while the input bean and sub-requests can still be
			// changed.
			handleAddQueueEscalation(apiRequest, eobj, REQUEST_ADD_NOTIFY, NOTIFY_REQ_ADD_IN_QUEUE);
			handleAddQueueEscalation(apiRequest, eobj, REQUEST_EDIT_NOTIFY, NOTIFY_REQ_EDIT_IN_QUEUE);
			handleAddQueueEscalation(apiRequest, eobj, REQUEST_UNPICK_NOTIFY, NOTIFY_UNPICK_REQ_IN_QUEUE);
		}
	}
	
	/**
	 * If the field is missing, queues an ADD sub-request that creates a group_escalation with the
	 * given name. If it is present, only its name is overwritten and the caller's other settings
	 * are kept.
	 */
	private void handleAddQueueEscalation(APIRequest apiRequest, JSONObject eobj, String notifyFieldName, String escalationName) throws Exception {
		if (!eobj.has(notifyFieldName)) {
			JSONObject queueEscalationInput = new JSONObject();
			queueEscalationInput.put("name", escalationName);
			InputData notifyInputData = new InputData(queueEscalationInput,
					Entity.getByName("group_escalation"), null);
			apiRequest.addSubRequest(EntityFields.getFieldByName(apiRequest.entity, notifyFieldName),
					notifyInputData, false).operation = EntityOperation.ADD;
		} else {
			eobj.getJSONObject(notifyFieldName).put("name", escalationName);
		}
	}
}
