/*
 * Turns database rows into API beans for one entity. Fields kept in other tables and child lists
 * cost extra queries per record, and fields the current user's roles do not allow are dropped.
 * Reference values are expanded through the referenced entity's own transformer, so each entity
 * controls how it appears inside others. Subclasses hook in through initListRendering,
 * putRefObjectForListView and transformEntityJSON.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Renders stored rows of an entity as beans: "id", then each field in definition order
 * (getTransformedValue, then putInJSONObject; a reference becomes the referenced record's partial
 * data, a datetime {value, display_value}), then the child lists, then transformEntityJSON.
 * listInfo is null for a single record.
 */
public class EntityTransformer {

	protected Entity entity;

	public EntityTransformer(Entity entity) {
		this.entity = entity;
	}

	/** The bean of a stored row. */
	public EntityBeanObject render(Row row, ListInfo listInfo, NavigationInfo navInfo) throws Exception {
		EntityBeanObject bean = renderFields(row, listInfo);
		// A fresh empty map is passed as additionalInfo on every call, so nothing carries over
		// from one record to the next.
		transformEntityJSON(bean, listInfo, new HashMap<>(), navInfo);
		return bean;
	}

	/** The bean of a stored row before its last step (transformEntityJSON): "id", the fields and the child lists. */
	public EntityBeanObject renderFields(Row row, ListInfo listInfo) throws Exception {
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		// The id is rendered as a string, and the side-table and child-list queries below compare
		// against that string form.
		bean.put("id", String.valueOf(row.get(entity.getIdColumn())));
		List<String> required = listInfo == null ? null : listInfo.getRequiredFields();
		for (Field field : entity.getFields()) {
			// With a list_info naming fields, only those fields and the identifier are read; a
			// single record, with null listInfo, gets every field.
			if (required == null || required.contains(field.getName()) || field.isIdentifier()) {
				// A field kept in another table costs one query per record, matching its key
				// column to this record's id.
				Object value = field.getTableName().equals(entity.getTableName()) ? row.get(field.getColumnName())
						: DataAccess.get(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), field.getKeyColumn()), bean.get("id"), QueryConstants.EQUAL)).getFirstValue(field.getTableName(), field.getColumnName());
				putInJSONObject(bean, field, getTransformedValue(field, value, listInfo), listInfo);
			}
		}
		APIRequest request = APIContext.getAPIRequest();
		for (Field field : entity.getFields()) {
			// The role check runs after rendering, so a hidden field's value is still read; when
			// there is no current request, no field is removed.
			if (request != null && bean.has(field.getName()) && !doFieldAuthorizationCheck(field, request.operation, bean, request)) {
				bean.remove(field.getName());
			}
		}
		JSONObject lists = entity.getChildLists();
		for (String key : lists.keySet()) {
			if (required == null || required.contains(key)) {
				Entity child = Entity.getByName(lists.getJSONObject(key).getString("entity"));
				SelectQuery sq = SDPMetaDataUtil.getSelectQuery(child);
				sq.setCriteria(new Criteria(Column.getColumn(child.getTableName(), lists.getJSONObject(key).getString("column")), bean.get("id"), QueryConstants.EQUAL));
				// Children come back sorted by ascending id and are rendered by the child entity's
				// own transformer without list info, so every child field is included.
				sq.addSortColumn(new SortColumn(Column.getColumn(child.getTableName(), child.getIdColumn()), true));
				JSONArray children = new JSONArray();
				for (Iterator<Row> rows = DataAccess.get(sq).getRows(child.getTableName()); rows.hasNext();) {
					children.put(child.getTransformer().render(rows.next(), null, null));
				}
				// A record with no children gets an empty array, so a requested list key is always
				// present.
				bean.put(key, children);
			}
		}
		return bean;
	}

	/** The API form of a column value (a json field's text parsed). */
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		if (value instanceof Number && "datetime".equals(field.getType())) {
			long time = ((Number) value).longValue();
			// The display value is formatted to the minute in the JVM's default time zone and
			// locale.
			return new JSONObject().put("value", time).put("display_value", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time)));
		}
		if (value != null && "text".equals(field.getType())) {
			return value.toString();
		}
		// A json column's text is parsed back into an object, array, number, boolean or string;
		// every other value passes through unchanged.
		return value != null && "json".equals(field.getType()) ? new JSONTokener(value.toString()).nextValue() : value;
	}

	/** Called once before the records of a list are rendered, with record id to its row's values. */
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
	}

	/** Whether the user of the request may see the field: it names no roles, or the user holds one. */
	public boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception {
		for (int i = 0; i < field.getRoles().length(); i++) {
			if (apiRequest.userId != null && ServiceDeskUtil.getInstance().isUserContainsRole(field.getRoles().getString(i), apiRequest.userId)) {
				return true;
			}
		}
		// A user holding none of the listed roles is refused, and so is a request with no user
		// when roles are listed, because the loop needs a userId.
		return field.getRoles().isEmpty();
	}

	/** Puts one field's value; a reference field's value (the id) becomes the referenced record's partial data. */
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		// In a list, references go through putRefObjectForListView so that a subclass can replace
		// how they are fetched.
		if (value != null && field.getRefEntity() != null && listInfo != null) {
			putRefObjectForListView(entityJSON, field, field.getRefEntity(), field.getRefEntity().getIdentifierField(), value, listInfo);
			return;
		} else if (value != null && field.getRefEntity() != null) {
			// The reference column's value is taken as the numeric id of the referenced record.
			value = getRefEntityPartialData(field.getRefEntity(), ((Number) value).longValue());
		} else if (value instanceof Number && "datetime".equals(field.getType())) {
			// Reached for datetime only when the value is still a raw number, since
			// getTransformedValue already wraps numeric datetimes.
			long time = ((Number) value).longValue();
			value = new JSONObject().put("value", time).put("display_value", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time)));
		}
		if (field.isUDF()) {
			// UDF values are merged into one udf_fields object, created by the first UDF field
			// put, with JSON null for a missing value.
			entityJSON.put("udf_fields", entityJSON.optJSONObject("udf_fields", new JSONObject()).put(field.getName(), value == null ? JSONObject.NULL : value));
			return;
		}
		entityJSON.put(field.getName(), value == null ? JSONObject.NULL : value);
	}

	/** In a list, puts the reference field's object: the partial data of the record whose fieldInRefEntity holds value. */
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
		entityJSON.put(currentField.getName(), getRefEntityPartialData(refEntity, ((Number) value).longValue()));
	}

	/** The last per-record step; the default does nothing. */
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
	}

	/** {"id", the identifier field, the name field} of a record of refEntity, as refEntity's transformer gives it. */
	public JSONObject getRefEntityPartialData(Entity refEntity, Long id) throws Exception {
		// Delegates to the referenced entity's transformer, so that entity's subclass decides its
		// partial data; only the matching transformer builds it here.
		if (refEntity != entity) {
			return refEntity.getTransformer().getRefEntityPartialData(refEntity, id);
		}
		EntityBeanObject partial = new EntityBeanObject();
		partial.put("id", String.valueOf(id)).put(refEntity.getIdentifierField().getName(), String.valueOf(id));
		Field nameField = refEntity.getNameField();
		// Without a name field, no row is read and the partial data holds only the id under both
		// keys; a missing row leaves the name out.
		Row row = nameField == null ? null : SDPMetaDataUtil.getRow(refEntity, id);
		if (row != null) {
			partial.put(nameField.getName(), row.get(nameField.getColumnName()) == null ? JSONObject.NULL : row.get(nameField.getColumnName()));
		}
		return partial;
	}
}
