/*
 * Turns a training job's schedule into a CalendarScheduler entry whose user object carries the job
 * id. Both public entry points feed into schedule, which builds the scheduler Properties. The
 * calendar form takes an explicit date and time, while the periodic form starts at the current
 * moment and repeats.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.setup.util.CalendarScheduler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.json.JSONObject;

/** Schedules the run of a training job: a run of the schedule's template with the job id (JOB_ID). */
public class TrainingScheduler {

	/** One run on {date: "dd-MM-yyyy", hour, minutes}. */
	public static void handleCalendarScheduling(Long jobId, JSONObject scheduleJson, String scheduleName) throws Exception {
		// The type defaults to Once. Date, hour and minutes are required, since org.json's
		// getString and getInt throw when a key is missing.
		schedule(jobId, scheduleName, scheduleJson.optString("type", "Once"), scheduleJson.getString("date"), scheduleJson.getInt("hour"), scheduleJson.getInt("minutes"), null);
	}

	/** Runs from now on, every scheduleJson "days" days (1 when not given). */
	public static void handlePeriodicScheduling(Long jobId, JSONObject scheduleJson) throws Exception {
		Calendar now = Calendar.getInstance();
		// Starts at the current date and time. repeatSeconds is days times 86400, so days 2 gives
		// 172800.
		schedule(jobId, "AITrainingSchedule", "Periodic", new SimpleDateFormat("dd-MM-yyyy").format(now.getTime()), now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE), scheduleJson.optLong("days", 1) * 86400);
	}

	private static void schedule(Long jobId, String scheduleName, String type, String date, int hour, int minutes, Long repeatSeconds) {
		Properties prop = new Properties();
		prop.put("workflowName", scheduleName);
		prop.put("scheduleName", scheduleName);
		prop.put("scheduleType", type);
		prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hour, minutes));
		prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(date));
		prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(date));
		prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(date));
		prop.put("userObject", new JSONObject().put("JOB_ID", jobId).toString());
		if (repeatSeconds != null) {
			prop.put("repeatSeconds", repeatSeconds);
		}
		new CalendarScheduler().addSchedule(prop);
	}
}
