/*
 * Turns a task template record fetched from the OP API into the OD v3 payload. The output shape
 * depends on whether the template sits under a project, milestone or request template, or stands
 * alone. getData fetches the record and tags it with its template id. For nested parents it also
 * swaps the id for one taken from the shared "TaskTemplateMap" transient value, then passes the
 * data to getTransformedEntityData. That method runs the inherited transformation, flattens
 * estimated effort, and wraps a standalone template in a task_template envelope or rekeys a nested
 * one under "task". getPluralName and getEntityJsonName apply the same nested-versus-standalone
 * split.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskTemplateMigrationHandler extends DefaultEntityMigrationHandler {
	
    @Override
    public String getPluralName() throws Exception {
        // For any of the three template parents the plural is always "tasks"; any other parent, or
        // none, looks the plural up in the v3 Entity registry by entityName.
        if("project_template".equals(entityDetails.getParentEntityName()) || "milestone_template".equals(entityDetails.getParentEntityName()) || "request_template".equals(entityDetails.getParentEntityName())) {
        	return "tasks";
        } else {
        	return Entity.getByName(entityName).getPluralName();
        }
    }
    
    @Override
    public String getEntityJsonName() throws Exception {
    	// Returns "task" for the three template parents, matching the key getTransformedEntityData
    	// writes the nested record under.
    	if("project_template".equals(entityDetails.getParentEntityName()) || "milestone_template".equals(entityDetails.getParentEntityName()) || "request_template".equals(entityDetails.getParentEntityName())) {
    		return "task";
    	} else {
    		return entityName;
    	}
    }
	
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		// Getting Entity Data from OP API
		Long taskTemplateID = entityDetails.getPrimaryKeyValue();
		// The response must hold the record under the entityName key, because the next step casts
		// that value directly to JSONObject.
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, taskTemplateID, null, null, null, null, entityDetails.getApiFramework());
		// Adding template id
		JSONObject entityJSON = (JSONObject)entityData.get(entityName);
		// The template id is the OP primary key, taken before any remapping below, so it always
		// points at the source template.
		entityJSON.put("template", new JSONObject().put("id", taskTemplateID));
		// if a project, milestone or request template is parent, separate logic exists
		if("project_template".equals(entityDetails.getParentEntityName()) || "milestone_template".equals(entityDetails.getParentEntityName()) || "request_template".equals(entityDetails.getParentEntityName())) { 
			// For nested parents this transient map must already be stored on entityDetails; if it
			// is absent, the get call below throws NullPointerException.
			Map<Long, Long> taskTemplateMap = (Map)entityDetails.getTransientValue("TaskTemplateMap");
			Long mappingID = taskTemplateMap.get(taskTemplateID);
            // origId keeps the mapped id before the parent offset. The request_template branch
            // reads it to fetch properties, and the project and milestone branch deletes it.
            entityJSON.put("origId", mappingID);
			if(parentEntityDetails != null && parentEntityDetails.getTaskTempKeyValue() != null) {
				// The parent's key is added as an offset, e.g. mapped id 500 under a parent with
				// key 10000 gives id 10500, so one template reused under different parents gets
				// distinct ids.
				mappingID = mappingID + parentEntityDetails.getTaskTempKeyValue();
			}
			entityJSON.put("id", mappingID);
			// The primary key is updated so later steps reading entityDetails see the shifted id
			// rather than the OP one.
			entityDetails.setPrimaryKeyValue(mappingID);
		}
		return getTransformedEntityData(entityData);
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The inherited transformation runs first. The record is then re-read from the entityName
		// key, so that transformation must leave it there.
		entityData =  super.getTransformedEntityData(entityData);
		JSONObject entityJSON = (JSONObject)entityData.get(entityName);
		// Splitting estimated effort for v3.
		if(entityJSON.has("estimated_effort")) {
			JSONObject estimatedEffort = entityJSON.getJSONObject("estimated_effort");
			entityJSON.put("estimated_effort_hours", estimatedEffort.get("hours"));
			entityJSON.put("estimated_effort_minutes", estimatedEffort.get("minutes"));
			entityJSON.put("estimated_effort_days", estimatedEffort.get("days"));
			entityJSON.remove("estimated_effort");
		}
		
		// A standalone template becomes {name, id, modules:[{name: associated_entity}],
		// task:{remaining fields}} stored under "task_template".
		if(entityDetails.getParentEntityName() == null) {
			JSONObject taskTemplateJson = new JSONObject();
			taskTemplateJson.put("name", entityJSON.getString("name"));
			taskTemplateJson.put("id", entityJSON.getString("id"));
			JSONArray modulesArray = new JSONArray();
			JSONObject modulesJson = new JSONObject();
			modulesJson.put("name", entityJSON.optString("associated_entity"));
			modulesArray.put(modulesJson);
			taskTemplateJson.put("modules", modulesArray);
			// These attributes are kept in task_template, not in the nested task
			entityJSON.remove("name");
			entityJSON.remove("id");
			entityJSON.remove("module");
			taskTemplateJson.put("task", entityJSON);
			entityData.remove(entityName);
			entityData.put("task_template", taskTemplateJson);
		}
		
		// In the standalone case entityJSON is the same object now nested under task_template, so
		// this removal still reaches the payload.
		if(entityJSON.has("associated_entity")) {
			entityJSON.remove("associated_entity");
		}
		// Standalone templates and other parents only drop the group's site.
		if(!"project_template".equals(entityDetails.getParentEntityName()) && !"milestone_template".equals(entityDetails.getParentEntityName()) && !"request_template".equals(entityDetails.getParentEntityName())) {		
			if(entityJSON.has("group") && entityJSON.get("group") != JSONObject.NULL ){
				JSONObject groupObj = entityJSON.getJSONObject("group");
				if(groupObj.has("site")){
					groupObj.remove("site");
				}
			}
		} else {
			// The record is taken out here and put back under "task" at the end, matching
			// getEntityJsonName.
			entityJSON = (JSONObject)entityData.get(entityName);
			entityData.remove(entityName);
			
			if("project_template".equals(entityDetails.getParentEntityName()) || "milestone_template".equals(entityDetails.getParentEntityName())) {
				// Under project and milestone templates, assignment and ownership fields are
				// removed, along with origId and the group's site.
				List<String> removeFields = Arrays.asList("marked_technician", "marked_group", "owner", "module", "origId");
				for(String field : removeFields) {
					if(entityJSON.has(field)) {
						entityJSON.remove(field);
					}
				}
				
			    if(entityJSON.has("group") && entityJSON.get("group") != JSONObject.NULL ){
					JSONObject groupObj = entityJSON.getJSONObject("group");
					if (groupObj.has("site")) {
						groupObj.remove("site");
					}
				}
			}
			
			// Under request templates the site is kept but rebuilt as {id, name}, with the name
			// looked up through HdServiceDeskUtil.
			if("request_template".equals(entityDetails.getParentEntityName())) {
				entityJSON.remove("module");
				if(entityJSON.has("group") && entityJSON.get("group") != JSONObject.NULL ) {
					JSONObject groupObj = entityJSON.getJSONObject("group");
					if (groupObj.has("site") && groupObj.get("site") != JSONObject.NULL && groupObj.getJSONObject("site").has("id")) {
						Long siteId = groupObj.getJSONObject("site").getLong("id");
						String siteName = HdServiceDeskUtil.getInstance().getSiteName(siteId);
						JSONObject siteJsonObject = new JSONObject();
						siteJsonObject.put("id", siteId);
						siteJsonObject.put("name", siteName);
						groupObj.remove("site");
						groupObj.put("site", siteJsonObject);
					}
				}
				// Mapping fields from Request task template properties
					JSONObject parentFieldJson = new JSONObject();
					// getLong throws if origId is missing, so this branch depends on getData
					// having set it. It is removed so it is not sent to OD.
					Long entityId = entityJSON.getLong("origId");
					entityJSON.remove("origId");
					// A second OP fetch reads the request task template's property settings by the
					// mapped id.
					JSONObject requestTaskData = OPtoODMigrationUtil.getInstance().getResponseJSON("request_task_template", entityId, null, null, null, null, entityDetails.getApiFramework());
					JSONObject templateResponse = requestTaskData.getJSONObject("request_task_template");
					if(templateResponse.has("has_properties") && templateResponse.getBoolean("has_properties")) {
						JSONArray defaultFieldsArray = templateResponse.getJSONObject("request_properties").getJSONArray("system_fields");
						JSONArray udfFieldsArray = templateResponse.getJSONObject("request_properties").getJSONArray("request_udf_fields");
						JSONObject requestUdfFieldsJson = getODUdfFieldsJSON("REQUEST");
						JSONArray fieldsArray = new JSONArray();
						// index runs 1-based across both loops: system fields come first, then UDF
						// fields. For example, two system fields and one UDF get indexes 1, 2 and
						// 3.
						long index = 0;
						for(int i=0; i<defaultFieldsArray.length(); i++) {
							index += 1;
							JSONObject fieldJson = new JSONObject();
							fieldJson.put("field_name", defaultFieldsArray.getJSONObject(i).getString("name"));
							fieldJson.put("index", index);
							fieldsArray.put(fieldJson);
						}
						for(int i=0; i<udfFieldsArray.length(); i++) {
							index += 1;
							JSONObject fieldJson = new JSONObject();
							// The OP display name is looked up in the OD request UDF JSON. If
							// there is no match, optString yields "" and the field name becomes
							// just "udf_fields.".
							fieldJson.put("field_name", "udf_fields."+requestUdfFieldsJson.optString(udfFieldsArray.getJSONObject(i).getString("display_name")));
							fieldJson.put("index", index);
							fieldsArray.put(fieldJson);
						}
						parentFieldJson.put("module", new JSONObject().put("name", "request"));
						parentFieldJson.put("parent_fields", fieldsArray);
						entityJSON.put("parent_field_sets", new JSONArray().put(parentFieldJson));
					}
			}
			entityData.put("task", entityJSON);
		}
					
		return entityData;
	}
	
	@Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        //attribute mapping in the order OP to OD
        Map<String, String> renamedAttributes = new HashMap<>();
        renamedAttributes.put("type", "task_type");
        renamedAttributes.put("created_time", "created_date");
        return renamedAttributes;
    }
    
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
    	ArrayList<String> list = new ArrayList<String>();
        list.add("name");
        list.add("title");
        return list;
    }
    
    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
    	List<Map<String, String>> udfModuleMap = new ArrayList<>();
    	Map<String, String> udfMap = new HashMap<>();
    	udfMap.put("tablename", "Task_*");
    	udfMap.put("module", "TASK");
    	udfModuleMap.add(udfMap);
    	return udfModuleMap;
    }
    
    @Override
    public List<String> getDependentsList() throws Exception{
    	List<String> dependentsList = new ArrayList<String>();
    	// Only the exact entity name task_template declares task_udf_fields as a dependent; other
    	// names get an empty list.
    	if(entityName.equals("task_template")) {
    		dependentsList.add("task_udf_fields");
    	}
    	return dependentsList;
    }
}
