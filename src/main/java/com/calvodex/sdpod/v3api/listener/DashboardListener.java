/*
 * Keeps a dashboard view's share and widget details in step with the view record through
 * ManagerialDashBoardUtil. A delete removes the details, and every other event saves the input's
 * share_info and widget_info. A new view with no creator is first given the requesting user as
 * CREATEDBY.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;

import org.json.JSONObject;

/**
 * Stores a dashboard view's share_info and widget_info with its record (a new view is owned by its
 * creator) and deletes them with it.
 */
public class DashboardListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		Long id = event.request.entityId;
		ManagerialDashBoardUtil util = ManagerialDashBoardUtil.getInstance();
		if (event.getType() == EventType.DELETE) {
			util.removeViewDetails(id);
			return;
		}
		// The owner is set with a direct update of the stored row and copied into the new bean, so
		// the reply shows it.
		if (event.getType() == EventType.ADD && event.new_beanobj.isNull("created_by")) {
			UpdateQueryImpl owner = new UpdateQueryImpl("DashboardViewDefinition");
			owner.setUpdateColumn("CREATEDBY", event.request.userId);
			owner.setCriteria(new Criteria(Column.getColumn("DashboardViewDefinition", "DVDID"), id, QueryConstants.EQUAL));
			DataAccess.update(owner);
			event.new_beanobj.put("created_by", new JSONObject().put("id", event.request.userId));
		}
		EntityBeanObject input = event.request.inputData.getCurrentBeanObject();
		util.saveViewDetails(id, input.optJSONObject("share_info"), input.optJSONObject("widget_info"));
		// Details are read back after saving so the reply carries their stored form.
		JSONObject details = util.getDashboardViewDetails(id);
		event.new_beanobj.put("share_info", details.get("share_info")).put("widget_info", details.get("widget_info"));
	}
}
