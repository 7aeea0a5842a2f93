/*
 * Tests the request mail-command parser end to end. The training job is scheduled once for the
 * current minute, and the scheduler is run until the parser data file exists. The parser is then
 * enabled, and a local mail server is pointed at a temporary mailbox. Each test writes one mail
 * into the inbox and runs MailFetchTask directly, then checks the notes, statuses, shares and
 * requests the commands produced. Other tests drive RequestZiaParser, EmailCommandConfig and
 * ZiaParser directly. Some of these change the portal or the credential on the current thread, and
 * they restore it in finally blocks so later tests see the default portal and user.
 */
package com.calvodex.servicedesk.sdpai.utils;

import static com.calvodex.testutil.TestDb.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;
import com.calvodex.servicedesk.tasks.MailFetchTask;
import com.calvodex.testutil.TestDb;
import com.calvodex.testutil.TestServer;
import com.calvodex.testutil.V3Api;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ews.EwsServer;

/** The request parser trained through its training job on the seed requests, and mails carrying commands fetched from the EWS stand-in. */
public class RequestZiaParserTest {

	/**
	 * The parser data the training job writes; its appearance is how the setup knows training
	 * finished.
	 */
	private static final File DATA = new File("target/server/ZIA/bot/parser_request_1.json");
	private static Path mailbox;
	private static EwsServer server;

	@BeforeClass
	public static void trainAndEnable() throws Exception {
		TestServer.start();
		// The scheduled task named MailFetchingTemplate is suspended before any mail is written,
		// so mail in the inbox is taken by the tests' own MailFetchTask runs.
		AdminUtil.getInstance().suspendTask("MailFetchingTemplate");
		// Deleting any earlier file makes the wait below prove that this run's training wrote it.
		DATA.delete();
		Calendar now = Calendar.getInstance();
		// A "Once" job at today's date and the current hour and minute is due at once, so
		// runDueTasks starts it without waiting.
		JSONObject job = new JSONObject().put("type", "Once").put("date", new SimpleDateFormat("dd-MM-yyyy").format(now.getTime()))
				.put("hour", now.get(Calendar.HOUR_OF_DAY)).put("minutes", now.get(Calendar.MINUTE));
		V3Api.call("administrator", "PUT", "/zia_training_jobs/140", new JSONObject().put("zia_training_job", job).toString());
		AdminUtil.getInstance().getScheduler().runDueTasks();
		assertTrue(TestDb.await(DATA::exists));
		parser("{'enabled':true}");
		mailbox = Files.createTempDirectory("zia");
		Files.createDirectories(mailbox.resolve("Inbox"));
		Files.createDirectories(mailbox.resolve("Errors"));
		// Port 0 lets the server take a free port. It is read back through getPort and published
		// as mail.ews.url, where the mail fetch looks for it.
		server = new EwsServer(0, mailbox);
		System.setProperty("mail.ews.url", "http://127.0.0.1:" + server.getPort() + "/EWS/Exchange.asmx");
	}

	@AfterClass
	public static void disable() throws Exception {
		// Turns the parser off and clears excluded actions, so state changed by the tests is not
		// left behind.
		parser("{'enabled':false,'excluded_actions':''}");
		server.stop();
		System.clearProperty("mail.ews.url");
	}

	static JSONObject parser(String input) throws Exception {
		// Single quotes in the input are turned into double quotes, so callers can write JSON
		// without escaping.
		return V3Api.call("administrator", "PUT", "/zia_parsers/140", "{'zia_parser':" + input.replace('\'', '"') + "}");
	}

	private static void fetch(String from, String subject, String body) throws Exception {
		// Always writes the same file name, so each fetch replaces the previous mail. The nanoTime
		// Message-ID makes every mail distinct.
		Files.writeString(mailbox.resolve("Inbox/m.eml"), "From: " + from + "\nTo: help@example.com\nSubject: " + subject + "\nMessage-ID: <" + System.nanoTime()
				+ "@example.com>\n\n" + body + "\n");
		// Runs the fetch synchronously, so the rows it makes can be queried right after this call
		// returns.
		new MailFetchTask().executeTask(new TaskContext(new HashMap<>()));
	}

