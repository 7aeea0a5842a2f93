/*
 * Routes release entity events to the listener of the release's stage. Before an add, it also puts
 * the template properties on the request.
 */
package com.calvodex.servicedesk.release.listener;

import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;

/** The listener of one stage of releases. */
public abstract class ReleaseBaseListener implements EntityListener {

	/**
	 * The release entity's listener: hands each add, update, trash and restore to the listener of the release's stage
	 * (Submission: ReleaseSubmissionListener; a new release is in Submission). Before an add it gives the request the
	 * properties of the release's template (the first template when none is named) as RELEASE_TEMPLATE_PROPERTIES.
	 */
	public static class StageListener implements EntityListener {

		private static ReleaseBaseListener forStage(EntityEvent event) {
			// Uses the new bean for adds and updates, and falls back to the old read-only bean
			// when there is no new one.
			EntityBeanObject release = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
			String stage = release == null ? null : release.optString("stage", null);
			// Deletes are never passed on. A stage other than submission gets no listener, so its
			// events are ignored here.
			return event.getType() == EventType.DELETE ? null
					: stage == null || ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName().equals(stage) ? ReleaseSubmissionListener.getInstance() : null;
		}

		@Override
		public void beforeDBEvent(EntityEvent event) throws Exception {
			// Runs once per request; a value a caller has already set is kept.
			if (event.getType() == EventType.ADD && event.request.getTransientValue("RELEASE_TEMPLATE_PROPERTIES") == null) {
				EntityBeanObject template = event.new_beanobj.getEntityBeanObject("template");
				// With no template named, takes the TEMPLATEID of the first ReleaseTemplate row,
				// read without criteria.
				Object templateId = template != null ? template.getId()
						: DataAccess.get("ReleaseTemplate", null).getFirstValue("ReleaseTemplate", "TEMPLATEID");
				event.request.setTransientValue("RELEASE_TEMPLATE_PROPERTIES", ReleaseAdminUtil.getInstance().getTemplateProperties((Long) templateId));
			}
			// Runs after the template properties are set, so the stage listener's beforeDBEvent
			// can read them.
			ReleaseBaseListener listener = forStage(event);
			if (listener != null) {
				listener.beforeDBEvent(event);
			}
		}

		@Override
		public void afterDBEvent(EntityEvent event) throws Exception {
			ReleaseBaseListener listener = forStage(event);
			if (listener != null) {
				listener.afterDBEvent(event);
			}
		}
	}
}
