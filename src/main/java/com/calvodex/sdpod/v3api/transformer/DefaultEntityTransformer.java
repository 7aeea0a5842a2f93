/*
 * The transformer used for entities that name none, with only the base EntityTransformer
 * behaviour.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

/** The transformer of entities that name none. */
public class DefaultEntityTransformer extends EntityTransformer {

	public DefaultEntityTransformer(Entity entity) {
		super(entity);
	}
}
