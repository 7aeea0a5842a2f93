/*
 * Helpers for the v2 executors, kept in one shared instance that holds no state. validateInput
 * enforces the executor's declared field metadata over every entity input before performOperation
 * runs, and returns the first failure as a message form. getInputAsRequestWrapper lets code that
 * reads servlet parameters take one entity input instead of the request's own parameters.
 * makeInternalAPIV3Call turns path segments and an operation name into an in-process v3 call.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIV2Util {

	private static final SDPAPIV2Util INSTANCE = new SDPAPIV2Util();

	public static SDPAPIV2Util getInstance() {
		return INSTANCE;
	}

	/** The form's HTTP request with the entity input as its parameters (an array gives several values). */
	public HttpServletRequest getInputAsRequestWrapper(Map input, SDPAPIForm apiForm) {
		return new HttpServletRequestWrapper(apiForm.getRequest()) {
			@Override
			public String getParameter(String name) {
				String[] values = getParameterValues(name);
				return values == null || values.length == 0 ? null : values[0];
			}

			@Override
			public String[] getParameterValues(String name) {
				// Only the given map answers, so a name missing from it gives null even when the
				// real request has that parameter. A list value such as tags ["a","b"] gives both
				// strings, and getParameter then returns "a".
				Object value = input.get(name);
				if (value == null) {
					return null;
				}
				if (value instanceof Collection) {
					return ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new);
				}
				return new String[] {String.valueOf(value)};
			}
		};
	}

	/**
	 * Checks every entity input against the executor's metadata: each mandatory field present and
	 * not empty, each typed field of its type ("AllowedValues_X": one of getAllowedValues("X"),
	 * exact text). Returns null when the input passes (or needs no validation), else the error
	 * message form.
	 */
	public Object validateInput(SDPAPIV2ModuleExecutor executor, SDPAPIForm apiForm) throws Exception {
		// Only Boolean.FALSE skips validation; a null answer still validates.
		if (Boolean.FALSE.equals(executor.isValidationNeeded())) {
			return null;
		}
		Map types = executor.getFieldTypeMap();
		List mandatory = executor.getMandatoryInputFields();
		JSONArray inputs = apiForm.getEntityInputArray();
		// Runs at least once: with no entity input, an empty object is checked, so mandatory
		// fields still fail. Inputs are checked in order, and the first failure ends the whole
		// check.
		for (int i = 0; i < Math.max(inputs.length(), 1); i++) {
			JSONObject input = inputs.isEmpty() ? new JSONObject() : inputs.optJSONObject(i);
			// An element that is not an object, such as a number in the array, makes the whole
			// input invalid.
			if (input == null) {
				return error("sdp.api.errormessage.invalid.input", apiForm.getEntity());
			}
			for (Object field : mandatory) {
				Object value = input.opt((String) field);
				// Missing keys, JSON null and whitespace-only text all count as absent. An empty
				// array has the text [] and passes.
				if (value == null || JSONObject.NULL.equals(value) || value.toString().trim().isEmpty()) {
					return error("sdp.api.errormessage.mandatory.missing", field);
				}
			}
			for (String field : input.keySet()) {
				Object type = types.get(field);
				Object value = input.get(field);
				// Fields without a declared type, and fields whose value is null, are not
				// type-checked.
				if (type != null && !JSONObject.NULL.equals(value) && !isOfType(executor, type.toString(), value)) {
					return error("sdp.api.errormessage.invalid.value", field);
				}
			}
		}
		return null;
	}

	private boolean isOfType(SDPAPIV2ModuleExecutor executor, String type, Object value) throws Exception {
		if (type.startsWith("AllowedValues_")) {
			// Compares value.toString() with equals against the list's elements, so only string
			// entries can match. For example, 2 matches an allowed "2" but not an allowed number
			// 2.
			return executor.getAllowedValues(type.substring("AllowedValues_".length())).toList().contains(value.toString());
		}
		switch (type) {
			case "Integer":
				// Accepts 12 and "12"; rejects 1.5, "+3" and blank text.
				return value.toString().matches("-?\\d+");
			case "Boolean":
				// Only the lower-case texts pass: true and "true" do, "TRUE" does not.
				return "true".equals(value.toString()) || "false".equals(value.toString());
			case "String_Array":
				// Each element must be a scalar; an empty array passes.
				if (!(value instanceof JSONArray)) {
					return false;
				}
				for (Object element : (JSONArray) value) {
					if (!isScalar(element)) {
						return false;
					}
				}
				return true;
			default:
				// "String" and tags without a rule of their own take any single value.
				return isScalar(value);
		}
	}

	private static boolean isScalar(Object value) {
		return !(value instanceof JSONObject || value instanceof JSONArray);
	}

	private static Object error(String key, Object field) {
		return MessageUtil.getInstance().constructMSGForm("error", key, List.of(field));
	}

	/**
	 * A v3 call made inside the program: the path's segments ({entity: plural, id?} each) and the
	 * operation ("add", "update", "delete"; anything else reads); gives the v3 reply JSON.
	 */
	public JSONObject makeInternalAPIV3Call(String operation, java.util.LinkedList<java.util.HashMap<String, Object>> path, JSONObject input) {
		StringBuilder url = new StringBuilder();
		for (Map<String, Object> segment : path) {
			// Example: [{entity: requests, id: 5}, {entity: notes}] gives /requests/5/notes.
			url.append('/').append(segment.get("entity")).append(segment.get("id") == null ? "" : "/" + segment.get("id"));
		}
		// The name is matched case-insensitively; any other name, including null, reads with GET.
		com.calvodex.sdpod.v3api.EntityOperation op = "add".equalsIgnoreCase(operation) ? com.calvodex.sdpod.v3api.EntityOperation.ADD
				: "update".equalsIgnoreCase(operation) ? com.calvodex.sdpod.v3api.EntityOperation.UPDATE
						: "delete".equalsIgnoreCase(operation) ? com.calvodex.sdpod.v3api.EntityOperation.DELETE : com.calvodex.sdpod.v3api.EntityOperation.GET;
		return com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeConvenienceOperation(null, null, url.toString(), op, input, null, null, null, false, false, false, false, null, false)
				.result.getResultJSON(op);
	}
}
