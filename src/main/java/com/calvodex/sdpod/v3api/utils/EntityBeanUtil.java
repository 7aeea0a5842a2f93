/*
 * Builds a bean holding a record's reference data. The name form looks up the entity and calls the
 * entity form, which asks the entity's transformer for the partial data and merges it into a new
 * bean.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/** Helpers for beans. */
public final class EntityBeanUtil {

	private EntityBeanUtil() {
	}

	/** The reference object of the entity's record (its partial data: id and name), to be put as a reference field's value. */
	public static EntityBeanObject getTempObject(String entityName, Long id) throws Exception {
		return getTempObject(Entity.getByName(entityName), id);
	}

	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
		// A new bean per call, holding only the merged partial data.
		EntityBeanObject partial = new EntityBeanObject();
		partial.merge(entity.getTransformer().getRefEntityPartialData(entity, id));
		return partial;
	}
}
