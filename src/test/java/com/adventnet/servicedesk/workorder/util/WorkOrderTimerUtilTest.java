/*
 * Checks the SLA, OLA, hold, escalation and working-day rules of WorkOrderTimerUtil against seeded
 * sites, SLAs and requests. Each instant is built from a local wall time with at or ist, so an
 * expected value reads like the calendar. The OLA test runs olaCheck twice against the same
 * request. The second call sees the row and state written by the first, so the order of calls
 * within that test matters.
 */
package com.adventnet.servicedesk.workorder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.Test;

/**
 * SLA and OLA timers on the seed data: Chennai (site 1) works 9:00-18:00 with a 13:00-14:00 break, Monday to Saturday
 * but not the 2nd and 4th Saturdays, and not on its holiday Monday 10 March 2025; London (site 2) is 24x7. SLA 1 gives
 * 4 working hours, its OLA gives Hardware 3. Request 1 came on Friday 7 March 16:00, request 2 on Wednesday 5 March
 * 10:00 and was on hold from 12:00 to Thursday 10:00.
 */
public class WorkOrderTimerUtilTest {

	/**
	 * One shared instance, used by every test.
	 */
	private static final WorkOrderTimerUtil TIMER = WorkOrderTimerUtil.getInstance();
	/**
	 * One hour in milliseconds, the unit that all the timer results use.
	 */
	private static final long HOUR = 3600000L;
	private static final Long CHENNAI = 1L, LONDON = 2L;
	/**
	 * These are computed at class load from ist, which is a static method, so they are ready
	 * before any test runs.
	 */
	private static final long FRIDAY_4PM = ist("2025-03-07T16:00"), WEDNESDAY_10AM = ist("2025-03-05T10:00");

	private static long at(String localTime, String zone) {
		// ZoneId applies that zone's offset for the date. London on 8 March 2025 is still on
		// UTC+0, so there is no daylight shift here.
		return LocalDateTime.parse(localTime).atZone(ZoneId.of(zone)).toInstant().toEpochMilli();
	}

	private static long ist(String localTime) {
		return at(localTime, "Asia/Kolkata");
	}

