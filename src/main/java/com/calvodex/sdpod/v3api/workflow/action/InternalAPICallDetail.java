/*
 * Builds and runs v3 calls from inside the program. Static factories create a CRUDAPICallBuilder
 * holding entity, id, operation and data. Chained setters add a path, convenience operation or
 * list_info. buildAndInvoke turns these into an APIRequest resolved from the path, marks it
 * internal, executes it and wraps it in InternalAPICallResult. The result's getters read the
 * request's result and er.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/** v3 calls made inside the program (by workflows and the mail parser), built step by step, as the signed-in user. */
public class InternalAPICallDetail {

	public static class InternalAPICallBuilder {

		/**
		 * These fields are protected so the CRUDAPICallBuilder constructor can fill them. They are
		 * read only when buildAndInvoke runs.
		 */
		protected Entity entity;
		protected Long id;
		protected EntityOperation operation;
		protected JSONObject data;
		protected String url;
		protected String convenienceOperation;
		protected JSONObject listInfo;

		public static InternalAPICallBuilder getBuilderForGetAPI(Entity entity, Long id) {
			return new CRUDAPICallBuilder(entity, id, EntityOperation.GET, null);
		}

		public static InternalAPICallBuilder getBuilderForAddAPI(Entity entity, JSONObject data) {
			return new CRUDAPICallBuilder(entity, null, EntityOperation.ADD, data);
		}

		public static InternalAPICallBuilder getBuilderForUpdateAPI(Entity entity, Long id, JSONObject data) {
			return new CRUDAPICallBuilder(entity, id, EntityOperation.UPDATE, data);
		}

		/** A list of the records at the url (e.g. /requests/5/tasks). */
		public static InternalAPICallBuilder getBuilderForGetListAPI(String url) {
			// The entity stays null here, so the entity must come from resolving the url in
			// buildAndInvoke.
			InternalAPICallBuilder builder = new CRUDAPICallBuilder(null, null, EntityOperation.GET, null);
			builder.url = url;
			return builder;
		}

		public InternalAPICallBuilder setConvenienceOperation(String convenienceOperation) {
			this.convenienceOperation = convenienceOperation;
			return this;
		}

		/** The path the call goes to (the entity's, with the id and the operation, when not set). */
		public InternalAPICallBuilder setAPIURL(String url) {
			this.url = url;
			return this;
		}

		public InternalAPICallBuilder setListInfo(JSONObject listInfo) {
			this.listInfo = listInfo;
			return this;
		}

		/** Runs the call; a path that names no entity gives a failed result. */
		public InternalAPICallResult buildAndInvoke() {
			// An explicit url wins. Otherwise the path is built from the entity path, id and
			// operation: path "/requests", id 5 and operation "close" give "/requests/5/close".
			String path = url != null ? url : entity.getPath() + (id == null ? "" : "/" + id) + (convenienceOperation == null ? "" : "/" + convenienceOperation);
			APIRequest request;
			try {
				request = APIRequest.forPath(path, operation, null, APIContext.getLoggedInUserId());
			} catch (Exception e) {
				// When the path cannot be resolved, a request is built from the builder's own
				// fields to carry the failure. er is copied so getOutputData reads the failure's
				// er.
				request = new APIRequest(entity, id, operation, null, APIContext.getLoggedInUserId());
				request.result = APIRequest.failure(path, e);
				request.er = request.result.er;
				return new InternalAPICallResult(request);
			}
			// An id parsed from the path takes precedence; otherwise the builder's id is used.
			request.entityId = request.entityId != null ? request.entityId : id;
			// Data is wrapped under the resolved entity's name, for example {"task": data}.
			// Without data, the input is list_info, an empty object when unset. This also applies
			// to GET of one record.
			JSONObject input = data != null ? new JSONObject().put(request.entity.getName(), data) : new JSONObject().put("list_info", listInfo == null ? new JSONObject() : listInfo);
			request.inputData = new InputData(input, request.entity, null);
			// The request is marked internal before execute runs.
			request.setInternalCall(true);
			return new InternalAPICallResult(request.execute());
		}
	}

	public static class CRUDAPICallBuilder extends InternalAPICallBuilder {

		/**
		 * The constructor is package-private, so outside code gets builders only through the
		 * static factories.
		 */
		CRUDAPICallBuilder(Entity entity, Long id, EntityOperation operation, JSONObject data) {
			this.entity = entity;
			this.id = id;
			this.operation = operation;
			this.data = data;
		}
	}

	public static class InternalAPICallResult {

		private final APIRequest request;

		InternalAPICallResult(APIRequest request) {
			this.request = request;
		}

		public boolean isAPICallSuccessfull() {
			// Success is judged by SDPAPIUtil on the executed request.
			return SDPAPIUtil.isAPICallSuccessfull(request);
		}

		public APIResult getApiResult() {
			return request.result;
		}

		/** The record, or the records of a list. */
		public Object getOutputData() {
			// Returns null when the request has no er.
			return request.er == null ? null : request.er.getData();
		}
	}
}
