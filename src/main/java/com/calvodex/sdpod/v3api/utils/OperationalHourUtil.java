/*
 * Turns a site's OperationalHours rows into data per weekday, then into millisecond windows for
 * one day. getOperData reads the rows, falling back to site -1. getDayOperationalHoursInMs picks
 * the calendar's weekday from that data and converts its minutes with atMinute, and
 * returnSiteCommonDetailsInMs chains the two or uses the whole day. DAY_NAMES, filled once in the
 * static block, is the shared key between Calendar weekdays and DAYNAME values. Results are raw
 * HashMaps keyed by strings, so callers and these methods must use the same key names.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * A site's operational hours (table OperationalHours, minutes from midnight per weekday) and the working window of
 * a day in milliseconds.
 */
public class OperationalHourUtil {

	private static final OperationalHourUtil INSTANCE = new OperationalHourUtil();
	/**
	 * Calendar.DAY_OF_WEEK value to weekday name; Calendar.SUNDAY is 1, so this maps 1 to Sunday
	 * through 7 to Saturday. getDayVsCalendarDayMap returns this map itself, not a copy.
	 */
	private static final Map<Integer, String> DAY_NAMES = new HashMap<>();

	static {
		String[] names = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
		for (int i = 0; i < names.length; i++) {
			DAY_NAMES.put(Calendar.SUNDAY + i, names[i]);
		}
	}

	public static OperationalHourUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Weekday name to that day's map: ISWORKING, EXCLUDE_WEEKS (JSON array text or null) and the minutes STARTTIME,
	 * ENDTIME, BREAKSTARTTIME, BREAKENDTIME (break ones null when there is no break). A weekday that is not worked
	 * carries the hours of the site's first worked weekday, for SLAs that count weekends.
	 */
	public static HashMap getOperData(Long siteId) throws Exception {
		// Reads the site's rows; when the site has none, the rows of site -1 are read instead.
		DataObject hoursDO = DataAccessUtil.getInstance().get("OperationalHours", new Criteria(Column.getColumn("OperationalHours", "SITEID"), siteId, QueryConstants.EQUAL));
		if (!hoursDO.containsTable("OperationalHours")) {
			hoursDO = DataAccessUtil.getInstance().get("OperationalHours", new Criteria(Column.getColumn("OperationalHours", "SITEID"), -1L, QueryConstants.EQUAL));
		}
		HashMap<String, HashMap<String, Object>> operData = new HashMap<>();
		// Ends as the map of the first worked day in Monday-to-Sunday order. Later worked days do
		// not replace it, and its minutes fill the days that are not worked.
		HashMap<String, Object> common = null;
		// Loops over Calendar values 2 to 8 so that Monday comes first; (day - 1) % 7 + 1 maps 8
		// back to 1, Sunday.
		for (int day = Calendar.MONDAY; day < Calendar.MONDAY + 7; day++) {
			String name = DAY_NAMES.get((day - 1) % 7 + 1);
			Row row = hoursDO.getRow("OperationalHours", new Criteria(Column.getColumn("OperationalHours", "DAYNAME"), name, QueryConstants.EQUAL));
			HashMap<String, Object> dayData = new HashMap<>();
			// A weekday without a row is marked not worked.
			dayData.put("ISWORKING", row != null);
			if (row != null) {
				for (String col : new String[] {"STARTTIME", "ENDTIME", "BREAKSTARTTIME", "BREAKENDTIME", "EXCLUDE_WEEKS"}) {
					dayData.put(col, row.get(col));
				}
				common = common == null ? dayData : common;
			}
			operData.put(name, dayData);
		}
		// A second pass, run once common is known, since a non-working Monday may need a later
		// day's hours. EXCLUDE_WEEKS is not copied, so filled days carry no excluded weeks. When
		// no day is worked, non-working days hold only ISWORKING false.
		for (HashMap<String, Object> dayData : operData.values()) {
			if (!(Boolean) dayData.get("ISWORKING") && common != null) {
				for (String col : new String[] {"STARTTIME", "ENDTIME", "BREAKSTARTTIME", "BREAKENDTIME"}) {
					dayData.put(col, common.get(col));
				}
			}
		}
		return operData;
	}

	/** Calendar.DAY_OF_WEEK to the weekday names of getOperData. */
	public Map getDayVsCalendarDayMap() {
		return DAY_NAMES;
	}

