/*
 * Represents one record of an entity as a JSONObject, with helpers for reading ids, nested records
 * and datetime values. Nested objects are turned into beans in place when first asked for, and
 * clone makes a deep copy through JSON text. Entities pick the subclass through newBean.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/** The JSON of one record of an entity; entities may name a subclass as their bean class. */
public class EntityBeanObject extends JSONObject {

	public EntityBeanObject() {
		super();
	}

	/** A new, empty bean of the entity's bean class. */
	public static EntityBeanObject getNewBeanObject(Entity entity) throws Exception {
		// The entity decides the class, so a typed entity can return, for example, a TaskBean.
		return entity.newBean();
	}

	/**
	 * Only stored here; nothing in this class reads it.
	 */
	private boolean partialObject;

	/** Whether the bean stands for a record in part (a reference) rather than in full. */
	public void setPartialObject(boolean partialObject) {
		this.partialObject = partialObject;
	}

	/** The record id ("id"), or null. */
	public Long getId() {
		Object id = opt("id");
		// A number or numeric text both work, e.g. 42 or "42" give 42; JSON null gives null, and
		// non-numeric text throws NumberFormatException.
		return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id == null || NULL.equals(id) ? null : Long.valueOf(id.toString());
	}

	/** The nested object under key as an EntityBeanObject (kept in place), or null when absent or JSON null. */
	public EntityBeanObject getEntityBeanObject(String key) {
		Object v = opt(key);
		// A value that is already a bean is returned as it is, so repeated calls return the same
		// object.
		if (v instanceof EntityBeanObject) {
			return (EntityBeanObject) v;
		}
		if (!(v instanceof JSONObject)) {
			return null;
		}
		EntityBeanObject bean = new EntityBeanObject();
		for (String k : ((JSONObject) v).keySet()) {
			bean.put(k, ((JSONObject) v).get(k));
		}
		// The plain JSONObject is replaced by the new bean (a shallow copy), so edits made through
		// the returned bean show up in this record.
		put(key, bean);
		return bean;
	}

	/** A deep copy, of the same class. */
	@Override
	public Object clone() {
		try {
			// The subclass needs a public no-argument constructor; without one the copy fails with
			// IllegalStateException.
			EntityBeanObject copy = getClass().getConstructor().newInstance();
			// The round trip through JSON text makes the copy deep, but nested values come back as
			// plain JSONObjects and JSONArrays, not beans.
			JSONObject values = new JSONObject(toString());
			for (String k : values.keySet()) {
				copy.put(k, values.get(k));
			}
			return copy;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The epoch ms of a datetime value ({"value": ms} or a number), or null. */
	public Long getDateTimeValue(String key) {
		Object v = opt(key);
		// Both {"value": 1700000000000} and a bare 1700000000000 give the same result; numeric
		// text is parsed as well.
		v = v instanceof JSONObject ? ((JSONObject) v).opt("value") : v;
		return v == null || NULL.equals(v) ? null : Long.valueOf(v.toString());
	}

	/** Puts every key of values into this bean. */
	public void merge(JSONObject values) {
		// Existing keys are overwritten; keys that are absent from values are kept.
		values.keySet().forEach(k -> put(k, values.get(k)));
	}

	/** Puts the value under the field's name. */
	public JSONObject put(com.calvodex.sdpod.v3api.entity.Field field, Object value) {
		return put(field.getName(), value);
	}

	/** The id of the referenced record's bean, or null. */
	public Long getIDForRefEntity(EntityBeanObject ref) {
		// Reads only ref; this bean's own fields play no part.
		return ref == null ? null : ref.getId();
	}
}
