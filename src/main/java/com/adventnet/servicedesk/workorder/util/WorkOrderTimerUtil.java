/*
 * Computes service-desk timing values in milliseconds: escalation notification times, SLA and OLA
 * due-by times, time spent on a request, on-hold time and working time between two instants on a
 * site's operational calendar. SLA or OLA settings come from getSLADetails, which caches them per
 * key. getSLADeltaTime turns them into an allowance, with days counted as 24 hours or as
 * operational days. getTotalOnHoldTime adds on-hold working time, and SLAUtil.findTime projects
 * the result from a start instant. Working time comes from getWorkingHoursDeltaTime, which walks
 * day by day using isWorkingDay and per-day hours from getDayOperationalDetails. The class is a
 * lazily created singleton whose instance also serves as the lock for filling the SLA details
 * cache.
 */
package com.adventnet.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.utils.WOAssessmentUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Holds no per-call state; every method works from its arguments, the site's operational data and
 * the persistence layer, so one shared instance can serve all callers.
 */
public class WorkOrderTimerUtil
{

    /**
     * Created on first use by getInstance and never reset, so every caller shares this one object
     * and its monitor.
     */
    private static WorkOrderTimerUtil wotUtil = null;
    private static Logger logger = Logger.getLogger(com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil.class.getName());

    /**
     * Private so that instances can only be obtained through getInstance.
     */
    private WorkOrderTimerUtil()
    {
    }

    /**
     * Synchronized so that two threads calling this at the same time for the first time cannot
     * both see null and build separate instances.
     */
    public static synchronized WorkOrderTimerUtil getInstance()
    {
        if (wotUtil == null)
        {
            wotUtil = new WorkOrderTimerUtil();
        }
        return wotUtil;
    }

