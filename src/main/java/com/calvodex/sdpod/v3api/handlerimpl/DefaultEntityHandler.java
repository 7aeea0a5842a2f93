/*
 * Executes one API request for an entity. handleAPICall checks whether an id is present, loads the
 * stored record into authInfo and authorises; handleOperation then routes convenience operations
 * or dispatches to list, get, add, update or delete. Writes follow a fixed order: validate,
 * before-listeners, build and write the data object, child lists, own history, parent history,
 * then re-read the record, fire after-listeners and write the system log. The record loaded first
 * is reused as oldBean by update, delete and trash operations, and APIContext's current request
 * drives scoping and field authorisation during rendering.
 */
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
import com.calvodex.sdpod.v3api.InputData;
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
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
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
		// The inequality makes an add with an id, or an update or delete without one, fail with
		// 4001; convenience operations and GETs skip this check.
		if (request.convenienceOperationName == null && request.operation != EntityOperation.GET
				&& (request.operation == EntityOperation.ADD) != (request.entityId == null)) {
			throw new SDPAPIException(4001, "id");
		}
		EntityBeanObject oldBean = null;
		if (request.entityId != null) {
			// Loading through get(id, nav) applies the parent filter, and scoping when this entity
			// is the context request's entity, so a record outside either reads as missing and
			// gives 4007.
			oldBean = get(request.entityId, request.navigationInfo);
			if (oldBean == null) {
				throw new SDPAPIException(4007, "id");
			}
		}
		request.authInfo = new AuthInfo(request.operation, request.entityId, oldBean);
		// Operations listed as public in the definition skip isAuthorized entirely.
		if (!entity.isPublicOperation(request.convenienceOperationName)
				&& !isAuthorized(request.authInfo, entity.getRoles(), request.inputData.getCurrentBeanObject(), request)) {
			throw new SDPAPIException(4002);
		}
		request.result = handleOperation(request);
		// er is copied from the result so that both fields of the request describe the same
		// response.
		request.er = request.result.er;
	}

	/** Signed-in user (or a trusted internal call) holding one of the roles, when the entity names any. */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest request) throws Exception {
		if (request.requestPolicy.skipAuthorization || request.requestPolicy.isImport) {
			return true;
		}
		if (request.userId == null) {
			// Without a signed-in user, only internal calls pass, whatever roles are defined.
			return request.isInternalCall();
		}
		for (int i = 0; i < definedRoles.length(); i++) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole(definedRoles.getString(i), request.userId)) {
				return true;
			}
		}
		// A user holding none of the listed roles is refused; an empty role list admits any
		// signed-in user.
		return definedRoles.isEmpty();
	}

	/** GET (one or a list), ADD, UPDATE, DELETE; a convenience operation this handler does not know is refused. */
	public APIResult handleOperation(APIRequest request) throws Exception {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		// allowed_values overwrites fields_required with the id and name field, then lists
		// normally, so filters and paging still apply.
		if ("allowed_values".equals(request.convenienceOperationName) && request.operation == EntityOperation.GET) {
			// the records that may be chosen as a value, with the fields a picker shows
			request.inputData.getListInfo().getListInfo().put("fields_required", new JSONArray(getFieldsForAllowedValues()));
			list(request, er);
			return new APIResult(er);
		}
		// getRefferedEntity is only asked on GET; an override that returns an entity lets that
		// entity's plural act as a list operation.
		Entity referred = request.operation == EntityOperation.GET ? getRefferedEntity(request.inputData.getCurrentBeanObject()) : null;
		if (referred != null && referred.getPluralName().equals(request.convenienceOperationName)) {
			// the records of the entity by the entity they refer to (e.g. telephony/users: the users' phone registrations)
			list(request, er);
			return new APIResult(er);
		}
		// Trash operations need a trash_column in the definition and an id; otherwise they fall
		// through to the unknown-operation error below.
		if (entity.getProperty("trash_column") != null && request.entityId != null
				&& ("move_to_trash".equals(request.convenienceOperationName) || "restore_from_trash".equals(request.convenienceOperationName))) {
			er.setData(moveToTrash(request, "move_to_trash".equals(request.convenienceOperationName)));
			return new APIResult(er);
		}
		if ("attachments".equals(request.convenienceOperationName) && request.operation == EntityOperation.GET && request.entityId != null) {
			return getAttachments(request.entityId);
		}
		if (request.convenienceOperationName != null) {
			// Any convenience name not matched above ends here with 4007, before the plain switch
			// is reached.
			throw new SDPAPIException("sdp.api.operation.notfound", 4007, null, request.convenienceOperationName);
		}
		switch (request.operation) {
		case GET:
			if (request.entityId == null) {
				list(request, er);
			} else {
				// A single GET reuses the record already loaded for authorisation instead of
				// querying again.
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
			// Every operation other than GET, ADD and UPDATE is handled as a delete.
			delete(request);
		}
		return new APIResult(er);
	}

	/** The entity the records stand for, whose plural names an operation that lists them; none by default. */
	public Entity getRefferedEntity(EntityBeanObject bean) {
		return null;
	}

	/** The record of that id as a bean, or null. */
	public EntityBeanObject get(Long id) throws Exception {
		return get(id, null);
	}

	/** The record of that id (under the parent, when nested) as a bean, or null. */
	protected EntityBeanObject get(Long id, NavigationInfo nav) throws Exception {
		SelectQuery sq = SDPMetaDataUtil.getSelectQuery(entity);
		// The parent filter stops a child id from being read under a different parent.
		sq.setCriteria(SDPMetaDataUtil.getIdCriteria(entity, id).and(getParentCriteria(nav)));
		APIRequest request = APIContext.getAPIRequest();
		// Scoping applies only when the current request targets this entity, so reads of
		// referenced or parent records are not limited by this handler's rules.
		if (request != null && request.entity == entity) {
			applyScopingRulesForSelectQuery(sq, request);
		}
		Row row = DataAccess.get(sq).getRow(entity.getTableName());
		// A missing row gives null rather than an exception; handleAPICall turns that into 4007.
		return row == null ? null : entity.getTransformer().render(row, null, nav);
	}

	private void list(APIRequest request, EntityOrRelationshipResponse er) throws Exception {
		ListInfo listInfo = request.inputData.getListInfo();
		SelectQuery sq = SDPMetaDataUtil.getSelectQuery(entity);
		sq.setCriteria(getFilterCriteria(sq, listInfo, request.navigationInfo));
		applyScopingRulesForSelectQuery(sq, request);
		// Without a sort_field the list is ordered by the identifier field; an unknown field name
		// gives 4001.
		Field sortField = listInfo.getSortField() == null ? entity.getIdentifierField() : EntityFields.getFieldByName(entity, listInfo.getSortField());
		if (sortField == null) {
			throw new SDPAPIException(4001, "sort_field");
		}
		sq.addSortColumn(new SortColumn(Column.getColumn(entity.getTableName(), sortField.getColumnName()), listInfo.isSortAscending()));
		// One row beyond the page is fetched so that has_more_rows needs no count query: with
		// row_count 10, up to 11 rows come back, 10 are rendered and the 11th only makes hasNext()
		// true.
		sq.setRange(new Range(listInfo.getStartIndex(), listInfo.getRowCount() + 1));
		List<EntityBeanObject> beans = new ArrayList<>();
		Iterator<Row> rows = DataAccess.get(sq).getRows(entity.getTableName());
		Map<Long, Object[]> page = new LinkedHashMap<>();
		// The LinkedHashMap keeps query order, and the loop stops at row_count, leaving the extra
		// row unread in the iterator.
		while (rows.hasNext() && page.size() < listInfo.getRowCount()) {
			Row row = rows.next();
			page.put(((Number) row.get(entity.getIdColumn())).longValue(), new Object[] { row });
		}
		// initListRendering sees the whole page, keyed by id, before any record renders, so a
		// transformer can fetch shared data once.
		entity.getTransformer().initListRendering(request, page);
		for (Object[] row : page.values()) {
			beans.add(entity.getTransformer().render((Row) row[0], listInfo, request.navigationInfo));
		}
		er.setData(beans.toArray(new EntityBeanObject[0]));
		// row_count reports the records actually returned, which is fewer than requested on the
		// last page.
		er.setListInfo(new JSONObject().put("has_more_rows", rows.hasNext()).put("start_index", listInfo.getStartIndex()).put("row_count", beans.size()));
	}

	/** The list filter: the parent's records when nested, ANDed with the search criteria of list_info. */
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws Exception {
		// Criteria fold left to right, each joined to everything before it by its own
		// logical_operator (and unless "or"). For [a, b with or, c] and no parent this gives (a or
		// b) and c; when the request is nested, the parent filter is the first term.
		Criteria result = getParentCriteria(navigationInfo);
		JSONArray search = input.getSearchCriteria();
		for (int i = 0; i < search.length(); i++) {
			JSONObject sc = search.getJSONObject(i);
			Field f = EntityFields.getFieldByName(entity, sc.optString("field"));
			if (f == null) {
				throw new SDPAPIException(4001, "search_criteria.field");
			}
			String condition = sc.optString("condition", "is");
			// values takes precedence over value; an array becomes an array of converted values,
			// and a bad element fails with 4001.
			Object in = sc.has("values") ? sc.get("values") : sc.opt("value");
			Object value;
			if (in instanceof JSONArray) {
				Object[] values = new Object[((JSONArray) in).length()];
				for (int j = 0; j < values.length; j++) {
					values[j] = f.toColumnValue(((JSONArray) in).get(j));
				}
				value = values;
			} else {
				// A single value is converted by the field's type before ListInfo.likeValue adapts
				// it to the condition.
				value = ListInfo.likeValue(condition, f.toColumnValue(in));
			}
			Criteria c = new Criteria(Column.getColumn(entity.getTableName(), f.getColumnName()), value, ListInfo.getComparator(condition));
			result = result == null ? c : "or".equalsIgnoreCase(sc.optString("logical_operator")) ? result.or(c) : result.and(c);
		}
		return result;
	}

	private Criteria getParentCriteria(NavigationInfo nav) {
		// A nested request requires the entity to have a parent reference field.
		return nav == null ? null
				: new Criteria(Column.getColumn(entity.getTableName(), entity.getParentRefField().getColumnName()), nav.getParentId(), QueryConstants.EQUAL);
	}

	/** Per-user visibility of records, ANDed onto list and get queries; the default shows all. */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	}

	private EntityBeanObject add(APIRequest request) throws Exception {
		EntityBeanObject bean = inputBean(request);
		NavigationInfo nav = request.navigationInfo;
		if (nav != null) {
			// A nested add always links the new record to the path's parent, overriding any parent
			// value given in the input.
			bean.put(entity.getParentRefField().getName(), new JSONObject().put("id", nav.getParentId()));
		}
		for (Field f : entity.getFields()) {
			// user and time values fill only absent or null fields, so the input may set them
			// itself; update_time is not filled on add.
			Object auto = "user".equals(f.getAuto()) ? APIContext.getLoggedInUserId() : "time".equals(f.getAuto()) ? (Object) System.currentTimeMillis() : null;
			if (auto != null && (!bean.has(f.getName()) || bean.isNull(f.getName()))) {
				bean.put(f.getName(), auto);
			}
		}
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		// On add every key of the bean goes into the diff with null as the old value; the diff is
		// passed to the validator, the listeners and the system log.
		for (String key : bean.keySet()) {
			diff.put(key, new FieldDiff(key, null, bean.get(key)));
		}
		validate(diff, bean, request);
		EntityEvent event = new EntityEvent(EventType.ADD, entity, request, bean, null, diff);
		fireEvent(event, true);
		DataObject dobj = convertToDO(request);
		// Sub-requests run before the main insert so that their new ids can be set into the row's
		// reference columns.
		runSubRequests(request, bean, dobj.getRow(entity.getTableName()));
		DataAccess.add(dobj);
		// The generated id is read back from the written data object and stored on the request for
		// child lists, history and the final re-read.
		Long id = ((Number) dobj.getFirstValue(entity.getTableName(), entity.getIdColumn())).longValue();
		request.entityId = id;
		writeChildLists(request, id);
		if (entity.isHistoryNeeded()) {
			addHistory(id, "add", dobj, null, nav, null, bean);
			// History rows are added to the same data object and written by a second update.
			DataAccess.update(dobj);
		}
		addParentHistory(request, "add", bean, dobj);
		return afterWrite(request, event, diff);
	}

	/**
	 * Adds the records of the request's sub-requests, and of reference fields given as new objects
	 * (no id), and puts their ids in the record's row.
	 */
	private void runSubRequests(APIRequest request, EntityBeanObject bean, Row row) throws Exception {
		for (Field f : entity.getFields()) {
			// Reference fields given as objects without an id become ADD sub-requests on the
			// referenced entity, keyed by the field.
			if (f.isNewRecord(bean.opt(f.getName()))) {
				request.addSubRequest(f, new InputData(bean.getJSONObject(f.getName()), f.getRefEntity(), null), false).operation = EntityOperation.ADD;
			}
		}
		for (Map.Entry<Field, APIRequest> sub : request.getSubRequests().entrySet()) {
			APIRequest done = sub.getValue().execute();
			// A failing sub-request stops the add with 4001 naming the field, before the main
			// record is written.
			if (!SDPAPIUtil.isAPICallSuccessfull(done)) {
				throw new SDPAPIException(4001, sub.getKey().getName());
			}
			// The new record's id goes straight into the column; fillRow skipped these fields, so
			// nothing overwrites it.
			row.set(sub.getKey().getColumnName(), done.entityId);
		}
	}


	/** The update of the request's record (also run by convenience operations that change the record). */
	protected EntityBeanObject update(APIRequest request) throws Exception {
		EntityBeanObject oldBean = request.authInfo.oldBean;
		// Only keys under the entity's name in the raw input count; a body without that key fails
		// with 4001.
		JSONObject in = request.inputData.getInputJSON().optJSONObject(entity.getName());
		if (in == null) {
			throw new SDPAPIException("sdp.api.errormessage.inputdata.entitykeynotfound", 4001, entity.getName());
		}
		// The stored record is cloned so that oldBean stays as it was for the diff, the listeners
		// and history.
		EntityBeanObject bean = (EntityBeanObject) oldBean.clone();
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		for (String key : in.keySet()) {
			bean.put(key, in.get(key));
			Field f = EntityFields.getFieldByName(entity, key);
			// A key counts as changed only when the converted column values differ, so 5 and "5",
			// or {"id": 5} and 5 on a reference, are no change. Keys that name no field are copied
			// into the bean but never into the diff.
			if (f != null && !f.isIdentifier() && !Objects.equals(f.toColumnValue(oldBean.opt(key)), f.toColumnValue(in.get(key)))) {
				diff.put(key, new FieldDiff(key, oldBean.opt(key), in.get(key)));
			}
		}
		for (Field f : entity.getFields()) {
			if ("update_time".equals(f.getAuto())) {
				// update_time is set on every update, whether or not anything changed, and it
				// never enters the diff.
				bean.put(f.getName(), System.currentTimeMillis());
			}
		}
		// The merged bean becomes the current bean, which updateDOForEdit later compares field by
		// field with the stored record.
		request.inputData.setCurrentBeanObject(bean);
		validate(diff, bean, request);
		// The stored data object is read before any write so that history can compare the old row
		// with the new one.
		DataObject olddo = SDPMetaDataUtil.getDataObject(entity, request.entityId);
		EntityEvent event = new EntityEvent(EventType.UPDATE, entity, request, bean, oldBean, diff);
		fireEvent(event, true);
		DataObject dobj = convertToDO(request);
		DataAccess.update(dobj);
		writeChildLists(request, request.entityId);
		if (entity.isHistoryNeeded()) {
			addHistory(request.entityId, "edit", dobj, olddo, request.navigationInfo, oldBean, bean);
			DataAccess.update(dobj);
		}
		addParentHistory(request, "edit", bean, dobj);
		return afterWrite(request, event, diff);
	}

	/** Writes the child lists given in the input: listed children are changed or added, the others deleted. */
	private void writeChildLists(APIRequest request, Long id) throws Exception {
		JSONObject lists = entity.getChildLists();
		// Reads the raw input, not the bean, so a child list counts only when the request itself
		// carried it.
		JSONObject in = request.inputData.getInputJSON().optJSONObject(entity.getName(), new JSONObject());
		for (String key : lists.keySet()) {
			JSONArray given = in.optJSONArray(key);
			// A list key absent from the input leaves that list's stored children untouched, while
			// an empty array deletes them all.
			if (given == null) {
				continue;
			}
			Entity child = Entity.getByName(lists.getJSONObject(key).getString("entity"));
			String column = lists.getJSONObject(key).getString("column");
			DataObject stored = DataAccess.get(child.getTableName(), new Criteria(Column.getColumn(child.getTableName(), column), id, QueryConstants.EQUAL));
			List<Row> kept = new ArrayList<>();
			for (int i = 0; i < given.length(); i++) {
				JSONObject element = given.getJSONObject(i);
				// An element names an existing child by "id" or by the child's identifier field
				// name; otherwise it becomes a new row.
				Object childId = element.has("id") ? element.get("id") : element.opt(child.getIdentifierField().getName());
				// The id is looked up only among this record's stored children, so the id of
				// another record's child gives 4007.
				Row row = childId == null ? new Row(child.getTableName())
						: stored.getRow(child.getTableName(), SDPMetaDataUtil.getIdCriteria(child, child.getIdentifierField().toColumnValue(childId)));
				if (row == null) {
					throw new SDPAPIException(4007, key);
				}
				for (Field f : child.getFields()) {
					// Only fields present in the element are set, so updating an existing child
					// keeps its other columns.
					if (!f.isIdentifier() && element.has(f.getName())) {
						row.set(f.getColumnName(), f.toColumnValue(element.get(f.getName())));
					}
				}
				// The link column is always set to this record's id, overriding any value the
				// element gave.
				row.set(column, id);
				if (childId == null) {
					stored.addRow(row);
				} else {
					stored.updateRow(row);
				}
				kept.add(row);
			}
			List<Row> removed = new ArrayList<>();
			stored.getRows(child.getTableName()).forEachRemaining(r -> removed.add(r));
			removed.removeAll(kept);
			for (Row r : removed) {
				stored.deleteRow(r);
			}
			// Each list is written by its own update call, one per key present in the input.
			DataAccess.update(stored);
		}
	}

	private EntityBeanObject afterWrite(APIRequest request, EntityEvent event, Map<String, FieldDiff> diff) throws Exception {
		// The record is re-read after all writes so that the reply and the after-listeners see
		// stored values, including generated ones.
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
		// Before-listeners run before anything is read or removed, so one that throws stops the
		// delete with no change made.
		fireEvent(event, true);
		// The stored data object is read before deletion because history and parent history need
		// its values afterwards.
		DataObject olddo = SDPMetaDataUtil.getDataObject(entity, request.entityId);
		List<APIRequest> requests = new ArrayList<>();
		requests.add(request);
		// markAsDeleted takes arrays of ids and requests so that an override can handle several
		// records; here it always gets one.
		markAsDeleted(entity, new Long[] { request.entityId }, requests);
		JSONObject lists = entity.getChildLists();
		for (String key : lists.keySet()) {
			// Child-list rows are deleted by their link column after the record itself.
			String table = Entity.getByName(lists.getJSONObject(key).getString("entity")).getTableName();
			DataAccess.delete(new Criteria(Column.getColumn(table, lists.getJSONObject(key).getString("column")), request.entityId, QueryConstants.EQUAL));
		}
		if (entity.isHistoryNeeded() && isHistoryToBeCapturedForDelete()) {
			// Delete history goes into a fresh data object, because the record's own row is gone.
			DataObject historyDO = new WritableDataObject();
			addHistory(request.entityId, "delete", historyDO, olddo, request.navigationInfo, oldBean, null);
			DataAccess.add(historyDO);
		}
		addParentHistory(request, "delete", oldBean, olddo);
		fireEvent(event, false);
		if (entity.isSysLogEnabled()) {
			populateSystemLog(oldBean, request.operation, null);
		}
	}

	/**
	 * move_to_trash / restore_from_trash of an entity with a trash column: sets the column, with the
	 * listeners told (MARKED_AS_DELETED for the trash, UPDATE for the restore; new_beanobj the record).
	 */
	private EntityBeanObject moveToTrash(APIRequest request, boolean toTrash) throws Exception {
		if (request.authInfo.oldBean == null) {
			throw new SDPAPIException(4007, "id");
		}
		// The stored record is both the old and the new bean for before-listeners; new_beanobj is
		// replaced by the re-read record before the after-listeners run.
		EntityEvent event = new EntityEvent(toTrash ? EventType.MARKED_AS_DELETED : EventType.UPDATE, entity, request, request.authInfo.oldBean, request.authInfo.oldBean, null);
		fireEvent(event, true);
		DataObject dobj = SDPMetaDataUtil.getDataObject(entity, request.entityId);
		// Only the trash column changes: no validation, history or child-list writes take place.
		dobj.set(entity.getTableName(), entity.getProperty("trash_column"), toTrash);
		DataAccess.update(dobj);
		event.new_beanobj = get(request.entityId, request.navigationInfo);
		fireEvent(event, false);
		return event.new_beanobj;
	}

	/** When a child record without history of its own is written under a parent that keeps history, the parent handler records it. */
	private void addParentHistory(APIRequest request, String operation, EntityBeanObject bean, DataObject dobj) throws Exception {
		NavigationInfo nav = request.navigationInfo;
		// Parent history is written only when this entity keeps none of its own and the parent
		// does, so one change is never recorded twice.
		if (nav != null && !entity.isHistoryNeeded() && nav.getParentEntity().isHistoryNeeded()) {
			Map<String, Long> ids = new HashMap<>();
			ids.put(entity.getName(), request.entityId);
			((DefaultEntityHandler) nav.getParentEntity().getHandlerInstance()).addHistoryForChildOperation(nav.getParentId(), entity, operation, null, bean, dobj, ids);
		}
	}

	/** Records the operation on a child record in this entity's history of the parent record; FK mapping columns go into a history_table row. */
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO,
			Map<String, Long> entityIDMap) throws Exception {
		DataObject historyDO = new WritableDataObject();
		// The operation name comes from getOperationNameForHistory with the child entity, so the
		// parent's handler can label child changes.
		Row row = historyRow(parentId, getOperationNameForHistory(childEntity, operation, entityIDMap), desc);
		// FK columns are filled only when this entity has its own history_table; EntityHistory
		// rows get none.
		JSONObject fk = entity.getProperty("history_table") == null ? new JSONObject() : fillFKMappingsForChildHistory(operation, childEntity.getName(), entityIDMap);
		fk.keySet().forEach(k -> row.set(k, fk.get(k)));
		historyDO.addRow(row);
		DataAccess.add(historyDO);
	}

	/** The history columns naming the child record (none by default). */
	protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap) {
		return new JSONObject();
	}

	/** The operation's name in history (the operation by default). */
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
		return operation;
	}

	/** A history row of the record: in the entity's history_table (keyed by history_column), else in EntityHistory. */
	private Row historyRow(Object id, String operation, String desc) {
		String table = entity.getProperty("history_table");
		// There are two layouts: the shared EntityHistory table with ENTITYID, USERID and
		// ENTITYNAME, or the entity's own table with its history_column and OPERATIONOWNERID.
		Row row = new Row(table == null ? "EntityHistory" : table);
		row.set(table == null ? "ENTITYID" : entity.getProperty("history_column"), id);
		row.set("OPERATION", operation);
		row.set("DESCRIPTION", desc);
		row.set(table == null ? "USERID" : "OPERATIONOWNERID", APIContext.getLoggedInUserId());
		row.set("OPERATIONTIME", System.currentTimeMillis());
		if (table == null) {
			row.set("ENTITYNAME", entity.getName());
		}
		return row;
	}

	/** Adds the diffs of rich-text fields to diffs; this framework's fields are plain, so it keeps them as they are. */
	protected List<FieldDiff> getDiffForHtmlField(EntityBeanObject oldBean, DataObject olddo, EntityBeanObject newBean, DataObject newdo, List<FieldDiff> diffs) {
		return diffs;
	}

	/** A token that lets the user of the request fetch the inline images of the record. */
	public String generateImageToken(String entityName, Long id, APIRequest request, boolean flag) {
		// Without a request, the logged-in user from the context is used; the user id is part of
		// the hashed text, so different users get different tokens for the same record.
		String user = String.valueOf(request == null ? APIContext.getLoggedInUserId() : request.userId);
		// Name-based UUIDs are deterministic, so the same entity, id and user give the same token
		// for as long as the salt stays the same.
		return java.util.UUID.nameUUIDFromBytes((entityName + ":" + id + ":" + user + ":" + IMAGE_TOKEN_SALT).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
	}

	/**
	 * Generated once per class load, so every token changes after a restart and differs between
	 * JVMs.
	 */
	private static final String IMAGE_TOKEN_SALT = java.util.UUID.randomUUID().toString();

	private EntityBeanObject inputBean(APIRequest request) throws Exception {
		EntityBeanObject bean = request.inputData.getCurrentBeanObject();
		if (bean == null) {
			throw new SDPAPIException("sdp.api.errormessage.inputdata.entitykeynotfound", 4001, entity.getName());
		}
		return bean;
	}

	private void validate(Map<String, FieldDiff> diff, EntityBeanObject bean, APIRequest request) throws Exception {
		// A validator that returns false instead of throwing produces a generic 4001 naming the
		// entity.
		if (!entity.getValidator().validate(diff, bean, request)) {
			throw new SDPAPIException("sdp.api.validation.failed", 4001, null, entity.getName());
		}
	}

	private void fireEvent(EntityEvent event, boolean before) throws Exception {
		// Listeners run in definition order; the first one to throw stops the rest and the
		// operation.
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
			// An update starts from the stored rows, so columns the input does not name keep their
			// values.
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

	/**
	 * Applies the record as it will be (InputData's current bean) onto the stored row: only the fields
	 * that differ from the stored record as read, so that its rendering is never written back.
	 */
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		Row row = dobj.getRow(entity.getTableName());
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		// Without a loaded record, every field present in the bean counts as changed.
		JSONObject stored = apiRequest.authInfo == null || apiRequest.authInfo.oldBean == null ? new JSONObject() : apiRequest.authInfo.oldBean;
		JSONObject changed = new JSONObject();
		for (Field f : entity.getFields()) {
			String key = f.getName();
			// Values are compared as column values, so rendered forms equal their stored value and
			// are not written: {"value": t, ...} for a datetime, or a reference's partial data
			// carrying "id".
			if (bean.has(key) && !Objects.equals(f.toColumnValue(stored.opt(key)), f.toColumnValue(bean.get(key)))) {
				changed.put(key, bean.get(key));
			}
		}
		fillRow(row, changed);
		dobj.updateRow(row);
	}

	private void fillRow(Row row, JSONObject bean) throws SDPAPIException {
		for (Field f : entity.getFields()) {
			// Identifier, read-only and new-record reference fields are never written here;
			// read-only includes every field kept in another table.
			if (!f.isIdentifier() && !f.isReadOnly() && bean.has(f.getName()) && !f.isNewRecord(bean.get(f.getName()))) {
				row.set(f.getColumnName(), f.toColumnValue(bean.get(f.getName())));
			}
		}
	}

	/** The fields the allowed_values operation shows: the id and the name field. */
	protected String[] getFieldsForAllowedValues() {
		// These are API field names, matched against list_info's fields_required.
		return entity.getNameField() == null ? new String[] { "id" } : new String[] { "id", entity.getNameField().getName() };
	}

	/** Deletes the records. */
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws Exception {
		// Deletes with an IN criteria on the id column, one statement for all the ids.
		DataAccess.delete(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), ids, QueryConstants.IN));
	}

	protected boolean isHistoryToBeCapturedForDelete() {
		return true;
	}

	/**
	 * Adds the history row of the operation (add/edit/delete, named by getOperationNameForHistory) to
	 * newdo, which the caller writes: a row of the entity's history_table, or an EntityHistory row with
	 * the record name and the field diff as JSON; returns the diff.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,
			EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// The default records the column diff between the stored and written rows, wrapped in the
		// marker class so that addHistory knows the row is already added.
		List<FieldDiff> diffs = new AddedHistoryDiffs(getDiff(olddo, newdo));
		addHistoryRow(id, operation, desc, newdo, olddo, diffs);
		return diffs;
	}

	/** The diff of a history row that addHistoryForOperation has added. */
	private static class AddedHistoryDiffs extends ArrayList<FieldDiff> {
		private static final long serialVersionUID = 1L;

		AddedHistoryDiffs(List<FieldDiff> diffs) {
			super(diffs);
		}
	}

	/**
	 * The history of the operation: what addHistoryForOperation adds to newdo, or, when a handler's
	 * addHistoryForOperation returns a diff of its own (none when null), a row of that diff.
	 */
	private void addHistory(Object id, String operation, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean,
			EntityBeanObject newBean) throws Exception {
		List<FieldDiff> diffs = addHistoryForOperation(id, operation, null, newdo, olddo, info, oldBean, newBean);
		// An override that returns a list of its own gets a row built here; the marker class tells
		// it apart from the default's list, whose row already exists.
		if (diffs != null && !(diffs instanceof AddedHistoryDiffs)) {
			addHistoryRow(id, operation, null, newdo, olddo, diffs);
		}
	}

	/** Adds to newdo the history row of the operation with the diff. */
	private void addHistoryRow(Object id, String operation, String desc, DataObject newdo, DataObject olddo, List<FieldDiff> diffs) throws Exception {
		Row history = historyRow(id, getOperationNameForHistory(entity, operation, null), desc);
		newdo.addRow(history);
		// An entity with its own history_table stores no record name or diff here.
		if (entity.getProperty("history_table") != null) {
			return;
		}
		JSONArray diffJSON = new JSONArray();
		diffs.forEach(d -> diffJSON.put(d.toJSON()));
		// The record name is read from newdo when it still holds the entity's table, otherwise
		// from the stored olddo, as on delete.
		history.set("RECORDNAME", getHistoryRecordName(newdo != null && newdo.containsTable(entity.getTableName()) ? newdo : olddo, diffs));
		history.set("DIFF", diffJSON.toString());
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
		// On add olddo is null, so every field with a non-null written value becomes a diff with
		// null as the old value.
		Row oldRow = olddo == null ? null : olddo.getRow(entity.getTableName());
		Row newRow = newdo == null ? null : newdo.getRow(entity.getTableName());
		for (Field f : entity.getFields()) {
			Object oldValue = oldRow == null ? null : oldRow.get(f.getColumnName());
			Object newValue = newRow == null ? null : newRow.get(f.getColumnName());
			// Raw column values are compared with Objects.equals, so types must match exactly:
			// Long 5 and Integer 5 count as different.
			if (!f.isIdentifier() && !Objects.equals(oldValue, newValue)) {
				diffs.add(new FieldDiff(f.getName(), oldValue, newValue));
			}
		}
		return diffs;
	}

	/** The files of a record of this entity (entity_attachment rows, in the order added): {"attachment": {"attachments": [...]}}. */
	private APIResult getAttachments(Long id) throws Exception {
		Entity attachment = Entity.getByName("entity_attachment");
		SelectQuery sq = SDPMetaDataUtil.getSelectQuery(attachment);
		// Rows must match both the entity name and the id, because records of different entities
		// can share an id.
		sq.setCriteria(new Criteria(Column.getColumn(attachment.getTableName(), "ENTITY"), entity.getName(), QueryConstants.EQUAL)
				.and(Column.getColumn(attachment.getTableName(), "ENTITYID"), id, QueryConstants.EQUAL));
		sq.addSortColumn(new SortColumn(Column.getColumn(attachment.getTableName(), attachment.getIdColumn()), true));
		JSONArray attachments = new JSONArray();
		for (Iterator<Row> rows = DataAccess.get(sq).getRows(attachment.getTableName()); rows.hasNext();) {
			// Each attachment is rendered in full by the attachment entity's own transformer.
			attachments.put(attachment.getTransformer().render(rows.next(), null, null));
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("attachment");
		er.setData(new JSONObject().put("attachments", attachments));
		return new APIResult(er);
	}

	/** Writes a system log entry for entities that keep one; the default keeps none. */
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
	}
}
