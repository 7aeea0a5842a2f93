/*
 * Runs MailFetchTask and EwsMailFetcher against a local EWS server serving a temporary directory,
 * where each folder is a subdirectory and each message a .eml file. Class setup suspends the
 * scheduled fetch, starts the server and points mail.ews.url at it; each test starts with both
 * folders emptied and ends with the rule properties cleared. Tests write mails with mail, run
 * fetch, then check folders with files and rows with query. Mail order follows the minute
 * argument, which sets both the Date header and the modified time, not the file name.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.tasks.MailFetchTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ews.EwsServer;

/** The mail-fetch schedule's task and the fetcher's admin jobs against the EWS stand-in. */
public class EwsMailFetcherTest {

	private static Path mailbox;
	private static EwsServer server;
	/**
	 * System properties that single tests set; clearRules removes them so a limit cannot leak into
	 * the next test.
	 */
	private static final String[] RULES = {"mail.maxsize.bytes", "mail.fetch.pagesize", "mail.fetch.delete", "mail.ews.errorfolder"};

	@BeforeClass
	public static void startServer() throws Exception {
		// A connection is taken and closed at once, so a database that is not up fails class setup
		// here, before the schedule or the server is touched.
		RelationalAPI.getInstance().getConnection().close();
		// Only these tests fetch, not the background schedule of a web app started in this JVM.
		AdminUtil.getInstance().suspendTask("MailFetchingTemplate");
		mailbox = Files.createTempDirectory("mailbox");
		// Port 0 is passed, and the port actually used is read back with getPort for the URL.
		server = new EwsServer(0, mailbox);
		System.setProperty("mail.ews.url", "http://127.0.0.1:" + server.getPort() + "/EWS/Exchange.asmx");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("mail.ews.url");
	}

	@Before
	public void emptyMailbox() throws Exception {
		for (String folder : new String[] {"Inbox", "Errors"}) {
			Path dir = Files.createDirectories(mailbox.resolve(folder));
			// listFiles has no filter, so .read markers left by the delete-off test are removed
			// too.
			for (File f : dir.toFile().listFiles()) {
				Files.delete(f.toPath());
			}
		}
	}

	@After
	public void clearRules() {
		for (String rule : RULES) {
			System.clearProperty(rule);
		}
	}

	/**
	 * extra must end with a newline when not empty, because the newline after it is what closes
	 * the headers; with extra empty, a blank line follows Message-ID and then the body.
	 */
	private static void mail(String folder, String file, int minute, String from, String subject, String messageId, String extra, String body) throws Exception {
		Path p = mailbox.resolve(folder).resolve(file);
		Files.writeString(p, "From: " + from + "\nTo: help@example.com\nSubject: " + subject + "\nDate: Mon, 01 Jan 2024 10:" + minute
				+ ":00 +0000\nMessage-ID: " + messageId + "\n" + extra + "\n" + body + "\n");
		// The modified time is a fixed base plus minute * 60000 ms, so minute 1 comes before
		// minute 5 whatever the file names.
		p.toFile().setLastModified(1704103200000L + minute * 60000L);
	}

	private static String[] files(String folder) {
		// Only .eml names count, so .read markers are ignored, and the names are sorted for a
		// stable comparison.
		String[] names = mailbox.resolve(folder).toFile().list((d, n) -> n.endsWith(".eml"));
		Arrays.sort(names);
		return names;
	}