    /**
     * The method calculates the time to be assigned for a given group to pick
     * the request. This is done by checking the table QueueEscalation. If the
     * time exists, then the time is returned in milliseconds
     *
     * @param DataObject
     *            The object that has details of escalation set for a group
     * @param Long
     *            Time in milliseconds for request creation
     * @param Long
     *            siteID of the portal setup for the day creation
     * @return long The time is returned in milliseconds
     */
    public long getUnpickNotificationTime(DataObject escalateDO, Long longCreatedTime, Long siteId) throws Exception
    {
        // Returns 0 when the escalation DataObject is empty or the configured delay adds up to
        // zero, so callers read 0 as "no unpick deadline".
        logger.log(Level.FINE, "in getUnpickNotificationTime for group ");
        long unpickedDueTime = 0;

        if (!escalateDO.isEmpty())
        {

            long unpickByDelta = 0, operTime = 0;
            // Only the first QueueEscalation row is read; any further rows in the DataObject are
            // ignored.
            Row queueRow = escalateDO.getFirstRow("QueueEscalation");
            Long dueByDays = (Long) queueRow.get("ESCAFTERDAYS");
            Long dueByHours = (Long) queueRow.get("ESCAFTERHOURS");
            Long dueByMinutes = (Long) queueRow.get("ESCAFTERMINUTES");
            HashMap operationalDetails = null;
            TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
            // The FALSE flag asks for the site's real operational day rather than a 24-hour one,
            // since the unpick delay is measured in working time.
            operationalDetails = OperationalHourUtil.getInstance().returnSiteCommonDetailsInMs(null, siteId, longCreatedTime, timeZone, Boolean.FALSE);
            // Days are counted as operational days, not calendar days: 2 days with a 9-hour
            // operational day give 2 × 32,400,000 = 64,800,000 ms.
            operTime = dueByDays * (Long) operationalDetails.get("dayOperationalTime");
            // Hours and minutes are added as plain durations; seconds are summed as int, then
            // widened by 1000L. Example: 1 day, 2 h, 30 min with an 8-hour day gives 28,800,000 +
            // 9,000,000 = 37,800,000 ms.
            unpickByDelta = operTime + (dueByHours.intValue() * 60 * 60 + dueByMinutes.intValue() * 60) * 1000L;

            if (unpickByDelta != 0)
            {
                // findTime moves forward from creation by this many working milliseconds; all
                // three override flags are FALSE, so operational hours, holidays and weekends all
                // shape the result.
                unpickedDueTime = SLAUtil.getInstance().findTime(longCreatedTime, unpickByDelta, siteId, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
            }
        }
        return unpickedDueTime;
    }

    /**
     * The method calculates the time for escalation notification set for a SLA.
     * If the time exists, then the time is returned in milliseconds
     *
     * @param HashMap
     *            has the details of the days, hours and minutes to be escalated
     * @param Long
     *            Due by Time of the sla
     * @param Long
     *            siteID of the portal under which the sla is created
     * @param boolean
     *            to determine the calendar option of the sla(24*7 or In site
     *            calendar)
     * @return long The escDueTime is returned in milliseconds
     */
    public long getSLAEscalationNotificationTime(HashMap escalateHashMap, Long longDueByTime, Long siteId, boolean isOverRideOH) throws Exception
    {
        // Keeps holiday and weekend overrides off, so only isOverRideOH decides whether the
        // escalation runs on a 24-hour or an operational calendar.
        return getSLAEscalationNotificationTime(escalateHashMap, longDueByTime, siteId, isOverRideOH, false, false);
    }

    /**
     * The method calculates the time for escalation notification set for a SLA.
     * If the time exists, then the time is returned in milliseconds
     *
     * @param HashMap
     *            has the details of the days, hours and minutes to be escalated
     * @param Long
     *            Due by Time of the sla
     * @param Long
     *            siteID of the portal under which the sla is created
     * @param boolean
     *            to determine the calendar option of the sla(24*7 or In site
     *            calendar)
     * @return long The escDueTime is returned in milliseconds
     */
    public long getSLAEscalationNotificationTime(HashMap escalateHashMap, Long longDueByTime, Long siteId, boolean isOverRideOH, boolean overRideHoliday, boolean overRideWeekend) throws Exception
    {
        logger.log(Level.FINE, "in getSLAEscalationNotificationTime.. ");
        // Stays 0 when the map is empty or the configured delay is zero; callers get 0 instead of
        // an escalation time.
        long escDueTime = 0;
        if (!escalateHashMap.isEmpty())
        {
            long escDelta = 0, operTime = 0;
            Long escByDays,
             escByHours,
             escByMinutes;
            // The map must carry Long values under these three keys; the casts fail on any other
            // type.
            escByDays = (Long) escalateHashMap.get("escAfterDays");
            escByHours = (Long) escalateHashMap.get("escAfterHrs");
            escByMinutes = (Long) escalateHashMap.get("escAfterMins");
            HashMap operationalDetails = null;
            TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
            // Operational details are taken for the day of the due-by time, since escalation is
            // counted from that moment rather than from creation.
            operationalDetails = OperationalHourUtil.getInstance().returnSiteCommonDetailsInMs(null, siteId, longDueByTime, timeZone, isOverRideOH);
            if (isOverRideOH)
            {
                logger.log(Level.FINE, " inside getSLAEscalationNotificationTime {0}", isOverRideOH);
                // With the operational-hours override, a day is a full 24 hours: 1 day and 2 hours
                // gives (86,400 + 7,200) × 1000 = 93,600,000 ms.
                escDelta = (escByDays.intValue() * 24 * 60 * 60 + escByHours.intValue() * 60 * 60 + escByMinutes.intValue() * 60) * 1000L;
                logger.log(Level.FINE, " inside getSLAEscalationNotificationTime escDelta {0}", escDelta);
            }
            else
            {
                logger.log(Level.FINE, " escalation else part OperationalDetails HashMaP: {0} escByDays {1} ", new Object[]
                {
                    operationalDetails, escByDays
                });
                // Without the override, each day counts as one operational day of that site, so 1
                // day on a 9-hour site adds 32,400,000 ms.
                operTime = escByDays * (Long) operationalDetails.get("dayOperationalTime");
                logger.log(Level.FINE, "operTime:{0} escByHours:{1} escByMinutes:{2}", new Object[]
                {
                    operTime, escByHours, escByMinutes
                });
                escDelta = operTime + (escByHours.intValue() * 60 * 60 + escByMinutes.intValue() * 60) * 1000L;
                logger.log(Level.FINE, "escDelta: {0}", escDelta);
            }
            if (escDelta != 0)
            {
                logger.log(Level.FINE, " operationalDetails : {0} , dueByTime-in-dateformat {1}, siteID {2} , escDelta: {3}", new Object[]
                {
                    operationalDetails, new Date(longDueByTime), siteId, escDelta
                });
                // The delta is applied to the due-by time and the three overrides are passed on,
                // so escalation follows the same calendar rules as the SLA itself.
                escDueTime = SLAUtil.getInstance().findTime(longDueByTime, escDelta, siteId, isOverRideOH, overRideHoliday, overRideWeekend);
                logger.log(Level.FINE, " escDueTime in Date format {0}", new Date(escDueTime));
            }
        }
        return escDueTime;
    }

    /**
     * This method calculates the SLA Due By Time for the given parameters
     */
    public long getDueByTime(Long slaID, Long longCreatedTime, Long siteId, Long woID, String slaType, DataObject slaDO, boolean isCatalogTemplate) throws Exception
    {
        logger.log(Level.FINE, "Inside getDueByTime for SLA ID: {0}", new Object[]
        {
            slaID
        });
        long createdTime = longCreatedTime;
        // -1 marks "no due time" and is returned when the SLA is not found, when neither first
        // response is enabled nor the type is "SLA", or when the SLA allowance is zero.
        long dueByTime = -1;
        long dueByDelta = 0;
        boolean isOverRideOH = false;
        boolean isOverRideHolidays = false;
        boolean isOverRideWeekends = false;
        boolean is_fr_enabled = false;

        // slaType picks which due-by columns fill DAYS, HOURS and MINUTES (plain SLA, first
        // response or OLA); slaDO may be null, in which case getSLADetails loads it.
        HashMap slaDetails = getSLADetails(slaID, siteId, slaType, slaDO, isCatalogTemplate);
        if (slaDetails != null)
        {
            // These four flags come from the SLA row; the OVERRIDE flags later tell findTime which
            // calendar rules to skip.
            isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
            isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
            isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
            is_fr_enabled = (Boolean) slaDetails.get("IS_FR_ENABLED");
        }
        else
        {
            logger.log(Level.FINE, "SLAID :{0} do not exists under the given siteID {1} called from getDueByTime()", new Object[]
            {
                slaID, siteId
            });
        }
        // Due time is only computed for a found SLA, for the "SLA" type or when the SLA has
        // first response enabled; otherwise -1 is returned.
        if (slaDetails != null && (is_fr_enabled || "SLA".equals(slaType)))
        {
            TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
            // The operational day at creation time supplies the day length used to turn SLA days
            // into milliseconds.
            HashMap operationalDetails = OperationalHourUtil.getInstance().returnSiteCommonDetailsInMs(null, siteId, createdTime, timeZone, isOverRideOH);
            dueByDelta = getSLADeltaTime(slaDetails, operationalDetails);
            if (dueByDelta != 0)
            {
                // Hold time is added to the allowance so the deadline moves out by the working
                // time spent on hold: an 8-hour SLA with 2 hours on hold is projected as 10
                // working hours from creation.
                dueByDelta = dueByDelta + getTotalOnHoldTime(woID, timeZone, siteId, isOverRideOH, isOverRideHolidays, isOverRideWeekends);
                // The deadline is found by walking forward from the creation time over the SLA's
                // calendar, honouring only the rules not overridden.
                dueByTime = SLAUtil.getInstance().findTime(createdTime, dueByDelta, siteId, isOverRideOH, isOverRideHolidays, isOverRideWeekends);
                logger.log(Level.FINE, "DueByTime from WorkOrderTimerUtil : {0}", dueByTime);
            }
        }
        return dueByTime;
    }

    public long getTimeSpentOnReq(long createdTime, long completedTime, Long woID, Long siteId, Long slaID) throws Exception
    {
        // Defaults to subtracting on-hold time from the time spent.
        return getTimeSpentOnReq(createdTime, completedTime, woID, siteId, slaID, true);
    }

    public long getTimeSpentOnReq(long createdTime, long completedTime, Long woID, Long siteId, Long slaID, Boolean includeOnHold) throws Exception
    {

        boolean overRideOH = false;
        boolean isOverRideHolidays = false;
        boolean isOverRideWeekends = false;

        // Whether the request is a service request decides, inside getSLADetails, where the SLA
        // DataObject is loaded from.
        boolean isCatalogTemplate = HdServiceDeskUtil.getInstance().isServiceRequest(woID);

        // With no SLA all override flags stay false, so the time is measured on the full site
        // calendar with holidays and weekends excluded.
        if (slaID != null)
        {

            // Always asks for the plain "SLA" type, so the cached entry is shared with
            // getDueByTime calls of that type for the same SLA.
            HashMap slaDetails = getSLADetails(slaID, siteId, "SLA", null, isCatalogTemplate);
            if (slaDetails != null)
            {
                overRideOH = (Boolean) slaDetails.get("IS24HourSLA");
                isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
                isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
            }
            else
            {
                logger.log(Level.FINE, "SLAID :{0} do not exists under the given siteID {1} called from getTimeSpentOnReq()", new Object[]
                {
                    slaID, siteId
                });
            }
        }

        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
        // Working time between creation and completion on the SLA's calendar, before hold time is
        // taken out.
        Long timeSpent = getOperationalHours(createdTime, completedTime, siteId, overRideOH, isOverRideHolidays, isOverRideWeekends);

        if (includeOnHold)
        {
            // Hold periods are measured on the same calendar as the span, so the subtraction
            // compares like with like: 5 h worked minus 1.5 h on hold gives 3.5 h.
            long onHoldTime = getTotalOnHoldTime(woID, timeZone, siteId, overRideOH, isOverRideHolidays, isOverRideWeekends);
            timeSpent = timeSpent - onHoldTime;
            // A negative result, where holds add up to more than the span, is written to the error
            // log and reported as 0 rather than as a negative duration.
            if (timeSpent < 0)
            {
                ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", "Negative timespent present for this request:" + woID, "");
                return 0;
            }
        }

        return timeSpent;
    }

    public Long getOperationalHours(Long createdTime, Long completedTime, Long siteId, Boolean overRideOH, Boolean isOverRideHolidays, Boolean isOverRideWeekends) throws Exception
    {

        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
        // Only the first day's operational details are prepared here; getWorkingHoursDeltaTime
        // fetches each later day's hours by itself.
        HashMap operationalDetails = getDayOperationalDetails(timeZone, createdTime, overRideOH, siteId);
        long totalWorkingTime = getWorkingHoursDeltaTime(createdTime, completedTime, siteId, operationalDetails, isOverRideHolidays, isOverRideWeekends, overRideOH);
        return totalWorkingTime;

    }

    /**
     * Calculates the total on holding time of work order from which work order
     * got put on hold to current time based on calendar in between start and
     * current time of workorder
     */
    public long getTotalOnHoldTime(Long requestId, TimeZone timeZone, Long siteId, Boolean overRideOH) throws Exception
    {
        // Delegates with holiday and weekend overrides turned off.
        return getTotalOnHoldTime(requestId, timeZone, siteId, overRideOH, false, false);
    }

    /**
     * Calculates the total on holding time of work order from which work order
     * got put on hold to current time based on calendar in between start and
     * current time of workorder
     */
    public long getTotalOnHoldTime(Long requestId, TimeZone timeZone, Long siteId, Boolean overRideOH, boolean overRideHolidays, boolean overRideWeekends) throws Exception
    {
        // A startTime of 0 disables the time-window filter and a null endTime leaves open holds
        // measured up to the current clock.
        return getTotalOnHoldTime(requestId, timeZone, siteId, overRideOH, overRideHolidays, overRideWeekends, 0L, null);
    }

    public long getTotalOnHoldTime(Long requestId, TimeZone timeZone, Long siteId, Boolean overRideOH, boolean overRideHolidays, boolean overRideWeekends, Long startTime, Long endTime) throws Exception
    {
        // Stays 0 for a null request id or when the request has no matching hold rows.
        long timeInOnHold = 0;
        if (requestId != null)
        {
            // Selects all hold periods of the request; the window below narrows them only when a
            // positive startTime is given.
            Criteria holdCriteria = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), requestId, QueryConstants.EQUAL);
            // The window keeps holds that began at or after startTime and, if endTime is set,
            // before endTime; endTime alone adds no query filter but still clips each hold's end
            // below.
            if (startTime != null && startTime > 0)
            {
                holdCriteria = holdCriteria.and(new Criteria(Column.getColumn("RequestOnHold", "STARTTIME"), startTime, QueryConstants.GREATER_EQUAL));
                if (endTime != null)
                {
                    holdCriteria = holdCriteria.and(new Criteria(Column.getColumn("RequestOnHold", "STARTTIME"), endTime, QueryConstants.LESS_THAN));
                }
            }
            DataObject reqHoldDO = ResourcesUtil.getInstance().get("RequestOnHold", holdCriteria);
            // No RequestOnHold table in the result means no hold rows, so 0 is returned.
            if (reqHoldDO.containsTable("RequestOnHold"))
            {
                Iterator it = reqHoldDO.getRows("RequestOnHold");
                HashMap operationalDetails = null;
                while (it.hasNext())
                {
                    Row row = (Row) it.next();
                    Long start = (Long) row.get("STARTTIME");
                    Long end = (Long) row.get("ENDTIME");

                    // Each hold is measured with the operational details of the day on which that
                    // hold began.
                    operationalDetails = getDayOperationalDetails(timeZone, start, overRideOH, siteId);

                    // When a window end is given, holds that ran past it or are still open
                    // (ENDTIME 0) are cut off at endTime.
                    if (endTime != null)
                    {
                        if (end > endTime || end == 0)
                        {
                            end = endTime;
                        }
                    }
                    // A closed hold counts only the working time between its start and end, not
                    // the wall-clock gap.
                    if (end > start)
                    {
                        timeInOnHold += getWorkingHoursDeltaTime(start, end, siteId, operationalDetails, overRideHolidays, overRideWeekends, overRideOH);
                    }
                    else if (end == 0)
                    {
                        // An ENDTIME of 0 means the hold is still running; it is measured up to
                        // now, which happens only when no endTime was supplied. Rows with a
                        // nonzero end at or before their start add nothing.
                        timeInOnHold += getWorkingHoursDeltaTime(start, System.currentTimeMillis(), siteId, operationalDetails, overRideHolidays, overRideWeekends, overRideOH);
                    }
                }
            }
        }
        return timeInOnHold;
    }

    /**
     * Calculates the total working hours delta for a given time period; this
     * period may span over multiple days.
     */
    public long getWorkingHoursDeltaTime(long startTime, long endTime, Long siteId, HashMap operationalDetails) throws Exception
    {
        // Delegates with all three overrides off, so breaks, holidays and weekends all reduce the
        // result.
        return getWorkingHoursDeltaTime(startTime, endTime, siteId, operationalDetails, false, false, false);
    }

    /**
     * Calculates the total working hours delta for a given time period; this
     * period may span over multiple days.
     */
    public long getWorkingHoursDeltaTime(long startTime, long endTime, Long siteId, HashMap operationalDetails, boolean overRideHolidays, boolean overRideWeekends, boolean overRideOH) throws Exception
    {
        // Example: site hours 9:00–18:00 with a 13:00–14:00 break, start Monday 16:00 and end
        // Tuesday 11:00. Monday adds 18:00 − 16:00 = 2 h, the loop then adds Tuesday 9:00–11:00 =
        // 2 h, total 4 h.
        long deltaTime = 0;
        // If the start day is not a working day these stay 0, so the loop below begins counting
        // from the following day.
        Long dayStartTime = 0L, dayClosureTime = 0L, dayOperationalTime = 0L, breakStartTime = 0L, breakEndTime = 0L;
        Boolean is24X7 = false, isBreakAvailable = false;

        // The calendar in operationalDetails is cloned so that stepping through days here does not
        // move the caller's shared calendar.
        GregorianCalendar dayCalendar = (GregorianCalendar) ((GregorianCalendar) operationalDetails.get("Calendar")).clone();
        dayCalendar.setTimeInMillis(startTime);

        OperationalHourUtil opHrUtil = OperationalHourUtil.getInstance();
        // The site's full operational data is loaded once and reused for each later day's lookup
        // inside the loop.
        HashMap completeOperationalDetails = OperationalHourUtil.getOperData(siteId);

        if (isWorkingDay(dayCalendar, siteId, is24X7, overRideHolidays, overRideWeekends))
        {
            // These are absolute instants on the start day (opening, closing and break bounds),
            // which is why they are compared directly with startTime and endTime.
            dayStartTime = (Long) operationalDetails.get("dayStartTime");
            dayClosureTime = (Long) operationalDetails.get("dayClosureTime");
            dayOperationalTime = (Long) operationalDetails.get("dayOperationalTime");
            breakStartTime = (Long) operationalDetails.get("breakStartTime");
            breakEndTime = (Long) operationalDetails.get("breakEndTime");

            is24X7 = (Boolean) operationalDetails.get("is24X7");
            isBreakAvailable = (Boolean) operationalDetails.get("isBreakAvailable");

            // Excludes periods lying outside the day's hours (e.g. a start at 11.59 pm and an end at 12.30 am)
            if ((startTime < dayClosureTime) && (endTime > dayStartTime))
            {
                // The first day splits into four cases: the span covers the whole day, starts
                // before opening and ends inside, lies wholly inside, or starts inside and runs
                // past closing.
                if ((startTime <= dayStartTime) && (endTime >= dayClosureTime))
                {
                    // A span covering the whole day counts the day's stored operational time, with
                    // no break arithmetic here.
                    deltaTime = dayOperationalTime;
                }
                else if ((startTime <= dayStartTime) && (endTime < dayClosureTime))
                {
                    // Breaks are subtracted only when the day has one and operational hours are
                    // not overridden.
                    if (isBreakAvailable && (!overRideOH))
                    {
                        // Ending inside the break counts only up to the break start: opening 9:00,
                        // break 13:00–14:00, end 13:30 gives 4 h.
                        if (opHrUtil.isTimeFallsInBreakHrs(endTime, breakStartTime, breakEndTime))
                        {
                            deltaTime = breakStartTime - dayStartTime;
                        }
                        else if (endTime >= breakEndTime)
                        {
                            // Ending after the break drops the whole break: 9:00 to 16:00 with a
                            // one-hour break gives 7 h − 1 h = 6 h.
                            deltaTime = endTime - dayStartTime - (breakEndTime - breakStartTime);
                        }
                        else
                        {
                            deltaTime = endTime - dayStartTime;
                        }
                    }
                    else
                    {
                        deltaTime = endTime - dayStartTime;
                    }
                }
                else if ((startTime >= dayStartTime) && (endTime <= dayClosureTime))
                {
                    if (isBreakAvailable && (!overRideOH))
                    {
                        // Start and end both inside the break means no working time was spent.
                        if (opHrUtil.isTimeFallsInBreakHrs(startTime, breakStartTime, breakEndTime) && opHrUtil.isTimeFallsInBreakHrs(endTime, breakStartTime, breakEndTime))
                        {
                            deltaTime = 0;
                        }
                        else if (opHrUtil.isTimeFallsInBreakHrs(startTime, breakStartTime, breakEndTime))
                        {
                            // Starting inside the break counts from the break's end, since the
                            // time before it is not working time.
                            deltaTime = endTime - breakEndTime;
                        }
                        else if (opHrUtil.isTimeFallsInBreakHrs(endTime, breakStartTime, breakEndTime))
                        {
                            // Ending inside the break counts only up to the break start.
                            deltaTime = breakStartTime - startTime;
                        }
                        else if ((startTime < breakStartTime) && (endTime >= breakEndTime))
                        {
                            // A span enclosing the whole break loses its length: 10:00 to 15:00
                            // with a 13:00–14:00 break gives 5 h − 1 h = 4 h.
                            deltaTime = endTime - startTime - (breakEndTime - breakStartTime);
                        }
                        else
                        {
                            deltaTime = endTime - startTime;
                        }
                    }
                    else
                    {
                        deltaTime = endTime - startTime;
                    }
                }
                else if ((startTime >= dayStartTime) && (endTime >= dayClosureTime))
                {
                    if (isBreakAvailable && (!overRideOH))
                    {
                        if (opHrUtil.isTimeFallsInBreakHrs(startTime, breakStartTime, breakEndTime))
                        {
                            // Starting inside the break and running past closing counts from break
                            // end to closing.
                            deltaTime = dayClosureTime - breakEndTime;
                        }
                        else if (startTime < breakStartTime)
                        {
                            // Starting before the break and running past closing drops the break:
                            // 11:00 to an 18:00 close with a one-hour break gives 6 h.
                            deltaTime = dayClosureTime - startTime - (breakEndTime - breakStartTime);
                        }
                        else
                        {
                            deltaTime = dayClosureTime - startTime;
                        }
                    }
                    else
                    {
                        deltaTime = dayClosureTime - startTime;
                    }
                }
            }
            else
            {
                // A span lying wholly before opening or after closing on the start day, such as
                // 23:59 to 00:30, adds nothing here.
                deltaTime = 0;
            }
        }

        // A separate clone is used for logging so that dayCalendar keeps its position for the day
        // walk below.
        GregorianCalendar logCalendar = (GregorianCalendar) (((GregorianCalendar) operationalDetails.get("Calendar")).clone());
        logCalendar.setTimeInMillis(startTime);
        logger.log(Level.FINE, "startTime---->{0}", logCalendar);

        logCalendar.setTimeInMillis(endTime);
        logger.log(Level.FINE, "endtime---->{0}", logCalendar);
        // Each pass steps one day forward; the loop ends only once a working day closes at or
        // after endTime, and non-working days leave dayClosureTime unchanged, so they add nothing
        // and are passed over.
        while (endTime > dayClosureTime)
        {
            // The first step is from startTime's day; later steps are from the previous working
            // day's opening time.
            dayCalendar.add(Calendar.DAY_OF_MONTH, 1);
            logger.log(Level.FINE, "next day---->{0}", dayCalendar);
            if (isWorkingDay(dayCalendar, siteId, is24X7, overRideHolidays, overRideWeekends))
            {
                // Each day's own hours are looked up in the site's time zone, so days with
                // different opening hours or breaks are measured correctly.
                HashMap daySpecificDetails = getDayOperationalDetails(ServiceDeskUtil.getInstance().getTimeZone(siteId), dayCalendar.getTimeInMillis(), overRideOH, siteId, completeOperationalDetails);
                dayStartTime = (Long) daySpecificDetails.get("dayStartTime");
                logCalendar.setTimeInMillis(dayStartTime);
                logger.log(Level.FINE, "day starttime---->{0}", logCalendar);

                dayClosureTime = (Long) daySpecificDetails.get("dayClosureTime");
                logCalendar.setTimeInMillis(dayClosureTime);
                logger.log(Level.FINE, "day closure time---->{0}", logCalendar);

                dayOperationalTime = (Long) daySpecificDetails.get("dayOperationalTime");

                // Break bounds are refreshed only for days with a break; stale values from an
                // earlier day are left in place but read only when isBreakAvailable is true.
                isBreakAvailable = (Boolean) daySpecificDetails.get("isBreakAvailable");
                if (isBreakAvailable)
                {
                    breakStartTime = (Long) daySpecificDetails.get("breakStartTime");
                    logCalendar.setTimeInMillis(breakStartTime);
                    logger.log(Level.FINE, "day break Start time---->{0}", logCalendar);

                    breakEndTime = (Long) daySpecificDetails.get("breakEndTime");
                    logCalendar.setTimeInMillis(breakEndTime);
                    logger.log(Level.FINE, "day break End time---->{0}", logCalendar);
                }

                // Moves dayCalendar to the opening time of the day just counted, so the next one-day step
                // lands on the following day at its opening time.
                dayCalendar.setTimeInMillis(dayStartTime);

                // An end at or after this day's closing counts the whole operational day and the
                // loop continues.
                if (endTime >= dayClosureTime)
                {
                    deltaTime = deltaTime + dayOperationalTime;
                }
                else if ((endTime >= dayStartTime) && (endTime <= dayClosureTime))
                {
                    if (isBreakAvailable && (!overRideOH))
                    {
                        if (opHrUtil.isTimeFallsInBreakHrs(endTime, breakStartTime, breakEndTime))
                        {
                            // Ending inside the break adds only the time from opening to break
                            // start, for example 4 h for 9:00 to a 13:00 break.
                            deltaTime = deltaTime + breakStartTime - dayStartTime;
                        }
                        else if (endTime >= breakEndTime)
                        {
                            // Ending after the break adds opening-to-end less the break: 9:00 to
                            // 15:00 with a one-hour break adds 5 h.
                            deltaTime = deltaTime + endTime - dayStartTime - (breakEndTime - breakStartTime);
                        }
                        else
                        {
                            deltaTime = deltaTime + endTime - dayStartTime;
                        }
                    }
                    else
                    {
                        deltaTime = deltaTime + endTime - dayStartTime;
                    }
                }
            }
        }
        logger.log(Level.FINE, "deltaTime---->{0}", deltaTime);

        return deltaTime;
    }

    /**
     * This method is to engather the operational details of the specified
     * timeZone (TimeZone)
     */
    public HashMap getDayOperationalDetails(TimeZone timeZone, long createdTime, boolean isOverRideOH, Long siteId) throws Exception
    {
        OperationalHourUtil.getInstance();
        // The full operational data of the site is loaded here, and the five-argument form picks
        // the day that createdTime falls on.
        HashMap operationalDetails = OperationalHourUtil.getOperData(siteId);
        return getDayOperationalDetails(timeZone, createdTime, isOverRideOH, siteId, operationalDetails);
    }

    /**
     * This method is to engather the operational details of the specified
     * timeZone (TimeZone)
     */
    public HashMap getDayOperationalDetails(TimeZone timeZone, long createdTime, boolean isOverRideOH, Long siteId, HashMap operationalDetails) throws Exception
    {
        GregorianCalendar calendar = null;

        // A null time zone falls back to the JVM's default zone, so day boundaries then follow the
        // server clock.
        if (timeZone != null)
        {
            // Locale.US fixes the calendar's week rules (weeks starting on Sunday) regardless of
            // the server's locale.
            calendar = (GregorianCalendar) Calendar.getInstance(timeZone, Locale.US);
        }
        else
        {
            calendar = (GregorianCalendar) Calendar.getInstance(Locale.US);
        }

        calendar.setTimeInMillis(createdTime);
        if (isOverRideOH)
        {
            // With the operational-hours override, the day's details are built from the calendar
            // alone and the site's hours are not used.
            return OperationalHourUtil.getInstance().populate24x7DetailsInMap(calendar);
        }
        else
        {

            // Otherwise the weekday of the calendar selects that day's opening, closing and break
            // times from the site's data.
            return OperationalHourUtil.getInstance().getDayOperationalHoursInMs(operationalDetails, calendar);
        }
    }

    /**
     * This method calculates the time delta accordingly to the SLA defined
     *
     * @param HashMap
     *            that has the details about the given SLA
     * @param HashMap
     *            that has the details about the day operational calendar
     * @return long the SLA duration in milliseconds
     */
    public long getSLADeltaTime(HashMap slaDetails, HashMap operationalDetails) throws Exception
    {
        Long slaSiteID = null,
                dueByDays = new Long(0),
                dueByHours = new Long(0),
                dueByMinutes = new Long(0);
        // Stays 0 for an empty details map, which callers treat as "no deadline".
        long dueByDelta = 0;
        boolean overRideOH = false;

        if (!slaDetails.isEmpty())
        {
            // getSLADetails fills DAYS, HOURS and MINUTES from the SLA, first-response or OLA
            // columns depending on the requested type.
            dueByDays = (Long) slaDetails.get("DAYS");
            dueByHours = (Long) slaDetails.get("HOURS");
            dueByMinutes = (Long) slaDetails.get("MINUTES");
            overRideOH = (Boolean) slaDetails.get("IS24HourSLA");
            logger.log(Level.FINE, " ******************************************************** ");
            logger.log(Level.FINE, " dueByDays {0} **** {1}", new Object[]
            {
                dueByDays, dueByDays * 24L * 60L * 60L
            });
            logger.log(Level.FINE, " dueByHours {0} **** {1}", new Object[]
            {
                dueByHours, dueByHours * 60L * 60L
            });
            logger.log(Level.FINE, " dueByMinutes {0} **** {1}", new Object[]
            {
                dueByMinutes, dueByMinutes * 60L
            });
            if (overRideOH)
            {
                // For a 24-hour SLA a day is 86,400 s: 1 day, 4 h and 30 min give (86,400 + 14,400
                // + 1,800) × 1000 = 102,600,000 ms.
                dueByDelta = (dueByDays * 24L * 60L * 60L) + (dueByHours * 60L * 60L) + (dueByMinutes * 60L);
                dueByDelta = dueByDelta * 1000L;
            }
            else
            {
                Long dayOperationalTime = (Long) operationalDetails.get("dayOperationalTime");
                // Otherwise each day is one operational day: 2 days on an 8-hour site plus 3 h
                // give 57,600,000 + 10,800,000 = 68,400,000 ms.
                long operTime = dueByDays * dayOperationalTime;
                dueByDelta = operTime + (dueByHours * 60L * 60L + dueByMinutes * 60L) * 1000L;
            }
            logger.log(Level.FINE, " dueByDelta Time{0}", dueByDelta);
        }
        return dueByDelta;
    }

    public HashMap getSLADetails(Long slaID, Long siteId, String slaType, DataObject slaDO, boolean isCatalogTemplate) throws Exception
    {
        // Passes a null OLA id, which only matters when slaType is "OLA".
        return getSLADetails(slaID, siteId, slaType, slaDO, isCatalogTemplate, null);
    }

    public HashMap getSLADetails(Long slaID, Long siteId, String slaType, DataObject slaDO, boolean isCatalogTemplate, Long olaId) throws Exception
    {

        // The key combines SLA id and type, so SLA and first-response values of the same SLA are
        // cached separately.
        String key = "SLA_DETAILS_" + slaID + "_" + slaType;
        if ("OLA".equalsIgnoreCase(slaType))
        {

            // OLA entries are keyed by OLA id alone, so the same OLA resolves to one entry
            // whatever SLA is passed.
            key = "OLA_DETAILS_" + olaId;
        }

        // The same two table names go with the key on both the cache read and the cache write.
        List tableNames = new ArrayList();
        tableNames.add("SLADefinition");
        tableNames.add("OLADefinition");

        // The first lookup is done without locking so cache hits do not contend for the monitor.
        HashMap slaDetails = (HashMap) CacheUtil.getFromCache(key, tableNames, false);
        if (slaDetails == null)
        {
            // Locks on the shared instance and checks the cache again, so threads that missed
            // together do not all rebuild and re-add the same entry.
            synchronized (this)
            {
                slaDetails = (HashMap) CacheUtil.getFromCache(key, tableNames, false);
                if (slaDetails != null)
                {
                    return slaDetails;
                }
                else
                {
                    slaDetails = new HashMap();
                    // Without a supplied DataObject, ordinary requests load the site's SLA data
                    // and service requests load the data for this SLA id.
                    if ((slaDO == null))
                    {
                        if (!isCatalogTemplate)
                        {

                            slaDO = WorkOrderUtil.getInstance().getSLADO(siteId);
                        }
                        else
                        {
                            slaDO = WorkOrderUtil.getInstance().getSLADOForServiceTemplate(slaID);
                        }
                    }
                    else if ((slaDO != null))
                    {
                        // For service requests a supplied DataObject is replaced by the
                        // service-template data, so the caller's DataObject only applies to
                        // ordinary requests.
                        if (isCatalogTemplate)
                        {
                            slaDO = WorkOrderUtil.getInstance().getSLADOForServiceTemplate(slaID);
                        }
                    }
                    // An empty DataObject or one without SLADefinition falls through to the final
                    // return null, and nothing is cached.
                    if ((!slaDO.isEmpty()) && slaDO.containsTable("SLADefinition"))
                    {
                        // The matching SLADefinition row is picked by SLAID from the loaded
                        // DataObject.
                        Row slaRow = slaDO.getRow("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaID, QueryConstants.EQUAL));
                        if (slaRow != null)
                        {
                            // The override and first-response flags are copied for every type;
                            // only the due-by columns depend on slaType.
                            slaDetails.put("IS24HourSLA", slaRow.get("OVERRIDEOH"));
                            slaDetails.put("ISHolidayEnableSLA", slaRow.get("OVERRIDEHOLIDAYS"));
                            slaDetails.put("ISWeekendEnableSLA", slaRow.get("OVERRIDEWEEKENDS"));
                            slaDetails.put("IS_FR_ENABLED", slaRow.get("IS_FR_ENABLED"));
                            // A null type is read as "SLA" and takes the main due-by columns.
                            if (slaType == null || slaType.equals("SLA"))
                            {
                                slaDetails.put("DAYS", slaRow.get("DUEBYDAYS"));
                                slaDetails.put("HOURS", slaRow.get("DUEBYHOURS"));
                                slaDetails.put("MINUTES", slaRow.get("DUEBYMINUTES"));
                            }
                            else if (slaType.equals("FR_SLA"))
                            {
                                // First-response SLAs take their days, hours and minutes from the
                                // FR_ columns of the same row.
                                slaDetails.put("DAYS", slaRow.get("FR_DUEBYDAYS"));
                                slaDetails.put("HOURS", slaRow.get("FR_DUEBYHOURS"));
                                slaDetails.put("MINUTES", slaRow.get("FR_DUEBYMINUTES"));
                            }
                            else if ("OLA".equalsIgnoreCase(slaType))
                            {
                                // For OLAs the flags still come from the SLA row while the due-by
                                // amounts come from the OLADefinition row; a missing OLA row
                                // returns null without caching.
                                Row olaRow = slaDO.getRow("OLADefinition", new Criteria(Column.getColumn("OLADefinition", "OLAID"), olaId, QueryConstants.EQUAL));
                                if (olaRow == null)
                                {
                                    return null;
                                }
                                slaDetails.put("DAYS", olaRow.get("DUEBYDAYS"));
                                slaDetails.put("HOURS", olaRow.get("DUEBYHOURS"));
                                slaDetails.put("MINUTES", olaRow.get("DUEBYMINUTES"));
                            }
                            // The map is cached only when the SLA row was found; any type other
                            // than the three handled ones is cached with the four flags and no
                            // due-by amounts.
                            CacheUtil.addToCache(key, slaDetails, tableNames);
                            return slaDetails;
                        }
                        else
                        {
                            return null;
                        }
                    }
                }
            }
        }
        else
        {
            // Cache hit: the shared cached map is handed out directly.
            return slaDetails;
        }
        return null;
    }

    /**
     * Takes the input Date of the day as GregorianCalendar(Object) and finds if
     * it is a holiday or not for the param siteID
     */
    public boolean isWorkingDay(GregorianCalendar calendar, Long siteId, Boolean is24X7) throws Exception
    {
        // Delegates with holiday and weekend overrides off, so both checks run.
        return isWorkingDay(calendar, siteId, is24X7, false, false);
    }

    public boolean isWorkingDay(GregorianCalendar calendar, Long siteId, boolean is24x7, boolean overRideHolidays, boolean overRideWeekends) throws Exception
    {
        // Starts as working; the weekday check and the holiday check can each clear it.
        boolean isWorkingDay = true;

        // The weekday check is skipped when weekends are overridden, so a configured non-working
        // weekday then counts as working.
        if (!overRideWeekends)
        {
            OperationalHourUtil.getInstance();
            HashMap operationalDetails = OperationalHourUtil.getOperData(siteId);
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            HashMap dayDetails = null;
            // Maps Calendar's DAY_OF_WEEK number to the key under which the site's data stores
            // that weekday; an unmapped number skips the weekday check.
            String dayToCheck = (String) OperationalHourUtil.getInstance().getDayVsCalendarDayMap().get(dayOfWeek);
            if (dayToCheck != null)
            {
                dayDetails = (HashMap) operationalDetails.get(dayToCheck);
                // A weekday counts as working only when its ISWORKING entry is present and true.
                if (dayDetails.containsKey("ISWORKING") && ((Boolean) dayDetails.get("ISWORKING")))
                {
                    // EXCLUDE_WEEKS is a JSON array string; when present and isWorkingWeek rejects
                    // this date's week, the weekday is treated as non-working.
                    String workingWeeks = (String) dayDetails.get("EXCLUDE_WEEKS");
                    if (workingWeeks != null && (!OperationalHourUtil.getInstance().isWorkingWeek(new JSONArray(workingWeeks), calendar)))
                    {
                        isWorkingDay = false;
                    }
                }
                else
                {
                    isWorkingDay = false;
                }
            }
        }
        if (!overRideHolidays)
        {
            ArrayList holidaysList = null;
            // The site's own holidays are used when the site is active or has HolidayDefinition
            // rows; otherwise the list stored under site id -1 is used.
            if (siteId != null && (SiteUtil.getInstance().isActiveSite(siteId) || !(DataAccessUtil.getInstance().get("HolidayDefinition", new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), siteId, QueryConstants.EQUAL))).isEmpty()))
            {
                holidaysList = SDUtil.getHolidays(siteId);
            }
            else
            {
                holidaysList = SDUtil.getHolidays(new Long("-1"));
            }

            // Each holiday is compared by year, month and day-of-month fields, so only the date
            // matters and not the time of day; a match on any entry clears the flag.
            for (int i = 0; i < holidaysList.size(); i++)
            {
                GregorianCalendar holCal = (GregorianCalendar) holidaysList.get(i);
                if ((holCal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) && (holCal.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) && (holCal.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)))
                {
                    isWorkingDay = false;
                }
            }
        }
        return isWorkingDay;
    }

    /**
     * Returns true if the specified site is open for all 24 hours(24X7)
     */
    public boolean is24HoursWorking(Long siteId) throws Exception
    {
        // Passes null as the first argument so the check rests on the site id alone.
        return OperationalHourUtil.getInstance().checkIs24X7Site(null, siteId);
    }

    /**
     * Takes the input workOrderID and returns the current slaID associated with
     * that SR
     */
    public Long getWorkOrderSlaID(Long workorderID) throws Exception
    {
        // A null work order id returns null without querying.
        if (workorderID == null)
        {
            return null;
        }

        Criteria slaCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderID, QueryConstants.EQUAL);
        // Only the id and SLAID columns are selected, which is all this lookup needs.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "SLAID"));
        sql.setCriteria(slaCriteria);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("WorkOrder"))
        {
            Row row = dob.getFirstRow("WorkOrder");
            // Returns null both when the work order is not found and when it has no SLA.
            if (row != null && row.get("SLAID") != null)
            {
                return (Long) row.get("SLAID");
            }
        }
        return null;
    }

    /**
     * This method calculates the OLA Due By Time for the given parameters
     */
    public Long updateRequestOLAInfo(Long woId, DataObject woDO, Long olaId, Long queueId, Long currentTime, DataObject groupInfoDO, DataObject groupAssessDO, Boolean isCurrentGroup, DataObject historyDO, Boolean isStatusChangedFromCompletedToPending) throws Exception
    {
        // Stays null unless an OLA info row for this request and queue already exists in
        // groupInfoDO.
        Row woGroupOLAInfo = null;
        // Without WorkOrder data in woDO nothing is computed or written and 0 is returned.
        if ((woDO != null) && woDO.containsTable("WorkOrder"))
        {
            Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
            Long slaId = (Long) woDO.getFirstValue("WorkOrder", "SLAID");
            Boolean isCatalogTemplate = (Boolean) woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
            // The current group's assignment time comes from WorkOrder_Queue and is null when that
            // table is absent.
            Long currentGroupAssignedTime = woDO.containsTable("WorkOrder_Queue") ? (Long) woDO.getFirstValue("WorkOrder_Queue", "CREATEDTIME") : null;
            // startTime 0 means the instant from which the remaining OLA allowance runs has not
            // yet been found; assessStartTime tracks the start of the current working stretch.
            Long assessStartTime = 0L,
                    startTime = 0L;
            // Ends up as the latest ENDTIME among this group's stints, or 0 if none had ended.
            Long completedTime = 0L;
            Long createdTime = (Long) woDO.getFirstValue("WorkOrder", "CREATEDTIME");

            logger.log(Level.FINE, "Inside getDueByTime for SLA Id : {0}, OLA Id : {1}", new Object[]
            {
                slaId, olaId
            });

            Long dueByTime = 0L;
            long dueByDelta = 0L;
            boolean isOverRideOH = false;
            boolean isOverRideHolidays = false;
            boolean isOverRideWeekends = false;

            // If no OLA details are found, nothing is written and the method returns 0.
            HashMap slaDetails = getSLADetails(slaId, siteId, "OLA", null, isCatalogTemplate, olaId);
            if (slaDetails != null)
            {
                isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
                isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
                isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
                TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
                HashMap operationalDetails = OperationalHourUtil.getInstance().returnSiteCommonDetailsInMs(null, siteId, createdTime, timeZone, isOverRideOH);
                // olaTime is the full allowance; dueByDelta starts equal to it and shrinks as
                // earlier stints use time up.
                Long olaTime = getSLADeltaTime(slaDetails, operationalDetails);
                dueByDelta = olaTime;
                Long groupAssignedTime = null;
                Long groupWorkedTime = 0L;
                // Without assessment data no time is counted, and startTime falls back to the
                // queue assignment time below when this is the current group.
                if (groupAssessDO != null)
                {
                    // Each WO_Group_Info row for this queue is one stint of the group on the
                    // request, linked to an assessment.
                    Criteria groupCriteria = new Criteria(Column.getColumn("WO_Group_Info", "GROUPID"), queueId, QueryConstants.EQUAL);
                    Iterator<Row> groupIter = groupAssessDO.getRows("WO_Group_Info", groupCriteria);

                    while (groupIter.hasNext())
                    {
                        Row groupRow = groupIter.next();
                        Long assessmentId = (Long) groupRow.get("ASSESSMENTID");
                        Long endTime = (Long) groupRow.get("ENDTIME");
                        Long timeSpent = (Long) groupRow.get("TIMESPENT");

                        // The linked assessment's executed time is taken as the start of this
                        // stint.
                        Row assessRow = groupAssessDO.getRow("WO_Assessment", new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL));
                        Long executedTime = (Long) assessRow.get("EXECUTEDTIME");
                        assessStartTime = executedTime;

                        // The earliest executed time across the stints is kept as the group's
                        // assigned time.
                        if (groupAssignedTime == null || executedTime < groupAssignedTime)
                        {
                            groupAssignedTime = executedTime;
                        }

                        // The latest ENDTIME seen becomes the group's completed time.
                        if ((endTime != null) && (endTime > completedTime))
                        {
                            completedTime = endTime;
                        }

                        // Hold periods of this stint split it into working segments between
                        // resumes and the next hold.
                        Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);
                        Iterator<Row> holdRowIter = groupAssessDO.getRows("Hold_Period_Group", holdCriteria);
                        if (holdRowIter.hasNext())
                        {
                            // The first segment starts when the stint began; each later one starts
                            // when the previous hold ended.
                            Long workStartTime = assessStartTime;

                            while (holdRowIter.hasNext())
                            {
                                Row holdPeriodRow = holdRowIter.next();
                                Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
                                Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
                                // A hold that has not ended yet is treated as lasting until
                                // currentTime.
                                if (holdOffTime == null)
                                {
                                    holdOffTime = currentTime;
                                }
                                // Time worked from the segment start up to this hold, as measured
                                // by WOAssessmentUtil.getTimeSpent.
                                timeSpent = WOAssessmentUtil.getInstance().getTimeSpent(woId, workStartTime, holdTime);
                                groupWorkedTime = groupWorkedTime + timeSpent;
                                // Until the clock start is found, a segment shorter than the
                                // remaining allowance is deducted; otherwise the deadline falls in
                                // this segment. Example: 8 h allowance, a 3 h segment leaves 5 h;
                                // a following 6 h segment sets startTime to its start and 5 h are
                                // projected from there.
                                if (startTime.equals(0L))
                                {
                                    if (timeSpent < dueByDelta)
                                    {
                                        assessStartTime = holdOffTime;
                                        dueByDelta = dueByDelta - timeSpent;
                                    }
                                    else
                                    {
                                        startTime = workStartTime;
                                    }
                                }
                                // The next segment starts when this hold ended.
                                workStartTime = holdOffTime;
                            }
                            // The stretch after the last resume (to the end, or now) is worked too,
                            // and leaves a later row that much less allowance.
                            timeSpent = WOAssessmentUtil.getInstance().getTimeSpent(woId, workStartTime, endTime != null ? endTime : currentTime);
                            // This final stretch counts towards the group's worked time in every
                            // case.
                            groupWorkedTime = groupWorkedTime + timeSpent;
                            // It is deducted only when more stints follow; for the last stint the
                            // clock start is set from it below instead.
                            if (startTime.equals(0L) && groupIter.hasNext())
                            {
                                if (timeSpent < dueByDelta)
                                {
                                    dueByDelta = dueByDelta - timeSpent;
                                }
                                else
                                {
                                    startTime = workStartTime;
                                }
                            }
                        }
                        else
                        {
                            // A stint without holds and without an end is measured up to
                            // currentTime.
                            if (endTime == null)
                            {
                                endTime = currentTime;
                            }
                            timeSpent = WOAssessmentUtil.getInstance().getTimeSpent(woId, assessStartTime, endTime);
                            groupWorkedTime = groupWorkedTime + timeSpent;
                            if (startTime.equals(0L))
                            {
                                if (timeSpent < dueByDelta)
                                {
                                    // The stint is deducted only when later stints follow, or when
                                    // this is the current group and the stint began before the
                                    // current assignment or the request was reopened from
                                    // completed; otherwise it is the running stint and the clock
                                    // starts at its start.
                                    if (groupIter.hasNext() || (isCurrentGroup && (assessStartTime < currentGroupAssignedTime || isStatusChangedFromCompletedToPending)))
                                    {
                                        dueByDelta = dueByDelta - timeSpent;
                                    }
                                }
                                else
                                {
                                    startTime = assessStartTime;
                                }
                            }
                        }
                        // For the current group's last stint with allowance left and no start
                        // found: a reopened request restarts the clock now, and a stint older than
                        // the current assignment starts it at the assignment time.
                        if (isCurrentGroup && !groupIter.hasNext() && dueByDelta > 0 && startTime.equals(0L))
                        {
                            if (isStatusChangedFromCompletedToPending)
                            {
                                startTime = currentTime;
                            }
                            else if (assessStartTime < currentGroupAssignedTime)
                            {
                                startTime = currentGroupAssignedTime;
                            }
                        }
                        // If no rule above picked a start by the last stint, the clock runs from
                        // the start of that stint's last working stretch.
                        if (!groupIter.hasNext() && (startTime.equals(0L)))
                        {
                            startTime = assessStartTime;
                        }
                    }
                }
                // A current group with no assessment rows starts its clock when it was assigned in
                // WorkOrder_Queue.
                if (startTime.equals(0L) && isCurrentGroup)
                {
                    startTime = (Long) woDO.getFirstValue("WorkOrder_Queue", "CREATEDTIME");
                }
                // With no allowance left to project, dueByTime stays 0.
                if (dueByDelta != 0)
                {
                    // The deadline is the remaining allowance projected from startTime on the
                    // SLA's calendar flags.
                    dueByTime = SLAUtil.getInstance().findTime(startTime, dueByDelta, siteId, isOverRideOH, isOverRideHolidays, isOverRideWeekends);
                }
                // Looks for an existing OLA info row for this request and queue.
                if (groupInfoDO != null && groupInfoDO.containsTable("WO_Group_OLA_Info"))
                {
                    Criteria olaInfoCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woDO.getFirstValue("WorkOrder", "WORKORDERID"), QueryConstants.EQUAL);
                    olaInfoCriteria = olaInfoCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), queueId, QueryConstants.EQUAL));
                    woGroupOLAInfo = groupInfoDO.getRow("WO_Group_OLA_Info", olaInfoCriteria);
                }
                if (woGroupOLAInfo == null)
                {
                    woGroupOLAInfo = new Row("WO_Group_OLA_Info");
                    woGroupOLAInfo.set("WORKORDERID", woDO.getFirstValue("WorkOrder", "WORKORDERID"));
                    woGroupOLAInfo.set("QUEUEID", queueId);
                    woGroupOLAInfo.set("VIOLATION_TIME", dueByTime);
                    woGroupOLAInfo.set("IS_CURRENT_GROUP", isCurrentGroup);
                    if (isCurrentGroup)
                    {
                        // The current group falls back to its WorkOrder_Queue assignment time when
                        // no assessment gave one.
                        groupAssignedTime = groupAssignedTime != null ? groupAssignedTime : (Long) woDO.getFirstValue("WorkOrder_Queue", "CREATEDTIME");
                    }
                    woGroupOLAInfo.set("ASSIGNED_TIME", groupAssignedTime);
                    woGroupOLAInfo.set("ALLOWED_TIME", olaTime);
                    // Marked violated only when the deadline has passed and the worked time
                    // exceeds the allowance: a 4 h allowance with 5 h worked and a passed deadline
                    // is a violation.
                    if (dueByTime < currentTime && olaTime < groupWorkedTime)
                    {
                        woGroupOLAInfo.set("IS_VIOLATED", true);

                        // The request-level OLA status in woDO is set to violated as well as the
                        // group row.
                        woDO.set("WorkOrderStates", "OLA_STATUS", HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"));

                        // A history entry, carrying the queue's name, is written only for the
                        // current group.
                        if (isCurrentGroup)
                        {
                            Row historyRow = WorkOrderUtil.getInstance().createHistoryRow((Long) woDO.getFirstValue("WorkOrder", "WORKORDERID"), ServiceDeskUtil.getInstance().getSystemUser(), "OLA_VIOLATION");
                            historyRow.set("DESCRIPTION", QueueUtil.getInstance().getQueueName(queueId));
                            // Without a history DataObject the row goes into woDO, which the caller writes.
                            if (historyDO == null)
                            {
                                historyDO = woDO;
                            }
                            historyDO.addRow(historyRow);
                        }
                    }
                    // TIMESPENT is written only when some time was counted, and COMPLETED_TIME
                    // only when a stint end was seen.
                    if (groupWorkedTime > 0L)
                    {
                        woGroupOLAInfo.set("TIMESPENT", groupWorkedTime);
                    }
                    if (!completedTime.equals(0L))
                    {
                        woGroupOLAInfo.set("COMPLETED_TIME", completedTime);
                    }
                    // A new row is added to woDO and is stored only when the caller writes woDO.
                    woDO.addRow(woGroupOLAInfo);
                }
                else
                {
                    woGroupOLAInfo.set("VIOLATION_TIME", dueByTime);
                    woGroupOLAInfo.set("ALLOWED_TIME", olaTime);
                    woGroupOLAInfo.set("IS_CURRENT_GROUP", isCurrentGroup);
                    // An existing row that is already flagged as violated gets no second status
                    // change or history entry.
                    Boolean isAlreadyViolated = (Boolean) woGroupOLAInfo.get("IS_VIOLATED");
                    if (!isAlreadyViolated && dueByTime < currentTime && olaTime < groupWorkedTime)
                    {
                        woGroupOLAInfo.set("IS_VIOLATED", true);
                        woDO.set("WorkOrderStates", "OLA_STATUS", HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"));
                        if (isCurrentGroup)
                        {

                            Row historyRow = WorkOrderUtil.getInstance().createHistoryRow((Long) woDO.getFirstValue("WorkOrder", "WORKORDERID"), ServiceDeskUtil.getInstance().getSystemUser(), "OLA_VIOLATION");
                            historyRow.set("DESCRIPTION", QueueUtil.getInstance().getQueueName(queueId));
                            if (historyDO == null)
                            {
                                historyDO = woDO;
                            }
                            historyDO.addRow(historyRow);
                        }
                    }
                    if (groupWorkedTime > 0L)
                    {
                        woGroupOLAInfo.set("TIMESPENT", groupWorkedTime);
                    }
                    if (!completedTime.equals(0L))
                    {
                        woGroupOLAInfo.set("COMPLETED_TIME", completedTime);
                    }
                    // An existing row is updated in groupInfoDO and written to the database at
                    // once, unlike a new row.
                    groupInfoDO.updateRow(woGroupOLAInfo);
                    DataAccessUtil.getInstance().update(groupInfoDO);
                }
            }
            // Returns the computed deadline, or 0 when the OLA details were missing or no
            // allowance remained.
            return dueByTime;
        }
        // Reached only when woDO is null or lacks the WorkOrder table.
        return 0L;
    }
}
