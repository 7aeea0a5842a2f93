/*
 * Turns a time of day and a dash-separated day text into the values addSchedule needs, then stores
 * one Task_Input row that points at a TaskEngine_Task template by its id. The helpers are static
 * and keep no state, and addSchedule reads everything from the Properties it is given.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Properties;

/** Runs of task templates at a date and time: Task_Input rows of the TaskEngine_Task template. */
public class CalendarScheduler {

	/** The time of day in seconds; a minute past 59 (or an hour past 23) runs on into the next hour (or day). */
	public static Object getConvertedTime(int hour, int minute) {
		// For example, hour 9 and minute 30 give 34200; the result is a Long, which addSchedule
		// accepts as timeOfDay because it reads that key through Number.
		return hour * 3600L + minute * 60L;
	}

	/**
	 * Takes the first dash-separated field, while the month and year helpers below take the second
	 * and third; a text with too few fields throws ArrayIndexOutOfBoundsException.
	 */
	public static Object getDayOfDate(String ddMMyyyy) {
		return Integer.valueOf(ddMMyyyy.split("-")[0]);
	}

	public static Object getMonthOfDate(String ddMMyyyy) {
		return Integer.valueOf(ddMMyyyy.split("-")[1]);
	}

	public static Object getYearOfDate(String ddMMyyyy) {
		return Integer.valueOf(ddMMyyyy.split("-")[2]);
	}

	/**
	 * Adds a run of the template named workflowName (scheduleName names it in logs) on the day
	 * (dateOfMonth, monthOfYear, yearOfDecade) at timeOfDay seconds, local time; scheduleType "Once"
	 * runs once, otherwise every repeatSeconds. userObject (JSON text) is handed to the task.
	 */
	public void addSchedule(Properties prop) {
		try {
			String template = prop.getProperty("workflowName");
			Object taskId = DBUtilities.getInstance().getResultObject("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), template, QueryConstants.EQUAL), "TASK_ID");
			if (taskId == null) {
				throw new IllegalArgumentException("No task template " + template);
			}
			// yearOfDecade, monthOfYear and dateOfMonth must be Integer values, which is what the
			// day helpers return; an impossible day throws DateTimeException, and the catch below
			// wraps it.
			LocalDate day = LocalDate.of((Integer) prop.get("yearOfDecade"), (Integer) prop.get("monthOfYear"), (Integer) prop.get("dateOfMonth"));
			Row row = new Row("Task_Input");
			row.set("TASK_ID", taskId);
			// Local midnight of that day in the system default zone, in epoch milliseconds, plus
			// timeOfDay seconds times 1000; a timeOfDay of 34200 adds 34,200,000 ms.
			row.set("SCHEDULE_TIME", day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + ((Number) prop.get("timeOfDay")).longValue() * 1000);
			row.set("REPEAT_SECONDS", "Once".equals(prop.getProperty("scheduleType")) ? null : prop.get("repeatSeconds"));
			row.set("ADMIN_STATUS", 3);
			row.set("USER_OBJECT", prop.getProperty("userObject"));
			DataObject dataObject = DataAccess.constructDataObject();
			dataObject.addRow(row);
			DataAccess.add(dataObject);
		} catch (Exception e) {
			// Every failure, the IllegalArgumentException for a missing template included, leaves
			// as an IllegalStateException named after scheduleName, with the cause kept.
			throw new IllegalStateException("Cannot add the schedule " + prop.getProperty("scheduleName"), e);
		}
	}
}
