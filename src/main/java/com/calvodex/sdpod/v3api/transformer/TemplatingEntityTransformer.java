/*
 * The common base for template entities' transformers, adding nothing to the default behaviour.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

/** The base of the template entities' transformers. */
public class TemplatingEntityTransformer extends DefaultEntityTransformer {

	public TemplatingEntityTransformer(Entity entity) {
		super(entity);
	}
}
