/*
 * Drives the v3 framework over HTTP for the test entity test_rating, through plug-in classes that
 * its entity definition names. Handler answers the "double" operation, and Validator refuses one
 * value. The listeners First and Second append what they see to EVENTS, together with the row
 * count at that moment. The tests then compare that log, HTTP codes and EntityHistory rows.
 */
package com.calvodex.sdpod.v3api;

import static com.calvodex.testutil.V3Api.call;
import static com.calvodex.testutil.V3Api.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.testutil.TestDb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Rules of the v3 framework, on the test entity test_rating (src/test/resources/v3entities.json). */
public class APIFrameworkTest {

	/**
	 * Shared by every listener instance and emptied before each test by clear.
	 */
	static final List<String> EVENTS = new ArrayList<>();

	/** Knows the convenience operation "double". */
	public static class Handler extends DefaultEntityHandler {
		public Handler(Entity entity) {
			super(entity);
		}

		@Override
		public APIResult handleOperation(APIRequest request) throws Exception {
			// Every other operation, including plain CRUD, goes to the default handler.
			if (!"double".equals(request.convenienceOperationName)) {
				return super.handleOperation(request);
			}
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("double");
			// Reads the stored rating from the old bean, so a rating of 2 gives 4. Nothing is
			// written.
			er.setData(new JSONObject().put("rating", 2 * request.authInfo.oldBean.getInt("rating")));
			return new APIResult(er);
		}
	}

	/** Refuses the value "invalid". */
	public static class Validator extends DefaultEntityValidator {
		public Validator(Entity entity) {
			super(entity);
		}

		@Override
		public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject bean, APIRequest req) throws Exception {
			// Short-circuits, so the default checks do not run for "invalid".
			return !"invalid".equals(bean.optString("value")) && super.validate(diff, bean, req);
		}
	}

	/** Records its calls (and whether the record is stored yet); refuses the value "veto" before the write. */
	public static class First implements EntityListener {
		String tag() {
			return "First";
		}

		private String stored(EntityEvent event) throws Exception {
			// On a delete there is no new bean, so the value comes from the old one.
			return TestDb.query("SELECT COUNT(*) FROM Survey_Rating WHERE RATINGVALUE = ?", (event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj).getString("value"));
		}

		@Override
		public void beforeDBEvent(EntityEvent event) throws Exception {
			EVENTS.add(tag() + " before " + event.getType() + " " + stored(event));
			// Throwing here stops the add before the write, and before any later listener runs.
			if (event.new_beanobj != null && "veto".equals(event.new_beanobj.getString("value"))) {
				throw new SDPAPIException(4001, "value");
			}
		}

		@Override
		public void afterDBEvent(EntityEvent event) throws Exception {
			EVENTS.add(tag() + " after " + event.getType() + " " + stored(event));
		}
	}

	/**
	 * Same behaviour as First under its own tag, so the order of the two shows in EVENTS.
	 */
	public static class Second extends First {
		@Override
		String tag() {
			return "Second";
		}
	}

	@Before
	public void clear() {
		EVENTS.clear();
	}

	private static JSONObject add(String value) throws Exception {
		// Every added rating starts at 2 and sits under survey question 1.
		return call("administrator", "POST", "/survey_questions/1/test_ratings", "{\"test_rating\":{\"value\":\"" + value + "\",\"rating\":2}}");
	}

	@Test
	public void nestedPathsAndConvenienceOperationsAreRouted() throws Exception {
		long id = add("routed").getJSONObject("test_rating").getLong("id");
		String underOne = call("administrator", "GET", "/survey_questions/1/test_ratings", null).getJSONArray("test_ratings").toString();
		// The nested list only holds ratings under question 1.
		assertTrue(underOne.contains("\"routed\"") && !underOne.contains("\"Excellent\""));
		// The same id under another question is not found.
		assertEquals(404, call("administrator", "GET", "/survey_questions/2/test_ratings/" + id, null).getInt("http_status"));
		assertEquals(4, call("administrator", "PUT", "/test_ratings/" + id + "/double", null).getJSONObject("double").getInt("rating"));
		// An unknown convenience operation gives 4007.
		assertEquals(4007, code(call("administrator", "PUT", "/test_ratings/" + id + "/triple", null)));
	}

	@Test
	public void listenersRunInOrderAroundTheWriteAndABeforeListenerAborts() throws Exception {
		add("heard");
		// Both before listeners run before the row exists (0), and both after listeners run once
		// it is stored (1), in the order First then Second.
		assertEquals("[First before ADD 0, Second before ADD 0, First after ADD 1, Second after ADD 1]", EVENTS.toString());
		EVENTS.clear();
		JSONObject vetoed = add("veto");
		assertEquals(4001, code(vetoed));
		// The veto in First means Second's before hook never runs and no after hooks run.
		assertEquals("[First before ADD 0]", EVENTS.toString());
		assertEquals("0", TestDb.query("SELECT COUNT(*) FROM Survey_Rating WHERE RATINGVALUE = 'veto'"));
	}

	@Test
	public void validatorRefusalFailsTheAdd() throws Exception {
		assertEquals(4001, code(add("invalid")));
		// The validator refuses before any listener is called.
		assertEquals("[]", EVENTS.toString());
		assertEquals("0", TestDb.query("SELECT COUNT(*) FROM Survey_Rating WHERE RATINGVALUE = 'invalid'"));
	}

	@Test
	public void historyRowsKeepTheOperationNameAndDiff() throws Exception {
		long id = add("kept").getJSONObject("test_rating").getLong("id");
		call("administrator", "PUT", "/test_ratings/" + id, "{\"test_rating\":{\"rating\":5}}");
		assertEquals(2000, code(call("administrator", "DELETE", "/test_ratings/" + id, null)));
		// The DIFF is a JSON text. Each occurrence of 'old_value' (9 characters) shortens it by 9,
		// so the count is the number of changed fields: 3 on add and delete, 1 for the edit.
		assertEquals("add kept 3,edit kept 1,delete kept 3", TestDb.query(
				"SELECT OPERATION, RECORDNAME, (LENGTH(DIFF) - LENGTH(REPLACE(DIFF, 'old_value', ''))) / 9 FROM EntityHistory WHERE ENTITYNAME = 'test_rating' AND ENTITYID = ? ORDER BY HISTORYID", id));
		JSONObject diff = new JSONArray(TestDb.query("SELECT DIFF FROM EntityHistory WHERE ENTITYNAME = 'test_rating' AND ENTITYID = ? AND OPERATION = 'edit'", id)).getJSONObject(0);
		assertEquals("rating 2 5", diff.get("field") + " " + diff.get("old_value") + " " + diff.get("new_value"));
	}
}