	@Test
	public void replyWithCommandsAddsNoteClosesTheRequestAndAnswers() throws Exception {
		// The subject carries request 140's ID and the body holds three commands plus a signature.
		// The assertions below check each command's effect and the acknowledgement to the sender.
		fetch("Tina <tina@example.com>", "Re: [Request ID :##140##] Printer out of toner", "Add notes as \"Toner replaced\".\nShare the request with Alice Brown.\nClose the request.\n\nRegards,\nTina");
		assertEquals("Toner replaced 140", query("SELECT NOTESTEXT, USERID FROM Notes WHERE WORKORDERID = 140"));
		assertEquals("3", query("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = 140"));
		// The technician named in the share command is stored as technician ID 4.
		assertEquals("[{\"id\":4}]", query("SELECT TECHNICIANS FROM RequestShare WHERE WORKORDERID = 140"));
		String reply = query("SELECT DESCRIPTION FROM Notification WHERE NOTIFYTYPE = 'ZiaParserAcknowledgement' AND RECIPIENT = 'tina@example.com' AND ENTITYID = 140");
		assertTrue(reply, reply.startsWith("Request 140") && reply.contains("Add notes - Toner replaced") && reply.contains("Close request"));
	}

	@Test
	public void commandsWithoutRequestMakeOneWithTheNamedValues() throws Exception {
		fetch("tina@example.com", "Keyboard", "Create request with subject \"Keyboard missing keys\" and set priority as Low.");
		// With no request ID in the subject, the create command makes a new request. Its priority,
		// mode and requester all resolve to ID 140.
		assertEquals("140 140 140", query("SELECT PRIORITYID, MODEID, REQUESTERID FROM WorkOrder WHERE TITLE = 'Keyboard missing keys'"));
	}

	@Test
	public void requesterMayNotCommandARequestSoTheMailBecomesARequest() throws Exception {
		// This sender may not command request 141, so its status stays 1 and the mail is logged as
		// a new request with requester 5.
		fetch("bob@example.com", "Printer again", "Close request 141");
		assertEquals("1", query("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = 141"));
		assertEquals("5", query("SELECT REQUESTERID FROM WorkOrder WHERE TITLE = 'Printer again'"));
	}

	@Test
	public void commandsAreCleanedUpBeforeTheyAreApplied() throws Exception {
		// Excluding "share" makes excludeActions drop the only operation. The now empty
		// "operations" key is removed entirely.
		parser("{'excluded_actions':'share'}");
		JSONObject commands = new JSONObject("{'module':'request','properties':{'department':'IT','resolution':'Reboot','request':'Printer','priority':'High'},'operations':[{'share':{}}]}");
		RequestZiaParser p = RequestZiaParser.getInstance();
		// Order matters: fields and actions are excluded before modifyZiaCommands reshapes what is
		// left. Here "department" is dropped, "request" becomes "subject", and "resolution" moves
		// out of properties into an operation holding its value.
		p.excludeFields(commands);
		p.excludeActions(commands);
		assertFalse(commands.has("operations"));
		p.modifyZiaCommands(commands);
		assertTrue(commands.toString(), new JSONObject("{'subject':'Printer','priority':'High'}").similar(commands.get("properties")));
		assertTrue(new JSONArray("[{'resolution':{'value':'Reboot'}}]").similar(commands.get("operations")));
		// Resets the exclusion here rather than in a finally block, so a failed assertion above
		// leaves "share" excluded.
		parser("{'excluded_actions':''}");
	}

