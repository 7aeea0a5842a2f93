/*
 * On an add or delete of a change and release mapping, writes a user audit entry on the change
 * that names the release. Ids come from the new bean for an add and from the stored bean for a
 * delete; other events are ignored.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.changes.util.ChangeAssociationUtil;

/** When a release is associated with a change or dissociated from it: a user audit entry of the change. */
public class ChangeReleaseAssociationListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		boolean associated = event.getType() == EventType.ADD;
		if (!associated && event.getType() != EventType.DELETE) {
			return;
		}
		EntityBeanObject mapping = associated ? event.new_beanobj : event.old_ro_beanobj;
		ChangeAssociationUtil.getInstance().createUserAuditLogs(mapping.getJSONObject("change").getLong("id"), "release",
				mapping.getJSONObject("release").getLong("id"), associated, "change");
	}
}
