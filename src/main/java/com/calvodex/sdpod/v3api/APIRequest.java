/*
 * Models one v3 API call and runs it. forPath turns a URL path into entity, record id, parent
 * chain and convenience operation. execute makes the request current on the thread through
 * APIContext, checks that the parent record exists, hands the request to the entity's handler and
 * always leaves a result, turning any exception into failed messages. Handlers read and fill the
 * public fields (er, result, authInfo) directly. Sub-requests on referenced entities are kept per
 * field, in insertion order.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One v3 API call: the entity, record id, operation, input, user, parent (navigation), convenience
 * operation and policy; after execute(), its response (er) and result.
 */
public class APIRequest {

	public Entity entity;
	public Long entityId;
	public Long userId;
	public EntityOperation operation;
	public InputData inputData;
	public EntityOrRelationshipResponse er;
	public APIResult result;
	public NavigationInfo navigationInfo;
	/**
	 * Final, so it always exists; callers set its flags in place, as APIServlet does with
	 * fromClient.
	 */
	public final RequestPolicy requestPolicy = new RequestPolicy();
	public AuthInfo authInfo;
	public String convenienceOperationName;
	public String firstTokenInPath;
	/**
	 * Per-request values such as the "Referer" header; they live only as long as this request
	 * object.
	 */
	private final Map<String, Object> transientValues = new HashMap<>();
	private boolean internalCall;
	/**
	 * LinkedHashMap keeps sub-requests in the order they were first added; adding again for the
	 * same field replaces the request but keeps its place.
	 */
	private final Map<Field, APIRequest> subRequests = new LinkedHashMap<>();

	/** How the call came: from a client over HTTP, as an import, without authorisation... */
	public static class RequestPolicy {
		public boolean fromClient;
		public boolean isImport;
		public boolean skipAuthorization;
		public boolean fromReport;
		public boolean isRetrospectiveImport;
	}

	public APIRequest(Entity entity, Long entityId, EntityOperation operation, JSONObject input, Long userId) {
		this.entity = entity;
		this.entityId = entityId;
		this.operation = operation;
		this.userId = userId;
		// A null list info makes InputData build one from the input's own "list_info" object.
		this.inputData = new InputData(input, entity, null);
		this.firstTokenInPath = entity == null ? null : entity.getPluralName();
	}

	/**
	 * The request of a path /<plural>[/<id>][/<child plural>[/<id>]]...[/<operation>] (an "api/v3"
	 * prefix is ignored). A segment after the record that is no child entity of it names a
	 * convenience operation. An unknown entity or a longer path fails with 4007.
	 */
	public static APIRequest forPath(String path, EntityOperation operation, JSONObject input, Long userId) throws SDPAPIException {
		// Strips a leading "api/v3" (with any slashes before it), then trims slashes at both ends
		// and splits on runs of slashes. Example: "/api/v3/requests/5/tasks/7/close" becomes the
		// segments requests, 5, tasks, 7, close.
		String[] segs = (path == null ? "" : path).replaceFirst("^/*api/v3", "").replaceAll("^/+|/+$", "").split("/+");
		Entity entity = Entity.getByPluralName(segs[0]);
		if (entity == null) {
			throw new SDPAPIException("sdp.api.entity.notfound", 4007, null, segs[0]);
		}
		int i = 1;
		// Only an all-digit segment counts as a record id; "abc" leaves id null and the segment is
		// tried as a convenience operation instead.
		Long id = i < segs.length && segs[i].matches("\\d+") ? Long.valueOf(segs[i++]) : null;
		NavigationInfo nav = null;
		Entity child;
		// The walk needs a record id first, so "requests/tasks" takes "tasks" as a convenience
		// operation rather than a child. In the example above, if tasks is a child entity of
		// requests, the walk moves to tasks with id 7 and stops at "close".
		while (id != null && i < segs.length && (child = entity.getChildByPluralName(segs[i])) != null) {
			NavigationInfo grandParent = nav;
			// Each level records its parent entity and id and links to the level above it, so
			// deeper paths keep the whole parent chain.
			nav = new NavigationInfo(entity, id, child.getNavigationRefField(), null);
			nav.setGrandParentInfo(grandParent);
			entity = child;
			i++;
			id = i < segs.length && segs[i].matches("\\d+") ? Long.valueOf(segs[i++]) : null;
		}
		// At most one segment is left as the convenience operation, e.g. "close" in the example.
		String convenienceOperation = i < segs.length ? segs[i++] : null;
		// Any segment after the operation means the path has an unknown shape, so the whole path
		// is reported as not found.
		if (i < segs.length) {
			throw new SDPAPIException("sdp.api.entity.notfound", 4007, null, path);
		}
		APIRequest request = new APIRequest(entity, id, operation, input, userId);
		request.navigationInfo = nav;
		request.convenienceOperationName = convenienceOperation;
		// Overrides the constructor's value with the first path segment, i.e. the top-level
		// entity, not the final child entity.
		request.firstTokenInPath = segs[0];
		return request;
	}

