/*
 * Shapes request-template JSON on top of the base EntityTransformer. putInJSONObject acts only
 * when the icon field is written, and turns a stored icon into a per-template image URL or a
 * default icon. transformEntityJSON then fills in a default icon if none was put. It also sets
 * flags read from the template's Form_Customizer rows, looked up by template name:
 * has_mandatory_fields in every case, and has_space_field and has_ci_field only for technicians
 * with the matching module enabled.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.Map;

public class RequestTemplateTransformer extends EntityTransformer {
		
	public RequestTemplateTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception{
		// The base transform runs first, so name, is_service_template and icon are already in the
		// JSON for the steps below.
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		if(!ServiceCatalogUtil.getInstance().isReorderEnabled()){
			entityJson.remove("sort_index");
		}
		// Service templates get service-default.svg and all others get incident-default.svg, the
		// same fallback that putInJSONObject uses.
		if(!entityJson.has("icon")) {
			boolean isServiceTemplate=entityJson.optBoolean("is_service_template");
			EntityBeanObject entityBeanObject=EntityBeanObject.getNewBeanObject(Entity.getByName("media"));
			if(isServiceTemplate){
				entityBeanObject.putOpt("content-url","/custom/templateicons/service-default.svg");
			}else{
				entityBeanObject.putOpt("content-url","/custom/templateicons/incident-default.svg");
			}
			entityJson.putOpt("icon",entityBeanObject);
		}

		String tempName = entityJson.getString("name");
		Boolean has_mandatory_fields = false;
		// The mandatory flag and both field checks below filter this one DataObject in memory.
		DataObject fcDO = WOTemplateUtil.getInstance().getCustomizerDataForTemplate(tempName);
		String[] fieldsToBeExcludedinMandatoryList = {"requester_name", "title"};
		// A template whose only mandatory fields are requester_name and title reports
		// has_mandatory_fields as false.
		Criteria excludeCrit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), fieldsToBeExcludedinMandatoryList, QueryConstants.NOT_IN);
		excludeCrit = excludeCrit.and(new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), true, QueryConstants.EQUAL));

		DataObject fcDOExcluded = fcDO.getDataObject("Form_Customizer", excludeCrit);
		if(fcDOExcluded != null && fcDOExcluded.containsTable("Form_Customizer") && fcDOExcluded.size("Form_Customizer")>0){
			has_mandatory_fields = true;
		}
		entityJson.put("has_mandatory_fields", has_mandatory_fields);

		// has_space_field is set only for technicians, only when Space is enabled, and only when
		// the portal short name is facility; in every other case the key is absent rather than
		// false.
		if(HdServiceDeskUtil.getInstance().isModuleEnabled("Space") && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk()) && ServiceDeskUtil.getInstance().isTechnician())
		{
			Row spaceRow = fcDO.getRow("Form_Customizer", new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "space", QueryConstants.EQUAL));
			if(spaceRow != null)
			{
				entityJson.put("has_space_field", true);
			}
			else {
				entityJson.put("has_space_field", false);
			}

		}
		// Likewise, has_ci_field exists only for technicians with CMDBModule enabled, and is true
		// when a configuration_items row is present.
		if(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")  && ServiceDeskUtil.getInstance().isTechnician()){

			Row ciRow = fcDO.getRow("Form_Customizer", new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "configuration_items", QueryConstants.EQUAL));
			if(ciRow!=null) {
				entityJson.put("has_ci_field", true);
			}else{
				entityJson.put("has_ci_field", false);
			}

		}
	}

	@Override
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		// The base method stores the value first, so the icon checked below is the one just
		// written.
		super.putInJSONObject(entityJSON, field, value, listInfo);

		if("icon".equals(field.getName())){
			// An icon with an id is a stored image, so template 5 with icon 9 gets
			// /api/v3/requests/template/5/images/9. A null icon, or one without an id, gets the
			// default image instead.
			if(!entityJSON.isNull("icon") && entityJSON.optJSONObject("icon").has("id")) {
              	EntityBeanObject icon = entityJSON.getEntityBeanObject("icon");
              	icon.put("content-url","/api/v3/requests/template/" + entityJSON.getId() + "/images/" + icon.getId());
              	entityJSON.putOpt("icon",icon);
			}
			else {
				boolean isServiceTemplate=entityJSON.optBoolean("is_service_template");
				EntityBeanObject entityBeanObject=EntityBeanObject.getNewBeanObject(Entity.getByName("media"));
				if(isServiceTemplate){
					entityBeanObject.putOpt("content-url","/custom/templateicons/service-default.svg");
				}else{
					entityBeanObject.putOpt("content-url","/custom/templateicons/incident-default.svg");
				}
				entityJSON.putOpt("icon",entityBeanObject);
			}
		}
	}

}
