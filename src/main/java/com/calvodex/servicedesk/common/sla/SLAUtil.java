/*
 * Works out SLA due times within a site's working hours and keeps OLA rows in line when a support
 * group is renamed or removed. findTime walks forward day by day in the site's time zone, spending
 * the remaining duration on each working day's open stretches until none is left. The two OLA
 * methods share one criteria builder, which limits rows to the SLAs of a site when one is given.
 */
package com.calvodex.servicedesk.common.sla;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SLAUtil {

	private static final SLAUtil INSTANCE = new SLAUtil();
	/** Days searched for working time before giving up (a site with no working day). */
	private static final int MAX_DAYS = 3660;

	public static SLAUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The instant when deltaMs of working time has passed since start, counted in the site's working days and hours
	 * (less breaks) as WorkOrderTimerUtil.getWorkingHoursDeltaTime counts them; overRideOH counts whole days,
	 * overRideHolidays and overRideWeekends count holidays and days off as working days.
	 */
	public long findTime(long start, long deltaMs, Long siteId, boolean overRideOH, boolean overRideHolidays, boolean overRideWeekends) throws Exception {
		WorkOrderTimerUtil timerUtil = WorkOrderTimerUtil.getInstance();
		TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
		HashMap operData = OperationalHourUtil.getOperData(siteId);
		// The calendar runs in the site's time zone, so the midnights it moves to below are local
		// midnights.
		GregorianCalendar day = (GregorianCalendar) Calendar.getInstance(timeZone, Locale.US);
		day.setTimeInMillis(start);
		// from is where counting starts on the current day: the start instant on the first day and
		// local midnight on each later day.
		long from = start, remaining = deltaMs;
		for (int i = 0; i < MAX_DAYS; i++) {
			if (timerUtil.isWorkingDay(day, siteId, overRideOH, overRideHolidays, overRideWeekends)) {
				// The day's opening, closing and break instants are taken for the day that
				// contains from.
				HashMap details = timerUtil.getDayOperationalDetails(timeZone, from, overRideOH, siteId, operData);
				long dayStart = (Long) details.get("dayStartTime"), dayEnd = (Long) details.get("dayClosureTime");
				// With a break and no whole-day override the day has two stretches, opening to
				// break start and break end to closing; otherwise it has one.
				long[] stretches = (Boolean) details.get("isBreakAvailable") && !overRideOH
						? new long[] {dayStart, (Long) details.get("breakStartTime"), (Long) details.get("breakEndTime"), dayEnd}
						: new long[] {dayStart, dayEnd};
				for (int s = 0; s < stretches.length; s += 2) {
					// Time before from is not counted, so a start inside a stretch uses only the
					// rest of it.
					long stretchStart = Math.max(stretches[s], from);
					if (stretchStart < stretches[s + 1]) {
						// Example: hours 9:00–18:00 with a 13:00–14:00 break, start 12:00, three
						// hours: the first stretch gives one hour, leaving two, and the second
						// stretch ends the count at 16:00.
						if (remaining <= stretches[s + 1] - stretchStart) {
							// A zero delta returns the first open instant at or after start, e.g.
							// 9:00 for a start at 7:00.
							return stretchStart + remaining;
						}
						remaining -= stretches[s + 1] - stretchStart;
					}
				}
			}
			// Non-working days, and days whose stretches are already past, end here and move on to
			// the next midnight.
			day.add(Calendar.DAY_OF_MONTH, 1);
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			from = day.getTimeInMillis();
		}
		// Reached only when MAX_DAYS days pass without enough working time.
		throw new IllegalStateException("No working time within " + MAX_DAYS + " days for site " + siteId);
	}

	/** Renames the support group in the OLAs that name it (OLADefinition.GROUPNAME), of the SLAs of the site (null: of any site). */
	public void renameOLAName(String oldName, String newName, Long siteId) throws Exception {
		UpdateQuery query = new UpdateQueryImpl("OLADefinition");
		query.setUpdateColumn("GROUPNAME", newName);
		query.setCriteria(olaCriteria(oldName, siteId));
		DataAccess.update(query);
	}

	/** Removes the OLAs of the support group, of the SLAs of the site (null: of any site). */
	public void deleteFromOLA(String groupName, Long siteId) throws Exception {
		DataAccess.delete(olaCriteria(groupName, siteId));
	}

	private static Criteria olaCriteria(String groupName, Long siteId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("OLADefinition", "GROUPNAME"), groupName, QueryConstants.EQUAL);
		// Without a site, every OLA that names the group matches.
		if (siteId == null) {
			return criteria;
		}
		List<Object> slaIds = new ArrayList<>();
		// The site's SLA ids are read first, and the OLA rows are limited to them.
		DataAccess.get("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteId, QueryConstants.EQUAL)).get("SLADefinition", "SLAID").forEachRemaining(slaIds::add);
		return criteria.and(new Criteria(Column.getColumn("OLADefinition", "SLAID"), slaIds, QueryConstants.IN));
	}
}