	/**
	 * Uses noon of the date in IST, so the instant stays well inside that calendar day whatever
	 * the check reads.
	 */
	private static GregorianCalendar day(String date) {
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("Asia/Kolkata"));
		calendar.setTimeInMillis(ist(date + "T12:00"));
		return calendar;
	}

	private static Criteria is(String table, String column, Object value) {
		// Builds a single column = value criteria for DataAccessUtil lookups.
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	@Test
	public void fridayAfternoonRequestIsDueAfterWeekendAndHoliday() throws Exception {
		// 2 h on Friday; Saturday 8 March is a 2nd Saturday, Sunday is off, Monday a holiday: 2 h more on Tuesday.
		long due = TIMER.getDueByTime(1L, FRIDAY_4PM, CHENNAI, 1L, "SLA", null, false);
		assertEquals(ist("2025-03-11T11:00"), due);
		// The span from creation to the due time counts back to exactly the 4 working hours.
		assertEquals(4 * HOUR, TIMER.getTimeSpentOnReq(FRIDAY_4PM, due, 1L, CHENNAI, 1L));
		// The first-response target ends at 17:00, one working hour after creation, still on
		// Friday.
		assertEquals(ist("2025-03-07T17:00"), TIMER.getDueByTime(1L, FRIDAY_4PM, CHENNAI, 1L, "FR_SLA", null, false));
		// An unknown SLA id gives -1 rather than a time.
		assertEquals(-1, TIMER.getDueByTime(99L, FRIDAY_4PM, CHENNAI, 1L, "SLA", null, false));
	}

	@Test
	public void onHoldTimeOverNightMovesTheDueTime() throws Exception {
		// Wednesday 12:00-13:00 and 14:00-18:00, Thursday 9:00-10:00.
		assertEquals(6 * HOUR, TIMER.getTotalOnHoldTime(2L, TimeZone.getTimeZone("Asia/Kolkata"), CHENNAI, false));
		// Request 2 works 10:00 to 12:00 (2 h) and then goes on hold until Thursday 10:00. The
		// remaining 2 h run to Thursday 12:00.
		assertEquals(ist("2025-03-06T12:00"), TIMER.getDueByTime(1L, WEDNESDAY_10AM, CHENNAI, 2L, "SLA", null, false));
	}

	@Test
	public void timeSpentLeavesOutOnHoldTime() throws Exception {
		long thursdayNoon = ist("2025-03-06T12:00");
		// Working time from Wednesday 10:00 to 13:00 (3 h), 14:00 to 18:00 (4 h) and Thursday 9:00
		// to 12:00 (3 h) is 10 h. Less the 6 h on hold, that leaves 4 h.
		assertEquals(4 * HOUR, TIMER.getTimeSpentOnReq(WEDNESDAY_10AM, thursdayNoon, 2L, CHENNAI, 1L));
		// Passing false keeps the on-hold hours in, giving the full 10 h.
		assertEquals(10 * HOUR, TIMER.getTimeSpentOnReq(WEDNESDAY_10AM, thursdayNoon, 2L, CHENNAI, 1L, false));
		// More time on hold than spent gives 0.
		assertEquals(0, TIMER.getTimeSpentOnReq(WEDNESDAY_10AM, ist("2025-03-05T11:00"), 2L, CHENNAI, 1L));
	}

	@Test
	public void unpickedRequestEscalatesAfterOneWorkingDayAndHalfAnHour() throws Exception {
		DataObject escalation = DataAccessUtil.getInstance().get("QueueEscalation", is("QueueEscalation", "QUEUEID", 1L));
		// 8.5 h: 2 h on Friday, then Tuesday 9:00-13:00 and 14:00-16:30.
		assertEquals(ist("2025-03-11T16:30"), TIMER.getUnpickNotificationTime(escalation, FRIDAY_4PM, CHENNAI));
		DataObject none = DataAccessUtil.getInstance().get("QueueEscalation", is("QueueEscalation", "QUEUEID", 2L));
		// Queue 2 has no escalation rows, and the result is 0.
		assertEquals(0, TIMER.getUnpickNotificationTime(none, FRIDAY_4PM, CHENNAI));
	}

	@Test
	public void slaEscalationCountsWorkingOrWholeDays() throws Exception {
		HashMap<String, Long> escalate = new HashMap<>();
		escalate.put("escAfterDays", 1L);
		escalate.put("escAfterHrs", 0L);
		escalate.put("escAfterMins", 0L);
		long due = ist("2025-03-07T17:00");
		// Counting working days, one day after Friday 17:00 skips Saturday 8, Sunday and the
		// Monday holiday, and lands on Tuesday 17:00.
		assertEquals(ist("2025-03-11T17:00"), TIMER.getSLAEscalationNotificationTime(escalate, due, CHENNAI, false));
		// With the three extra flags set, a whole calendar day is counted instead, which lands on
		// Saturday 17:00.
		assertEquals(ist("2025-03-08T17:00"), TIMER.getSLAEscalationNotificationTime(escalate, due, CHENNAI, true, true, true));
	}

	@Test
	public void workingDaysFollowWeekdaysExcludedWeeksAndHolidays() throws Exception {
		// 8 March is the 2nd Saturday.
		assertFalse(TIMER.isWorkingDay(day("2025-03-08"), CHENNAI, false));
		// 15 March is the 3rd Saturday, so it is worked.
		assertTrue(TIMER.isWorkingDay(day("2025-03-15"), CHENNAI, false));
		assertFalse(TIMER.isWorkingDay(day("2025-03-09"), CHENNAI, false));
		assertFalse(TIMER.isWorkingDay(day("2025-03-10"), CHENNAI, false));
		// With the extra flags, the holiday Monday counts as a working day.
		assertTrue(TIMER.isWorkingDay(day("2025-03-10"), CHENNAI, false, true, false));
		// Without a site the default hours and holidays apply.
		assertTrue(TIMER.isWorkingDay(day("2025-03-10"), null, false));
	}

	@Test
	public void twentyFourSevenSiteWorksThroughTheWeekend() throws Exception {
		assertTrue(TIMER.is24HoursWorking(LONDON));
		assertFalse(TIMER.is24HoursWorking(CHENNAI));
		// SLA 2: 1 day and 2 hours of 24 h days, from Saturday 10:00.
		long created = at("2025-03-08T10:00", "Europe/London");
		// There is no request, so no hold applies. The 26 h from Saturday 10:00 end on Sunday
		// 12:00.
		assertEquals(at("2025-03-09T12:00", "Europe/London"), TIMER.getDueByTime(2L, created, LONDON, null, "SLA", null, false));
	}

	@Test
	public void requestSlaId() throws Exception {
		assertEquals(Long.valueOf(1L), TIMER.getWorkOrderSlaID(1L));
		// A null request id gives null, not an exception.
		assertNull(TIMER.getWorkOrderSlaID(null));
	}

	@Test
	public void groupOverItsOlaIsMarkedViolatedOnce() throws Exception {
		// Hardware worked 10:00-12:00 on Wednesday and from 10:00 after the hold: 3 h were due by Thursday 11:00.
		long thursdayNoon = ist("2025-03-06T12:00");
		// Hardware's 3 h are 2 h on Wednesday and then Thursday 10:00 to 11:00.
		assertEquals(ist("2025-03-06T11:00"), olaCheck(thursdayNoon));
		Row info = DataAccessUtil.getInstance().get("WO_Group_OLA_Info", is("WO_Group_OLA_Info", "WORKORDERID", 2L)).getRow("WO_Group_OLA_Info");
		assertEquals(Boolean.TRUE, info.get("IS_VIOLATED"));
		// At noon the group has worked 2 h on Wednesday and 2 h on Thursday.
		assertEquals(4 * HOUR, info.get("TIMESPENT"));
		// This state is only stored because olaCheck writes woDO after the update.
		assertEquals(2L, DataAccessUtil.getInstance().get("WorkOrderStates", is("WorkOrderStates", "WORKORDERID", 2L)).getFirstValue("WorkOrderStates", "OLA_STATUS"));
		// A later check updates the row and writes no second history entry.
		olaCheck(thursdayNoon + HOUR);
		DataObject history = DataAccessUtil.getInstance().get("WorkOrderHistory", is("WorkOrderHistory", "WORKORDERID", 2L));
		assertEquals(1, history.size("WorkOrderHistory"));
		assertEquals("Hardware", history.getFirstValue("WorkOrderHistory", "DESCRIPTION"));
		assertEquals(5 * HOUR, DataAccessUtil.getInstance().get("WO_Group_OLA_Info", is("WO_Group_OLA_Info", "WORKORDERID", 2L)).getFirstValue("WO_Group_OLA_Info", "TIMESPENT"));
	}

	/** Runs the OLA check of request 2 for Hardware as its caller does, and writes the request. */
	private static long olaCheck(long now) throws Exception {
		// The work order is read with its queue and state rows, which must exist because of the
		// inner joins. updateRequestOLAInfo reads and changes these rows in woDO.
		SelectQuery woQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
		SelectQuery assessQuery = new SelectQueryImpl(Table.getTable("WO_Group_Info"));
		String[] woId = {"WORKORDERID"}, assessmentId = {"ASSESSMENTID"};
		woQuery.addJoin(new Join("WorkOrder", "WorkOrder_Queue", woId, woId, Join.INNER_JOIN));
		woQuery.addJoin(new Join("WorkOrder", "WorkOrderStates", woId, woId, Join.INNER_JOIN));
		assessQuery.addJoin(new Join("WO_Group_Info", "WO_Assessment", assessmentId, assessmentId, Join.INNER_JOIN));
		// Left join, so a group assessment with no hold period is still selected.
		assessQuery.addJoin(new Join("WO_Group_Info", "Hold_Period_Group", assessmentId, assessmentId, Join.LEFT_JOIN));
		for (String table : new String[] {"WorkOrder", "WorkOrder_Queue", "WorkOrderStates"}) {
			woQuery.addSelectColumn(Column.getColumn(table, "*"));
		}
		for (String table : new String[] {"WO_Group_Info", "WO_Assessment", "Hold_Period_Group"}) {
			assessQuery.addSelectColumn(Column.getColumn(table, "*"));
		}
		woQuery.setCriteria(is("WorkOrder", "WORKORDERID", 2L));
		assessQuery.setCriteria(is("WO_Group_Info", "WORKORDERID", 2L));
		DataAccessUtil data = DataAccessUtil.getInstance();
		DataObject woDO = data.get(woQuery);
		DataObject groupInfoDO = data.get("WO_Group_OLA_Info", is("WO_Group_OLA_Info", "WORKORDERID", 2L));
		// Request 2 and its rows, the two 1L ids, the check time, the group's current OLA row and
		// the assessments go in. The due time comes back.
		Long due = TIMER.updateRequestOLAInfo(2L, woDO, 1L, 1L, now, groupInfoDO, data.get(assessQuery), true, null, false);
		// Saves the changes updateRequestOLAInfo made to woDO, including the OLA state, which the
		// assertions read back.
		data.update(woDO);
		return due;
	}
}
