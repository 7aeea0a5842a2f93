/*
 * Static lookups that reach Entity's package-private field map from other packages; both methods
 * return its unmodifiable view, keyed by API name.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.Map;

/** Look-up of an entity's fields by API name. */
public final class EntityFields {

	private EntityFields() {
	}

	public static Field getFieldByName(Entity entity, String name) {
		return entity.getFieldMap().get(name);
	}

	public static Map<String, Field> getFieldMap(Entity entity) {
		return entity.getFieldMap();
	}
}
