/*
 * Handles generic attachment migration. getData maps the parent entity name to the name the
 * internal GET API expects, fetches parent path plus "attachments", and moves archive responses
 * under the "attachment" key. It then records a file path and transforms the result.
 * getTransformedEntityData builds a flat array of attachment descriptors from that key and stops
 * at a cumulative size cap. It reads "module" and "file_path" from entityDetails, which callers
 * must set first. Its metadata holds only entity and url.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentMigrationHandler extends DefaultEntityMigrationHandler 
{
	@Override
	public String getPluralName() throws Exception
	{
		return "";
	}
	
	@Override
	public String getEntityJsonName() throws Exception
	{
		return "attachment";
	}
	
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception
	{
		String entityName=parentEntityDetails.getEntityName();
        Long entityId=parentEntityDetails.getPrimaryKeyValue();
        // "attachments" is appended with no separator, so the stored path must already end with
        // one. For example, "changes/5/" gives "changes/5/attachments".
        String path=parentEntityDetails.getTransientValue("entity_url_path")+"attachments";
        // Name mapping: change_notification and release_notification become notification, and
        // pm_task becomes request_maintenance with its path segment swapped. A notification whose
        // parent is a request becomes request_notification. So release_notification under a
        // request ends up as request_notification.
        if(entityName.equals("change_notification")){
        	entityName="notification";
        }else if(entityName.equals("pm_task")){
        	path=path.replace("pm_tasks","request_maintenances");
        	entityName="request_maintenance";
        }
        if(entityName.equals("release_notification")){
        	entityName="notification";
        }
        if(entityName.equals("notification")&&parentEntityDetails.getParentEntityName().equals("request")){
        	entityName="request_notification";
        }
        HashMap<String, Boolean> transientObj = new HashMap<String, Boolean>();
        transientObj.put("OPTOOD_MIGRATION_FLOW", true);
        APIRequest apiRequest=SDPAPIUtil.invokeGetAPI(entityName,entityId,path,ServiceDeskUtil.getInstance().getUserId(),false,false,false,transientObj);
        JSONObject returnJSON=apiRequest.result.getResultJSON(EntityOperation.GET);
        // The mapped name only serves the API call. The archive checks and the file path below use
        // the original parent entity name.
        entityName=parentEntityDetails.getEntityName();
        // Archive responses arrive under their own key and are copied to "attachment", the key the
        // transform reads. Any name containing "archive_task" matches.
        if(entityName.contains("archive_task"))
        {
        	returnJSON.put("attachment", returnJSON.optJSONObject("archive_task"));
        }
        if(entityName.equals("archive_notification")){
        	returnJSON.put("attachment", returnJSON.optJSONObject("archive_notification"));
        }
        entityDetails.setTransientValue("file_path",entityName+"/"+entityId);
		return getTransformedEntityData(returnJSON);
	}
	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		// Does not call the superclass, so the metadata holds only the entity and the url.
		JSONObject meta=new JSONObject();
		meta.put("entity", entityName);
		meta.put("url",url);
		return meta; 
	}
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception
	{
		JSONObject returnJSON = new JSONObject();
		JSONArray attachmentArray = new JSONArray();
		// With no "attachment" object, or no list inside it, the result is still
		// {"attachment":[]}.
		if(entityData.optJSONObject("attachment")!=null)
		{
			JSONArray entityArray = entityData.optJSONObject("attachment").optJSONArray("attachments");
			// For the "Resolution" module, the resolution's own resolution_attachments list
			// replaces the general list, but only when a resolution object exists.
			if(entityDetails.getTransientValue("module")=="Resolution"){
				if(entityData.getJSONObject("attachment").optJSONObject("resolution")!=null){
					entityArray=entityData.getJSONObject("attachment").getJSONObject("resolution").optJSONArray("resolution_attachments");
				}
			}
			if(entityArray!=null)
			{
				// The running total includes the current item before the check. The first
				// attachment that brings it to 48,000,000 bytes or more is dropped, along with
				// every later one. For example, sizes 30M then 20M keep only the first. A missing
				// size counts as 0.
				Long size=0L;
				Iterator iter=entityArray.iterator();
				while(iter.hasNext()){
					JSONObject attachmentData=(JSONObject) iter.next();
					Long attachmentSize=attachmentData.optLong("attachmentsize");
					size +=attachmentSize;
					if(size>=(48*1000*1000)){
						break;
					}
					JSONObject attachmentJSON = new JSONObject();
					String attachmentName=attachmentData.optString("name");
					attachmentJSON.put("name",attachmentName);
					JSONObject attachedBy=new JSONObject();
					// attached_by is always present, but empty when the source has none.
					if(attachmentData.optJSONObject("attached_by")!=null)
					{
						attachedBy.put("name",attachmentData.optJSONObject("attached_by").optString("name"));
						attachedBy.put("id",attachmentData.optJSONObject("attached_by").optLong("id"));
					}
					attachmentJSON.put("attached_by", attachedBy);
					// The module comes from the transient value, or else from the attachment
					// itself. Then an archive_notification parent removes it and a notification
					// parent forces "request". The later rule wins.
					attachmentJSON.put("module", entityDetails.getTransientValue("module")!=null?entityDetails.getTransientValue("module"):attachmentData.optString("module"));
					if(entityDetails.getParentEntityName().equals("archive_notification")){
						attachmentJSON.remove("module");
					}
					if(entityDetails.getParentEntityName().equals("notification")){
						attachmentJSON.put("module","request");
					}
					attachmentJSON.put("attached_on", attachmentData.optJSONObject("attached_on"));
					attachmentJSON.put("entity", entityDetails.getParentEntityName());
					attachmentJSON.put("id", attachmentData.optLong("id"));
					attachmentJSON.put("authentication_id", attachmentData.optLong("authentication_id"));
					// For example, file_path "request/7", id 123 and name "a.txt" give
					// "request/7/123/a.txt".
					attachmentJSON.put("file_path", entityDetails.getTransientValue("file_path")+"/"+attachmentData.optString("id")+"/"+attachmentName);
					// optString returns "" for a missing key, so the description is only copied
					// when it has text.
					if(!"".equals(attachmentData.optString("description"))){
						attachmentJSON.put("description",attachmentData.optString("description"));
					}
					
					attachmentArray.put(attachmentJSON);
				}
			}
		}
		returnJSON.put("attachment", attachmentArray);
		return returnJSON;
	}
}
