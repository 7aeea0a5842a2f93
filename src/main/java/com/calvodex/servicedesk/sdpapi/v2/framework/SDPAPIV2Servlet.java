/*
 * Serves each request in one pass. It resolves the entity and operation from the path and method,
 * builds the form, and takes the first outcome that applies, in order: 401 without a signed-in
 * user, 404 for an unknown entity or method, 400 for unparsable input_data or input the executor's
 * metadata refuses, and otherwise the executor runs. Any exception becomes a 500 with the error
 * logged. Every branch ends in the same JSON write, so failures also reply with the form's JSON.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.timesheet.TimesheetConfigExecutor;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.sdpapi.v3.executor.admin.ConfigurationsExecutor;
import com.calvodex.servicedesk.sdpapi.v3.executor.admin.RequestClosureExecutor;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The v2 API: /api/v2/&lt;entity&gt;. The entity names the executor, the HTTP method the operation
 * (GET "GET_ALL", POST "add", PUT "update", DELETE "delete"), the input_data parameter the JSON
 * input. The input is validated against the executor's metadata before it runs; the reply is the
 * executor's outputs with response_status (HTTP 400 when the input is refused).
 */
public class SDPAPIV2Servlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(SDPAPIV2Servlet.class.getName());

	/**
	 * Several entities may share one executor class, as the two closure entities do. Each class
	 * must extend SDPAPIV2ModuleExecutor and have a public constructor taking the form.
	 */
	private static final Map<String, Class<? extends SDPAPIV2ModuleExecutor>> EXECUTORS = Map.of(
			"timesheet_settings", TimesheetConfigExecutor.class,
			"configurations", ConfigurationsExecutor.class,
			RequestClosureExecutor.REQ_CLOSURE_CODE, RequestClosureExecutor.class,
			RequestClosureExecutor.REQ_CLOSING_RULES, RequestClosureExecutor.class);

	/**
	 * Methods outside these four, such as HEAD or PATCH, map to null and answer 404.
	 */
	private static final Map<String, String> OPERATIONS = Map.of("GET", "GET_ALL", "POST", "add", "PUT", "update", "DELETE", "delete");

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The leading slash is cut off, so path info /configurations gives the entity
		// configurations.
		String entity = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		String operation = OPERATIONS.get(request.getMethod());
		Class<? extends SDPAPIV2ModuleExecutor> executorClass = EXECUTORS.get(entity);
		Credential credential = AuthUtil.getUserCredential();
		// The form starts with an empty input so that getResponseJSON can read list_info even when
		// input_data is never parsed.
		SDPAPIForm apiForm = new SDPAPIForm(entity, operation, credential == null ? null : credential.getUserId(), new JSONObject(), request);
		int status = HttpServletResponse.SC_OK;
		try {
			// Checked first, so an unsigned call gets 401 even for an unknown URL.
			if (credential == null) {
				status = HttpServletResponse.SC_UNAUTHORIZED;
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.api.errormessage.signin"));
			} else if (executorClass == null || operation == null) {
				status = HttpServletResponse.SC_NOT_FOUND;
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.api.errormessage.invalid.url", List.of(request.getMethod() + " " + request.getRequestURI())));
			} else if (!readInput(request, apiForm)) {
				status = HttpServletResponse.SC_BAD_REQUEST;
				apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.api.errormessage.invalid.input", List.of(entity)));
			} else {
				// A class without a public (SDPAPIForm) constructor throws here and ends in the
				// 500 branch.
				SDPAPIV2ModuleExecutor executor = executorClass.getConstructor(SDPAPIForm.class).newInstance(apiForm);
				// Validation needs the executor instance because the type map, mandatory list and
				// allowed values come from it.
				Object error = SDPAPIV2Util.getInstance().validateInput(executor, apiForm);
				if (error != null) {
					status = HttpServletResponse.SC_BAD_REQUEST;
					apiForm.addOperationStatus("0", error);
				} else {
					executor.performOperation();
				}
			}
		} catch (Exception e) {
			// status is reassigned here, so an exception inside performOperation answers 500. The
			// form then holds a second message, and the status code stays 0.
			LOGGER.log(Level.SEVERE, "v2 API " + operation + " " + entity, e);
			status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.api.errormessage.internal", List.of(String.valueOf(e.getMessage()))));
		}
		response.setStatus(status);
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(apiForm.getResponseJSON().toString());
	}

	/** Sets the form's input from input_data (none: empty); false when it is not a JSON object. */
	private static boolean readInput(HttpServletRequest request, SDPAPIForm apiForm) {
		// Blank or absent input_data counts as an empty object. Text that is not a JSON object,
		// such as [1,2], throws JSONException and leaves the form's empty input in place.
		String input = request.getParameter("input_data");
		try {
			apiForm.setAPIInputData(input == null || input.isBlank() ? new JSONObject() : new JSONObject(input));
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
}
