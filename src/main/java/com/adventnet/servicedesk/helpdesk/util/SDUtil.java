/*
 * Small help-desk helpers. One builds a site's holidays as calendars from HolidayDefinition. One
 * reads whether the technician scheduler is on from GlobalConfigUtil. One looks a map key up by
 * its value.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * getHolidays is static and the rest are instance methods reached through getInstance.
 */
public class SDUtil {

	/** The site's holidays (HolidayDefinition; site -1 holds the default list), one calendar on each date. */
	public static ArrayList getHolidays(Long siteId) throws Exception {
		ArrayList<GregorianCalendar> holidays = new ArrayList<>();
		DataObject holidayDO = DataAccessUtil.getInstance().get("HolidayDefinition", new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
		for (Iterator<Row> it = holidayDO.getRows("HolidayDefinition"); it.hasNext();) {
			// HOLIDAYDATE's text must be ISO yyyy-MM-dd, or LocalDate.parse throws and no list is
			// returned.
			LocalDate date = LocalDate.parse(it.next().get("HOLIDAYDATE").toString());
			// GregorianCalendar counts months from zero. The third month of a year (value 3)
			// becomes month 2, and the calendar's time is midnight.
			holidays.add(new GregorianCalendar(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth()));
		}
		return holidays;
	}

	private static final SDUtil INSTANCE = new SDUtil();

	public static SDUtil getInstance() {
		return INSTANCE;
	}

	/** Whether the technician scheduler is switched on (GlobalConfig "Modules", parameter "Scheduler"). */
	public boolean isSchedulerEnabled() throws Exception {
		// Only the exact text "true" turns it on; "TRUE" or null counts as off.
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("Scheduler", "Modules"));
	}

	/** The first key of the map whose value equals the value, or null. */
	public Object getKeyForValue(java.util.Map map, Object value) {
		// A linear scan in keySet order; for a HashMap with duplicate values, which key is
		// returned is not fixed.
		for (Object key : map.keySet()) {
			// Objects.equals lets a null value match a key mapped to null.
			if (java.util.Objects.equals(map.get(key), value)) {
				return key;
			}
		}
		return null;
	}
}