	/** False when the date's week of the month (its weekday's occurrence, 1 to 5) is among the excluded weeks. */
	public boolean isWorkingWeek(JSONArray excludeWeeks, GregorianCalendar calendar) {
		// DAY_OF_WEEK_IN_MONTH counts the weekday's occurrences: days 1 to 7 are the first, 8 to
		// 14 the second. Example: excludeWeeks [2, 4] and a date on the month's second Tuesday
		// give false; an empty array always gives true.
		int week = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
		for (int i = 0; i < excludeWeeks.length(); i++) {
			if (excludeWeeks.getInt(i) == week) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The window of the calendar's day: Calendar (a copy), dayStartTime, dayClosureTime, dayOperationalTime (without
	 * the break), breakStartTime, breakEndTime (ms), is24X7, isBreakAvailable.
	 */
	public HashMap getDayOperationalHoursInMs(HashMap operData, GregorianCalendar calendar) {
		// The weekday's map must hold STARTTIME and ENDTIME, as getOperData gives for worked days,
		// or for any day when some day is worked; a null unboxed into atMinute throws.
		Map dayData = (Map) operData.get(DAY_NAMES.get(calendar.get(Calendar.DAY_OF_WEEK)));
		Integer start = (Integer) dayData.get("STARTTIME"), end = (Integer) dayData.get("ENDTIME");
		Integer breakStart = (Integer) dayData.get("BREAKSTARTTIME"), breakEnd = (Integer) dayData.get("BREAKENDTIME");
		HashMap details = new HashMap();
		// A clone is stored, so later changes to the caller's calendar do not move it.
		details.put("Calendar", calendar.clone());
		details.put("dayStartTime", atMinute(calendar, start));
		details.put("dayClosureTime", atMinute(calendar, end));
		long breakTime = 0;
		// A break counts only when both ends are set and it ends after it starts; otherwise no
		// break keys are put and nothing is subtracted.
		boolean isBreakAvailable = breakStart != null && breakEnd != null && breakEnd > breakStart;
		if (isBreakAvailable) {
			details.put("breakStartTime", atMinute(calendar, breakStart));
			details.put("breakEndTime", atMinute(calendar, breakEnd));
			breakTime = atMinute(calendar, breakEnd) - atMinute(calendar, breakStart);
		}
		// Example: 540 to 1080 with a break from 780 to 840 gives 9 hours minus 1 hour, 28,800,000
		// ms, on a day with no clock shift.
		details.put("dayOperationalTime", atMinute(calendar, end) - atMinute(calendar, start) - breakTime);
		details.put("isBreakAvailable", isBreakAvailable);
		// Needs exactly 0 to 1440; 1440 becomes the next midnight, because atMinute sets hour 24
		// and the lenient calendar rolls it over.
		details.put("is24X7", start == 0 && end == 1440 && !isBreakAvailable);
		return details;
	}

	/** The calendar's whole day as the window, as for a 24x7 SLA. */
	public HashMap populate24x7DetailsInMap(GregorianCalendar calendar) {
		HashMap details = new HashMap();
		details.put("Calendar", calendar.clone());
		details.put("dayStartTime", atMinute(calendar, 0));
		details.put("dayClosureTime", atMinute(calendar, 1440));
		// On a day with a clock shift this is 23 or 25 hours, since both ends are real instants.
		details.put("dayOperationalTime", atMinute(calendar, 1440) - atMinute(calendar, 0));
		details.put("isBreakAvailable", false);
		details.put("is24X7", true);
		return details;
	}

	/** The window of the day of time in the site's hours (or the whole day when overRideOH). */
	public HashMap returnSiteCommonDetailsInMs(Object unused, Long siteId, Long time, TimeZone timeZone, Boolean overRideOH) throws Exception {
		// The first argument is not read. overRideOH is unboxed, so it must not be null; the time
		// zone decides which day and which midnight are used.
		GregorianCalendar calendar = new GregorianCalendar(timeZone);
		calendar.setTimeInMillis(time);
		return overRideOH ? populate24x7DetailsInMap(calendar) : getDayOperationalHoursInMs(getOperData(siteId), calendar);
	}

	/** Whether the time lies in the break (ends included). */
	public boolean isTimeFallsInBreakHrs(long time, Long breakStartTime, Long breakEndTime) {
		// Both break ends are unboxed and must not be null; the window map's isBreakAvailable
		// tells whether they were put.
		return time >= breakStartTime && time <= breakEndTime;
	}

	/** A site is 24x7 when it works every day from 0:00 to 24:00 without a break or excluded weeks. */
	public boolean checkIs24X7Site(Object unused, Long siteId) throws Exception {
		// Reads through getOperData, so a site with no rows is judged by the hours of site -1. Any
		// non-working day, other start or end, a set break start or excluded weeks gives false.
		for (Iterator it = getOperData(siteId).values().iterator(); it.hasNext();) {
			Map dayData = (Map) it.next();
			if (!(Boolean) dayData.get("ISWORKING") || (Integer) dayData.get("STARTTIME") != 0 || (Integer) dayData.get("ENDTIME") != 1440 || dayData.get("BREAKSTARTTIME") != null || dayData.get("EXCLUDE_WEEKS") != null) {
				return false;
			}
		}
		return true;
	}

	/** The instant of the minute of the calendar's day, in its time zone (1440 is the next midnight). */
	private static long atMinute(GregorianCalendar calendar, int minute) {
		// Works on a clone so the caller's calendar keeps its time. Example: minute 570 sets
		// 9:30:00.000, and 1440 sets hour 24, which rolls to the next midnight.
		GregorianCalendar at = (GregorianCalendar) calendar.clone();
		at.set(Calendar.HOUR_OF_DAY, minute / 60);
		at.set(Calendar.MINUTE, minute % 60);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		return at.getTimeInMillis();
	}
}
