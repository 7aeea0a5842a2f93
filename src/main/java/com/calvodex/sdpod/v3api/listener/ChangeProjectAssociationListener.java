/*
 * Records a change's association with a project, or its removal. On an add or delete of the
 * mapping it writes a ProjectHistory entry holding one CHANGEID diff, then a user audit entry for
 * the project.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.project.ProjectAssociationUtil;

import java.util.Collections;

import org.json.JSONObject;

/** When a change and a project are associated or dissociated: a ProjectHistory entry (with the change as diff) and a user audit entry. */
public class ChangeProjectAssociationListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		boolean associated = event.getType() == EventType.ADD;
		if (!associated && event.getType() != EventType.DELETE) {
			return;
		}
		// A delete has no new bean, so the ids come from the stored one.
		EntityBeanObject mapping = associated ? event.new_beanobj : event.old_ro_beanobj;
		Long projectId = mapping.getJSONObject("project").getLong("id");
		Long changeId = mapping.getJSONObject("change").getLong("id");
		ProjectAssociationUtil util = ProjectAssociationUtil.getInstance();
		// Associating change 12 records CHANGEID going from null to 12; dissociating it records 12
		// going to null.
		util.addHistoryAndDiffInDB(event.request, Collections.singletonList(new FieldDiff("CHANGEID", associated ? null : changeId, associated ? changeId : null)),
				associated ? "associate_change" : "dissociate_change", new JSONObject().put("PROJECTID", projectId).put("CHANGEID", changeId), "ProjectHistory",
				"ProjectHistoryDiff");
		util.createUserAuditLogs(projectId, "change", changeId, associated, event.request);
	}
}
