/*
 * Looks up ids by name with single-value DBUtilities queries. getStatusId needs a stage id,
 * usually from getStageId, because status names are matched only within one stage.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * The stages of the change workflow (ChangeStage) and the statuses of each stage (ChangeStatus).
 */
public class ChangeAdminUtil {

	private static final ChangeAdminUtil INSTANCE = new ChangeAdminUtil();

	public static ChangeAdminUtil getInstance() {
		return INSTANCE;
	}

	/** The id of the stage of that name, or null. */
	public Long getStageId(String stageName) throws Exception {
		// The result is cast to Long, so STAGEID must be stored as a Long.
		return (Long) DBUtilities.getInstance().getResultObject("ChangeStage", new Criteria(Column.getColumn("ChangeStage", "NAME"), stageName, QueryConstants.EQUAL), "STAGEID");
	}

	/** The id of the stage's status of that name, or null. */
	public Long getStatusId(Long stageId, String statusName) throws Exception {
		// Both conditions are ANDed, so the same status name in two stages resolves to each
		// stage's own id.
		return (Long) DBUtilities.getInstance().getResultObject("ChangeStatus", new Criteria(Column.getColumn("ChangeStatus", "STAGEID"), stageId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ChangeStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL)), "STATUSID");
	}
}
