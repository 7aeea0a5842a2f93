package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the operations of an entity over its table: authorisation, validation, before-listeners,
 * the write, history, after-listeners, and the reply rendered by the entity's transformer. Entity
 * handlers extend it and override the steps.
 */
public class DefaultEntityHandler {

	protected Entity entity;

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
	}

	/**
	 * The entry of every request: checks that an add has no id and an update or delete has one
	 * (4001), loads the stored record (4007 when missing), authorises (4002), runs the operation.
	 */
	public void handleAPICall(APIRequest request) throws Exception {
		if (request.convenienceOperationName == null && request.operation != EntityOperation.GET
				&& (request.operation == EntityOperation.ADD) != (request.entityId == null)) {
			throw new SDPAPIException(4001, "id");
		}
		EntityBeanObject oldBean = null;
		if (request.entityId != null) {
			oldBean = get(request.entityId, request.navigationInfo);
			if (oldBean == null && request.convenienceOperationName == null) {
				throw new SDPAPIException(4007, "id");
			}
		}
		request.authInfo = new AuthInfo(request.operation, request.entityId, oldBean);
		if (!isAuthorized(request.authInfo, entity.getRoles(), request.inputData.getCurrentBeanObject(), request)) {
			throw new SDPAPIException(4002);
		}
		request.result = handleOperation(request);
		request.er = request.result.er;
	}

	/** Signed-in user (or a trusted internal call) holding one of the roles, when the entity names any. */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest request) throws Exception {
		if (request.requestPolicy.skipAuthorization || request.requestPolicy.isImport) {
			return true;
		}
		if (request.userId == null) {
			return request.isInternalCall();
		}
		for (int i = 0; i < definedRoles.length(); i++) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole(definedRoles.getString(i), request.userId)) {
				return true;
			}
		}
		return definedRoles.isEmpty();
	}

	/** GET (one or a list), ADD, UPDATE, DELETE; a convenience operation this handler does not know is refused. */
	public APIResult handleOperation(APIRequest request) throws Exception {
		if (request.convenienceOperationName != null) {
			throw new SDPAPIException("sdp.api.operation.notfound", 4007, null, request.convenienceOperationName);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		switch (request.operation) {
		case GET:
			if (request.entityId == null) {
				list(request, er);
			} else {
				er.setData(request.authInfo != null && request.authInfo.oldBean != null ? request.authInfo.oldBean : get(request.entityId, request.navigationInfo));
			}
			break;
		case ADD:
			er.setData(add(request));
			break;
		case UPDATE:
			er.setData(update(request));
			break;
		default:
			delete(request);
		}
		return new APIResult(er);
	}

	/** The record of that id as a bean, or null. */
	public EntityBeanObject get(Long id) throws Exception {
		return get(id, null);
	}

	/** The record of that id (under the parent, when nested) as a bean, or null. */
	protected EntityBeanObject get(Long id, NavigationInfo nav) throws Exception {
		SelectQuery sq = SDPMetaDataUtil.getSelectQuery(entity);
		sq.setCriteria(SDPMetaDataUtil.getIdCriteria(entity, id).and(getParentCriteria(nav)));
		APIRequest request = APIContext.getAPIRequest();
		if (request != null && request.entity == entity) {
			applyScopingRulesForSelectQuery(sq, request);
		}
		Row row = DataAccess.get(sq).getRow(entity.getTableName());
		return row == null ? null : entity.getTransformer().render(row, null, nav);
	}

	private void list(APIRequest request, EntityOrRelationshipResponse er) throws Exception {
		ListInfo listInfo = request.inputData.getListInfo();
		SelectQuery sq = SDPMetaDataUtil.getSelectQuery(entity);
		sq.setCriteria(getFilterCriteria(sq, listInfo, request.navigationInfo));
		applyScopingRulesForSelectQuery(sq, request);
		Field sortField = listInfo.getSortField() == null ? entity.getIdentifierField() : EntityFields.getFieldByName(entity, listInfo.getSortField());
		if (sortField == null) {
			throw new SDPAPIException(4001, "sort_field");
		}
		sq.addSortColumn(new SortColumn(Column.getColumn(entity.getTableName(), sortField.getColumnName()), listInfo.isSortAscending()));
		sq.setRange(new Range(listInfo.getStartIndex(), listInfo.getRowCount() + 1));
		List<EntityBeanObject> beans = new ArrayList<>();
		Iterator<Row> rows = DataAccess.get(sq).getRows(entity.getTableName());
		while (rows.hasNext() && beans.size() < listInfo.getRowCount()) {
			beans.add(entity.getTransformer().render(rows.next(), listInfo, request.navigationInfo));
		}
		er.setData(beans.toArray(new EntityBeanObject[0]));
		er.setListInfo(new JSONObject().put("has_more_rows", rows.hasNext()).put("start_index", listInfo.getStartIndex()).put("row_count", beans.size()));
	}

	/** The list filter: the parent's records when nested, ANDed with the search criteria of list_info. */
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws Exception {
		Criteria result = getParentCriteria(navigationInfo);
		JSONArray search = input.getSearchCriteria();
		for (int i = 0; i < search.length(); i++) {
			JSONObject sc = search.getJSONObject(i);
			Field f = EntityFields.getFieldByName(entity, sc.optString("field"));
			if (f == null) {
				throw new SDPAPIException(4001, "search_criteria.field");
			}
			String condition = sc.optString("condition", "is");
			Object in = sc.has("values") ? sc.get("values") : sc.opt("value");
			Object value;
			if (in instanceof JSONArray) {
				Object[] values = new Object[((JSONArray) in).length()];
				for (int j = 0; j < values.length; j++) {
					values[j] = f.toColumnValue(((JSONArray) in).get(j));
				}
				value = values;
			} else {
				value = ListInfo.likeValue(condition, f.toColumnValue(in));
			}
			Criteria c = new Criteria(Column.getColumn(entity.getTableName(), f.getColumnName()), value, ListInfo.getComparator(condition));
			result = result == null ? c : "or".equalsIgnoreCase(sc.optString("logical_operator")) ? result.or(c) : result.and(c);
		}
		return result;
	}

	private Criteria getParentCriteria(NavigationInfo nav) {
		return nav == null ? null
				: new Criteria(Column.getColumn(entity.getTableName(), nav.getRefField().getColumnName()), nav.getParentId(), QueryConstants.EQUAL);
	}

	/** Per-user visibility of records, ANDed onto list and get queries; the default shows all. */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	}

	private EntityBeanObject add(APIRequest request) throws Exception {
		EntityBeanObject bean = inputBean(request);
		NavigationInfo nav = request.navigationInfo;
		if (nav != null) {
			bean.put(nav.getRefField().getName(), new JSONObject().put("id", nav.getParentId()));
		}
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		for (String key : bean.keySet()) {
			diff.put(key, new FieldDiff(key, null, bean.get(key)));
		}
		validate(diff, bean, request);
		DataObject dobj = convertToDO(request);
		EntityEvent event = new EntityEvent(EventType.ADD, entity, request, bean, null, diff);
		fireEvent(event, true);
		DataAccess.add(dobj);
		Long id = ((Number) dobj.getFirstValue(entity.getTableName(), entity.getIdColumn())).longValue();
		request.entityId = id;
		if (entity.isHistoryNeeded()) {
			addHistoryForOperation(id, "add", null, dobj, null, nav, null, bean);
			DataAccess.update(dobj);
		}
		return afterWrite(request, event, diff);
	}

	private EntityBeanObject update(APIRequest request) throws Exception {
		EntityBeanObject oldBean = request.authInfo.oldBean;
		JSONObject in = request.inputData.getInputJSON().optJSONObject(entity.getName());
		if (in == null) {
			throw new SDPAPIException("sdp.api.errormessage.inputdata.entitykeynotfound", 4001, entity.getName());
		}
		EntityBeanObject bean = (EntityBeanObject) oldBean.clone();
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		for (String key : in.keySet()) {
			bean.put(key, in.get(key));
			Field f = EntityFields.getFieldByName(entity, key);
			if (f != null && !f.isIdentifier() && !Objects.equals(f.toColumnValue(oldBean.opt(key)), f.toColumnValue(in.get(key)))) {
				diff.put(key, new FieldDiff(key, oldBean.opt(key), in.get(key)));
			}
		}
		request.inputData.setCurrentBeanObject(bean);
		validate(diff, bean, request);
		DataObject olddo = SDPMetaDataUtil.getDataObject(entity, request.entityId);
		DataObject dobj = convertToDO(request);
		EntityEvent event = new EntityEvent(EventType.UPDATE, entity, request, bean, oldBean, diff);
		fireEvent(event, true);
		DataAccess.update(dobj);
		if (entity.isHistoryNeeded()) {
			addHistoryForOperation(request.entityId, "edit", null, dobj, olddo, request.navigationInfo, oldBean, bean);
			DataAccess.update(dobj);
		}
		return afterWrite(request, event, diff);
	}

	private EntityBeanObject afterWrite(APIRequest request, EntityEvent event, Map<String, FieldDiff> diff) throws Exception {
		EntityBeanObject newBean = get(request.entityId, request.navigationInfo);
		event.new_beanobj = newBean;
		fireEvent(event, false);
		if (entity.isSysLogEnabled()) {
			populateSystemLog(newBean, request.operation, diff);
		}
		return newBean;
	}

	private void delete(APIRequest request) throws Exception {
		EntityBeanObject oldBean = request.authInfo.oldBean;
		EntityEvent event = new EntityEvent(EventType.DELETE, entity, request, null, oldBean, null);
		fireEvent(event, true);
		DataObject olddo = SDPMetaDataUtil.getDataObject(entity, request.entityId);
		List<APIRequest> requests = new ArrayList<>();
		requests.add(request);
		markAsDeleted(entity, new Long[] { request.entityId }, requests);
		if (entity.isHistoryNeeded() && isHistoryToBeCapturedForDelete()) {
			DataObject historyDO = new WritableDataObject();
			addHistoryForOperation(request.entityId, "delete", null, historyDO, olddo, request.navigationInfo, oldBean, null);
			DataAccess.add(historyDO);
		}
		fireEvent(event, false);
		if (entity.isSysLogEnabled()) {
			populateSystemLog(oldBean, request.operation, null);
		}
	}

	private EntityBeanObject inputBean(APIRequest request) throws Exception {
		EntityBeanObject bean = request.inputData.getCurrentBeanObject();
		if (bean == null) {
			throw new SDPAPIException("sdp.api.errormessage.inputdata.entitykeynotfound", 4001, entity.getName());
		}
		return bean;
	}

	private void validate(Map<String, FieldDiff> diff, EntityBeanObject bean, APIRequest request) throws Exception {
		if (!entity.getValidator().validate(diff, bean, request)) {
			throw new SDPAPIException("sdp.api.validation.failed", 4001, null, entity.getName());
		}
	}

	private void fireEvent(EntityEvent event, boolean before) throws Exception {
		for (EntityListener listener : entity.getListeners()) {
			if (before) {
				listener.beforeDBEvent(event);
			} else {
				listener.afterDBEvent(event);
			}
		}
	}

	/** The data object to write: for an add a new row from the input, for an update the stored rows with the input applied. */
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		if (apiRequest.operation == EntityOperation.UPDATE) {
			DataObject dobj = SDPMetaDataUtil.getDataObject(entity, apiRequest.entityId);
			updateDOForEdit(apiRequest, dobj);
			return dobj;
		}
		DataObject dobj = new WritableDataObject();
		Row row = new Row(entity.getTableName());
		fillRow(row, inputBean(apiRequest));
		dobj.addRow(row);
		return dobj;
	}

	/** Applies the record as it will be (InputData's current bean) onto the stored row. */
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		Row row = dobj.getRow(entity.getTableName());
		fillRow(row, apiRequest.inputData.getCurrentBeanObject());
		dobj.updateRow(row);
	}

	private void fillRow(Row row, JSONObject bean) throws SDPAPIException {
		for (Field f : entity.getFields()) {
			if (!f.isIdentifier() && bean.has(f.getName())) {
				row.set(f.getColumnName(), f.toColumnValue(bean.get(f.getName())));
			}
		}
	}

	/** Deletes the records. */
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws Exception {
		DataAccess.delete(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), ids, QueryConstants.IN));
	}

	protected boolean isHistoryToBeCapturedForDelete() {
		return true;
	}

	/**
	 * Adds an EntityHistory row (operation add/edit/delete, record name, the field diff as JSON, user,
	 * time) to newdo, which the caller writes; returns the diff.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,
			EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		List<FieldDiff> diffs = getDiff(olddo, newdo);
		JSONArray diffJSON = new JSONArray();
		diffs.forEach(d -> diffJSON.put(d.toJSON()));
		Row history = new Row("EntityHistory");
		history.set("ENTITYNAME", entity.getName());
		history.set("ENTITYID", id);
		history.set("OPERATION", operation);
		history.set("RECORDNAME", getHistoryRecordName(newdo != null && newdo.containsTable(entity.getTableName()) ? newdo : olddo, diffs));
		history.set("DESCRIPTION", desc);
		history.set("DIFF", diffJSON.toString());
		history.set("USERID", APIContext.getLoggedInUserId());
		history.set("OPERATIONTIME", System.currentTimeMillis());
		newdo.addRow(history);
		return diffs;
	}

	/** The record's name for its history: the name field's value. */
	protected String getHistoryRecordName(DataObject dobj, List<FieldDiff> diffs) throws Exception {
		Field nameField = entity.getNameField();
		Object name = nameField == null || dobj == null ? null : dobj.getFirstValue(entity.getTableName(), nameField.getColumnName());
		return name == null ? null : name.toString();
	}

	/** The fields whose column values differ between the stored (olddo) and written (newdo) record. */
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> diffs = new ArrayList<>();
		Row oldRow = olddo == null ? null : olddo.getRow(entity.getTableName());
		Row newRow = newdo == null ? null : newdo.getRow(entity.getTableName());
		for (Field f : entity.getFields()) {
			Object oldValue = oldRow == null ? null : oldRow.get(f.getColumnName());
			Object newValue = newRow == null ? null : newRow.get(f.getColumnName());
			if (!f.isIdentifier() && !Objects.equals(oldValue, newValue)) {
				diffs.add(new FieldDiff(f.getName(), oldValue, newValue));
			}
		}
		return diffs;
	}

	/** Writes a system log entry for entities that keep one; the default keeps none. */
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
	}
}
