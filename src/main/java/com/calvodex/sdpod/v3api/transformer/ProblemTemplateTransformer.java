/*
 * Sets "has_ci_field" on a problem template by checking whether "configuration_items" is in the
 * template. The check runs on a clone marked partial, after the base transformation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.Map;

public class ProblemTemplateTransformer extends DefaultEntityTransformer {
	public ProblemTemplateTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		// has_ci_field check
		EntityBeanObject objClone = (EntityBeanObject) entityJson.clone();
		objClone.setPartialObject(true);
		try{
			TemplateUtil.checkFieldInTemplate(objClone, "configuration_items");
			// No exception from the check means the field is present.
			entityJson.put("has_ci_field",true);
		} catch(SDPAPIException ex) {
			// Only error code 4001 carrying the "default field missing" message means false; any
			// other failure is rethrown.
			if (ex.getErrorCode() == 4001 && ex.getMessage().contains(SDResourceBundle.getI18nMsg("api.common.template.error.defaultfieldmissing"))) {
				entityJson.put("has_ci_field",false);
			}
			else throw ex;
		}
	}
}
