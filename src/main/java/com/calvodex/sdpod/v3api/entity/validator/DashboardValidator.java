/*
 * Validates dashboard views on add and update, running only after the base validation succeeds.
 * Most rule failures return false, but a blank external URL or a duplicate web-tab name throws
 * SDPAPIException. The checks run in order: a renamed view on update, external URL entries, and
 * name clashes with rows in DashboardViewDefinition. Widget-tab limits come next, then share_info
 * consistency and whether each share target exists. For any other operation the base result is
 * returned unchanged.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardValidator extends DefaultEntityValidator {

	public DashboardValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff,EntityBeanObject bean, APIRequest req) throws Exception {
		EntityOperation operation = req.operation;
		boolean isAddOper =  EntityOperation.ADD.equals(operation);
		boolean isUpdateOper =  EntityOperation.UPDATE.equals(operation);
		// If the base check returns false, every check below is skipped.
		boolean isValid = super.validate(diff, bean, req);

		if(isValid && (isAddOper || isUpdateOper)){
				String name = bean.getString("name");
				boolean isWidgetTab = "WIDGET_TAB".equals(bean.getString("view_type"));
				boolean isCustomHome = "CUSTOM_HOME".equals(bean.getString("view_type"));
				boolean isWebTab = "WEBTAB".equals(bean.getString("view_type"));

				// Changing the name (VIEWNAME) on update is rejected.
				if(isUpdateOper && diff.get("name") != null){
					return false;
				}

				// getJSONObject throws when widget_info or diminfo is missing. A missing urlinfo
				// or ExtUrlInfo becomes empty, so no URL is checked. Each entry of type "URL"
				// needs a non-blank url, or it gets 4001 naming the field.
				JSONObject extURLInfo = bean.getJSONObject("widget_info").getJSONObject("diminfo")
				.optJSONObject("urlinfo",new JSONObject()).optJSONObject("ExtUrlInfo",new JSONObject());

				for(String key : extURLInfo.keySet()){
					JSONObject item = extURLInfo.getJSONObject(key);
					if("URL".equals(item.getString("type")) ) {
						String url = item.optString("url");
						if(url == null || url.trim().isEmpty()){
							throw new SDPAPIException(4001,"widget_info.diminfo.urlinfo.ExtUrlInfo.url");
						}
					}
				}

				Criteria existing = new Criteria(new Column("DashboardViewDefinition", "VIEWNAME"), name,
						QueryConstants.EQUAL);

				Criteria homeTab = new Criteria(new Column("DashboardViewDefinition", "VIEWTYPE"), "WIDGET_TAB",
						QueryConstants.EQUAL);

				// View should not be Duplicated with same name for Home Tab
				if (ResourcesUtil.getInstance().get("DashboardViewDefinition", existing.and(homeTab))
						.containsTable("DashboardViewDefinition")) {						
					return false;
				}
				else {
						if(isWebTab) {
							Criteria webTabCrit = existing.and(new Criteria(new Column("DashboardViewDefinition", "VIEWTYPE"), "WEBTAB",
							QueryConstants.EQUAL));
							
							if(EntityOperation.UPDATE.equals(operation)) {
								Long entityId = req.entityId;
								webTabCrit = webTabCrit.and(new Criteria(new Column("DashboardViewDefinition", "DVDID"), entityId, QueryConstants.NOT_EQUAL));
							}
							
							if (ResourcesUtil.getInstance().get("DashboardViewDefinition", webTabCrit)
						.containsTable("DashboardViewDefinition")) {						
				        		throw new SDPAPIException(4008, "name");
							}
						}
				}

				List<String> allowedNames = Arrays.asList("approval", "task", "announcement", "reminder");

				// Widget tabs can only be added, using one of the four listed names with
				// view_option "3". Any update of a widget tab returns false.
				if(isWidgetTab){
					if(isAddOper){
						isValid = allowedNames.contains(name) && bean.getJSONObject("share_info").getString("view_option").equals(String.valueOf(3L));
					}else if(isUpdateOper){
						isValid = false;
					}
					if(!isValid){
						return false;
					}
				}

				// Shareinfo validation
				JSONObject shareInfo = bean.getJSONObject("share_info");
				JSONArray shareType = shareInfo.getJSONArray("share_type");
				String viewOption = shareInfo.getString("view_option");

				// A view_option of "4" requires share_type entries, and any other option forbids
				// them. For example, "4" with none or "2" with one both return false.
				if((!"4".equals(viewOption) && shareType.length() > 0)
					||("4".equals(viewOption) && shareType.length() == 0)){
					return false;
				}

				Map userRoleMap = UserAdminUtil.getInstance().getUserRoles();
				ArrayList userGroupList = null;

				int shareTypeCount = shareType.length();

				// Every share entry must point to an existing target in its reference_table, and
				// the first invalid one sets false and stops the loop. ORGROLE id 1 passes without
				// a lookup. USERGROUP is refused for custom-home and widget-tab views, and its
				// list is fetched at most once. An unknown table is invalid.
				for(int i=0;i < shareTypeCount; i++){
					JSONObject stype = shareType.getJSONObject(i);

					String table = stype.getString("reference_table");
					long id = stype.getLong("reference_id");

					boolean isValidId = false;

					switch(table){
						case "SDUSER":
							isValidId = ServiceDeskUtil.getInstance().isTechnicianCheck(id);
							break;
						case "ORGROLE":
							isValidId = id == 1l || RoleUtils.getInstance().isRoleExist(id);
							break;
						case "USERROLE":
							isValidId = ( userRoleMap != null ) && userRoleMap.containsKey(id);
							break;
						case "SUPPORTGROUP":
							isValidId = QueueUtil.getInstance().isActiveGroup(id);
							break;
						case "USERGROUP":
							
							if(isCustomHome || isWidgetTab){
								isValidId = false;
								break;
							}
							if( userGroupList == null ){
								userGroupList = UserGroupUtil.getInstance().getUserGroupList();
							}
							isValidId = ( userGroupList != null ) && userGroupList.contains(id);
							break;
					}

					if( !isValidId ){
						isValid = false;
						break;
					}
				}	
		}
		return isValid;
	}
	
}
