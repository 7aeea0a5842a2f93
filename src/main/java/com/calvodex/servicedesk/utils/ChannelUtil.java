/*
 * Reads Channel status and ChannelMember rows. Both the active check and the permission check go
 * through one member lookup by channel and user, and answer false when no membership row exists.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Arrays;

/** Channels (Channel) and their members (ChannelMember: active flag, comma-separated permitted actions). */
public class ChannelUtil {

	private static final ChannelUtil INSTANCE = new ChannelUtil();

	public static ChannelUtil getInstance() {
		return INSTANCE;
	}

	/** The channel's status (e.g. Running), or null. */
	public String getChannelStatus(Long channelId) throws Exception {
		return (String) DBUtilities.getInstance().getResultObject("Channel", new Criteria(Column.getColumn("Channel", "CHANNELID"), channelId, QueryConstants.EQUAL), "STATUS");
	}

	/**
	 * True only when a membership row exists and ISACTIVE is true. A null flag counts as inactive.
	 */
	public boolean isActiveChannelUser(Long channelId, Long userId) throws Exception {
		Row member = member(channelId, userId);
		return member != null && Boolean.TRUE.equals(member.getBoolean("ISACTIVE"));
	}

	/** Whether the member may do the action (e.g. post_message) in the channel. */
	public boolean checkIfUserPermittedForAction(Long channelId, Long userId, String action) throws Exception {
		Row member = member(channelId, userId);
		// PERMISSIONS is split on commas and compared exactly. With "post_message,read" the action
		// "read" matches, but an entry stored with a space, " read", would not.
		return member != null && member.getString("PERMISSIONS") != null && Arrays.asList(member.getString("PERMISSIONS").split(",")).contains(action);
	}

	/**
	 * Shared by both checks. If several rows match, only the one getRow returns is used.
	 */
	private static Row member(Long channelId, Long userId) throws Exception {
		return DataAccess.get("ChannelMember", new Criteria(Column.getColumn("ChannelMember", "CHANNELID"), channelId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ChannelMember", "USERID"), userId, QueryConstants.EQUAL))).getRow("ChannelMember");
	}
}
