/*
 * Looks up a solution status id by its STATUSNAME through DBUtilities.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/** Knowledge-base solution settings. */
public class SolutionDetailsUtil {

	private static final SolutionDetailsUtil INSTANCE = new SolutionDetailsUtil();

	public static SolutionDetailsUtil getInstance() {
		return INSTANCE;
	}

	/** The id of the approval status of that name (SolutionStatus: Unapproved, Approved, Rejected), or null. */
	public Long getSolutionStatusId(String statusName) throws Exception {
		Object id = DBUtilities.getInstance().getResultObject("SolutionStatus", new Criteria(Column.getColumn("SolutionStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL), "STATUSID");
		// Any numeric type from the database becomes a Long. An unknown name gives null.
		return id == null ? null : ((Number) id).longValue();
	}
}