	@Test
	public void eachPortalHasItsOwnMailCommandSettings() throws Exception {
		assertTrue(EmailCommandConfig.getEmailCommandConfig().isZiaParserEnabled());
		// Helpdesk 2 has its own mail-command settings with the parser off. The thread-local is
		// removed so later tests read the default portal.
		MDHThreadLocal.setHelpdeskId(2L);
		try {
			assertFalse(EmailCommandConfig.getEmailCommandConfig().isZiaParserEnabled());
		} finally {
			MDHThreadLocal.remove();
		}
	}

	@Test
	public void aFailedReadOfTheParserSettingsIsNotKeptSoTheNextCallReadsThemAgain() throws Exception {
		// Clearing the cached config forces the next call to read the table. Renaming the table
		// makes that read fail, which must report the parser as off.
		CacheManager.getCacheRepository().removeCachedData("EMAILCOMMANDCONFIG");
		TestDb.update("ALTER TABLE ZIA_PARSER RENAME TO ZIA_PARSER_OFF");
		try {
			assertFalse(EmailCommandConfig.getEmailCommandConfig().isZiaParserEnabled());
		} finally {
			TestDb.update("ALTER TABLE ZIA_PARSER_OFF RENAME TO ZIA_PARSER");
		}
		// With the table back, the same call reads true, so the failed read was not cached.
		assertTrue(EmailCommandConfig.getEmailCommandConfig().isZiaParserEnabled());
	}

	@Test
	public void aTaskCommandWithATechnicianButNoTitleAssignsTheTasksOfTheRequest() throws Exception {
		Credential caller = AuthUtil.getUserCredential();
		// The task command runs as user 140; the caller's credential is put back in finally.
		AuthUtil.setUserCredential(new Credential(140L, null, null));
		try {
			ParserBean bean = new ParserBean(new JSONObject());
			bean.setEntityId(1L);
			// A task command with a technician and no title assigns every task of request 1, so
			// tasks 901 and 902 both get owner 4.
			RequestZiaParser.getInstance().performAction(bean, "task", new JSONObject("{'technician':{'id':4}}"));
			assertEquals("4,4", query("SELECT OWNERID FROM TaskDetails WHERE TASKID IN (901, 902) ORDER BY TASKID"));
		} finally {
			// Task 901 is set back to owner 3 so later runs start from the same owner.
			TestDb.update("UPDATE TaskDetails SET OWNERID = 3 WHERE TASKID = 901");
			AuthUtil.setUserCredential(caller);
		}
	}

	@Test
	public void parserEntityTellsTheBotIsReadyWithSampleSentences() throws Exception {
		JSONObject zp = V3Api.call("administrator", "GET", "/zia_parsers/140", null).getJSONObject("zia_parser");
		assertTrue(zp.getBoolean("is_bot_initialised"));
		assertTrue(zp.getJSONArray("sample_sentence").toList().contains("Create a request with High priority"));
	}

	@Test
	public void initScheduleLoadsTheSavedParserData() throws Exception {
		JSONObject data = new JSONObject(Files.readString(DATA.toPath()));
		// Adds a priority value to the saved file that training never wrote, so finding it in
		// memory proves the file was loaded.
		data.getJSONObject("request").getJSONObject("priority").put("Urgent", 999);
		Files.writeString(DATA.toPath(), data.toString());
		// A Task_Input row for task 140 with schedule time 0 is due at once. Its JOB_ID 140
		// selects the parser whose data is loaded.
		TestDb.update("INSERT INTO Task_Input (TASK_ID, SCHEDULE_TIME, ADMIN_STATUS, USER_OBJECT) VALUES (140, 0, 3, '{\"JOB_ID\":140}')");
		AdminUtil.getInstance().getScheduler().runDueTasks();
		assertTrue(TestDb.await(() -> {
			try {
				// Any failure while the data is not loaded yet counts as not loaded, so the wait
				// keeps polling instead of failing.
				return ZiaParser.getInstance().getParserJson().getJSONObject("request").getJSONObject("priority").has("Urgent");
			} catch (Exception e) {
				return false;
			}
		}));
	}
}