	/** A failed result for a call that could not be made (e.g. its path names no entity). */
	public static APIResult failure(String name, Exception e) {
		// The response is named by the given name and carries no data, only the failure messages
		// built from e.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name);
		EntityMessages messages = new EntityMessages();
		messages.addFailure(e);
		er.addMessages(messages);
		return new APIResult(er);
	}

	/** Runs the call through the entity's handler (a missing parent fails with 4007); a failure becomes failed messages. */
	public APIRequest execute() {
		// The previous request is kept so that a request executed from inside another one's
		// handler restores the outer request when it finishes.
		APIRequest previous = APIContext.getAPIRequest();
		APIContext.setAPIRequest(this);
		try {
			// the parent must exist; its bean is read when first asked for (rendering it here could loop back to this child)
			if (navigationInfo != null && SDPMetaDataUtil.getRow(navigationInfo.getParentEntity(), navigationInfo.getParentId()) == null) {
				// Reached only when the parent row lookup returned null; the parent's name fills
				// both the field and the message argument.
				Entity parent = navigationInfo.getParentEntity();
				throw new SDPAPIException("sdp.api.parent.notfound", 4007, parent.getName(), parent.getName());
			}
			((DefaultEntityHandler) entity.getHandlerInstance()).handleAPICall(this);
			// A handler that sets its own result keeps it; otherwise the result wraps whatever
			// response er the handler left.
			if (result == null) {
				result = new APIResult(er);
			}
		} catch (Exception e) {
			// Any exception, from the parent check or the handler, becomes a failed result named
			// after the entity; er is replaced as well so that er and result.er match.
			result = failure(entity.getName(), e);
			er = result.er;
		} finally {
			// Runs on every path, so the thread's current request is never left pointing at this
			// one after execute returns.
			APIContext.setAPIRequest(previous);
		}
		return this;
	}

	/**
	 * A request on the referenced entity of field, run with this one's write (before it, so the
	 * field takes the new record's id); data is the record's input. The caller sets its operation.
	 */
	public APIRequest addSubRequest(Field field, InputData data, boolean flag) {
		// The record's input is wrapped under the referenced entity's name, which is the key
		// InputData.getCurrentBeanObject looks up; the id and operation start as null and the user
		// is copied from this request.
		APIRequest sub = new APIRequest(field.getRefEntity(), null, null, new JSONObject().put(field.getRefEntity().getName(), data.getInputJSON()), userId);
		// Sub-requests are flagged as internal calls.
		sub.setInternalCall(true);
		subRequests.put(field, sub);
		return sub;
	}

	public Map<Field, APIRequest> getSubRequests() {
		return subRequests;
	}

	public String getEntityOrRelationshipName() {
		return entity.getName();
	}

	/** True for calls made through SDPAPIUtil. */
	public boolean isInternalCall() {
		return internalCall;
	}

	public void setInternalCall(boolean internalCall) {
		this.internalCall = internalCall;
	}

	/** True for a client call from the web pages (it carries a Referer). */
	public boolean isFromWebClient() {
		// Needs both the client flag and a stored Referer; APIServlet stores the Referer only when
		// the header is present.
		return requestPolicy.fromClient && transientValues.get("Referer") != null;
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}
}
