/*
 * Drives telephony event handling through a DMSServer on a free local port. The program connects
 * to it as a client at the URL in the telephony.dms.url property. Messages posted to its /messages
 * endpoint reach the program, and everything the program sends to it shows up in getReceived.
 * Setup sets the property, then starts the web app and waits for the first client. The tests then
 * poll the database or the received list with TestDb.await rather than reading once.
 */
package com.calvodex.servicedesk.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.testutil.TestDb;
import com.calvodex.testutil.TestServer;
import com.zoho.phonebridge.dms.server.DMSServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** PhoneBridge events reaching the program from the DMS message server stand-in, and the integration from the home page. */
public class TelephonyEventsTest {

	private static DMSServer server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 lets the server pick a free port, read back through getPort.
		server = new DMSServer(0);
		server.start();
		// Set before TestServer.start so the web application finds the URL when it connects.
		System.setProperty("telephony.dms.url", "http://127.0.0.1:" + server.getPort());
		TestServer.start();
		// Until the program has connected, posted messages would have no client to reach.
		assertTrue(TestDb.await(() -> server.getClientCount() > 0));
	}

	@AfterClass
	public static void stopStandIn() {
		System.clearProperty("telephony.dms.url");
		server.stop();
	}

	private static void sendFromPB(String message) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/messages").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(message.getBytes(StandardCharsets.UTF_8));
		}
		// Anything other than 200 fails the test right away, before any database check.
		assertEquals(200, conn.getResponseCode());
	}

	/**
	 * Wraps query failures as unchecked exceptions so the check can run inside a BooleanSupplier.
	 */
	private static boolean has(String sql, String expected) {
		try {
			return expected.equals(TestDb.query(sql));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void callsAndCallNotesArriveAsMessages() throws Exception {
		sendFromPB("{\"callid\":\"pb-7\",\"from\":\"101\",\"to\":\"5550123\",\"duration\":65}");
		// From "101" the caller is user 3, and the outside number gives no receiver. A duration of
		// 65 seconds appears as FINISH_TIME minus START_TIME of 65000 milliseconds.
		assertTrue(TestDb.await(() -> has("SELECT CALLERID, RECEIVERID, FINISH_TIME - START_TIME FROM Call_History WHERE PB_CALLID = 'pb-7'", "3 null 65000")));
		// A callupdate with the same callid adds notes to the existing Call_History row.
		sendFromPB("{\"callid\":\"pb-7\",\"from\":\"101\",\"to\":\"5550123\",\"callstate\":\"callupdate\",\"notes\":\"Call back\"}");
		assertTrue(TestDb.await(() -> has("SELECT NOTES FROM Call_History WHERE PB_CALLID = 'pb-7'", "Call back")));
		// A message with only a code sets showMarketPlace to "true" in GlobalConfig.
		sendFromPB("{\"code\":\"4\"}");
		assertTrue(TestDb.await(() -> has("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'ZOHOTELEPHONY' AND PARAMETER = 'showMarketPlace'", "true")));
	}

	@Test
	public void onConnectTheUsersAreSyncedAndWaitingMessagesResent() throws Exception {
		TestDb.update("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'ZOHOTELEPHONY' AND PARAMETER = 'isIntegrationFirstTime'");
		TestDb.update("INSERT INTO DMSPendingMessage (MESSAGE) VALUES ('{\"type\":\"note\",\"callid\":\"pb-8\"}')");
		// Only messages received after this index are searched, so earlier tests' traffic cannot
		// satisfy the waits.
		int before = server.getReceived().size();
		// Dropping the clients makes the program connect again, and the checks below follow from
		// that new connection.
		server.dropClients();
		assertTrue(TestDb.await(() -> server.getReceived().stream().skip(before).anyMatch(m -> m.contains("\"callid\":\"pb-8\""))));
		// The resent user list has to include extension 101.
		assertTrue(TestDb.await(() -> server.getReceived().stream().skip(before).anyMatch(m -> m.contains("\"type\":\"users\"") && m.contains("\"extension\":\"101\""))));
		// Once resent, the waiting message is removed from DMSPendingMessage.
		assertTrue(TestDb.await(() -> has("SELECT COUNT(*) FROM DMSPendingMessage", "0")));
	}

	@Test
	public void theHomePageIntegratesPhoneBridge() throws Exception {
		// location does not follow redirects, so the Location header of the integration request
		// can be checked directly.
		String location = TestServer.location("administrator", "/ui/home?action=ZTAuth&DC=eu&SLToken=tok&zgid=77");
		assertTrue(location, location.endsWith("/app#/admin/telephony"));
		// Read once without waiting: the integrate message must already be recorded when the
		// redirect comes back.
		assertTrue(server.getReceived().stream().anyMatch(m -> m.contains("\"type\":\"integrate\"") && m.contains("\"zgid\":\"77\"")));
		assertEquals("77", TestDb.query("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'ZOHOTELEPHONY' AND PARAMETER = 'zgid'"));
		// Without SLToken and zgid the request goes to the failure page and the reason is logged.
		location = TestServer.location("administrator", "/ui/home?action=ZTAuth&DC=eu");
		assertTrue(location, location.endsWith("/html/authFailure.html"));
		assertTrue(TestDb.query("SELECT MESSAGE FROM SystemLog WHERE SUBMODULE = 'ZohoTelephonyIntegration'").contains("params missing"));
		// Sets isIntegrationFirstTime back to false, as the reconnect test also does before its
		// checks.
		TestDb.update("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'ZOHOTELEPHONY' AND PARAMETER = 'isIntegrationFirstTime'");
	}
}
