package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import org.json.JSONObject;

/** Chat settings. */
public class ChatUtil {

	private static final ChatUtil INSTANCE = new ChatUtil();

	public static ChatUtil getInstance() {
		return INSTANCE;
	}

	/** For the mobile app: whether chat is on (GlobalConfig Chat/IS_ENABLED) and whether this user, a technician, can take chats. */
	public JSONObject getChatConfigJsonForMobileApp(Long userId, String userType) throws Exception {
		boolean enabled = "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ENABLED", "Chat"));
		return new JSONObject().put("is_chat_enabled", enabled).put("can_take_chats", enabled && "Technician".equals(userType));
	}
}
