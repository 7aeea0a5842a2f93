/*
 * Checks the home page through the test server by logging in as seeded users, fetching
 * /HomePage.do or /ui/home, and reading the text of elements by id with attr. Some tests also read
 * rows from TestDb or fetch a chat through V3Api. They cover redirects, tab names, announcements,
 * the chat actions and the channel and profile flags.
 */
package com.adventnet.servicedesk.workorder.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.testutil.TestDb;
import com.calvodex.testutil.TestServer;
import com.calvodex.testutil.V3Api;

import org.json.JSONObject;
import org.junit.Test;

/** The home page: /HomePage.do (old) and /ui/home. */
public class HomePageActionTest {

	/**
	 * Finds the first id="..." match, then the first '>' after it, and returns the text up to the
	 * next '<'. The id must be in the page: if it is missing, indexOf gives -1 and the search runs
	 * from the page's first '>'.
	 */
	private static String attr(String page, String id) {
		int start = page.indexOf('>', page.indexOf("id=\"" + id + "\"")) + 1;
		return page.substring(start, page.indexOf('<', start));
	}

	@Test
	public void theHomePageShowsTheTabAndAnnouncements() throws Exception {
		// The old URL redirects to the new one and keeps its query string.
		assertTrue(TestServer.location("bob", "/HomePage.do?view_type=x").endsWith("/ui/home?view_type=x"));
		// For sam, /ui/home is not shown and the redirect goes to the request list instead.
		assertTrue(TestServer.location("sam", "/ui/home").endsWith("/WOListView.do"));
		String page = TestServer.get("bob", "/ui/home");
		assertEquals("Home", attr(page, "tabName"));
		assertEquals("[Office closed on Friday]", attr(page, "announcehome"));
		assertEquals("My Queue", attr(TestServer.get("howard", "/ui/home?view_type=home-view-9"), "tabName"));
		// not an MSP or SCP install, so the backup approver view is not refused
		assertEquals("Home", attr(TestServer.get("howard", "/ui/home?view_type=backupapprover"), "tabName"));
	}

	@Test
	public void requestersStartChats() throws Exception {
		// The attribute holds the text "null" when starting the chat raised no error.
		assertEquals("null", attr(TestServer.get("bob", "/ui/home?action=start_chat&request_id=1&group_id=1"), "chat_error"));
		// The chat message comes from request 1 as "#1 - Printer not working", and only the start
		// of the row is compared.
		assertTrue(TestDb.query("SELECT CHATTYPE, STATUS, GROUPID, CREATEDBY FROM Chat WHERE MESSAGE = '#1 - Printer not working'").startsWith("requester_chat New 1 5"));
		// The expected text has real apostrophes, so the page must not carry the &#39; form here.
		assertEquals("Invalid value for the field &#39;group&#39;.".replace("&#39;", "'"), attr(TestServer.get("bob", "/ui/home?action=start_chat&content=Hi&group_id=999"), "chat_error"));
		// With neither content nor request_id, the mandatory content check fails first.
		assertEquals("The mandatory field content is missing.", attr(TestServer.get("bob", "/ui/home?action=start_chat"), "chat_error"));
		assertEquals("You are not authorised to perform this operation.", attr(TestServer.get("howard", "/ui/home?action=start_chat&content=Hi"), "chat_error"));
	}

	@Test
	public void aChatStartedFromARequestKeepsTheRequest() throws Exception {
		// Starts a chat from request 1 and then takes the newest chat with that message, so
		// earlier chats from other tests do not matter.
		TestServer.get("bob", "/ui/home?action=start_chat&request_id=1&group_id=1");
		String id = TestDb.query("SELECT MAX(CHATID) FROM Chat WHERE MESSAGE = '#1 - Printer not working'");
		JSONObject chat = V3Api.call("bob", "GET", "/chats/" + id, null).getJSONObject("chat");
		assertEquals(1, chat.getJSONObject("request_chat_association").getJSONObject("request").getInt("id"));
	}

	@Test
	public void channelAndProfileViewsAreFlagged() throws Exception {
		// Both ids are echoed back as element text for the page's script to read.
		String page = TestServer.get("howard", "/ui/home?action=view_channel&channelId=5&portalId=2");
		assertEquals("5", attr(page, "channel_details"));
		assertEquals("2", attr(page, "channel_portal"));
		assertEquals("true", attr(TestServer.get("howard", "/ui/home?action=impl_open_profile"), "open_user_profile"));
	}
}
