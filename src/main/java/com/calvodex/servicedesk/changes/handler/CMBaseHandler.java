/*
 * Declares the per-stage hooks that a change's handler calls. Every method receives the stage
 * JSON, the request or the history DataObjects, so an implementation can decide per stage. The
 * void scoping and meta-info methods can act only on the objects passed in.
 * addCriteriaForAllowedValues returns criteria built from baseCrit and receives the joins list it
 * may add to.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rules of one stage of a change (stageJSON: the stage's id, name and internal_name), to which the change's
 * handler hands its steps: authorisation, scoping of what is shown, convenience operations, meta info, allowed
 * values and history.
 */
public interface CMBaseHandler {

	/**
	 * Records history on the parent change for an operation on a child record. It receives the
	 * child's bean and DataObject and a map of names to ids.
	 */
	void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO,
			Map<String, Long> entityIDMap) throws Exception;

	/**
	 * Scopes one list entry obj for the stage; it returns nothing, so any effect lands on obj or
	 * the request.
	 */
	void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception;

	/** Whether the operation of the request on the change (or its sub-entity) is allowed; diff holds the changed fields. */
	Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception;

	/**
	 * Adds history for change sub-entities into historyDO from newdo and the differing values.
	 */
	void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory, DataObject historyDO, DataObject newdo,
			List<FieldDiff> differingValues) throws Exception;

	/**
	 * Adds stage-specific data to the metainfo object passed in.
	 */
	void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception;

	/** Removes from obj (the change as shown) what the user may not see in the stage. */
	void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj) throws Exception;

	/** The result of the convenience operation, or null when the stage has no such operation. */
	APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperation) throws Exception;

	/**
	 * Returns the non-editable fields for the record and operation, given the list so far.
	 */
	JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper, JSONArray nonEditableFields);

	/**
	 * Adjusts the diff array shown for one history row.
	 */
	void transformHistoryDiff(JSONArray diffArray, Row historyRow) throws Exception;

	/**
	 * Returns the diffs to record in history, given the old and new DataObjects.
	 */
	List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo);

	/**
	 * Adjusts the operation shown in the history JSON for the row.
	 */
	void transformHistoryOperation(JSONObject historyJson, Row historyRow);

	/** The criteria (and joins) of the records a change field may refer to. */
	Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB,
			ArrayList<Join> joins, APIRequest apiRequest) throws Exception;

	/**
	 * Returns the custom attributes of one field for the meta info, optionally with its
	 * sub-fields.
	 */
	JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest);
}
