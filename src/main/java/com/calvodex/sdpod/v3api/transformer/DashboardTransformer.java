/*
 * Fills a dashboard view's share_info and widget_info from ManagerialDashBoardUtil, looked up by
 * the view's id, replacing whatever values the JSON already held.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;

import java.util.Map;

import org.json.JSONObject;

/** Renders a dashboard view with its share_info {view_option (text), share_type} and widget_info. */
public class DashboardTransformer extends DefaultEntityTransformer {

	public DashboardTransformer(Entity entity) {
		super(entity);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		JSONObject details = ManagerialDashBoardUtil.getInstance().getDashboardViewDetails(entityJSON.getLong("id"));
		// Each value is taken with get, which throws when the details lack that key.
		entityJSON.put("share_info", details.get("share_info")).put("widget_info", details.get("widget_info"));
	}
}
