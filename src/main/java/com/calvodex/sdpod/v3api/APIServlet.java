/*
 * Serves the v3 API over HTTP. It maps the HTTP method to an operation, parses input_data, builds
 * the request from the path and the signed-in user, marks it as coming from a client and runs it.
 * The JSON reply is always written, with an HTTP status taken from the first failure message's
 * status_code.
 */
package com.calvodex.sdpod.v3api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The v3 API at /api/v3/*: the path names the entity (and record, child entity, convenience
 * operation), the HTTP method the operation (GET, POST add, PUT update, DELETE), and the
 * input_data parameter holds the JSON input. The reply is JSON with response_status.
 */
public class APIServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		EntityOperation operation = EntityOperation.getOperationForMethod(req.getMethod());
		APIResult result;
		try {
			// An unserved method such as PATCH fails with 4000, which maps to HTTP 500 below.
			if (operation == null) {
				throw new SDPAPIException("sdp.api.method.notsupported", 4000, null, req.getMethod());
			}
			String input = req.getParameter("input_data");
			JSONObject inputJSON;
			try {
				// A missing or blank input_data becomes an empty object; malformed JSON becomes a
				// 4001 failure on the input_data field.
				inputJSON = input == null || input.isBlank() ? new JSONObject() : new JSONObject(input);
			} catch (JSONException e) {
				throw new SDPAPIException(4001, "input_data");
			}
			// Fails with 4007 when the path names no known entity or has extra segments.
			APIRequest request = APIRequest.forPath(req.getPathInfo(), operation, inputJSON, APIContext.getLoggedInUserId());
			request.requestPolicy.fromClient = true;
			request.inputData.setContextParam(req.getParameter("for"));
			request.inputData.setParams(req.getParameterMap());
			if (req.getHeader("Referer") != null) {
				request.setTransientValue("Referer", req.getHeader("Referer"));
			}
			result = request.execute().result;
		} catch (SDPAPIException e) {
			result = APIRequest.failure("response", e);
		}
		JSONObject json = result.getResultJSON(operation);
		JSONArray messages = json.getJSONObject("response_status").optJSONArray("messages");
		// The status code comes from the first message, and only when the overall status is failed
		// and messages exist; otherwise it is 2000.
		int code = "failed".equals(json.getJSONObject("response_status").getString("status")) && messages != null
				? messages.getJSONObject(0).getInt("status_code") : 2000;
		// 2000 gives 200, 4002 gives 403, 4007 gives 404 and 4000 gives 500; any other code, e.g.
		// 4001 or 4012, gives 400.
		resp.setStatus(code == 2000 ? 200 : code == 4002 ? 403 : code == 4007 ? 404 : code == 4000 ? 500 : 400);
		resp.setContentType("application/json");
		resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
		resp.getWriter().write(json.toString());
	}
}
