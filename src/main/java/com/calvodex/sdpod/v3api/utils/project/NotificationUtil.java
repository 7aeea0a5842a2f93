/*
 * Records notifications as Notification rows. sendNotification collects the owner ids of the new
 * and old beans and calls addNotification once for each kind and user. addNotification builds the
 * row, shortens the text and adds it through DataAccess.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/** Notifications (Notification rows: the module and record, the kind, the recipient user's id, the text). */
public class NotificationUtil {

	private static final NotificationUtil INSTANCE = new NotificationUtil();

	public static NotificationUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Notifies of each kind about a task (or project record): its owner, and on a change of owner
	 * also the former owner.
	 */
	public void sendNotification(EntityBeanObject newBean, EntityBeanObject oldBean, ArrayList notifyTypes) throws Exception {
		// The LinkedHashSet keeps the new owner first and drops a repeat. An unchanged owner
		// therefore gets one notification per kind, not two.
		Set<Long> users = new LinkedHashSet<>();
		for (EntityBeanObject bean : new EntityBeanObject[] { newBean, oldBean }) {
			// A null bean, or one without an owner object, adds no user. newBean must still be
			// non-null, because its title and id are read below.
			JSONObject owner = bean == null ? null : bean.optJSONObject("owner");
			if (owner != null) {
				users.add(owner.getLong("id"));
			}
		}
		// Records without a title fall back to their name; with neither, the text after the kind
		// is empty.
		String title = newBean.optString("title", newBean.optString("name"));
		// This yields kinds times users rows. For example, 2 kinds and an owner change (2 users)
		// give 4 rows.
		for (Object type : notifyTypes) {
			for (Long user : users) {
				addNotification(user, type.toString(), "task", newBean.getId(), type + ": " + title);
			}
		}
	}

	/** Sends the user the notification. */
	public void addNotification(Long userId, String type, String module, Long entityId, String message) throws Exception {
		Row row = new Row("Notification");
		// RECIPIENT is stored as text; a null userId becomes the string "null".
		row.set("RECIPIENT", String.valueOf(userId));
		row.set("NOTIFYTYPE", type);
		row.set("MODULE", module);
		row.set("ENTITYID", entityId);
		// Texts longer than 1000 characters keep only their first 1000.
		row.set("TITLE", message.length() > 1000 ? message.substring(0, 1000) : message);
		row.set("SENTTIME", System.currentTimeMillis());
		DataObject dataObject = DataAccess.constructDataObject();
		dataObject.addRow(row);
		DataAccess.add(dataObject);
	}
}
