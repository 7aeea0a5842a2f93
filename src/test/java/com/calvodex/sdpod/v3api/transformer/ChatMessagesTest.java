/*
 * Tests posting and reading chat messages, checking the fields the response renders and the codes
 * returned for refused posts. post wraps the message JSON with a fixed chat_message_time of 1234
 * so the echoed time can be asserted exactly. The tests rely on fixture chats 1 to 3, stored
 * messages 1 and 3, and pinned message 1. One test turns chat off in GlobalConfig and turns it
 * back on in finally.
 */
package com.calvodex.sdpod.v3api.transformer;

import static com.calvodex.testutil.V3Api.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.testutil.TestDb;
import com.calvodex.testutil.V3Api;

import org.json.JSONObject;
import org.junit.Test;

/** Chat messages through /api/v3/chats/{id}/messages: checked, then rendered. */
public class ChatMessagesTest {

	private static JSONObject post(String login, long chatId, String message) throws Exception {
		// message is spliced in as raw JSON, so it must be a complete object literal.
		return V3Api.call(login, "POST", "/chats/" + chatId + "/messages", "{\"chat_message\":" + message + ",\"chat_info\":{\"chat_message_time\":1234}}");
	}

	@Test
	public void newMessagesRenderMentionsRepliesTimeAndAttachments() throws Exception {
		// @[3] must render as a mention of user 3, and reply_to 1 must carry the mentions of
		// message 1. The sender is user 5, taken from the login.
		JSONObject msg = post("bob", 1, "{\"type\":\"text\",\"text\":\"Thanks @[3]\",\"reply_to\":{\"id\":1}}").getJSONObject("chat_message");
		assertEquals("Howard Stern", msg.getJSONArray("mentions").getJSONObject(0).getString("name"));
		assertEquals(3, msg.getJSONObject("reply_to").getJSONArray("mentions").getJSONObject(0).getInt("id"));
		assertEquals(1234, msg.getLong("chat_message_time"));
		assertEquals(5, msg.getJSONObject("sender").getInt("id"));
		assertTrue(msg.getJSONObject("time").has("formatted_value"));
		assertFalse(msg.has("chat_note"));

		// An attachments array with one entry renders as a single attachment object.
		msg = post("howard", 1, "{\"type\":\"attachment\",\"attachments\":[{\"name\":\"log.txt\"}]}").getJSONObject("chat_message");
		assertEquals("log.txt", msg.getJSONObject("attachment").getString("name"));
	}

	@Test
	public void anAdministratorPostsInARequesterChatWithoutBeingAMember() throws Exception {
		// The administrator is not a member of chat 1 but the post still succeeds.
		assertEquals(2000, code(post("administrator", 1, "{\"type\":\"text\",\"text\":\"Hello\"}")));
	}

	@Test
	public void storedMessagesRenderActionsNotesAndPins() throws Exception {
		JSONObject action = V3Api.call("howard", "GET", "/chats/1/messages/3", null).getJSONObject("chat_message");
		// Stored action message 3 renders as the user's name followed by "joined the chat".
		assertEquals("Howard Stern joined the chat", action.getString("text"));
		// Searching on type note returns the note message, whose text comes back in chat_note and
		// whose sender is user 3.
		JSONObject note = V3Api.call("howard", "GET", "/chats/1/messages", "{\"list_info\":{\"search_criteria\":{\"field\":\"type\",\"value\":\"note\"}}}").getJSONArray("messages").getJSONObject(0);
		assertEquals("Check tray 2", note.getString("chat_note"));
		assertEquals(3, note.getJSONObject("sender").getInt("id"));
		JSONObject pin = V3Api.call("bob", "GET", "/chats/1/pinned_messages/1", null).getJSONObject("pinned_message");
		// Mentions are rendered inside the message nested under a pinned message as well.
		assertEquals("Howard Stern", pin.getJSONObject("message").getJSONArray("mentions").getJSONObject(0).getString("name"));
	}

	@Test
	public void wrongMessagesAreRefusedWithTheirCodes() throws Exception {
		String text = "{\"type\":\"text\",\"text\":\"Hello\"}";
		// Chat 99 gives 4007, alice is refused in chats 1 and 2 with 4002, and chat 3 gives bob
		// 4020, the same code as a disabled chat below.
		assertEquals(4007, code(post("bob", 99, text)));
		assertEquals(4002, code(post("alice", 1, text)));
		assertEquals(4002, code(post("alice", 2, text)));
		assertEquals(4020, code(post("bob", 3, text)));
		// Each 4001 case breaks one rule: chat_note on a text message, a note posted by bob, a
		// reply to message 2, and a reply on an attachment message.
		assertEquals(4001, code(post("bob", 1, "{\"type\":\"text\",\"text\":\"x\",\"chat_note\":\"y\"}")));
		assertEquals(4001, code(post("bob", 1, "{\"type\":\"note\",\"chat_note\":\"Check\"}")));
		assertEquals(4001, code(post("bob", 1, "{\"type\":\"text\",\"text\":\"x\",\"reply_to\":{\"id\":2}}")));
		assertEquals(4001, code(post("howard", 1, "{\"type\":\"attachment\",\"attachments\":[{\"name\":\"a\"}],\"reply_to\":{\"id\":1}}")));
		TestDb.update("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'Chat' AND PARAMETER = 'IS_ENABLED'");
		try {
			assertEquals(4020, code(post("bob", 1, text)));
		} finally {
			TestDb.update("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'Chat' AND PARAMETER = 'IS_ENABLED'");
		}
	}
}
