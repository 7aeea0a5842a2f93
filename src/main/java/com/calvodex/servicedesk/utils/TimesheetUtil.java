/*
 * Reads and writes timesheet settings and timesheet rows through one shared instance. Settings go
 * to global configuration as text and are turned back into JSON arrays, booleans or strings on
 * reading, so what a caller stores comes back in a shape decided by its text. Row work loads a
 * Timesheet by id, changes its status, approver or total, and writes it back. Notifications go out
 * only when a user is given.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Timesheets (Timesheet rows) and their settings, kept in GlobalConfig category "Timesheet" (lists as JSON text). */
public class TimesheetUtil {

	private static final String CATEGORY = "Timesheet";
	private static final TimesheetUtil INSTANCE = new TimesheetUtil();

	public static TimesheetUtil getInstance() {
		return INSTANCE;
	}

	/** Stores every setting of the first input and returns the settings as they now stand. */
	public JSONObject updateTimesheetConfigs(JSONArray inputData) throws Exception {
		JSONObject input = inputData.getJSONObject(0);
		for (String name : input.keySet()) {
			// Every value is stored as its text: true becomes "true" and [1,2] becomes "[1,2]".
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(name, CATEGORY, input.get(name).toString());
		}
		return getTimesheetConfiguration();
	}

	public JSONObject getTimesheetConfiguration() throws Exception {
		JSONObject configs = new JSONObject();
		GlobalConfigUtil.getInstance().getGlobalConfigValues(CATEGORY).forEach((name, value) ->
				configs.put(name, value.startsWith("[") ? new JSONArray(value) : "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value));
		return configs;
	}

	/** Timesheet.STATUSID values. */
	public static final Long UNSUBMITTED = 1L, SUBMITTED = 2L, APPROVED = 3L, REJECTED = 4L, RECALLED = 5L;
	/**
	 * Maps action names to statuses; no action leads back to UNSUBMITTED.
	 */
	private static final Map<String, Long> STATUS_OF_ACTION = Map.of("Submitted", SUBMITTED, "Approved", APPROVED, "Rejected", REJECTED, "Recalled", RECALLED);

	/** The Timesheet row of the id (empty when there is none). */
	public DataObject getTimeSheetDO(Long timesheetId) throws Exception {
		return DataAccess.get("Timesheet", idCriteria(timesheetId));
	}

	public Long getTimesheetStatus(Long timesheetId) throws Exception {
		return getTimeSheetDO(timesheetId).getRow("Timesheet").getLong("STATUSID");
	}

	public void updateApprover(Long timesheetId, Long approverId) throws Exception {
		UpdateQuery query = new UpdateQueryImpl("Timesheet");
		// This is an UPDATE by id, so the row is not loaded first and an unknown id changes
		// nothing.
		query.setUpdateColumn("APPROVERID", approverId);
		query.setCriteria(idCriteria(timesheetId));
		DataAccess.update(query);
	}

	public String getTimesheetConfigValue(String name) throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, CATEGORY);
	}

	/** Sets the timesheet's TOTALTIME to the time of its technician's worklogs started within its period. */
	public void recalculateTimesheet(Long timesheetId) throws Exception {
		DataObject timesheet = getTimeSheetDO(timesheetId);
		Row row = timesheet.getRow("Timesheet");
		long total = 0;
		// Only worklogs owned by the timesheet's technician, with a STARTTIME between its
		// STARTDATE and ENDDATE, count.
		Iterator<Row> logs = DataAccess.get("WorkLog", new Criteria(Column.getColumn("WorkLog", "OWNERID"), row.get("TECHNICIANID"), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("WorkLog", "STARTTIME"), new Object[] { row.get("STARTDATE"), row.get("ENDDATE") }, QueryConstants.BETWEEN))).getRows("WorkLog");
		while (logs.hasNext()) {
			Object spent = logs.next().get("TIMESPENT");
			// A null TIMESPENT counts as 0, so logs of 30, 45 and null give 75.
			total += spent == null ? 0 : ((Number) spent).longValue();
		}
		// The total replaces the old value, so running this again over the same logs gives the
		// same result.
		row.set("TOTALTIME", total);
		DataAccess.update(timesheet);
	}

	/** Sets the status the action (Submitted, Approved, Rejected, Recalled) leads to, with the comment of a rejection. */
	public void updateTimeSheetStatus(DataObject timesheet, String action, String comment) throws Exception {
		Row row = timesheet.getRow("Timesheet");
		row.set("STATUSID", STATUS_OF_ACTION.get(action));
		// The comment is written for any action when it is not null; a null comment keeps the
		// stored one.
		if (comment != null) {
			row.set("REJECTCOMMENTS", comment);
		}
		DataAccess.update(timesheet);
	}

	/** Notifies the user (when there is one) of the timesheet's action. */
	public void notifyUser(Long timesheetId, Long userId, String notifyType) throws Exception {
		if (userId != null) {
			// The message text is the type followed by the id, for example "Approved: timesheet
			// 12".
			NotificationUtil.getInstance().addNotification(userId, notifyType, "timesheet", timesheetId, notifyType + ": timesheet " + timesheetId);
		}
	}

	private static Criteria idCriteria(Long timesheetId) {
		return new Criteria(Column.getColumn("Timesheet", "TIMESHEETID"), timesheetId, QueryConstants.EQUAL);
	}
}
