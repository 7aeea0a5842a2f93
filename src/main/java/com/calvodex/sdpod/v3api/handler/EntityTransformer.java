package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Renders stored rows of an entity as beans: "id", then each field in definition order
 * (getTransformedValue, then putInJSONObject; a reference becomes the referenced record's partial
 * data), then transformEntityJSON. listInfo is null for a single record.
 */
public class EntityTransformer {

	protected Entity entity;

	public EntityTransformer(Entity entity) {
		this.entity = entity;
	}

	/** The bean of a stored row. */
	public EntityBeanObject render(Row row, ListInfo listInfo, NavigationInfo navInfo) throws Exception {
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		bean.put("id", ((Number) row.get(entity.getIdColumn())).longValue());
		List<String> required = listInfo == null ? null : listInfo.getRequiredFields();
		for (Field field : entity.getFields()) {
			if (required == null || required.contains(field.getName()) || field.isIdentifier()) {
				putInJSONObject(bean, field, getTransformedValue(field, row.get(field.getColumnName()), listInfo), listInfo);
			}
		}
		transformEntityJSON(bean, listInfo, new HashMap<>(), navInfo);
		return bean;
	}

	/** The API form of a column value. */
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		return value;
	}

	/** Puts one field's value; a reference field's value (the id) becomes the referenced record's partial data. */
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		if (value != null && field.getRefEntity() != null) {
			value = getRefEntityPartialData(field.getRefEntity(), ((Number) value).longValue());
		}
		entityJSON.put(field.getName(), value == null ? JSONObject.NULL : value);
	}

	/** The last per-record step; the default does nothing. */
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
	}

	/** {"id", the identifier field, the name field} of a record of refEntity. */
	public JSONObject getRefEntityPartialData(Entity refEntity, Long id) throws Exception {
		EntityBeanObject partial = new EntityBeanObject();
		partial.put("id", id).put(refEntity.getIdentifierField().getName(), id);
		Field nameField = refEntity.getNameField();
		Row row = nameField == null ? null : SDPMetaDataUtil.getRow(refEntity, id);
		if (row != null) {
			partial.put(nameField.getName(), row.get(nameField.getColumnName()) == null ? JSONObject.NULL : row.get(nameField.getColumnName()));
		}
		return partial;
	}
}
