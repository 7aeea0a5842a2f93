/*
 * Notifies the owner of a task form of each listed kind through the v3 NotificationUtil.
 */
package com.adventnet.servicedesk.notification.util;

import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import java.util.ArrayList;

/** Notifications about records edited through forms. */
public class NotifyUtil {

	private static final NotifyUtil INSTANCE = new NotifyUtil();

	public static NotifyUtil getInstance() {
		return INSTANCE;
	}

	/** Notifies the owner of the form's task ("ownerId") of each kind; a task without owner notifies nobody. */
	public void sendNotification(SDPBaseForm form, ArrayList notifyTypes) throws Exception {
		Object owner = form.get("ownerId");
		if (owner == null) {
			return;
		}
		// The form's values are converted through their text, so "15" or 15 both give 15L. Text
		// that is not a number throws NumberFormatException.
		Long taskId = form.get("taskId") == null ? null : Long.valueOf(form.get("taskId").toString());
		for (Object type : notifyTypes) {
			// One notification per entry. An empty list sends nothing, and a repeated kind is sent
			// twice.
			NotificationUtil.getInstance().addNotification(Long.valueOf(owner.toString()), type.toString(), "task", taskId, type + ": " + form.get("title"));
		}
	}
}
