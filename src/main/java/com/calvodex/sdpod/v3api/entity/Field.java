/*
 * Holds one field definition of an entity, parsed once from its JSON, and converts API input
 * values into column values according to the field's type. A reference field resolves its target
 * entity by name on each call, so a definition may refer to an entity defined anywhere in the
 * loaded resources. Conversion failures of every kind are reported as one SDPAPIException with
 * code 4001 naming the field.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;

import org.json.JSONObject;

/** A field of an entity: its API name, the column that holds it, its type and the entity it refers to. */
public class Field {

	private final Entity entity;
	private final String name;
	private final String columnName;
	/** string, long, int, double, boolean, json (JSON text in the column), text (any value shown as text) or datetime (epoch ms, shown as {value, display_value}). */
	private final String type;
	private final String refEntityName;
	private final boolean mandatory;
	/** Filled by the framework: "user" (the current user) and "time" on add, "update_time" on every update. */
	private final String auto;
	/** A field kept in another table (def "table", its row keyed by def "key", default the id column) is read only, as is one marked "read_only". */
	private final String tableName;
	private final String keyColumn;
	private final boolean readOnly;
	/** Roles of which the user needs one to see the field (none: everyone). */
	private final org.json.JSONArray roles;
	/** A user-defined field: rendered under "udf_fields", shown as displayType (e.g. "Pick List", "Single Line"). */
	private final boolean udf;
	private final String displayType;

	public Field(Entity entity, JSONObject def) {
		this.entity = entity;
		// A JSON null default is stored as Java null, so it cannot be told apart from having no
		// default.
		this.defaultValue = def.isNull("default") ? null : def.get("default");
		this.name = def.getString("name");
		this.columnName = def.getString("column");
		this.type = def.optString("type", "string");
		this.refEntityName = def.optString("ref", null);
		this.mandatory = def.optBoolean("mandatory");
		this.auto = def.optString("auto", null);
		this.tableName = def.optString("table", null);
		// The key column defaults to the owning entity's id column, which is why the entity's
		// definition must be set before fields are built.
		this.keyColumn = def.optString("key", entity.getIdColumn());
		this.readOnly = def.optBoolean("read_only") || tableName != null;
		this.roles = def.optJSONArray("roles", new org.json.JSONArray());
		this.udf = def.optBoolean("udf");
		this.displayType = def.optString("display_type", null);
	}

	public boolean isUDF() {
		return udf;
	}

	public String getDisplayType() {
		return displayType;
	}

	/** The value a new record (or template) takes when none is given (def "default"), or null. */
	private final Object defaultValue;

	public Object getDefaultValue() {
		return defaultValue;
	}

	public Entity getEntity() {
		return entity;
	}

	public String getType() {
		return type;
	}

	public String getAuto() {
		return auto;
	}

	public String getName() {
		return name;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getTableName() {
		// A field without a table of its own lives in the entity's table.
		return tableName != null ? tableName : entity.getTableName();
	}

	/** The column of getTableName() that holds the record id. */
	public String getKeyColumn() {
		return keyColumn;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public org.json.JSONArray getRoles() {
		return roles;
	}

	/** Whether the value is a reference given as an object without id: a record to add with the one that refers to it. */
	public boolean isNewRecord(Object value) {
		// An object carrying either "id" or the referenced entity's identifier field name counts
		// as an existing record; any other object on a reference field is a new record.
		return refEntityName != null && value instanceof JSONObject && !((JSONObject) value).has("id")
				&& !((JSONObject) value).has(getRefEntity().getIdentifierField().getName());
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
		// The comparison ignores case, so a column named "ID" matches an id_column of "id".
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
				// When both keys are present, "id" wins; when neither is, get throws and the catch
				// below reports 4001.
				value = ref.has("id") ? ref.get("id") : ref.get(refId.getName());
			} else if ("datetime".equals(type) && value instanceof JSONObject) {
				value = ((JSONObject) value).get("value");
			}
			switch (type) {
			// Numbers are narrowed directly, so 3.9 becomes 3 for long and int. Text is parsed
			// after trimming, so " 42 " becomes 42, while "3.9" fails with 4001.
			case "long": case "datetime": return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
			case "int": return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
			case "double": return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
			// A json field stores the value's text form, so an object is stored as its serialised
			// JSON.
			case "json": return value.toString();
			case "boolean":
				String s = value.toString();
				// Only the words true or false, in any letter case, are accepted; values such as 1
				// or yes fail with 4001.
				if (!"true".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s)) {
					throw new IllegalArgumentException(s);
				}
				return Boolean.valueOf(s);
			default:
				// string and text fields reject objects and arrays but accept numbers and
				// booleans, stored as their text.
				if (value instanceof JSONObject || value instanceof org.json.JSONArray) {
					throw new IllegalArgumentException("not text");
				}
				return value.toString();
			}
		} catch (RuntimeException e) {
			// Every RuntimeException, including NumberFormatException and JSONException, becomes
			// 4001 with the field name; the original message is dropped.
			throw new SDPAPIException(4001, name);
		}
	}

	@Override
	public String toString() {
		return entity.getName() + "." + name;
	}
}
