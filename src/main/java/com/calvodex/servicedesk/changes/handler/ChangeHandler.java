/*
 * Routes v3 API calls on changes and their sub-entities through the rules of the change's current
 * stage. Every entry point first finds the change: the parent bean for nested calls, the stored
 * bean otherwise. It maps the change's status to a ChangeStage row with getStage and picks rules
 * with getStageHandler; when no handler applies, DefaultEntityHandler's behaviour runs unchanged.
 * isAuthorized gives the stage handler only the fields whose values really change. handleOperation
 * lets it answer convenience operations and narrow GET output, and addHistoryForChildOperation
 * lets it write history rows.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.changes.util.ChangeTrashDeleteUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler of changes and of their sub-entities (attachments, downtimes, project and release associations). Each
 * step is handed to the CMBaseHandler of the change's stage (a new change is in Submission): authorisation, the
 * fields a GET shows, convenience operations (and meta_info, allowed_values?field=...), and the history of
 * sub-entities. move_to_trash and restore_from_trash first run the change's trash rules (ChangeTrashDeleteUtil), then
 * set the trash flag, so a failed one leaves the change as it was.
 */
public class ChangeHandler extends DefaultEntityHandler {

	/**
	 * Passes the entity to DefaultEntityHandler; the methods below read it back through the
	 * inherited entity field for field lookups and for the key under which a request's input is
	 * nested.
	 */
	public ChangeHandler(Entity entity) {
		super(entity);
	}

	/** The change's stage {id, name, internal_name} (by its status); Submission for a new change. */
	static JSONObject getStage(EntityBeanObject change) throws Exception {
		// With no change there is no status, and the criteria below falls back to the stage named
		// Submission; otherwise the status id is looked up in ChangeStatus to get its STAGEID.
		JSONObject status = change == null ? null : change.optJSONObject("status");
		Object stageId = status == null ? null : DBUtilities.getInstance().getResultObject("ChangeStatus", new Criteria(Column.getColumn("ChangeStatus", "STATUSID"), status.get("id"), QueryConstants.EQUAL), "STAGEID");
		Criteria stage = change == null ? new Criteria(Column.getColumn("ChangeStage", "NAME"), "Submission", QueryConstants.EQUAL)
				: new Criteria(Column.getColumn("ChangeStage", "STAGEID"), stageId, QueryConstants.EQUAL);
		Row row = DataAccess.get("ChangeStage", stage).getRow("ChangeStage");
		// internal_name is the lower-cased name, so "Submission" gives "submission"; the result is
		// null when no ChangeStage row matches.
		return row == null ? null : new JSONObject().put("id", row.get("STAGEID")).put("name", row.get("NAME")).put("internal_name", row.getString("NAME").toLowerCase());
	}

	/** The rules of the stage: CMSubmissionHandler for Submission; none for the other stages. */
	static CMBaseHandler getStageHandler(JSONObject stage) {
		// Only a stage named exactly Submission gets rules; a null stage or any other name yields
		// null, which callers treat as "use the default handling".
		return stage != null && "Submission".equals(stage.getString("name")) ? CMSubmissionHandler.getInstance() : null;
	}

	/**
	 * For a nested call (navigationInfo set) the change is the parent bean; otherwise it is the
	 * stored state of the change being acted on, or null when there is none, which getStage treats
	 * as Submission.
	 */
	private EntityBeanObject change(APIRequest request) {
		return request.navigationInfo != null ? request.navigationInfo.getParentBean() : request.authInfo == null ? null : request.authInfo.oldBean;
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest request) throws Exception {
		// The default role check runs first; a refusal there is final and the stage is never
		// consulted.
		if (!super.isAuthorized(info, definedRoles, bean, request)) {
			return false;
		}
		EntityBeanObject change = change(request);
		JSONObject stage = getStage(change);
		CMBaseHandler stageHandler = getStageHandler(stage);
		// Stage rules are skipped when the stage has none, and for requests whose policy waives
		// authorisation or that come from an import.
		if (stageHandler == null || request.requestPolicy.skipAuthorization || request.requestPolicy.isImport) {
			return true;
		}
		// A LinkedHashMap keeps insertion order, so the stage handler sees changed fields in the
		// order of the input.
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		JSONObject in = request.inputData.getInputJSON().optJSONObject(entity.getName());
		// With no input object under the entity name, or no stored bean to compare with, the loop
		// runs over an empty key set and the diff stays empty.
		for (String key : in == null || info.oldBean == null ? new JSONObject().keySet() : in.keySet()) {
			Field f = EntityFields.getFieldByName(entity, key);
			Object oldValue = info.oldBean.opt(key);
			// Known fields are compared by their column values and unknown keys by their string
			// forms, so an old 3 and an input "3" count as unchanged.
			if (f != null ? !java.util.Objects.equals(f.toColumnValue(oldValue), f.toColumnValue(in.get(key))) : !String.valueOf(oldValue).equals(String.valueOf(in.get(key)))) {
				diff.put(key, new FieldDiff(key, oldValue, in.get(key)));
			}
		}
		return stageHandler.isAuthorized(info, stage, diff, change, request);
	}

