/*
 * Shapes task records for API responses on top of the default entity rendering. List rendering
 * first stores the task ids of the whole result in the request's transient values, and the
 * per-task tag lookup reads them later. Each task then gets custom-module parent data, effort
 * display text, dependency details, web-client links, a summary, tags and image tokens, and the
 * fields of unrelated parent modules are removed. Field rendering is overridden so that parent
 * references in non-GET nested calls are built from the navigation parent bean instead of the raw
 * id.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskTransformer extends DefaultEntityTransformer {

    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) {
        // This runs before any row is transformed, so the id list is ready when a single task asks
        // for its tags.
        apiRequest.setTransientValue("taskIDs", TaskUtil.getIDListFromResultObject(entity, resultObj));
    }

    public TaskTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
    	APIRequest apiRequest=APIContext.getAPIRequest();
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        if (listInfo != null) {
            // To render the required fields
            entityJSON.setPartialObject(false);
        }
        String module = entityJSON.optString("associated_entity");
        // For associated modules with the cm_ prefix, the parent record's partial data goes under
        // the module name, together with the module's plural display name and API name. Deletes
        // skip this step.
        if(module.startsWith("cm_")&&!apiRequest.operation.equals(EntityOperation.DELETE)){
        	Long parentId;
        	if(navInfo!=null) {
        		parentId = navInfo.getParentId();
        	}//look up the parent id if parent bean detail is not available
        	else
        		parentId = TaskUtil.getInstance().getParentIdForCMTask(module, entityJSON.getId());
        	JSONObject cm_partial=SDPAPIUtil.getRefEntityPartialData(Entity.getByName(module),parentId);
        	cm_partial.put("display_value",CustomModuleUtil.getModuleDetails(module).getDisplayPluralName());
        	cm_partial.put("api_plural_name",CustomModuleUtil.getModuleDetails(module).getApiPluralName());
        	entityJSON.put(module,cm_partial);
        }
        if (listInfo == null && module != null && module.equals("general")) {
            entityJSON.remove("group");
            entityJSON.remove("marked_group");
        }
        // Dependency details are added only in details view, and only when the caller asked for
        // them through include.
        if (listInfo == null && apiRequest != null && apiRequest.inputData.isKeyInInclude("dependencies")) {
            TaskDependencyUtil.addDependencyDetails(apiRequest, Arrays.asList(entityJSON.getId()), entityJSON);
        }

        // The display text is built from days, hours and minutes, and each one counts as 0 when it
        // is missing.
        if(entityJSON.has("estimated_effort")) {
            JSONObject estimatedObjects = entityJSON.getJSONObject("estimated_effort");
            Long estimated_days = estimatedObjects.optLong("days");
            Long estimated_hours = estimatedObjects.optLong("hours");
            Long estimated_minutes = estimatedObjects.optLong("minutes");
            estimatedObjects.put("display_value", TaskUtil.getInstance().getEstimatedEffortDisplayValue(estimated_days, estimated_hours, estimated_minutes));
        }
        // Other parent modules are removed unless the list asked for specific fields.
        if (listInfo == null || listInfo.getRequiredFields() == null) {    //No I18N
            removeNonAssociatedEntityFields(module, entityJSON);
        }
        // The index key is kept only for nested calls that carry navigation info.
        if (navInfo == null) {
            entityJSON.remove("index");
        }
        // The rest of the enrichment applies only to web-client and internal calls.
        if (SDPAPIUtil.fromWebClient(apiRequest)||apiRequest.isFromWebClient()||apiRequest.isInternalCall()) {
        	if("task".equals(apiRequest.entity.getName())&&listInfo!=null) {
        		String baseURL="";
        		TaskBean bean = (TaskBean) entityJSON;
        		// General tasks link to the top-level tasks path. Other tasks link under their
        		// parent's task list, and milestone tasks also pass the project id as the
        		// grandparent. The result always ends in tasks, so an empty base gives just tasks.
        		if(!"general".equals(module)) {
        			Long grandParentId = "milestone".equals(module)? bean.getReferEntityID("project") : null;
        			baseURL=TaskUtil.getInstance().getTaskListUrl(module, bean.getAssociatedEntityId(),grandParentId)+"/";
        		}
            	entityJSON.put("baseURL", baseURL+"tasks");
            	JSONObject owner = entityJSON.optJSONObject("owner");
            	if(owner!=null) {
            		String profile_pic=owner.getJSONObject("profile_pic").getString("content-url");
            		if (!profile_pic.contains("default-profile-pic")) {
            			// Custom owner pictures are moved under the same base path, keeping
            			// everything after the first occurrence of tasks in the existing URL.
            			// Default pictures are left alone.
            			owner.getJSONObject("profile_pic").put("content-url", "/api/v3/" + baseURL + "tasks" + profile_pic.split("tasks")[1]);
            		}
            	}
        	}
            TaskUtil.getInstance().addSummary(entityJSON);

            List<String> include = apiRequest.inputData.getInclude();
            if (include != null) {
                String taskEntity;
                if (include.contains("tags")) {
                    // The ids stored by initListRendering are passed in, so tags can be looked up
                    // for the whole list. The tags key is set only when the lookup returns
                    // something.
                    JSONArray tags = ProjectUtil.getInstance().getTags(entity.getName(), "TASKID", (List) apiRequest.getTransientValue("taskIDs"), entityJSON.getId(), apiRequest);
                    if (tags != null) {
                        entityJSON.put("tags", tags);
                    }
                }
                if (include.contains("image_token")) {
                    // Milestone tasks use project_task. Other non-general modules use the module
                    // name plus _task, so request gives request_task. General tasks use this
                    // entity's own name.
                    taskEntity = "milestone".equals(module) ? "project_task" : !"general".equals(module) ? module + "_task" : entity.getName(); //No I18N
                    entityJSON.put("image_token", InlineImageUtil.getInstance().getImageToken(taskEntity, entityJSON.getId(), null));

                }
            }
        }
        // The site key is removed unless a transient isSiteNeeded value exists or the request
        // comes from the client.
        if(apiRequest.getTransientValue("isSiteNeeded")==null&&!apiRequest.requestPolicy.fromClient && entityJSON.optJSONObject("site") != null){
        	entityJSON.remove("site");
        }
        // When a list names its fields, actual_end_time stays only if it was requested.
        if (listInfo != null && listInfo.getRequiredFields() != null && !listInfo.getRequiredFields().contains("actual_end_time") && entityJSON.has("actual_end_time")) {
        	entityJSON.remove("actual_end_time");
        }
    }

    /**
     * Removes every parent-module key except the task's own module, and for milestone the project
     * key also stays. A general task loses all six keys, while a request task keeps only request.
     */
    private void removeNonAssociatedEntityFields(String associatedEntityName, JSONObject entityJSON) {
        List<String> associatedEntityFields = Arrays.asList(new String[]{"request", "problem", "change", "release", "milestone", "project"});
        for (String field : associatedEntityFields) {
            if (!field.equals(associatedEntityName)) {
                if ("milestone".equals(associatedEntityName) && "project".equals(field)) {
                    // Milestone Tasks render Project also
                    continue;
                }
                entityJSON.remove(field);
            }
        }
    }



    @Override
    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
    	// In either auto-calculation mode, every field gets the plain base rendering.
    	if(AutoCalculationUtil.isAutoClose()||AutoCalculationUtil.isTopBottomPropagation())//used by auto reverse updation(eg::task->project)
    		super.putInJSONObject(entityJSON, field, value, listInfo);
    	else {
	    	if("technician".equals(field.getName())) {
	    		// The technician field is set to the owner object instead of being rendered from
	    		// its own value.
	    		entityJSON.put(field.getName(), entityJSON.optJSONObject("owner"));
	    	}else {
			  NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
	    // In non-GET nested calls, a field whose name starts the entity's name refers to the
	    // navigation parent, so its value comes from the parent bean.
	    if(APIContext.getAPIRequest().operation != EntityOperation.GET && navInfo != null && entity.getName().startsWith(field.getName())) {
				EntityBeanObject parentBean = (EntityBeanObject) navInfo.getParentBean();
				// A parent bean with at most one key holds too little to render. In that case, a
				// temporary object for the referenced entity is built from the field's id value.
				if(parentBean != JSONObject.NULL && parentBean != null && parentBean.length() <= 1) {
						parentBean = EntityBeanUtil.getTempObject(field.getRefEntity(), (Long) value);
				}
				entityJSON.put(field.getName(), TaskUtil.getInstance().getPartialDataFromEntityJSON(field.getRefEntity(), parentBean , navInfo , false));
			} else {
				super.putInJSONObject(entityJSON, field, value, listInfo);
			  }
	    	}
    	}
    }
}
