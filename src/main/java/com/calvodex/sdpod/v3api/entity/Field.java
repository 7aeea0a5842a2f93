package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;

import org.json.JSONObject;

/** A field of an entity: its API name, the column that holds it, its type and the entity it refers to. */
public class Field {

	private final Entity entity;
	private final String name;
	private final String columnName;
	/** string, long, int or boolean. */
	private final String type;
	private final String refEntityName;
	private final boolean mandatory;

	Field(Entity entity, JSONObject def) {
		this.entity = entity;
		this.name = def.getString("name");
		this.columnName = def.getString("column");
		this.type = def.optString("type", "string");
		this.refEntityName = def.optString("ref", null);
		this.mandatory = def.optBoolean("mandatory");
	}

	public String getName() {
		return name;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getTableName() {
		return entity.getTableName();
	}

	public String getRefEntityName() {
		return refEntityName;
	}

	public Entity getRefEntity() {
		return refEntityName == null ? null : Entity.getByName(refEntityName);
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public boolean isIdentifier() {
		return columnName.equalsIgnoreCase(entity.getIdColumn());
	}

	/** The column value of an input value; a reference is given as {"id": ...} or as the id. */
	public Object toColumnValue(Object value) throws SDPAPIException {
		if (value == null || JSONObject.NULL.equals(value)) {
			return null;
		}
		try {
			if (refEntityName != null && value instanceof JSONObject) {
				JSONObject ref = (JSONObject) value;
				Field refId = getRefEntity().getIdentifierField();
				value = ref.has("id") ? ref.get("id") : ref.get(refId.getName());
			}
			switch (type) {
			case "long": return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
			case "int": return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
			case "boolean":
				String s = value.toString();
				if (!"true".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s)) {
					throw new IllegalArgumentException(s);
				}
				return Boolean.valueOf(s);
			default:
				if (value instanceof JSONObject || value instanceof org.json.JSONArray) {
					throw new IllegalArgumentException("not text");
				}
				return value.toString();
			}
		} catch (RuntimeException e) {
			throw new SDPAPIException(4001, name);
		}
	}

	@Override
	public String toString() {
		return entity.getName() + "." + name;
	}
}
