/*
 * Fills a notification template with a change id and a project title and sends it to the project's
 * owner.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;

import org.json.JSONObject;

/** Changes and the projects associated with them. */
public class ProjectChangeAssociationUtil {

	private static final ProjectChangeAssociationUtil INSTANCE = new ProjectChangeAssociationUtil();

	public static ProjectChangeAssociationUtil getInstance() {
		return INSTANCE;
	}

	/** Sends the project's owner the notification of the type ($ChangeID and $Title, the project's, filled), when it is on and the owner has an address. */
	public void notifyProjectOwner(Long changeId, JSONObject project, String notifyType) throws Exception {
		// The template row of the given notification type, holding its on flag, subject and
		// content.
		Row content = NotificationUtil.getInstance().getNotificationDetails(notifyType).getRow("NotificationContent");
		JSONObject owner = project == null ? null : project.optJSONObject("owner");
		String email = owner == null ? null : HdServiceDeskUtil.getInstance().getUserEMailID(owner.getLong("id"));
		// A null project gives no owner and therefore no email, so nothing is sent.
		if (content != null && Boolean.TRUE.equals(content.get("ISENABLED")) && email != null) {
			String title = project.optString("title");
			// String.replace swaps every occurrence of each placeholder. A project without a title
			// fills $Title with "".
			NotificationUtil.getInstance().send("Project", project.getLong("id"), notifyType, email, content.getString("SUBJECT").replace("$ChangeID", changeId.toString()).replace("$Title", title),
					content.getString("CONTENT").replace("$ChangeID", changeId.toString()).replace("$Title", title));
		}
	}
}
