/*
 * Fetches one asset cost record, addressed by this handler's own key under the parent asset. It
 * republishes the payload as "asset_cost" next to the original response_status, under the plural
 * name "costs".
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import org.json.JSONObject;

public class AssetCostMigrationHandler extends DefaultEntityMigrationHandler
{
	@Override
	public String getPluralName() throws Exception
	{
		return "costs";
	}
	
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception
	{
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON("asset_sub_cost", entityDetails.getPrimaryKeyValue(), "asset_asset", parentEntityDetails.getPrimaryKeyValue(), null, null,entityDetails.getApiFramework());
		// If "asset_sub_cost" is absent, the null from optJSONObject makes org.json's put leave
		// "asset_cost" out. A missing response_status throws instead.
		return new JSONObject()
        .put("asset_cost", entityData.optJSONObject("asset_sub_cost"))
		.put("response_status",entityData.getJSONObject("response_status"));
	}
}
