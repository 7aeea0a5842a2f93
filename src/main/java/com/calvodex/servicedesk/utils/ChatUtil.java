/*
 * Reads chat settings from GlobalConfig category Chat, reads chat records, and keeps chat
 * membership in step with support groups. Per-chat getters share one lookup by CHATID and return
 * null when the chat is missing. Permission checks let the creator through first, then split the
 * member's comma-separated permissions. The text helpers resolve user names from AaaUser for
 * action messages and @[id] mentions.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat settings (GlobalConfig category Chat: IS_ENABLED, REQUESTER_CHAT, TECHNICIAN_CHAT,
 * DISABLED_USERGROUPS), chats (Chat: type, channel or other entity, status), their members
 * (ChatMember: comma-separated permitted actions) and messages (ChatMessage).
 */
public class ChatUtil {

	private static final ChatUtil INSTANCE = new ChatUtil();

	public static ChatUtil getInstance() {
		return INSTANCE;
	}

	/** For the mobile app: whether chat is on (GlobalConfig Chat/IS_ENABLED) and whether this user, a technician, can take chats. */
	public JSONObject getChatConfigJsonForMobileApp(Long userId, String userType) throws Exception {
		// Only the exact value "true" turns chat on. can_take_chats also needs userType to equal
		// "Technician" exactly.
		boolean enabled = "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ENABLED", "Chat"));
		return new JSONObject().put("is_chat_enabled", enabled).put("can_take_chats", enabled && "Technician".equals(userType));
	}

	/**
	 * Matches "@[" then digits then "]"; group 1 is the user id.
	 */
	private static final Pattern MENTION = Pattern.compile("@\\[(\\d+)\\]");

	private static Row chat(Long chatId) throws Exception {
		return DataAccess.get("Chat", new Criteria(Column.getColumn("Chat", "CHATID"), chatId, QueryConstants.EQUAL)).getRow("Chat");
	}

	/**
	 * Shared by the three setting getters. An unset parameter or any value other than "true"
	 * counts as off.
	 */
	private static boolean setting(String parameter) throws Exception {
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "Chat"));
	}

	/** The chat's type (requester_chat, tech_req_chat, channel...), or null. */
	public String getChatEntityType(Long chatId) throws Exception {
		Row chat = chat(chatId);
		return chat == null ? null : chat.getString("CHATTYPE");
	}

	public boolean isChatExists(Long chatId) throws Exception {
		return chat(chatId) != null;
	}

	/** The record the chat belongs to (the channel of a channel chat), or null. */
	public Long getChatEntityId(Long chatId) throws Exception {
		Row chat = chat(chatId);
		return chat == null ? null : chat.getLong("ENTITYID");
	}

	public String getChatStatus(Long chatId) throws Exception {
		Row chat = chat(chatId);
		return chat == null ? null : chat.getString("STATUS");
	}

	/** Whether the user started the chat, or is a member of it allowed the action (e.g. new_message). */
	public boolean checkIsUserPermitted(Long chatId, Long userId, String action) throws Exception {
		Row chat = chat(chatId);
		// The creator is allowed every action without a member row. A null userId skips this check
		// and goes to the member lookup.
		if (chat != null && userId != null && userId.equals(chat.getLong("CREATEDBY"))) {
			return true;
		}
		Object permissions = DBUtilities.getInstance().getResultObject("ChatMember", new Criteria(Column.getColumn("ChatMember", "CHATID"), chatId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ChatMember", "USERID"), userId, QueryConstants.EQUAL)), "PERMISSIONS");
		// Exact match after splitting PERMISSIONS on commas, as in ChannelUtil.
		return permissions != null && Arrays.asList(permissions.toString().split(",")).contains(action);
	}

	public boolean getIsSDPChatEnabled() throws Exception {
		return setting("IS_ENABLED");
	}

	public boolean isRequesterChatEnabled() throws Exception {
		return setting("REQUESTER_CHAT");
	}

	public boolean isTechnicianChatEnabled() throws Exception {
		return setting("TECHNICIAN_CHAT");
	}

	/** False when the user is in a user group listed in DISABLED_USERGROUPS (comma-separated ids). */
	public boolean isChatEnabledForUserGroup(Long userId) throws Exception {
		// Each group id the user belongs to is compared as text with the comma-separated entries,
		// so "12,15" disables group 15.
		String disabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLED_USERGROUPS", "Chat", "");
		// A user in no group is never disabled here.
		Iterator<Row> groups = DataAccess.get("UserGroupMembers", new Criteria(Column.getColumn("UserGroupMembers", "USERID"), userId, QueryConstants.EQUAL)).getRows("UserGroupMembers");
		while (groups.hasNext()) {
			if (Arrays.asList(disabled.split(",")).contains(groups.next().get("USERGROUPID").toString())) {
				return false;
			}
		}
		return true;
	}

	/** The type of the message (text, note, attachment, action), or null when there is no such message. */
	public String getChatMessageType(Long messageId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("ChatMessage", new Criteria(Column.getColumn("ChatMessage", "MESSAGEID"), messageId, QueryConstants.EQUAL), "MSGTYPE");
	}

	/** The text of an action message {"action": name, "user": {"id"}}: message sdp.chat.action.<name> in the user's language, with the acting user's name. */
	public String getActionMessage(Long userId, JSONObject actions) throws Exception {
		JSONObject user = actions.optJSONObject("user");
		// With no "user" object the name is empty. A "user" object without "id" makes getLong
		// throw, and so does a missing "action" below.
		String name = user == null ? "" : userName(user.getLong("id"));
		// The key is built from the action: "join" reads sdp.chat.action.join from the user's
		// bundle. MessageFormat fills placeholder {0} with the acting user's name.
		return MessageFormat.format(new SDResourceBundle(userId).getString("sdp.chat.action." + actions.getString("action")), name);
	}

	/** The users mentioned in the text as @[user id], each once: [{id, name}]. */
	public JSONArray getMentionedUserDetails(String text) throws Exception {
		// LinkedHashSet keeps first-mention order and drops repeats, so "@[5] hi @[7] @[5]" yields
		// ids 5 and 7.
		Set<Long> ids = new LinkedHashSet<>();
		// Null text is read as no mentions, giving an empty array.
		for (Matcher m = MENTION.matcher(text == null ? "" : text); m.find();) {
			// A digit run too long for a long makes Long.valueOf throw NumberFormatException.
			ids.add(Long.valueOf(m.group(1)));
		}
		JSONArray mentions = new JSONArray();
		for (Long id : ids) {
			String name = userName(id);
			// Ids with no AaaUser row are left out of the result.
			if (name != null) {
				mentions.put(new JSONObject().put("id", id).put("name", name));
			}
		}
		return mentions;
	}

	/**
	 * Null when the user does not exist. Otherwise missing name parts are empty and the result is
	 * trimmed.
	 */
	private static String userName(Long userId) throws Exception {
		Row user = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)).getRow("AaaUser");
		return user == null ? null : ((user.getString("FIRST_NAME") == null ? "" : user.getString("FIRST_NAME")) + " "
				+ (user.getString("LAST_NAME") == null ? "" : user.getString("LAST_NAME"))).trim();
	}

	/** The chat of the record (e.g. a support group's "support_group_chat"), or null. */
	private static Row entityChat(Long entityId, String chatType) throws Exception {
		return DataAccess.get("Chat", new Criteria(Column.getColumn("Chat", "ENTITYID"), entityId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Chat", "CHATTYPE"), chatType, QueryConstants.EQUAL))).getRow("Chat");
	}

	/**
	 * Keeps the members of the support group's chat in step with its technicians (id to name, before
	 * and after): those no longer in the group leave it, new ones join it. byUserId made the change.
	 */
	public void updateUsersForGroupChat(Long groupId, Long byUserId, Hashtable oldIdToName, Hashtable newIdToName) throws Exception {
		// A group without a chat is left alone.
		Row chat = entityChat(groupId, "support_group_chat");
		if (chat == null) {
			return;
		}
		Criteria ofChat = new Criteria(Column.getColumn("ChatMember", "CHATID"), chat.get("CHATID"), QueryConstants.EQUAL);
		DataObject members = DataAccess.get("ChatMember", ofChat);
		// Keys are matched with equals, so old and new tables must use the same id type; a Long 5
		// and an Integer 5 are different keys.
		for (Object id : oldIdToName.keySet()) {
			Row member = members.getRow("ChatMember", new Criteria(Column.getColumn("ChatMember", "USERID"), id, QueryConstants.EQUAL));
			if (!newIdToName.containsKey(id) && member != null) {
				members.deleteRow(member);
			}
		}
		// Only users without a member row are added, each allowed just new_message. Existing
		// members keep their current permissions.
		for (Object id : newIdToName.keySet()) {
			if (members.getRow("ChatMember", new Criteria(Column.getColumn("ChatMember", "USERID"), id, QueryConstants.EQUAL)) == null) {
				Row member = new Row("ChatMember");
				member.set("CHATID", chat.get("CHATID"));
				member.set("USERID", id);
				member.set("PERMISSIONS", "new_message");
				members.addRow(member);
			}
		}
		// Removals and additions are both made on the fetched DataObject and written in this one
		// update call.
		DataAccess.update(members);
	}

	/** Deletes the record's chat of that type with its members and messages. */
	public void deleteChatEntity(Long entityId, String chatType, Long userId) throws Exception {
		Row chat = entityChat(entityId, chatType);
		if (chat != null) {
			// Rows referring to the chat, messages and then members, are deleted before the Chat
			// row itself.
			for (String table : new String[] { "ChatMessage", "ChatMember", "Chat" }) {
				DataAccess.delete(new Criteria(Column.getColumn(table, "CHATID"), chat.get("CHATID"), QueryConstants.EQUAL));
			}
		}
	}
}
