package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.transformer.ProblemTemplateTransformerUtil;

/** Problem templates: a template is given with the asset, CI and site fields of the modules in use. */
public class ProblemTemplateHandler extends DefaultEntityHandler {

	public ProblemTemplateHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected EntityBeanObject get(Long id, NavigationInfo nav) throws Exception {
		EntityBeanObject template = super.get(id, nav);
		return template == null ? null : ProblemTemplateTransformerUtil.handleFieldsAdditionOrRemoval(template);
	}
}
