/*
 * Runs the admin v3 API for the survey sub-entities, survey templates and error cases. crud takes
 * one entity through add under its parent, get, list, update and delete, then checks the history
 * rows. The template test turns the criteria JSON into a stored select query and matches that
 * query's criteria against WorkOrder rows built in memory.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.testutil.V3Api.call;
import static com.calvodex.testutil.V3Api.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.Row;
import com.calvodex.testutil.TestDb;

import org.json.JSONObject;
import org.junit.Test;

public class SurveyAdminHandlersTest {

	private static final String ADMIN = "administrator";

	/** Adds under the parent path, reads, lists, updates and deletes; history keeps no record name. */
	private static void crud(String entity, String plural, String parentPath, String input, String field, String newValue) throws Exception {
		JSONObject added = call(ADMIN, "POST", parentPath + "/" + plural, "{\"" + entity + "\":" + input + "}");
		// The reply is the assertion message, so a failed add shows its error.
		assertEquals(added.toString(), 2000, code(added));
		long id = added.getJSONObject(entity).getLong("id");
		assertEquals(id, call(ADMIN, "GET", "/" + plural + "/" + id, null).getJSONObject(entity).getLong("id"));
		// The id is a quoted string followed by , or }, so an id of 1 cannot match 12.
		assertTrue(call(ADMIN, "GET", parentPath + "/" + plural, null).getJSONArray(plural).toString().matches(".*\"id\":\"" + id + "\"[,}].*"));
		JSONObject updated = call(ADMIN, "PUT", "/" + plural + "/" + id, "{\"" + entity + "\":{\"" + field + "\":\"" + newValue + "\"}}");
		assertEquals(newValue, updated.getJSONObject(entity).getString(field));
		assertEquals(2000, code(call(ADMIN, "DELETE", "/" + plural + "/" + id, null)));
		// After the delete the entity is gone and a get gives 404.
		assertEquals(404, call(ADMIN, "GET", "/" + plural + "/" + id, null).getInt("http_status"));
		// One history row per operation, in order, each with a null record name.
		assertEquals("add null,edit null,delete null", TestDb.query("SELECT OPERATION, RECORDNAME FROM EntityHistory WHERE ENTITYNAME = ? AND ENTITYID = ? ORDER BY HISTORYID", entity, id));
	}

	@Test
	public void surveySubEntitiesAreAddedReadListedUpdatedAndDeleted() throws Exception {
		// Each entity is added under its parent's path but read, updated and deleted at its
		// top-level path.
		crud("survey_question_i18n", "survey_question_i18ns", "/survey_questions/2", "{\"translation_id\":1,\"question\":\"Bewerten Sie\"}", "question", "Bewertung");
		crud("survey_radio", "survey_radios", "/survey_questions/1", "{\"value\":\"Maybe\",\"radio_order\":3}", "value", "Partly");
		crud("survey_radio_i18n", "survey_radio_i18ns", "/survey_radios/1", "{\"translation_id\":1,\"value\":\"Ja\"}", "value", "Jawohl");
		crud("survey_rating", "survey_ratings", "/survey_questions/2", "{\"value\":\"Good\",\"rating\":4}", "value", "Fine");
		crud("survey_rating_i18n", "survey_rating_i18ns", "/survey_ratings/1", "{\"translation_id\":1,\"value\":\"Gut\"}", "value", "Prima");
	}

	/**
	 * Only the two columns the template criteria test are set.
	 */
	private static Row workOrder(long status, String subject) {
		Row row = new Row("WorkOrder");
		row.set("STATUSID", status);
		row.set("SUBJECT", subject);
		return row;
	}

	@Test
	public void surveyTemplateOfTicketTypeStoresTheQueryOfItsCriteria() throws Exception {
		// Each status value is itself a JSON string, so its quotes are escaped twice in the Java
		// source.
		String criteria = "[{\"field\":\"status\",\"condition\":\"is\",\"values\":[\"{\\\"id\\\":3,\\\"name\\\":\\\"Closed\\\"}\"]},"
				+ "{\"field\":\"subject\",\"condition\":\"contains\",\"values\":[\"printer\"],\"logical_operator\":\"and\"}]";
		JSONObject added = call(ADMIN, "POST", "/survey_templates", "{\"survey_template\":{\"name\":\"Printers\",\"type_id\":2,\"criteria\":" + criteria + "}}");
		JSONObject template = added.getJSONObject("survey_template");
		Criteria stored = QueryUtil.getSelectQuery(template.getLong("query_id")).getCriteria();
		// Both conditions must hold: status 3 and a subject containing "printer".
		assertTrue(stored.matches(workOrder(3, "Old printer jams")));
		assertFalse(stored.matches(workOrder(1, "Old printer jams")));
		assertFalse(stored.matches(workOrder(3, "Mouse broken")));
		assertEquals(template.getLong("query_id") + "", TestDb.query("SELECT QUERYID FROM Survey_Templates WHERE TEMPLATEID = ?", template.getLong("id")));

		JSONObject periodic = call(ADMIN, "POST", "/survey_templates", "{\"survey_template\":{\"name\":\"Monthly\",\"type_id\":4,\"criteria\":" + criteria + "}}");
		// Type 4 stores no query even when criteria are given.
		assertTrue(periodic.getJSONObject("survey_template").isNull("query_id"));

		JSONObject updated = call(ADMIN, "PUT", "/survey_templates/1", "{\"survey_template\":{\"type_id\":3,\"criteria\":[{\"field\":\"status\",\"values\":[\"{\\\"id\\\":1}\"]}]}}");
		// After the update, template 1 stores a new query whose criteria match status 1.
		assertTrue(QueryUtil.getSelectQuery(updated.getJSONObject("survey_template").getLong("query_id")).getCriteria().matches(workOrder(1, "x")));
	}

	@Test
	public void unknownEntityMissingMandatoryFieldAndUnknownIdFail() throws Exception {
		JSONObject unknown = call(ADMIN, "GET", "/survey_questionz", null);
		assertEquals(404, unknown.getInt("http_status"));
		assertEquals(4007, code(unknown));
		JSONObject missing = call(ADMIN, "POST", "/survey_questions/2/survey_ratings", "{\"survey_rating\":{\"value\":\"Good\"}}");
		// A missing mandatory field gives 4012 and names the field, here "rating".
		assertEquals(4012, code(missing));
		assertEquals("rating", missing.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		assertEquals(4007, code(call(ADMIN, "PUT", "/survey_radios/999", "{\"survey_radio\":{\"value\":\"x\"}}")));
		assertEquals(4007, code(call(ADMIN, "DELETE", "/survey_templates/999", null)));
		// Bob may not add templates, and the request fails with 4002.
		assertEquals(4002, code(call("bob", "POST", "/survey_templates", "{\"survey_template\":{\"name\":\"x\",\"type_id\":4}}")));
	}
}
