/*
 * Routes API calls for requests: handleOperation turns the named convenience operations into an
 * ordinary update, building a one-field JSON change that replaces the request's input, and sends
 * everything else to the default handler. For writes, convertToDO starts from the stored request
 * on update, or from the default conversion on add. It then copies each input field kept outside
 * the main table into a row of that field's table, keyed by the request id. getStoredDO loads
 * those side rows so an edit can overwrite them.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Requests of the current portal. Fields kept in tables 1:1 with the request (status and technician
 * in WorkOrderStates, group in WorkOrder_Queue) are written there too. Operations: metainfo (GET: the
 * fields, with the href of the entity a field refers to, and the custom fields under udf_fields);
 * pickup, close and cancel (PUT: the signed-in user becomes the technician, the status Closed or
 * Cancelled).
 */
public class RequestHandler extends DefaultEntityHandler {

	public RequestHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest request) throws Exception {
		String operation = request.convenienceOperationName;
		if ("metainfo".equals(operation) && request.operation == EntityOperation.GET) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("metainfo");
			er.setData(new JSONObject().put("fields", getMetaInfoFields()));
			return new APIResult(er);
		}
		JSONObject change = null;
		// Only an UPDATE with an id can become a convenience change; a pickup sent as GET leaves
		// change null and goes to the default handler.
		if (request.operation == EntityOperation.UPDATE && request.entityId != null) {
			if ("pickup".equals(operation)) {
				change = new JSONObject().put("technician", new JSONObject().put("id", request.userId));
			} else if ("close".equals(operation) || "cancel".equals(operation)) {
				// The status id is looked up by name on every call.
				Long status = HdServiceDeskUtil.getInstance().getStatusID("close".equals(operation) ? "Closed" : "Cancelled");
				change = new JSONObject().put("status", new JSONObject().put("id", status));
			}
		}
		if (change == null) {
			return super.handleOperation(request);
		}
		// The caller's own input is discarded, so only this single field is written, with the
		// entity name as the root key.
		request.inputData = new InputData(new JSONObject().put(entity.getName(), change), entity, null);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.setData(update(request));
		return new APIResult(er);
	}

	private JSONObject getMetaInfoFields() {
		JSONObject fields = new JSONObject();
		JSONObject udfFields = new JSONObject();
		for (Field f : entity.getFields()) {
			// Built-in fields get a prefixed key, so status becomes sdp.request.field.status;
			// custom fields keep the bare name and also get display_type.
			JSONObject meta = new JSONObject().put("display_key", f.isUDF() ? f.getName() : "sdp.request.field." + f.getName()).put("type", f.getType());
			if (f.getRefEntity() != null) {
				meta.put("href", "/api/v3" + f.getRefEntity().getPath()).put("lookup_entity", f.getRefEntityName());
			}
			(f.isUDF() ? udfFields : fields).put(f.getName(), f.isUDF() ? meta.put("display_type", f.getDisplayType()) : meta);
		}
		return fields.put("udf_fields", new JSONObject().put("fields", udfFields));
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// No super call is made, so the helpdesk criteria are the only scoping applied to the
		// query.
		MDHSettings.getInstance().updateHelpdeskCriteria(query);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// On update the stored object is the base, so columns missing from the input keep their
		// values.
		DataObject dobj = apiRequest.operation == EntityOperation.UPDATE ? getStoredDO(apiRequest.entityId) : super.convertToDO(apiRequest);
		if (apiRequest.operation == EntityOperation.UPDATE) {
			updateDOForEdit(apiRequest, dobj);
		}
		Row main = dobj.getRow(entity.getTableName());
		if (apiRequest.operation == EntityOperation.ADD) {
			// Only new requests take the thread's current helpdesk; an update keeps the stored
			// one.
			main.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		}
		// This id keys every side row created below.
		Object id = main.get(entity.getIdColumn());
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		for (Field f : entity.getFields()) {
			String table = f.getTableName();
			// Main-table fields were already set above; fields absent from the input are left
			// alone, while one sent as null is written as null.
			if (table.equals(entity.getTableName()) || !bean.has(f.getName())) {
				continue;
			}
			Object value = f.toColumnValue(bean.get(f.getName()));
			Row row = dobj.getRow(table);
			// A side row is created only when there is a value to store: a null group adds no
			// WorkOrder_Queue row, but if that row already exists its column is set to null.
			if (row == null && value != null) {
				row = new Row(table);
				row.set(f.getKeyColumn(), id);
				dobj.addRow(row);
			}
			if (row != null) {
				row.set(f.getColumnName(), value);
			}
		}
		return dobj;
	}

	/** The stored request with its rows in the tables 1:1 with it. */
	private DataObject getStoredDO(Long id) throws Exception {
		SelectQuery query = SDPMetaDataUtil.getSelectQuery(entity);
		Set<String> tables = new HashSet<>();
		for (Field f : entity.getFields()) {
			// The set joins each side table once, since status and technician both live in
			// WorkOrderStates.
			if (!f.getTableName().equals(entity.getTableName()) && tables.add(f.getTableName())) {
				// A left join keeps the request even when a side row is missing; convertToDO
				// creates that row if needed.
				query.addJoin(new Join(entity.getTableName(), f.getTableName(), new String[] {entity.getIdColumn()}, new String[] {f.getKeyColumn()}, Join.LEFT_JOIN));
				query.addSelectColumn(Column.getColumn(f.getTableName(), "*"));
			}
		}
		query.setCriteria(SDPMetaDataUtil.getIdCriteria(entity, id));
		return DataAccess.get(query);
	}
}
