/*
 * Carries one v2 API call from the servlet to its executor and back. The servlet builds the form
 * with the entity, operation, caller and request, then swaps in the parsed input_data. The
 * executor reads the entity inputs and list_info from the form and records its outputs and
 * messages. getResponseJSON merges the outputs, the accumulated response_status and, unless
 * switched off, the input's list_info into the reply, so it reads whatever was added before it is
 * called.
 */
package com.calvodex.servicedesk.sdpapi.v2.form;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One v2 API call: the entity, the operation, the signed-in technician and the input
 * (input_data), and what the executor answers (outputs and the operation status).
 */
public class SDPAPIForm {

	private final String entity;
	private final String operationName;
	private final Long technicianID;
	private final HttpServletRequest request;
	/**
	 * Not final: the servlet starts every form with an empty object and replaces it only with a
	 * parsed object, so getListInfoJson and getEntityInputArray never meet null on the servlet's
	 * forms.
	 */
	private JSONObject apiInputData;
	private boolean listInfoRequired = true;
	private final JSONObject output = new JSONObject();
	/**
	 * Null until the first addOperationStatus; while null, getResponseJSON leaves response_status
	 * out.
	 */
	private JSONObject operationStatus;

	public SDPAPIForm(String entity, String operationName, Long technicianID, JSONObject apiInputData, HttpServletRequest request) {
		this.entity = entity;
		this.operationName = operationName;
		this.technicianID = technicianID;
		this.apiInputData = apiInputData;
		this.request = request;
	}

	public String getEntity() {
		return entity;
	}

	public String getOperationName() {
		return operationName;
	}

	public Long getTechnicianID() {
		return technicianID;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public JSONObject getAPIInputData() {
		return apiInputData;
	}

	public void setAPIInputData(JSONObject apiInputData) {
		this.apiInputData = apiInputData;
	}

	/** The input's list_info, or null. */
	public JSONObject getListInfoJson() {
		return apiInputData.optJSONObject("list_info");
	}

	public void setListInfoRequired(boolean listInfoRequired) {
		this.listInfoRequired = listInfoRequired;
	}

	/** The entity's inputs: input_data.&lt;entity&gt;, one object or an array of them. */
	public JSONArray getEntityInputArray() {
		// An array is returned as it is, so changes to it reach the input. A single value, even
		// JSONObject.NULL, becomes a one-element array, and a missing key an empty one. Example:
		// {"note":{"a":1}} with entity note gives [{"a":1}].
		Object input = apiInputData.opt(entity);
		if (input instanceof JSONArray) {
			return (JSONArray) input;
		}
		JSONArray inputs = new JSONArray();
		if (input != null) {
			inputs.put(input);
		}
		return inputs;
	}

	/** The entity input at the index as a map (empty when there is none). */
	public Map getEntityInputMap(int index) {
		// optJSONObject gives null both past the end and for an element that is not an object, and
		// either case yields an empty map.
		JSONObject input = getEntityInputArray().optJSONObject(index);
		return input == null ? new HashMap() : input.toMap();
	}

	public void addOutput(String entityKey, Object json) {
		output.put(entityKey, json);
	}

	/** Adds a message form (MessageUtil) to the status; any error message makes the status "failed". */
	public void addOperationStatus(String statusCode, Object msgForm) {
		if (operationStatus == null) {
			operationStatus = new JSONObject().put("status", "success").put("messages", new JSONArray());
		}
		// The last call's code wins, while messages accumulate in call order.
		operationStatus.put("status_code", statusCode);
		operationStatus.getJSONArray("messages").put(msgForm);
		// The cast means msgForm must be a JSONObject. Once an error is added the status stays
		// failed, whatever messages follow.
		if ("error".equals(((JSONObject) msgForm).optString("type"))) {
			operationStatus.put("status", "failed");
		}
	}

	/** The reply: the outputs, response_status, and list_info when it is required and given. */
	public JSONObject getResponseJSON() {
		JSONObject response = new JSONObject();
		for (String key : output.keySet()) {
			response.put(key, output.get(key));
		}
		// putOpt skips null, so a form that never got a status has no response_status key; an
		// output of the same name is overwritten only when a status exists.
		response.putOpt("response_status", operationStatus);
		if (listInfoRequired) {
			response.putOpt("list_info", getListInfoJson());
		}
		return response;
	}
}
