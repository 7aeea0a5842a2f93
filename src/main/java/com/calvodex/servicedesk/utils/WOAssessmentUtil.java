/*
 * Measures the time worked on a request by handing its site and SLA to the work-order timer,
 * through one shared instance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;

/** Work of support groups on a request. */
public class WOAssessmentUtil {

	private static final WOAssessmentUtil INSTANCE = new WOAssessmentUtil();

	public static WOAssessmentUtil getInstance() {
		return INSTANCE;
	}

	/** The working time between from and to under the request's site calendar and SLA, on-hold time not taken off. */
	public Long getTimeSpent(Long woId, Long from, Long to) throws Exception {
		// A missing bound, or an empty or reversed interval, gives 0 without reading the request;
		// from 100 to 100 gives 0.
		if (from == null || to == null || to <= from) {
			return 0L;
		}
		Row wo = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL)).getRow("WorkOrder");
		// Site and SLA come from the request's own WorkOrder row, so changing either one changes
		// the working time measured.
		return WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(from, to, woId, (Long) wo.get("SITEID"), (Long) wo.get("SLAID"), false);
	}
}
