/*
 * Fetches an asset's attachments through the internal GET API at asset_assets/{id}/attachments,
 * flagged as a migration flow, and passes the response to the inherited attachment transform. The
 * module ("asset") and file path ("{parent entity name}/{id}") are set on entityDetails first,
 * because that transform reads both values from there.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class AssetAttachmentMigrationHandler extends AttachmentMigrationHandler
{
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception
	{
		String entityName="asset_asset";
		Long entityId=parentEntityDetails.getPrimaryKeyValue();
		String path="asset_assets/"+entityId+"/attachments";
		HashMap<String, Boolean> transientObj = new HashMap<String, Boolean>();
		transientObj.put("OPTOOD_MIGRATION_FLOW", true);
        APIRequest apiRequest=SDPAPIUtil.invokeGetAPI(entityName,entityId,path,ServiceDeskUtil.getInstance().getUserId(),false,false,false,transientObj);
		JSONObject returnJSON=apiRequest.result.getResultJSON(EntityOperation.GET);
		
		// These must be set before getTransformedEntityData runs. It uses "module" for every
		// attachment and builds each file_path from "file_path".
		entityDetails.setTransientValue("module", "asset");
		entityDetails.setTransientValue("file_path",parentEntityDetails.getEntityName()+"/"+entityId);
		return getTransformedEntityData(returnJSON);
	}
}