	@Override
	public APIResult handleOperation(APIRequest request) throws Exception {
		String operation = request.convenienceOperationName;
		EntityBeanObject change = change(request);
		JSONObject stage = getStage(change);
		CMBaseHandler stageHandler = getStageHandler(stage);
		// Plain CRUD calls, and any call on a change whose stage has no rules, take the default
		// path.
		if (operation == null || stageHandler == null) {
			APIResult result = super.handleOperation(request);
			// Only a GET of a single change by id, not a nested call, is narrowed by the stage,
			// and only after the default handler has built the data.
			if (stageHandler != null && request.operation == EntityOperation.GET && request.entityId != null && request.navigationInfo == null) {
				stageHandler.scopeEntityData(stage, request, request.entityId, (JSONObject) result.er.getData());
			}
			return result;
		}
		// Trash operations on the change itself, not on a sub-entity, go through the trash rules;
		// a failure there throws before the default handler runs.
		if (request.navigationInfo == null && ("move_to_trash".equals(operation) || "restore_from_trash".equals(operation))) {
			JSONObject in = request.inputData.getInputJSON();
			// An empty input object is passed as null, and the boolean tells the trash rules which
			// of the two operations runs.
			ChangeTrashDeleteUtil.getInstance().handleChangeTrashRestore(request.entityId, request, in.isEmpty() ? null : in, "move_to_trash".equals(operation), change.optString("title"));
			return super.handleOperation(request);
		}
		// The response is labelled with the operation name; only meta_info and allowed_values fill
		// it in this method.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operation);
		if ("meta_info".equals(operation)) {
			JSONObject fields = new JSONObject();
			// Every field's attributes come from the stage, so the stage can mark them per stage.
			for (Field f : entity.getFields()) {
				fields.put(f.getName(), stageHandler.getCustomAttrInMetaInfoFields(f, false, request));
			}
			// Child lists are reported like fields, each through a Field built from the list name
			// with the upper-cased name as column, e.g. "attachments" with column "ATTACHMENTS".
			for (String key : entity.getChildLists().keySet()) {
				fields.put(key, stageHandler.getCustomAttrInMetaInfoFields(new Field(entity, new JSONObject().put("name", key).put("column", key.toUpperCase())), false, request));
			}
			// non_editable_fields are those the stage forbids for an "edit", starting from an
			// empty list.
			JSONObject meta = new JSONObject().put("fields", fields).put("non_editable_fields", stageHandler.getNonEditableFields(request.entityId, change, "edit", new JSONArray()));
			stageHandler.addAdditionalDataInMetaInfo(request, meta);
			er.setData(meta);
			return new APIResult(er);
		}
		// allowed_values without a field parameter is not answered here and falls through to the
		// stage handler below; only the first value of field is used.
		if ("allowed_values".equals(operation) && request.inputData.getParams().containsKey("field")) {
			er.setData(allowedValues(request, stageHandler, request.inputData.getParams().get("field")[0]));
			return new APIResult(er);
		}
		APIResult result = stageHandler.handleconvenienceOperation(request, operation);
		// A null from the stage handler means it does not handle the operation, so the default
		// handling runs.
		return result != null ? result : super.handleOperation(request);
	}

	/** The records the reference field may take, as the stage limits them (users are joined to their roles through their login account). */
	private JSONObject[] allowedValues(APIRequest request, CMBaseHandler stageHandler, String fieldName) throws Exception {
		// Only reference fields have allowed values; a field that is not one, or an unknown name,
		// fails with error 4001 on "field".
		Field field = EntityFields.getFieldByName(entity, fieldName);
		if (field == null || field.getRefEntity() == null) {
			throw new SDPAPIException(4001, "field");
		}
		Entity ref = field.getRefEntity();
		ArrayList<Join> joins = new ArrayList<>();
		// The starting criteria (id not null) matches every record of the referenced table; the
		// stage narrows it and may append joins to the list it is given.
		Criteria criteria = stageHandler.addCriteriaForAllowedValues(new Criteria(Column.getColumn(ref.getTableName(), ref.getIdColumn()), null, QueryConstants.NOT_EQUAL), ref,
				request.entityId, field, null, null, joins, request);
		SelectQuery query = SDPMetaDataUtil.getSelectQuery(ref);
		// When the stage added joins for a user list, SDUser is joined to AaaLogin and AaaAccount
		// first, so those tables are in the query before the stage's joins.
		if (!joins.isEmpty() && "SDUser".equals(ref.getTableName())) {
			query.addJoin(new Join("SDUser", "AaaLogin", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		}
		joins.forEach(query::addJoin);
		query.setCriteria(criteria);
		List<JSONObject> values = new ArrayList<>();
		for (Iterator<Row> rows = DataAccess.get(query).getRows(ref.getTableName()); rows.hasNext();) {
			// Each row supplies only its id; the value returned for it is the referenced entity's
			// partial data built by its transformer.
			values.add(ref.getTransformer().getRefEntityPartialData(ref, ((Number) rows.next().get(ref.getIdColumn())).longValue()));
		}
		return values.toArray(new JSONObject[0]);
	}

	/** The stage records what is done to the change's sub-entities (e.g. attachments) in the change's history. */
	@Override
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO,
			Map<String, Long> entityIDMap) throws Exception {
		// The parent change is loaded to find its stage; if that stage has no rules, nothing is
		// recorded.
		CMBaseHandler stageHandler = getStageHandler(getStage(get(parentId)));
		if (stageHandler != null) {
			stageHandler.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
			// After the stage records its own child history, the sub-entity history rows are
			// collected in a fresh DataObject and stored in one add.
			DataObject historyDO = new WritableDataObject();
			stageHandler.addHistoryForChangeSubEntities(childEntity.getName(), operation, getOperationNameForHistory(childEntity, operation, entityIDMap), historyDO, childDO, null);
			DataAccess.add(historyDO);
		}
	}
}
