/*
 * Tests the /api/v2 servlet on the timesheet_settings, configurations, request_closing_rules and
 * request_closure_codes entities. Each call passes its input as the URL-encoded input_data
 * parameter. The reply's HTTP status is read from the first three characters and stored in the
 * JSON as "http_status". message folds that status, the response status and the first message into
 * one comparable line. sorted renders JSON with object keys in order, so whole replies can be
 * compared as text.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calvodex.testutil.TestServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SDPAPIV2ServletTest {

	/**
	 * A complete valid settings body in single-quoted JSON. The tests make it invalid by replacing
	 * one value each.
	 */
	private static final String TIMESHEET = "{'timesheet_settings':{'is_enabled':'true','add_worklog_after_timesheet_approval':false,"
			+ "'total_hours_per_period':'40','period':'Week','total_hours_per_day':'8','exclude_technicians':['3'],"
			+ "'multiday_worklog_addition':'false','start_of_period':'Monday','timezone':'true'}}";

	/** Calls /api/v2/entity; returns the reply with its HTTP status as "http_status". */
	private static JSONObject call(String method, String login, String entity, String input) throws Exception {
		// A null input sends no query string at all, which the mandatory-field test relies on.
		String query = input == null ? "" : "?input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8);
		String reply = TestServer.call(method, login, "/api/v2/" + entity + query);
		// The text from TestServer.call is expected to start with a three-digit status and one
		// separator, for example "200 {...}", so the JSON starts at index 4.
		return new JSONObject(reply.substring(4)).put("http_status", Integer.parseInt(reply.substring(0, 3)));
	}

	private static String message(JSONObject reply) {
		JSONObject status = reply.getJSONObject("response_status");
		// Only the first message is used, giving lines such as "400 failed: The value of period is
		// not valid."
		return reply.get("http_status") + " " + status.getString("status") + ": " + status.getJSONArray("messages").getJSONObject(0).getString("message");
	}

	@Test
	public void timesheetSettingsAreRefusedInTheStandardEdition() throws Exception {
		// The refusal is HTTP 200 with a "failed" status, not an HTTP error. The GET below must
		// also carry no settings.
		assertEquals("200 failed: You are not authorised to perform this operation.", message(call("PUT", "administrator", "timesheet_settings", TIMESHEET)));
		JSONObject reply = call("GET", "howard", "timesheet_settings", null);
		assertEquals("200 failed: You are not authorised to perform this operation.", message(reply));
		assertFalse(reply.has("timesheet_settings"));
	}

	@Test
	public void updateNeedsEveryMandatoryField() throws Exception {
		assertEquals("400 failed: The mandatory field timezone is missing.", message(call("PUT", "administrator", "timesheet_settings", TIMESHEET.replace("'timezone':'true'", "'timezone':''"))));
		// With no input at all, is_enabled is the field reported missing.
		assertEquals("400 failed: The mandatory field is_enabled is missing.", message(call("PUT", "administrator", "timesheet_settings", null)));
	}

	@Test
	public void valuesMustBeAllowedAndOfTheirType() throws Exception {
		assertEquals("400 failed: The value of period is not valid.", message(call("PUT", "administrator", "timesheet_settings", TIMESHEET.replace("'Week'", "'Month'"))));
		// "monday" is refused while "Monday" is accepted, so the allowed values are matched with
		// case.
		assertEquals("400 failed: The value of start_of_period is not valid.", message(call("PUT", "administrator", "timesheet_settings", TIMESHEET.replace("Monday", "monday"))));
		// A single string where a list is expected is refused, even though its value is valid.
		assertEquals("400 failed: The value of exclude_technicians is not valid.", message(call("PUT", "administrator", "timesheet_settings", TIMESHEET.replace("['3']", "'3'"))));
	}

	@Test
	public void configurationsSnapshot() throws Exception {
		// fields_required adds is_auto_close_enabled, which this caller then sees in the snapshot.
		JSONObject reply = call("GET", "howard", "configurations", "{'fields_required':['is_auto_close_enabled']}");
		assertEquals("200 success: Details fetched successfully.", message(reply));
		assertEquals("{\"chat\":{\"can_take_chats\":true,\"is_chat_enabled\":true},\"enable_resolve_for_clarification_reply\":true,\"ffr_mobile_enabled\":false,"
				+ "\"is_auto_close_enabled\":true,\"is_change_module_accessible\":false,\"mandate_purchase_approval_comment\":true,"
				+ "\"security_props\":{\"allow_screenshots\":false,\"session_timeout_minutes\":\"30\"}}", sorted(reply.getJSONObject("configurations")));
		// No request role: no request settings; SDAdmin opens the change module.
		JSONObject admin = call("GET", "administrator", "configurations", null).getJSONObject("configurations");
		assertEquals(false, admin.has("is_close_comment_mandatory") || admin.has("is_auto_close_enabled"));
		assertEquals(true, admin.getBoolean("is_change_module_accessible"));
		// Searching the request_template_udf module returns the template's extra fields instead of
		// the settings.
		JSONObject udf = call("GET", "bob", "configurations", "{'list_info':{'search_fields':{'module':'request_template_udf'}}}");
		assertEquals("[{\"display_name\":\"Asset Tag\",\"is_mandatory_on_close\":true,\"name\":\"udf_sline_1\",\"type\":\"String\"},"
				+ "{\"display_name\":\"Impact Area\",\"is_mandatory_on_close\":false,\"name\":\"udf_pick_1\",\"type\":\"PickList\"}]",
				sorted(udf.getJSONObject("configurations").getJSONArray("udf_fields")));
		// An entity that only reads reports other methods as not supported, still with HTTP 200.
		assertEquals("200 failed: This operation is not supported.", message(call("POST", "howard", "configurations", null)));
	}

	@Test
	public void requestClosureRulesAndCodes() throws Exception {
		JSONObject rules = call("GET", "howard", "request_closing_rules", null);
		assertEquals("{\"is_auto_close_enabled\":true,\"is_close_comment_mandatory\":false,\"mandatory_fields\":[\"udf_sline_1\"]}", sorted(rules.getJSONObject("request_closing_rules")));
		JSONObject codes = call("GET", "howard", "request_closure_codes", null);
		assertEquals("200 success: Details fetched successfully.", message(codes));
		// The codes come sorted by name, not by ID; sorted keeps array order and only orders keys.
		assertEquals("[{\"description\":\"The requester withdrew the request\",\"id\":2,\"isinactive\":false,\"name\":\"Canceled\"},"
				+ "{\"description\":\"The request was fulfilled\",\"id\":1,\"isinactive\":false,\"name\":\"Success\"},"
				+ "{\"description\":null,\"id\":3,\"isinactive\":true,\"name\":\"Unable to Reproduce\"}]", sorted(codes.getJSONArray("request_closure_codes")));
		// start_index 2 with row_count 1 returns just the second code by name, "Success", so
		// start_index counts from 1.
		JSONObject page = call("GET", "howard", "request_closure_codes", "{'list_info':{'start_index':2,'row_count':1}}");
		assertEquals("Success", page.getJSONArray("request_closure_codes").getJSONObject(0).getString("name"));
		assertEquals(1, page.getJSONArray("request_closure_codes").length());
		assertEquals("200 failed: This operation is not supported.", message(call("DELETE", "howard", "request_closure_codes", null)));
	}

	@Test
	public void unknownEntityBadInputAndNobodySignedIn() throws Exception {
		assertEquals("404 failed: There is no API at GET /api/v2/requests.", message(call("GET", "howard", "requests", null)));
		assertEquals("400 failed: The input for configurations is not valid.", message(call("GET", "howard", "configurations", "{oops")));
		// A null login sends the call without a session and gets 401.
		assertEquals("401 failed: Sign in to use the API.", message(call("GET", null, "configurations", null)));
	}

	/** The JSON text with object keys sorted, so it can be compared. */
	private static String sorted(Object json) {
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			// A TreeSet orders the keys; each value is rendered the same way, so nested objects
			// are ordered too. For example {"b":1,"a":{"d":2,"c":3}} becomes
			// {"a":{"c":3,"d":2},"b":1}.
			return new TreeSet<>(object.keySet()).stream().map(key -> JSONObject.quote(key) + ":" + sorted(object.get(key))).collect(Collectors.joining(",", "{", "}"));
		}
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			// Arrays keep their order; only the objects inside them have their keys ordered.
			return IntStream.range(0, array.length()).mapToObj(i -> sorted(array.get(i))).collect(Collectors.joining(",", "[", "]"));
		}
		// Leaves use org.json's own rendering, so strings are quoted and a JSON null becomes null.
		return JSONObject.valueToString(json);
	}
}
