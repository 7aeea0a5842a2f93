/*
 * Reads one problem template by id: its stored row is rendered into a bean,
 * ProblemTemplateTransformerUtil adjusts that bean's fields, and the transformer's final JSON step
 * then runs on the adjusted bean.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.transformer.ProblemTemplateTransformerUtil;

import java.util.HashMap;

/** Problem templates: a template is given with the asset, CI and site fields of the modules in use. */
public class ProblemTemplateHandler extends DefaultEntityHandler {

	public ProblemTemplateHandler(Entity entity) {
		super(entity);
	}

	/** The template's layout is fitted to the modules before the transformer's last step, so has_ci_field describes the fitted layout. */
	@Override
	protected EntityBeanObject get(Long id, NavigationInfo nav) throws Exception {
		Row row = SDPMetaDataUtil.getRow(entity, id);
		// A missing row gives null rather than an exception, so callers must handle the not-found
		// case.
		if (row == null) {
			return null;
		}
		EntityBeanObject template = ProblemTemplateTransformerUtil.handleFieldsAdditionOrRemoval(entity.getTransformer().renderFields(row, null));
		// Its return value is not used, so the template returned below is the object passed here.
		entity.getTransformer().transformEntityJSON(template, null, new HashMap<>(), nav);
		return template;
	}
}
