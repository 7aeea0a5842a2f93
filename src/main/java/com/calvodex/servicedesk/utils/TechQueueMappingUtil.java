/*
 * Looks up the support-group membership of technicians through one shared instance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;

/** Which technicians work in which support groups (Queue_Technician). */
public class TechQueueMappingUtil {

	private static final TechQueueMappingUtil INSTANCE = new TechQueueMappingUtil();

	public static TechQueueMappingUtil getInstance() {
		return INSTANCE;
	}

	/** The ids (Long) of the technician's support groups. */
	public ArrayList<Long> getGroupsForTechnician(Long userId) throws Exception {
		ArrayList<Long> ids = new ArrayList<>();
		// Gives one id per Queue_Technician row of the technician: no rows give an empty list, and
		// a duplicated mapping row gives a duplicated id.
		DataAccessUtil.getInstance().get("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, QueryConstants.EQUAL))
				.getRows("Queue_Technician").forEachRemaining(r -> ids.add(r.getLong("QUEUEID")));
		return ids;
	}
}
