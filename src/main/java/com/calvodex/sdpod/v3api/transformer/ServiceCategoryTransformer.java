/*
 * Enriches service-category JSON by adding a token to the icon URL and dropping sort_index when
 * reordering is off. When the request asks for the templates field, it also embeds the category's
 * templates. transformEntityJSON works out a template type and an active or inactive choice from
 * the filter name. It takes search terms from either the search inputs or the raw search_criteria,
 * then passes them all to ServiceCatalogUtil.getTemplatesForCategory. getTemplateIdsToSearch
 * collects id criteria into a shared set.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCategoryTransformer extends DefaultEntityTransformer {

	public ServiceCategoryTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception{
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		// icon_name holds a media object. Any icon other than the no-image placeholder gets a
		// ?key= token appended, built from this entity name, the category id and the logged-in
		// user.
		EntityBeanObject mediaObj = entityJson.getEntityBeanObject("icon_name");
		if(mediaObj!=null) {
			String content_url = mediaObj.getString("content-url");
			if(!content_url.contains("no-image-icon.svg")) {
				content_url += "?key="+InlineImageUtil.getInstance().getImageToken(entity.getName(),entityJson.getId(),APIContext.getLoggedInUserId());
				mediaObj.putOpt("content-url",content_url);
			}
		}
		if(entityJson.has("sort_index") && !ServiceCatalogUtil.getInstance().isReorderEnabled()){
			entityJson.remove("sort_index");
		}
		// Templates are fetched only when the list request names templates among its required
		// fields; otherwise no templates key is added.
		if(listInfo != null && listInfo.getRequiredFields() != null) {
			Boolean includeActiveOrInactiveTemp = null;
			List<String> neededFields = listInfo.getRequiredFields();
			if (neededFields.contains("templates")) {
				// A null templateType means no service or incident restriction; true selects
				// service templates and false selects incident templates.
				Boolean templateType = null;
				//For UI Filters
				if (listInfo.getFilterBy() != null) {
					String filterName = new JSONObject(listInfo.getFilterBy()).optString("name",null);
					// For example, hasIncidentTemplates gives templateType false and leaves the
					// active choice null. has_inactive_service_templates gives true and
					// Boolean.FALSE, which asks for inactive service templates only.
					if ("hasIncidentTemplates".equals(filterName) || "hasServiceTemplates".equals(filterName)) {
						templateType = "hasServiceTemplates".equals(filterName);
					} else {
						if ("has_active_incident_templates".equals(filterName) || "has_active_service_templates".equals(filterName)) {
							templateType = "has_active_service_templates".equals(filterName);
							includeActiveOrInactiveTemp = Boolean.TRUE;
						} else if ("has_inactive_incident_templates".equals(filterName) || "has_inactive_service_templates".equals(filterName)) {
							templateType = "has_inactive_service_templates".equals(filterName);
							includeActiveOrInactiveTemp = Boolean.FALSE;
						}
					}
				}

				String templateSearchStr = null;
				String templateNameSearchStr = null;
				String templateDescriptionSearchStr = null;
				HashSet<Long> templateIds = new HashSet<>();
				List<ListInfo.SearchInput> searchInputs = listInfo.getSearchInput();
				// When search inputs are present, search_criteria is never read. An
				// is_service_template input overrides any type set by the filter. A
				// request_templates input serves as both the name term and the description term.
				if (searchInputs != null) {
					for (ListInfo.SearchInput searchInput : searchInputs) {
						String fieldName = searchInput.getFieldName();
						if ("is_service_template".equals(fieldName)) {
							templateType = "true".equalsIgnoreCase(searchInput.getFieldValue());
						} else if ("request_templates".equals(fieldName)) {
							templateSearchStr = searchInput.getFieldValue();
							templateNameSearchStr = templateSearchStr;
							templateDescriptionSearchStr = templateSearchStr;
						}
					}
				} else {
					//For List Filters and For Embedded search there will be no fields but the value will be set to SearchCriteria
					if(listInfo.getListInfo().has("search_criteria")) {
						Object searchObj = listInfo.getListInfo().get("search_criteria");
						// search_criteria may be one criterion object or an array of them. Within
						// an array, a later criterion for the same name or description field
						// replaces the earlier value, while ids accumulate.
						if(searchObj instanceof JSONObject) {
							JSONObject criteriaObj =  (JSONObject)searchObj;
							if("templates.name".equals(criteriaObj.getString("field"))){
								templateNameSearchStr = criteriaObj.getString("value");
							}else if ("templates.description".equals(criteriaObj.getString("field"))){
								templateDescriptionSearchStr = criteriaObj.getString("value");
							}
							else if ("templates.id".equals(criteriaObj.getString("field"))){
								getTemplateIdsToSearch(criteriaObj, templateIds);
							}
						}else if(searchObj instanceof JSONArray){
							JSONArray criteriaObjArray = (JSONArray) searchObj;
							for (int i = 0; i < criteriaObjArray.length(); i++) {
								JSONObject criteriaObj = criteriaObjArray.getJSONObject(i);
								if ("templates.name".equals(criteriaObj.getString("field"))) {
									templateNameSearchStr = criteriaObj.getString("value");
								} else if ("templates.description".equals(criteriaObj.getString("field"))) {
									templateDescriptionSearchStr = criteriaObj.getString("value");
								} else if ("templates.id".equals(criteriaObj.getString("field"))) {
									getTemplateIdsToSearch(criteriaObj, templateIds);
								}
							}
						}
					}
				}

				// If the category's own name or description contains either term
				// (case-insensitive), both terms are cleared so the templates are not filtered by
				// text. For example, the term "net" on a category named "Network" clears them. A
				// null description counts as empty.
				if (templateNameSearchStr != null || templateDescriptionSearchStr != null) {
					String name = entityJson.getString("name").toLowerCase();
					String desc = JSONObject.NULL.equals(entityJson.get("description"))?"":entityJson.getString("description").toLowerCase();
					if(templateNameSearchStr != null){
						String searchStr = templateNameSearchStr.toLowerCase();
						if(name.contains(searchStr) || desc.contains(searchStr)){
							templateNameSearchStr = null;
							templateDescriptionSearchStr = null;
						}
					}
					if(templateDescriptionSearchStr != null){
						String searchStr = templateDescriptionSearchStr.toLowerCase();
						if(name.contains(searchStr) || desc.contains(searchStr)){
							templateNameSearchStr = null;
							templateDescriptionSearchStr = null;
						}
					}
				}
				// Only non-null terms and a non-empty id set go into the options map, so an empty
				// map means no search filtering.
				HashMap searchOptios = new HashMap();
				if(templateNameSearchStr != null){
					searchOptios.put("name", templateNameSearchStr);
				}
				if(templateDescriptionSearchStr !=null){
					searchOptios.put("description", templateDescriptionSearchStr);
				}
				if(!templateIds.isEmpty()){
					searchOptios.put("ids", templateIds);
				}

				// Scope applies only when the category is reached through a parent entity named
				// request, compared without case.
				boolean applyScope = (navInfo != null && navInfo.getParentEntity() != null && "request".equalsIgnoreCase(navInfo.getParentEntity().getName()));
				entityJson.put("templates", ServiceCatalogUtil.getInstance().getTemplatesForCategory(entityJson.getLong("id"), templateType, applyScope, searchOptios,includeActiveOrInactiveTemp,listInfo));
			}
		}
	}
	/**
	 * Adds each id from a values array to templateIds, or the single value when there is no values
	 * array; ids already in the set are skipped.
	 */
	private void getTemplateIdsToSearch(JSONObject criteriaObj,HashSet<Long> templateIds) throws Exception{
		if(criteriaObj.has("values")){
			JSONArray templateIdsArray = criteriaObj.getJSONArray("values");
			for (int j = 0; j < templateIdsArray.length(); j++) {
				Long templateId =  templateIdsArray.getLong(j);
				if(!templateIds.contains(templateId)){
					templateIds.add(templateId);
				}
			}
		}else{
			Long templateId =  criteriaObj.getLong("value");
			if(!templateIds.contains(templateId)){
				templateIds.add(templateId);
			}
		}

	}
}
