/*
 * Tests survey mail and the survey pages. Mail tests run a GreenMail SMTP server on a free port
 * and set mail.smtp.port before the server starts. They add survey response rows, run the
 * scheduler and wait until a mail whose decrypted link names the response arrives. mailedLink and
 * uncheckedQuery turn checked exceptions into unchecked ones so they can run inside TestDb.await
 * lambdas. The last test opens the survey page with forged and already answered links, then the
 * admin survey pages.
 */
package com.calvodex.servicedesk.survey;

import static com.calvodex.testutil.TestDb.query;
import static com.calvodex.testutil.TestDb.update;
import static com.calvodex.testutil.TestServer.get;
import static com.calvodex.testutil.V3Api.call;
import static com.calvodex.testutil.V3Api.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.testutil.TestDb;
import com.calvodex.testutil.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class SurveyPagesAndMailTest {

	/** The path of the survey link mailed for the response, or null. */
	private static String mailedLink(GreenMail mail, String responseId) {
		try {
			for (MimeMessage m : mail.getReceivedMessages()) {
				// Group 1 is the link path used to open the page later. Group 2 is the surveyData
				// value, which is URL-decoded and then decrypted into its parameters.
				Matcher link = Pattern.compile("(/FillSurvey\\.do\\S*surveyData=(\\S+))").matcher(m.getContent().toString());
				Map<String, String> data = link.find() ? SecurityUtil.getInstance().decryptParamValues(URLDecoder.decode(link.group(2), StandardCharsets.UTF_8)) : null;
				// A mail counts only if its decrypted responseID matches and its first recipient
				// is the one fixed address, so mail for other responses is skipped.
				if (data != null && responseId.equals(data.get("responseID")) && "bob@example.com".equals(m.getAllRecipients()[0].toString())) {
					return link.group(1);
				}
			}
			return null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void theSchedulerMailsUnsentSurveysByTheSettingsServerAndTheLinkOpensTheSurvey() throws Exception {
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		try {
			System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
			TestServer.start();
			// The response row has no SENDTIME, which marks it as not yet mailed.
			update("INSERT INTO Survey_Response_Main (RESPONSEID, SURVEYID, USERID, TYPEID, HELPDESKID) VALUES (521, 1, 5, 1, 1)");
			SurveyUtil.getInstance().startSendingMail(0);
			AdminUtil.getInstance().getScheduler().runDueTasks();
			assertTrue(TestDb.await(() -> mailedLink(mail, "521") != null));
			// TestDb.query renders SQL NULL as "null", so the wait ends once SENDTIME has been
			// written.
			assertTrue(TestDb.await(() -> !"null".equals(uncheckedQuery("SELECT SENDTIME FROM Survey_Response_Main WHERE RESPONSEID = 521"))));
			// The link is opened with no login, so the encrypted parameters alone must be enough
			// to show the survey.
			String page = get(null, mailedLink(mail, "521"));
			assertTrue(page, page.contains("Request satisfaction") && page.contains("Was your issue resolved?"));
		} finally {
			mail.stop();
			System.clearProperty("mail.smtp.port");
		}
	}

	@Test
	public void responsesMailedBeforeOneThatFailsKeepTheirSendTime() throws Exception {
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		try {
			System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
			TestServer.start();
			// User 7's address has a double dot, so mailing response 532 fails. Response 531 must
			// still be mailed and keep its send time.
			update("INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (7, 'carl@example..com')");
			update("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (7, 7)");
			update("INSERT INTO Survey_Response_Main (RESPONSEID, SURVEYID, USERID, TYPEID, HELPDESKID) VALUES (531, 1, 5, 1, 1), (532, 1, 7, 1, 1)");
			SurveyUtil.getInstance().startSendingMail(0);
			AdminUtil.getInstance().getScheduler().runDueTasks();
			assertTrue(TestDb.await(() -> mailedLink(mail, "531") != null));
			assertTrue(TestDb.await(() -> !"null".equals(uncheckedQuery("SELECT SENDTIME FROM Survey_Response_Main WHERE RESPONSEID = 531"))));
		} finally {
			// Response 532 is removed even on failure, so its failing mail is not tried again
			// later.
			update("DELETE FROM Survey_Response_Main WHERE RESPONSEID = 532");
			mail.stop();
			System.clearProperty("mail.smtp.port");
		}
	}

	@Test
	public void aSurveyOfClosedRequestsGoesToTheRequesterOfARequestClosedThroughTheApi() throws Exception {
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.start();
		try {
			System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
			TestServer.start();
			// Request 81 is closed first, so it already matches the template's criterion of status
			// 3 when the survey is activated.
			assertEquals(2000, code(call("administrator", "PUT", "/requests/81/close", null)));
			// The criterion value is itself a JSON string, which is why the status ID is escaped
			// inside the values list.
			long queryId = call("administrator", "POST", "/survey_templates", "{\"survey_template\":{\"name\":\"Closed\",\"type_id\":1,"
					+ "\"criteria\":[{\"field\":\"status\",\"values\":[\"{\\\"id\\\":3}\"]}]}}").getJSONObject("survey_template").getLong("query_id");
			long id = call("administrator", "POST", "/surveys", "{\"survey_main\":{\"name\":\"Closed requests\",\"type_id\":1,\"status_id\":2,\"query_id\":"
					+ queryId + ",\"survey_question\":[{\"question\":\"How fast?\",\"ques_type\":\"rating\"}]}}").getJSONObject("survey_main").getLong("id");
			// The survey is created with status 2 and then set to status 1. After that, a response
			// row exists for request 81's requester before any mail is sent.
			call("administrator", "PUT", "/surveys/" + id, "{\"survey_main\":{\"status_id\":1}}");
			assertEquals("81", query("SELECT USERID FROM Survey_Response_Main WHERE SURVEYID = ? AND WORKORDERID = 81", id));
			AdminUtil.getInstance().getScheduler().runDueTasks();
			assertTrue(TestDb.await(() -> mail.getReceivedMessagesForDomain("mia@example.com").length > 0));
		} finally {
			mail.stop();
			System.clearProperty("mail.smtp.port");
		}
	}

	private static String uncheckedQuery(String sql) {
		try {
			return query(sql);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void theSurveyPageRefusesBadAndAnsweredLinksAndTheAdminPagesOpen() throws Exception {
		assertTrue(get(null, "/FillSurvey.do?action=loadSurvey&surveyData=forged").contains("The survey link is not valid."));
		// SENDTIME and RESPONSETIME are both set, so response 522 counts as answered.
		update("INSERT INTO Survey_Response_Main (RESPONSEID, SURVEYID, USERID, TYPEID, HELPDESKID, SENDTIME, RESPONSETIME) VALUES (522, 1, 5, 1, 1, 1, 1)");
		// Builds a link the server can decrypt but whose response was already answered, so the
		// refusal tested is the answered one, not the invalid one.
		String answered = SecurityUtil.getInstance().encryptParamValues(Map.of("portalID", "1", "userID", "5", "responseID", "522"));
		assertTrue(get(null, "/FillSurvey.do?action=loadSurvey&surveyData=" + URLEncoder.encode(answered, StandardCharsets.UTF_8))
				.contains("You have already answered the survey of this request."));

		// (?s) lets .* cross line breaks; the group limit 10 must appear before the user limit
		// 1000.
		assertTrue(get("administrator", "/SurveyListView.do?action=getSurveyConfiguration").matches("(?s).*Admin.*\"UGLimit\">10<.*\"UserCapLimit\">1000<.*"));
		assertTrue(get("administrator", "/SurveyListView.do?action=getGlobalRules").contains("one_survey_per_request"));
		String mails = get("administrator", "/SurveyListView.do?action=getEmailConfig");
		assertTrue(mails, mails.contains("Your opinion on $SurveyName") && mails.contains("\"username\":\"Administrator\""));
		assertTrue(get("administrator", "/SurveyView.do?action=getReports").contains("Survey reports"));
		assertTrue(get("administrator", "/SurveyView.do?action=getUserGroups").contains("\"Finance users\""));
	}
}
