/*
 * Renders worklog records for API output on top of the templating transformer. Each worklog is
 * labelled with the module it belongs to. Cost fields are hidden or enriched depending on whether
 * the user may view cost per hour, and list rows are trimmed. Field authorisation is relaxed for
 * cost fields that already hold a positive value. In non-GET nested calls, parent and grandparent
 * references are rendered from the navigation beans, and stub beans are filled in and stored back
 * for later fields.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WorklogTransformer extends TemplatingEntityTransformer{

    public WorklogTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        APIRequest apiReq = APIContext.getAPIRequest();

        // Under the top-level worklogs path, the owning module comes from the record itself. A set
        // task wins; otherwise the first non-null of request, problem, change and release is used.
        if("worklogs".equals(apiReq.firstTokenInPath)){
            // JSONObject.NULL equals null, so a task that holds JSON null counts as unset here.
            if (entityJSON.get("task").equals(null)){
                for(String module : new String[]{"request", "problem", "change", "release"}){ //No I18N
                    if(!JSONObject.NULL.equals(entityJSON.get(module))){
                        entityJSON.put("associated_entity", module);
                        break;
                    }
                }
            } else {
                entityJSON.put("associated_entity", "task");
            }
        }else {
            if (listInfo == null || listInfo.getRequiredFields() == null || (listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("associated_entity"))) { //No I18N
                // On other paths, a set task also wins. Otherwise the part of this entity's name
                // before the first underscore is used, so an entity named request_worklog gives
                // request.
                String assoEntity = !JSONObject.NULL.equals(entityJSON.opt("task")) ? "task" : entity.getName().split("_")[0]; //No I18N
                entityJSON.put("associated_entity", assoEntity); //No I18N
            }

            // In details view, a task that is not an object is removed instead of being shown as
            // null.
            if(listInfo==null && entityJSON.optJSONObject("task")==null){
                entityJSON.remove("task");
            }
        }

        if(checkUserPermissionForCostFields(entityJSON, navInfo)){
            //Hide cost fields when the user may not view cost per hour; otherwise add the owner's cost per hour in details view
            if(!CommonUtil.getInstance().isAllowedToViewCostPerHour()){
                entityJSON.remove("owner_cost");
                entityJSON.remove("total_cost");
            }else if(listInfo==null){
                // In details view only, the owner's cost per hour is fetched with a one-id lookup
                // and added to the owner object.
                JSONObject ownerObj=entityJSON.getJSONObject("owner");
                HashMap<Long, Double> techMap=CommonUtil.getInstance().getUserCostMap(new ArrayList<Long>(Arrays.asList(ownerObj.getLong("id"))));
                ownerObj.put("cost_per_hour", techMap.get(ownerObj.getLong("id")));
            }
        }
        // List rows drop include_nonoperational_hours and show short_description in place of the
        // full description.
        if(listInfo!=null) {
            entityJSON.remove("include_nonoperational_hours");
            if(entityJSON.optString("description")!=""){
                entityJSON.put("description", entityJSON.optString("short_description"));
            }
        }
        // A token that was already set earlier is kept as it is.
        if (apiReq.inputData.isKeyInInclude("image_token") && !entityJSON.has("image_token")) {
            entityJSON.put("image_token", InlineImageUtil.getInstance().getImageToken(entity.getName(), entityJSON.getId(), null));
        }
    }

    /**
     * Returning false leaves owner_cost and total_cost untouched and skips the cost per hour
     * lookup.
     */
    protected boolean checkUserPermissionForCostFields(EntityBeanObject entityJSON, NavigationInfo navInfo) throws Exception {
        //Hook for subclasses to skip the cost field handling
        return true;
    }


    @Override
    public boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception {
        //Unauthorised cost fields are still allowed when they already hold a positive value

        Boolean isFieldAuthorised=super.doFieldAuthorizationCheck(field, operation, entityJSON, apiRequest);
        String fieldName = field.getName();

        // For example, an owner_cost of 12.5 becomes authorised, while 0 stays unauthorised.
        if (!isFieldAuthorised && ("other_cost".equals(fieldName) || "owner_cost".equals(fieldName) || "total_cost".equals(fieldName))) {
            if (entityJSON.getDouble(fieldName) > 0) {
                isFieldAuthorised = true;
            }
        }
        return isFieldAuthorised;
    }


    @Override
    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
    	APIRequest apiRequest = APIContext.getAPIRequest();
    	NavigationInfo navInfo = apiRequest.navigationInfo;
    	 
    	// Only non-GET nested calls take this path. The grandparent is checked before the parent,
    	// and each match returns early so the base rendering does not run a second time.
    	if(apiRequest.operation != EntityOperation.GET && navInfo != null) {
    		
    		if(navInfo.getGrandParentInfo() != null) {
    			// A field counts as the grandparent reference when its name is contained in the
    			// grandparent entity's name.
    			if(navInfo.getGrandParentInfo().getParentEntity().getName().contains(field.getName())) {
    				EntityBeanObject grandParentBean = (EntityBeanObject) navInfo.getGrandParentInfo().getParentBean();
    				// A bean with at most one key is a stub. The field is rendered normally and
    				// the result replaces the stub, so later lookups use the full object.
    				if(grandParentBean != JSONObject.NULL && grandParentBean != null && grandParentBean.length() <= 1) {
    					super.putInJSONObject(entityJSON, field, value, listInfo);
    					navInfo.getGrandParentInfo().setParentBean((EntityBeanObject) entityJSON.getJSONObject(field.getName()));
		            } else {
		    	        // Otherwise, partial data comes from the cached bean. The flag passed here
		    	        // is true, while the parent branch below passes false.
		    	        entityJSON.put(field.getName(), TaskUtil.getInstance().getPartialDataFromEntityJSON(field.getRefEntity(), grandParentBean , navInfo , true));
		    	    }
    		    	return;
    			}
    		}
    			
    		
    	    // The same stub-or-cached handling applies to the parent entity.
    	    if(navInfo.getParentEntity().getName().contains(field.getName())) {
    	    	EntityBeanObject parentBean = (EntityBeanObject) navInfo.getParentBean();
		        if(parentBean != JSONObject.NULL && parentBean != null && parentBean.length() <= 1) {
		    		super.putInJSONObject(entityJSON, field, value, listInfo);
		    		navInfo.setParentBean((EntityBeanObject) entityJSON.getJSONObject(field.getName()));
		        } else {
		    	    entityJSON.put(field.getName(), TaskUtil.getInstance().getPartialDataFromEntityJSON(field.getRefEntity(), parentBean , navInfo , false));
		        }
		    	return;
    	    }
    	}
    	super.putInJSONObject(entityJSON, field, value, listInfo);
    }
}
