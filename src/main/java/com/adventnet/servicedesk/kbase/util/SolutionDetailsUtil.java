package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

/** Knowledge-base solution settings. */
public class SolutionDetailsUtil {

	private static final SolutionDetailsUtil INSTANCE = new SolutionDetailsUtil();

	public static SolutionDetailsUtil getInstance() {
		return INSTANCE;
	}

	/** The id of the approval status of that name (SolutionStatus: Unapproved, Approved, Rejected), or null. */
	public Long getSolutionStatusId(String statusName) throws Exception {
		Object id = DataAccess.get("SolutionStatus", new Criteria(Column.getColumn("SolutionStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL))
				.getFirstValue("SolutionStatus", "STATUSID");
		return id == null ? null : ((Number) id).longValue();
	}
}
