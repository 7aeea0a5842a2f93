/*
 * Tests the survey configuration entities: surveys, survey translations and survey emails. survey
 * posts a survey_main body as the administrator and returns the created object. Tests insert rows
 * with update and build a selection query through SurveyUtil or QueryUtil, whose returned id is
 * passed as query_id. They then check Survey_Order membership, audit history, and the responses
 * created for matching requests or group members.
 */
package com.calvodex.sdpod.v3api.transformer;

import static com.calvodex.testutil.TestDb.query;
import static com.calvodex.testutil.TestDb.update;
import static com.calvodex.testutil.V3Api.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SurveyEntitiesTest {

	/**
	 * Used as the login for every call here.
	 */
	private static final String ADMIN = "administrator";

	private static JSONObject survey(String json) throws Exception {
		// json is the inner survey_main object and is spliced in as raw text.
		return call(ADMIN, "POST", "/surveys", "{\"survey_main\":" + json + "}").getJSONObject("survey_main");
	}

	@Test
	public void anActiveSurveyIsOrderedRenderedAuditedStoppedAndStartedOnItsRequests() throws Exception {
		// Request 511 is given status 3 and the title 'Survey start' so it matches both criteria
		// built next.
		update("INSERT INTO WorkOrder (WORKORDERID, TITLE, HELPDESKID, REQUESTERID) VALUES (511, 'Survey start', 1, 5)");
		update("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (511, 3)");
		long queryId = SurveyUtil.getInstance().createTicketSelectQuery(
				new JSONArray("[{\"field\":\"status\",\"values\":[{\"id\":3}]},{\"field\":\"title\",\"values\":[\"Survey start\"]}]"), 0, null);
		long id = survey("{\"name\":\"Start test\",\"type_id\":1,\"status_id\":1,\"query_id\":" + queryId
				+ ",\"survey_question\":[{\"question\":\"Fast?\",\"ques_type\":\"rating\"}]}").getLong("id");
		// Creating the survey active (status 1) must put its id into Survey_Order.
		assertTrue(query("SELECT RANK FROM Survey_Order").contains(String.valueOf(id)));

		JSONObject read = call(ADMIN, "GET", "/surveys/" + id, null).getJSONObject("survey_main");
		assertEquals("Fast?", read.getJSONArray("survey_question").getJSONObject(0).getString("question"));
		assertEquals("rating", read.getJSONArray("survey_question").getJSONObject(0).getJSONObject("properties").getString("input_type"));
		// The stored criteria are read back both as structured values and as a flattened text
		// joined with AND.
		assertEquals(3, read.getJSONArray("criteria").getJSONObject(0).getJSONArray("values").getJSONObject(0).getInt("id"));
		assertEquals("status is 3 AND title is Survey start", read.getString("criteria_list_view"));

		// Moving to status 2 removes the survey from Survey_Order and records an audit entry from
		// 1 to 2.
		call(ADMIN, "PUT", "/surveys/" + id, "{\"survey_main\":{\"status_id\":2}}");
		assertFalse(query("SELECT RANK FROM Survey_Order").contains(String.valueOf(id)));
		assertEquals("1 2", query("SELECT OLDVALUE, NEWVALUE FROM AdminAuditHistory WHERE ENTITY = 'survey_main' AND ENTITYID = ?", id));
		// Moving back to status 1 creates a TYPEID 1 response for requester 5 on the matching
		// request 511 and sets its SURVEYSTATUS to 1.
		call(ADMIN, "PUT", "/surveys/" + id, "{\"survey_main\":{\"status_id\":1}}");
		assertEquals("5 1", query("SELECT USERID, TYPEID FROM Survey_Response_Main WHERE SURVEYID = ? AND WORKORDERID = 511", id));
		assertEquals("1", query("SELECT SURVEYSTATUS FROM WorkOrder WHERE WORKORDERID = 511"));
	}

	@Test
	public void aOneOffPeriodicSurveyGoesToItsUserGroupsAndStops() throws Exception {
		update("INSERT INTO UserGroupDefinition (USERGROUPID, GROUPNAME) VALUES (601, 'Survey group')");
		update("INSERT INTO UserGroupMembers (USERGROUPID, USERID) VALUES (601, 3), (601, 4)");
		SelectQuery users = new SelectQueryImpl(Table.getTable("UserGroupMembers"));
		users.addSelectColumn(Column.getColumn("UserGroupMembers", "*"));
		// Selects the members of group 601, users 3 and 4, and the query is stored by
		// QueryUtil.addSelectQuery so its id can be passed as query_id.
		users.setCriteria(new Criteria(Column.getColumn("UserGroupMembers", "USERGROUPID"), new Long[] {601L}, QueryConstants.EQUAL));
		// With type 4 and loop_interval -1, creating the survey gives each member a TYPEID 4
		// response and moves the survey straight to status 2.
		long id = survey("{\"name\":\"Once\",\"type_id\":4,\"status_id\":1,\"loop_interval\":-1,\"query_id\":" + QueryUtil.addSelectQuery(users) + "}").getLong("id");
		assertEquals("3 4,4 4", query("SELECT USERID, TYPEID FROM Survey_Response_Main WHERE SURVEYID = ? ORDER BY USERID", id));
		assertEquals("2", query("SELECT STATUSID FROM Survey_Main WHERE SURVEYID = ?", id));
		JSONObject read = call(ADMIN, "GET", "/surveys/" + id, null).getJSONObject("survey_main");
		// For this user-group survey, criteria_list_view is an array of group names rather than
		// the text used for request criteria.
		assertEquals("[\"Survey group\"]", read.getJSONArray("criteria_list_view").toString());
		assertFalse(read.getString("last_survey_time_formatted").isEmpty());
	}

	@Test
	public void translationsAreRenderedToggledOfferedAuditedAndDeleted() throws Exception {
		// Language 3 is rendered as Français, and owner_name is the creating administrator.
		JSONObject added = call(ADMIN, "POST", "/survey_translations", "{\"survey_translation\":{\"survey\":{\"id\":1},\"language_id\":3,"
				+ "\"survey_question_i18n\":[{\"survey_question\":{\"id\":1},\"question\":\"Problème résolu ?\"}]}}").getJSONObject("survey_translation");
		long id = added.getLong("id");
		assertEquals("Français Administrator", added.getString("language") + " " + added.getString("owner_name"));
		JSONObject question = call(ADMIN, "GET", "/survey_translations/" + id, null).getJSONObject("survey_translation").getJSONArray("survey_question_i18n").getJSONObject(0);
		// The input type radio is taken from the original survey question 1.
		assertEquals("Problème résolu ? radio", question.getString("question") + " " + question.getJSONObject("properties").getString("input_type"));

		// Toggling an active translation disables it, which sets STATUSID to 2.
		JSONObject toggled = call(ADMIN, "PUT", "/survey_translations/" + id + "/toggle_status", null);
		assertEquals("The survey translation is disabled.", toggled.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
		assertEquals("2", query("SELECT STATUSID FROM Survey_Translation WHERE TRANSLATIONID = ?", id));

		// Languages with a translation of the survey already (Deutsch, Français) are not offered.
		JSONObject available = call(ADMIN, "GET", "/survey_translations/get_available_language", "{\"survey\":{\"survey_id\":1}}");
		JSONArray languages = available.getJSONObject("survey_translation").getJSONArray("survey_languages");
		assertEquals("English,Español", languages.getJSONObject(0).getString("language") + "," + languages.getJSONObject(1).getString("language"));
		assertEquals(2, languages.length());

		// Changing the language from 3 to 4 is audited with those two values as old and new.
		call(ADMIN, "PUT", "/survey_translations/" + id, "{\"survey_translation\":{\"language_id\":4}}");
		assertEquals("3 4", query("SELECT OLDVALUE, NEWVALUE FROM AdminAuditHistory WHERE ENTITY = 'survey_translation' AND ENTITYID = ?", id));
		call(ADMIN, "DELETE", "/survey_translations/" + id, null);
		// Deleting writes a delete entry to EntityHistory and removes the translation's question
		// rows from Survey_Question_I18N.
		assertEquals("delete The survey translation was deleted.", query("SELECT OPERATION, DESCRIPTION FROM EntityHistory WHERE ENTITYNAME = 'survey_translation' AND ENTITYID = ? AND OPERATION = 'delete'", id));
		assertEquals("0", query("SELECT COUNT(*) FROM Survey_Question_I18N WHERE TRANSLATIONID = ?", id));
	}

	@Test
	public void surveyMailsShowTheNameOfTheirCreator() throws Exception {
		// username is the creator's name, both for fixture email 1 and for a newly posted email.
		assertEquals("Administrator", call(ADMIN, "GET", "/survey_emails/1", null).getJSONObject("survey_email").getString("username"));
		JSONObject added = call("administrator", "POST", "/survey_emails", "{\"survey_email\":{\"language_id\":2,\"subject\":\"Umfrage\",\"description\":\"$SurveyLink\"}}");
		assertEquals("Administrator", added.getJSONObject("survey_email").getString("username"));
	}
}
