/*
 * Calls /api/v3 through TestServer.call, passing input as the URL-encoded input_data query
 * parameter, and returns the reply body as JSON with the HTTP status added.
 */
package com.calvodex.testutil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Calls of the v3 API (/api/v3) through the test server. */
public final class V3Api {

	private V3Api() {
	}

	/** The reply JSON of method on /api/v3 + path with input_data (may be null), with the HTTP status under "http_status". */
	public static JSONObject call(String login, String method, String path, String inputData) throws Exception {
		String query = inputData == null ? "" : "?input_data=" + URLEncoder.encode(inputData, StandardCharsets.UTF_8);
		String reply = TestServer.call(method, login, "/api/v3" + path + query);
		// The reply has the form "404 {...}": a three-digit status, a space, then the body.
		// substring(4) therefore takes the JSON, and the first three characters give http_status
		// 404.
		return new JSONObject(reply.substring(4)).put("http_status", Integer.parseInt(reply.substring(0, 3)));
	}

	/** The status_code of the first message of a failed reply (2000 for success). */
	public static int code(JSONObject reply) {
		JSONObject status = reply.getJSONObject("response_status");
		// A success reply gives 2000; otherwise the code is the status_code of the first entry in
		// messages.
		return "success".equals(status.getString("status")) ? 2000 : status.getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}
}
