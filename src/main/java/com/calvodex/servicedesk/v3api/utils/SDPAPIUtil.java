/*
 * Sends every internal v3 API call through invoke. invoke resolves the entity, builds an
 * APIRequest, marks it internal, sets the policy flags and transient values, then executes it. The
 * public methods differ only in the operation they pass and in how they shape the input, usually
 * wrapping the record under the entity's name. A lookup failure does not throw; it comes back as a
 * request whose result and er carry the failure, so callers check isAPICallSuccessfull rather than
 * catching. A few helpers read beans, partial data, messages and criteria without running a call.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.Map;

import org.json.JSONObject;

/**
 * Internal v3 API calls: they run the same pipeline as HTTP calls (handler, authorisation,
 * validation, listeners, history, transformer) and give back the APIRequest with er and result
 * filled. The entity is given by name, or by path (e.g. "/survey_questions/3/survey_radios") when
 * path is not null. A null user is the signed-in user; an internal call without any user is trusted.
 * skipAuthorization and isImport skip the authorisation step; the other flags are not used here.
 */
public final class SDPAPIUtil {

	private SDPAPIUtil() {
	}

	public static APIRequest invokeGetAPI(String entityName, Long id, String path, Long userId, boolean skipAuthorization, boolean isImport, boolean flag,
			Map<String, ?> transientValues) {
		return invoke(entityName, id, path, EntityOperation.GET, null, userId, skipAuthorization, isImport, transientValues);
	}

