/*
 * Looks up a reminder status id by its name through DBUtilities.getResultObject, behind a shared
 * singleton.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/** Reminders (TaskTable). */
public class ReminderAPIUtil {

	private static final ReminderAPIUtil INSTANCE = new ReminderAPIUtil();

	public static ReminderAPIUtil getInstance() {
		return INSTANCE;
	}

	/** The id of the reminder status of that name (ReminderStatus), or null. */
	public Long getStatusId(String statusName) throws Exception {
		Object id = DBUtilities.getInstance().getResultObject("ReminderStatus", new Criteria(Column.getColumn("ReminderStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL), "STATUSID");
		// Converting through Number turns any numeric column type into a Long; no match gives
		// null.
		return id == null ? null : ((Number) id).longValue();
	}
}