	/**
	 * Joins columns with ',' and rows with ';' and prints a null value as null, a layout unlike
	 * TestDb.query's.
	 */
	private static String query(String sql, Object... params) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					sb.append(sb.length() == 0 ? "" : ";");
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						sb.append(i > 1 ? "," : "").append(rs.getObject(i));
					}
				}
			}
		}
		return sb.toString();
	}

	private static void fetch() throws Exception {
		// Runs the task synchronously in this thread with an empty context.
		new MailFetchTask().executeTask(new TaskContext(new HashMap<>()));
	}

	@Test
	public void fetchOldestFirstMakesRequestAndReplyMovesOversizedAndEmptiesInbox() throws Exception {
		// With page size 2, three mails need a second page. b (minute 1) is read first and becomes
		// the request, so a (minute 5), replying to its Message-ID, joins that request's
		// conversation; c's 3000-character body exceeds 2000 and moves to Errors.
		System.setProperty("mail.maxsize.bytes", "2000");
		System.setProperty("mail.fetch.pagesize", "2");
		mail("Inbox", "a.eml", 5, "Bob <bob@example.com>", "Re: Printer jam", "<r1@example.com>", "In-Reply-To: <p1@example.com>\n", "Still jammed.");
		mail("Inbox", "b.eml", 1, "bob@example.com", "=?UTF-8?B?UHJpbnRlciBqYW0g4oCT?= tray 2", "<p1@example.com>", "", "The printer jams.");
		mail("Inbox", "c.eml", 9, "bob@example.com", "Huge scan", "<h1@example.com>", "", "x".repeat(3000));
		fetch();
		// REQUESTERID and FROMID 5 show both senders resolved to one user, with or without a
		// display name in From.
		String id = query("SELECT WORKORDERID FROM WorkOrder WHERE TITLE = ? AND REQUESTERID = 5", "Printer jam \u2013 tray 2");
		assertEquals("The printer jams.", query("SELECT DESCRIPTION FROM WorkOrder WHERE WORKORDERID = ?", id));
		assertEquals("5,Re: Printer jam,Still jammed.", query("SELECT FROMID, TITLE, DESCRIPTION FROM RequestConversation WHERE WORKORDERID = ?", id));
		assertEquals(0, files("Inbox").length);
		assertEquals("[c.eml]", Arrays.toString(files("Errors")));
		assertTrue(query("SELECT SUBJECT FROM MailLog WHERE SUBJECT LIKE 'Mail size 3%'").contains("Huge scan"));
	}

	@Test
	public void mailThatFailsGoesToErrorFolderAndTheRunGoesOn() throws Exception {
		// An unknown sender fails only its own mail: a goes to Errors with a MailLog entry, and b
		// still becomes a request.
		mail("Inbox", "a.eml", 1, "stranger@example.org", "Who am I", "<s1@example.org>", "", "?");
		mail("Inbox", "b.eml", 2, "bob@example.com", "Mouse broken", "<m1@example.com>", "", "Left button.");
		fetch();
		assertEquals("[a.eml]", Arrays.toString(files("Errors")));
		assertEquals(0, files("Inbox").length);
		assertEquals("1", query("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = 'Mouse broken'"));
		assertEquals("1", query("SELECT COUNT(*) FROM MailLog WHERE SUBJECT = 'The sender stranger@example.org is not a user of this portal'"));
	}

	@Test
	public void withoutErrorFolderAFailedMailStopsTheRun() throws Exception {
		// With an empty error folder setting the task throws, naming the sender, and both mails
		// stay in Inbox; b is never processed.
		System.setProperty("mail.ews.errorfolder", "");
		mail("Inbox", "a.eml", 1, "someone@example.org", "Stop here", "<s2@example.org>", "", "?");
		mail("Inbox", "b.eml", 2, "bob@example.com", "Keyboard broken", "<k1@example.com>", "", "Keys.");
		try {
			fetch();
			fail("the run should stop");
		} catch (TaskExecutionException e) {
			assertTrue(e.getMessage().contains("someone@example.org"));
		}
		assertEquals("[a.eml, b.eml]", Arrays.toString(files("Inbox")));
		assertEquals("0", query("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = 'Keyboard broken'"));
	}

	@Test
	public void duplicateMessageIdIsProcessedOnceAndBothAreDeleted() throws Exception {
		// Both mails share a Message-ID: one request is made, yet both leave Inbox.
		mail("Inbox", "a.eml", 1, "bob@example.com", "Monitor flickers", "<d1@example.com>", "", "Flicker.");
		mail("Inbox", "b.eml", 2, "bob@example.com", "Monitor flickers", "<d1@example.com>", "", "Flicker.");
		fetch();
		assertEquals("1", query("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = 'Monitor flickers'"));
		assertEquals(0, files("Inbox").length);
	}

	@Test
	public void withDeleteOffMailsStayReadAndAreNotProcessedAgain() throws Exception {
		// With delete off the mail stays and gets a .read marker, and the second fetch skips it,
		// so only one request exists.
		System.setProperty("mail.fetch.delete", "false");
		mail("Inbox", "a.eml", 1, "bob@example.com", "Phone dead", "<ph1@example.com>", "", "No tone.");
		fetch();
		fetch();
		assertEquals("1", query("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = 'Phone dead'"));
		assertEquals("[a.eml]", Arrays.toString(files("Inbox")));
		assertTrue(Files.exists(mailbox.resolve("Inbox/a.eml.read")));
	}

	@Test
	public void moveMailsToInboxMovesEveryErrorMailBackWithTheCounts() throws Exception {
		mail("Errors", "a.eml", 1, "bob@example.com", "One", "<e1@example.com>", "", "1");
		mail("Errors", "b.eml", 2, "bob@example.com", "Two", "<e2@example.com>", "", "2");
		mail("Inbox", "c.eml", 3, "bob@example.com", "Three", "<e3@example.com>", "", "3");
		// The counts describe the folders after the move: Errors empty, Inbox holding its own mail
		// and both moved ones.
		Map<String, Integer> counts = new EwsMailFetcher().moveMailsToInbox(MailUtilities.getInstance().getIncomingConnectionMap(true, "ews"));
		assertEquals("{errorFolder=0, inbox=3}", counts.toString());
		assertEquals("[a.eml, b.eml, c.eml]", Arrays.toString(files("Inbox")));
	}

	@Test
	public void sampleMailIsTheOldestInboxMail() throws Exception {
		// getSampleMail returns b at minute 3 although a sorts first by name; fromAddress drops
		// the display name, and sentDate begins with the day, month and year of the Date header.
		mail("Inbox", "a.eml", 7, "bob@example.com", "Newer", "<n1@example.com>", "", "n");
		mail("Inbox", "b.eml", 3, "Bob <bob@example.com>", "Older", "<o1@example.com>", "", "o");
		Map<String, String> sample = new EwsMailFetcher().getSampleMail(MailUtilities.getInstance().getIncomingConnectionMap(false, "ews"));
		assertEquals("Older", sample.get("subject"));
		assertEquals("bob@example.com", sample.get("fromAddress"));
		assertTrue(sample.get("sentDate"), sample.get("sentDate").startsWith("01 Jan 2024"));
	}
}