	/** A list call; listInfo is list_info (read as JSON text, so Java arrays in it become JSON arrays). */
	public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String path, Long userId, boolean skipAuthorization, boolean isImport) {
		// Going through text builds a new object, so the caller's listInfo is not changed by the
		// call; a null listInfo sends an empty list_info.
		JSONObject input = new JSONObject().put("list_info", new JSONObject(listInfo == null ? "{}" : listInfo.toString()));
		return invoke(entityName, null, path, EntityOperation.GET, input, userId, skipAuthorization, isImport, null);
	}

	/** A list call with the whole input ({"list_info": ...}) on the path (the entity's when null); pluralName and the unnamed flags are not used. */
	public static APIRequest invokeListAPICall(String entityName, JSONObject input, Object flag1, String path, String pluralName, Long userId, Boolean skipAuthorization,
			Boolean isImport, Object flag2, Object flag3, Map<String, ?> transientValues, Boolean flag4, Boolean flag5) {
		// The whole input is passed as it is, with no wrapping under the entity name, and null
		// Boolean flags count as false.
		return invoke(entityName, null, path, EntityOperation.GET, new JSONObject(input == null ? "{}" : input.toString()), userId, Boolean.TRUE.equals(skipAuthorization),
				Boolean.TRUE.equals(isImport), transientValues);
	}

	public static APIRequest invokeAddAPI(String entityName, String path, JSONObject input, Long userId, boolean skipAuthorization, boolean isImport,
			boolean flag3, boolean flag4, Map<String, ?> transientValues, boolean flag5, boolean flag6) {
		// Wraps the record under the entity name, for example {"request": {...}} for entityName
		// request.
		return invoke(entityName, null, path, EntityOperation.ADD, new JSONObject().put(entityName, input), userId, skipAuthorization, isImport, transientValues);
	}

	public static APIRequest invokeUpdateAPI(String entityName, Long id, String path, JSONObject input, Long userId, boolean skipAuthorization,
			boolean isImport, boolean flag3, boolean flag4, Map<String, ?> transientValues, boolean flag5, boolean flag6) {
		return invoke(entityName, id, path, EntityOperation.UPDATE, new JSONObject().put(entityName, input), userId, skipAuthorization, isImport,
				transientValues);
	}

	/** GET or DELETE of a record (input, when given, is the record's JSON for ADD/UPDATE). */
	public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation operation, JSONObject input, Long userId, boolean skipAuthorization,
			Map<String, ?> transientValues) {
		// A null input sends no body, as a GET or DELETE needs.
		return invoke(entityName, id, null, operation, input == null ? null : new JSONObject().put(entityName, input), userId, skipAuthorization, false,
				transientValues);
	}

	private static APIRequest invoke(String entityName, Long id, String path, EntityOperation operation, JSONObject input, Long userId,
			boolean skipAuthorization, boolean isImport, Map<String, ?> transientValues) {
		// Resolved before anything else, so that even a failure request carries a user.
		Long user = userId != null ? userId : APIContext.getLoggedInUserId();
		APIRequest request;
		try {
			if (path != null) {
				request = APIRequest.forPath(path, operation, input, user);
				// An id named in the path wins over the id argument, which only fills in when the
				// path has none.
				request.entityId = request.entityId != null ? request.entityId : id;
			} else if (Entity.getByName(entityName) != null) {
				request = new APIRequest(Entity.getByName(entityName), id, operation, input, user);
			} else {
				// Thrown only to reach the catch below, so an unknown name fails the same way as a
				// bad path.
				throw new SDPAPIException("sdp.api.entity.notfound", 4007, null, entityName);
			}
		} catch (SDPAPIException e) {
			// The failure request has no entity and is returned without executing. Its er is taken
			// from the failure result, so isAPICallSuccessfull reports false.
			request = new APIRequest(null, id, operation, input, user);
			request.result = APIRequest.failure(entityName, e);
			request.er = request.result.er;
			return request;
		}
		// All settings go onto the request before execute runs it, and each transient value is set
		// under its own key.
		request.setInternalCall(true);
		request.requestPolicy.skipAuthorization = skipAuthorization;
		request.requestPolicy.isImport = isImport;
		if (transientValues != null) {
			transientValues.forEach(request::setTransientValue);
		}
		return request.execute();
	}

	/**
	 * A convenience operation: the path names the record and the operation (or the child list) when given, else
	 * /<plural>/<id>/<convenienceOperation> of the entity. listInfo and the last five flags are not used here.
	 */
	public static APIRequest invokeConvenienceOperation(String entityName, Long id, String path, EntityOperation operation, JSONObject input, Long userId,
			String convenienceOperation, JSONObject listInfo, boolean skipAuthorization, boolean isImport, boolean flag3, boolean flag4,
			Map<String, ?> transientValues, boolean flag5) {
		// With no path, a known entity gives plural/id/operation: plural requests, id 5 and close
		// give requests/5/close. An unknown entity with no path passes null, which ends in the
		// not-found failure.
		String p = path != null || Entity.getByName(entityName) == null ? path : Entity.getByName(entityName).getPluralName() + "/" + id + "/" + convenienceOperation;
		return invoke(entityName, id, p, operation, input, userId, skipAuthorization, isImport, transientValues);
	}

	public static boolean isAPICallSuccessfull(APIRequest request) {
		// A request with no er counts as failed.
		return request.er != null && request.er.getFinalStatus() == MessageType.SUCCESS;
	}

	/** Whether the call came from the web pages. */
	public static boolean fromWebClient(APIRequest request) {
		return request.isFromWebClient();
	}

	/** The record as a bean of the entity's bean class, or null. */
	public static EntityBeanObject getEntityBeanObject(String entityName, Long id) throws Exception {
		// Reads through the entity's handler, cast to DefaultEntityHandler, instead of going
		// through invoke.
		return ((DefaultEntityHandler) Entity.getByName(entityName).getHandlerInstance()).get(id);
	}

	public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
		return entity.getTransformer().getRefEntityPartialData(entity, id);
	}

	/** The text of the message key (ServiceDeskResources); the key itself when there is none. */
	public static String getI18NString(String key) {
		return EntityMessages.localize(key);
	}

	/** a AND b, either may be null. */
	public static Criteria mergeCriteria(Criteria a, Criteria b) {
		// When a is null, the result is b as given, null included.
		return a == null ? b : a.and(b);
	}

	/** Whether the entity's module is licensed: this install is unlicensed (the standard edition), so none is. */
	public static boolean validateLicenseForEntity(String entityName) {
		return false;
	}

	/** Updates each of the records with the same input; gives the first failed call, else the last. */
	public static APIRequest invokeBulkUpdateAPI(String entityName, Long[] ids, String path, JSONObject input, Long userId, boolean skipAuthorization, boolean isImport,
			boolean flag3, boolean flag4, Map<String, ?> transientValues, boolean flag5, boolean flag6) {
		APIRequest reply = null;
		for (Long id : ids) {
			APIRequest request = invokeUpdateAPI(entityName, id, path, input, userId, skipAuthorization, isImport, flag3, flag4, transientValues, flag5, flag6);
			// Every id is updated, even after a failure: with ids 1, 2 and 3 where 2 fails, the
			// reply stays the one for 2. An empty array gives null.
			reply = reply != null && !isAPICallSuccessfull(reply) ? reply : request;
		}
		return reply;
	}

	/** The record's JSON as the operation (a GET) gives it, or null. */
	public static JSONObject getJSONObjectForEntity(String entityName, Long id, EntityOperation operation, Object input, Object userId, boolean skipAuthorization,
			Object transientValues) {
		// Always runs with no input and as the signed-in user, then takes the object under the
		// entity's name from the result.
		return invokeAPICall(entityName, id, operation, null, null, skipAuthorization, null).result.getResultJSON(operation).optJSONObject(entityName);
	}
}
