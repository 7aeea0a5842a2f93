/*
 * Tests the survey-response endpoints end to end against the test database. link seeds an
 * unanswered response, and optionally a request, then returns the encrypted surveyData token that
 * every call has to carry. fill wraps that token and the answer JSON into a fill_survey_response
 * body. Results are read back with query, which joins columns with spaces and rows with commas.
 * Each test uses its own response ids (501 to 504), so the rows it inserts do not collide with
 * fixture data or with other tests.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.testutil.TestDb.query;
import static com.calvodex.testutil.TestDb.update;
import static com.calvodex.testutil.V3Api.call;
import static com.calvodex.testutil.V3Api.code;
import static org.junit.Assert.assertEquals;

import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class SurveyResponseHandlerTest {

	/** A new unanswered response of bob to the survey (for a new request of that id when not null), and its link data. */
	static String link(long responseId, long surveyId, Long workOrderId) throws Exception {
		// A request row is inserted only when workOrderId is given, and it starts at SURVEYSTATUS
		// 1 so tests can watch that status change after filling. With null, the response's
		// WORKORDERID is stored as null.
		if (workOrderId != null) {
			update("INSERT INTO WorkOrder (WORKORDERID, TITLE, HELPDESKID, REQUESTERID, SURVEYSTATUS) VALUES (?, 'Mouse', 1, 5, 1)", workOrderId);
		}
		// The response is stored for user 5 with TYPEID 1 and HELPDESKID 1, matching the portalID
		// and userID put into the token below.
		update("INSERT INTO Survey_Response_Main (RESPONSEID, SURVEYID, USERID, WORKORDERID, TYPEID, HELPDESKID) VALUES (?, ?, 5, ?, 1, 1)",
				responseId, surveyId, workOrderId);
		// The token carries only portal, user and response id. It is usable only while the
		// Survey_Response_Main row exists, which the removed-response check at the end of the
		// first test relies on.
		return SecurityUtil.getInstance().encryptParamValues(Map.of("portalID", "1", "userID", "5", "responseID", String.valueOf(responseId)));
	}

	/**
	 * answers is spliced in right after the comment field inside the braces, so it must be empty
	 * or start with a comma, as the answers string in the first test does.
	 */
	private static JSONObject fill(String surveyData, String answers) {
		return new JSONObject().put("survey_response_main", new JSONObject("{\"locale\":\"\",\"response_type\":1,\"response_comment\":\"Quick\"" + answers + "}")
				.put("surveyData", surveyData));
	}

	@Test
	public void fillingRecordsTheResultPercentageOnceAndCountsIt() throws Exception {
		// VALID_RESPONSES starts at 4 so that one counted fill shows up as exactly 5.
		update("INSERT INTO Survey_Main (SURVEYID, SURVEYNAME, STATUSID, TYPEID, VALID_RESPONSES) VALUES (501, 'Fill test', 1, 1, 4)");
		String data = link(501, 501, 501L);
		// The expected 80 is the mean of the per-question ratios 0.6 and 1.0. The summed 7/9 would
		// give about 78, so it cannot be the rule.
		String answers = ",\"survey_response_answer\":[{\"ques_id\":1,\"value\":3,\"max_val\":5},{\"ques_id\":2,\"value\":4,\"max_val\":4}]";
		JSONObject reply = call(null, "POST", "/survey_responses/fill_survey_response", fill(data, answers).toString());
		assertEquals("Thank you for your feedback on your request.", reply.getJSONObject("survey_response_main").getString("responseText"));
		// 3/5 and 4/4 give 80 %.
		assertEquals("80 5 Quick", query("SELECT RESULT, USERID, COMMENTS FROM Survey_Response_Main WHERE RESPONSEID = 501"));
		assertEquals("1 3 5,2 4 4", query("SELECT QUESID, ANSWERVALUE, MAXVALUE FROM Survey_Response_Answer WHERE RESPONSEID = 501 ORDER BY QUESID"));
		assertEquals("2", query("SELECT SURVEYSTATUS FROM WorkOrder WHERE WORKORDERID = 501"));
		assertEquals("5", query("SELECT VALID_RESPONSES FROM Survey_Main WHERE SURVEYID = 501"));

		// The same token is sent again. It must be refused with the already-answered text, and the
		// counter must stay at 5, so only the first fill is counted.
		JSONObject again = call(null, "POST", "/survey_responses/fill_survey_response", fill(data, answers).toString());
		assertEquals("You have already answered the survey of this request.", again.getJSONObject("survey_response_main").getString("responseText"));
		assertEquals("5", query("SELECT VALID_RESPONSES FROM Survey_Main WHERE SURVEYID = 501"));

		// Without answers the response is skipped: result 0, request survey status 3.
		String link502 = link(502, 501, 502L);
		call(null, "POST", "/survey_responses/fill_survey_response", fill(link502, "").toString());
		assertEquals("0", query("SELECT RESULT FROM Survey_Response_Main WHERE RESPONSEID = 502"));
		assertEquals("3", query("SELECT SURVEYSTATUS FROM WorkOrder WHERE WORKORDERID = 502"));

		// A link that does not decrypt is refused as an internal error; a link to a removed response as not valid.
		assertEquals(4000, code(call(null, "POST", "/survey_responses/fill_survey_response", fill("not-a-link", answers).toString())));
		update("DELETE FROM Survey_Response_Main WHERE RESPONSEID = 502");
		// The refusal for the deleted response is observed through a GET to
		// get_configured_translations using the now dangling token.
		JSONObject removed = call(null, "GET", "/survey_responses/get_configured_translations",
				new JSONObject().put("survey_response_translation", new JSONObject().put("surveyData", link502)).toString());
		assertEquals("The survey link is not valid.", removed.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
	}

	@Test
	public void thePageGetsTheQuestionsInTheLocaleAndTheConfiguredTranslations() throws Exception {
		// The fixture survey 1 is used without a request, so only the page endpoints are
		// exercised.
		String data = link(503, 1, null);
		JSONObject questions = call(null, "GET", "/survey_responses/get_survey_questions_for_locale",
				new JSONObject().put("survey_response_config", new JSONObject().put("surveyData", data).put("locale", "de_DE")).toString());
		JSONObject first = questions.getJSONObject("survey_response_main").getJSONArray("questions").getJSONObject(0);
		assertEquals("Wurde Ihr Problem gelöst?", first.getString("question"));
		assertEquals("Ja", first.getJSONArray("options").getJSONObject(0).getString("value"));
		// fr_FR has no translation of survey 1, so the question comes back in the base English
		// text.
		JSONObject english = call(null, "GET", "/survey_responses/get_survey_questions_for_locale",
				new JSONObject().put("survey_response_config", new JSONObject().put("surveyData", data).put("locale", "fr_FR")).toString());
		assertEquals("Was your issue resolved?", english.getJSONObject("survey_response_main").getJSONArray("questions").getJSONObject(0).getString("question"));

		JSONObject translations = call(null, "GET", "/survey_responses/get_configured_translations",
				new JSONObject().put("survey_response_translation", new JSONObject().put("surveyData", data)).toString());
		// The first configured translation listed for survey 1 is de_DE.
		assertEquals("de_DE", translations.getJSONArray("survey_response_main").getJSONObject(0).getString("locale"));
	}

	@Test
	public void deletingAResponseWritesTheSystemLog() throws Exception {
		link(504, 1, 504L);
		// The administrator deletes response 504 through the v3 API, which must answer 2000.
		assertEquals(2000, code(call("administrator", "DELETE", "/survey_responses/504", null)));
		// The expected message has two spaces before "has been removed", so the log text format
		// has to keep them.
		assertEquals("Survey response for the survey 'Request satisfaction' from Bob Requester for request ID: 504  has been removed",
				query("SELECT MESSAGE FROM SystemLog WHERE TITLE = 'Survey Response Deleted' ORDER BY LOGID DESC LIMIT 1"));
	}
}
