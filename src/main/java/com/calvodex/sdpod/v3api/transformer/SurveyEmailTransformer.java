/*
 * Adds a username field to survey-email JSON, copied from the name inside its created_by object
 * once the base transform has run.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SurveyEmailTransformer extends EntityTransformer
{
	private static Logger logger = Logger.getLogger(SurveyEmailTransformer.class.getName());
	public SurveyEmailTransformer(Entity entity)
	{
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		logger.log(Level.FINE, "transformEntityJSON - entityJSON::{0}", entityJSON);
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// The base transform runs first so that created_by is in place; this line expects it to be
		// an object that has a name.
		entityJSON.put("username", entityJSON.getJSONObject("created_by").getString("name"));
	}
}
