/*
 * Tests the telephony endpoints by calling them as different logins, then checking Call_History
 * rows and the response status codes. CALL is the shared body for make, pick and drop. lastCall
 * reads the newest row for that caller and callee so each event can be compared in turn. One test
 * switches the Telephony GlobalConfig flag off and restores it in finally, so later tests still
 * run with telephony on. The last test calls TelephonyHistoryHandler.isAuthorized directly with a
 * credential set through AuthUtil.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.testutil.V3Api.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.testutil.TestDb;
import com.calvodex.testutil.V3Api;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Telephony through /api/v3/telephony and /api/v3/telephony_histories. */
public class TelephonyTest {

	/**
	 * The callee must be a known telephony user. The nobody@pbx call in the first test shows an
	 * unknown callee being refused.
	 */
	private static final String CALL = "{\"caller\":\"101\",\"callee\":\"alice@pbx\"}";

	/**
	 * Returns caller id, receiver id, status, and whether FINISH_TIME is set, all space-separated.
	 * ORDER BY CALLID DESC LIMIT 1 takes only the latest row, so older rows for the same pair do
	 * not affect the result.
	 */
	private static String lastCall() throws Exception {
		return TestDb.query("SELECT CALLERID, RECEIVERID, CALL_STATUS, FINISH_TIME IS NOT NULL FROM Call_History WHERE CALLER_NUMBER = '101' AND RECEIVER_NUMBER = 'alice@pbx' ORDER BY CALLID DESC LIMIT 1");
	}

	@Test
	public void callEventsAreKeptInTheCallHistory() throws Exception {
		// All three events use the same body. The newest row must move from Ringing to Answered to
		// Completed, and only drop_call sets FINISH_TIME.
		assertEquals(2000, code(V3Api.call("howard", "POST", "/telephony/make_call", CALL)));
		assertEquals("3 4 Ringing false", lastCall());
		assertEquals(2000, code(V3Api.call("howard", "POST", "/telephony/pick_call", CALL)));
		assertEquals("3 4 Answered false", lastCall());
		assertEquals(2000, code(V3Api.call("howard", "POST", "/telephony/drop_call", CALL)));
		assertEquals("3 4 Completed true", lastCall());

		JSONObject refused = V3Api.call("howard", "POST", "/telephony/make_call", "{\"caller\":\"101\",\"callee\":\"nobody@pbx\"}");
		// The refusal message must name the unknown callee.
		assertTrue(refused.toString(), refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message").contains("nobody@pbx"));
	}

	@Test
	public void telephonyOffRefusesEveryOperation() throws Exception {
		// GlobalConfig is shared by every test, so the finally block must put the flag back even
		// when an assertion fails.
		TestDb.update("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'Integrations' AND PARAMETER = 'Telephony'");
		try {
			// With the flag off, both a write (make_call) and a read (users) are refused with the
			// same 4002 code.
			assertEquals(4002, code(V3Api.call("howard", "POST", "/telephony/make_call", CALL)));
			assertEquals(4002, code(V3Api.call("howard", "GET", "/telephony/users", null)));
		} finally {
			TestDb.update("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'Integrations' AND PARAMETER = 'Telephony'");
		}
	}

	@Test
	public void usersAreThoseOfTheTelephonyService() throws Exception {
		JSONArray users = V3Api.call("howard", "GET", "/telephony/users", null).getJSONArray("telephony");
		// Every returned user belongs to the Telephony service, and at least three are expected
		// from the fixtures.
		assertTrue(users.length() >= 3);
		for (int i = 0; i < users.length(); i++) {
			assertEquals("Telephony", users.getJSONObject(i).getString("service_name"));
		}
	}

	@Test
	public void callHistoryIsScopedToTheCallersAndReceivers() throws Exception {
		JSONArray calls = V3Api.call("howard", "GET", "/telephony_histories", null).getJSONArray("telephony_histories");
		// first ends up holding the history entry with id 1. If that entry is missing, the
		// duration check below fails on null.
		JSONObject first = null;
		for (int i = 0; i < calls.length(); i++) {
			JSONObject call = calls.getJSONObject(i);
			// The empty default object makes a missing caller or receiver read as id 0 instead of
			// throwing, so such an entry simply fails the scope check.
			assertTrue(call.toString(), call.optJSONObject("caller", new JSONObject()).optLong("id") == 3 || call.optJSONObject("receiver", new JSONObject()).optLong("id") == 3);
			first = call.getLong("id") == 1 ? call : first;
		}
		// similar compares by content, ignoring key order. The expected split of 1 hour 2 minutes
		// 5 seconds equals 3725 seconds.
		assertTrue(new JSONObject("{\"hours\":1,\"minutes\":2,\"seconds\":5}").similar(first.getJSONObject("duration")));
		assertEquals(1, first.getLong("entity_portal_id"));
		// Entry 2 is readable by the administrator but refused to the scoped login with 4007, and
		// the bob login is refused the whole list with 4002.
		assertEquals(2000, code(V3Api.call("administrator", "GET", "/telephony_histories/2", null)));
		assertEquals(4007, code(V3Api.call("howard", "GET", "/telephony_histories/2", null)));
		assertEquals(4002, code(V3Api.call("bob", "GET", "/telephony_histories", null)));
	}

	@Test
	public void callNotesAreUpdatedByTheCallersAndAdministrators() throws Exception {
		// A caller may set notes and entity_id on its own call 1, and the administrator may update
		// call 2. A login on neither side of call 2 is refused.
		assertEquals(2000, code(V3Api.call("howard", "PUT", "/telephony_histories/1", "{\"telephony_history\":{\"notes\":\"Toner replaced\",\"entity_id\":1}}")));
		assertEquals(2000, code(V3Api.call("administrator", "PUT", "/telephony_histories/2", "{\"telephony_history\":{\"notes\":\"Vendor call\"}}")));
		assertEquals(4007, code(V3Api.call("alice", "PUT", "/telephony_histories/2", "{\"telephony_history\":{\"notes\":\"x\"}}")));
		assertEquals("Toner replaced,Vendor call", TestDb.query("SELECT NOTES FROM Call_History WHERE CALLID IN (1, 2) ORDER BY CALLID"));
	}

	@Test
	public void anUpdateByNeitherTheCallerNorTheReceiverIsNotAuthorised() throws Exception {
		Entity entity = Entity.getByName("telephony_history");
		EntityBeanObject stored = new EntityBeanObject();
		// The stored record has caller 2 and receiver 3, with ids given as strings, while the
		// current user below is 4, so neither side matches.
		stored.put("caller", new JSONObject().put("id", "2")).put("receiver", new JSONObject().put("id", "3"));
		EntityBeanObject notes = new EntityBeanObject();
		notes.put("notes", "x");
		AuthUtil.setUserCredential(new Credential(4L, 4L, "user4"));
		try {
			assertFalse(((TelephonyHistoryHandler) entity.getHandlerInstance()).isAuthorized(new AuthInfo(EntityOperation.UPDATE, 2L, stored),
					entity.getRoles(), notes, new APIRequest(entity, 2L, EntityOperation.UPDATE, null, 4L)));
		} finally {
			// The credential is cleared in finally so it does not outlive this single check.
			AuthUtil.setUserCredential(null);
		}
	}
}
