/*
 * Reads the parent asset and takes its depreciation_detail. It strips that object's id and wraps
 * it as asset.config.depreciation with config.type set to "asset", keeping response_status.
 * getMetaDataJSON adds a numeric identifier taken from the url and marks the call as a custom
 * operation.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import org.json.JSONObject;

public class AssetDepreciationMigrationHandler extends DefaultEntityMigrationHandler
{
	
	@Override
	public String getPluralName() throws Exception
	{
		return "configure_depreciation";
	}
	
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception
	{
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON("asset_asset", parentEntityDetails.getPrimaryKeyValue(), null, null, null, null,parentEntityDetails.getApiFramework());
		// Throws if the asset or its depreciation_detail is missing, because getJSONObject is used
		// rather than the opt variant.
		JSONObject entityJSON = entityData.getJSONObject("asset_asset").getJSONObject("depreciation_detail");
		JSONObject depreciation = new JSONObject();
		// The id is removed from the nested object itself, which entityData also still references.
		entityJSON.remove("id");
		depreciation.put("asset", new JSONObject().put("config", new JSONObject().put("depreciation", entityJSON)));
		// Resulting shape:
		// {"asset":{"config":{"depreciation":{...},"type":"asset"}},"response_status":{...}}.
		depreciation.getJSONObject("asset").getJSONObject("config").put("type","asset");
		depreciation.put("response_status",entityData.getJSONObject("response_status"));
		return depreciation;
	}
	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		JSONObject meta=super.getMetaDataJSON(url, entityName);
		// identifier is the text between the first and last '/'. For example,
		// "asset_assets/1234/configure_depreciation" gives 1234. It must be a long-sized number,
		// and the url needs two slashes.
		meta.put("identifier",Long.parseLong(url.substring(url.indexOf("/")+1,url.lastIndexOf("/"))));
		// The flag is stored as the string "true", not a boolean.
		meta.put("isCustomOperation", "true");
		return meta; 
	}
}
