/*
 * Scheduled task that repairs user rows whose SDUser STATUS is neither ACTIVE nor RESIGNED, then
 * turns off its own schedule entry. A status that reads as resigned, ignoring case, is handled
 * according to whether a PortalUsers row exists. If one does, both tables are set to ACTIVE and
 * the user is deleted through the API; if not, both are set to RESIGNED. A status that reads as
 * active is set to ACTIVE in SDUser. The schedule is disabled only after the repair pass completes
 * without an exception.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UserStatusChangeTask implements Task {

	private Logger logger = Logger.getLogger(UserStatusChangeTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		logger.log(Level.INFO, "User status change task invoked");

		try {

			handleResignedUsers();
			disableScheduleTask();
		} catch (Exception e) {
			// Failures in both steps are caught here and logged at INFO, so the task never reports
			// an error to the engine. A failure in the repair pass also skips disabling the
			// schedule.
			logger.log(Level.INFO, "Exception while changing status for user : " + e.getMessage());
			e.printStackTrace();

		}
	}

	/**
	 * Remove ACTIVE,RESIGNED mismatch if any.
	 * 
	 * @throws Exception
	 */
	private void handleResignedUsers() throws Exception {
		logger.log(Level.INFO, "Going to check user status in SDUser and PortalUser table");
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
		sql.addSelectColumn(Column.getColumn("SDUser", "*"));
		// Matches rows whose STATUS differs from the two exact values, so spellings in another
		// case, such as resigned, come through and are sorted by equalsIgnoreCase below. Any other
		// status is read but left unchanged.
		Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.NOT_EQUAL, true);
		cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "RESIGNED", QueryConstants.NOT_EQUAL, true));
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		int count = 0;
		if (dObj != null) {
			count = dObj.size("SDUser");
		}
		logger.log(Level.INFO, "Total No of mismatch count : " + count);
		if (dObj != null && dObj.containsTable("SDUser")) {
			// Marks the updates and API calls that follow on this thread as coming from a
			// schedule.
			MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
			Iterator itr = dObj.getRows("SDUser");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				String status = row.getString("STATUS");
				Long userID = (Long) row.get("USERID");
				if (status.equalsIgnoreCase("resigned")) {
					SelectQuery puSql = new SelectQueryImpl(Table.getTable("PortalUsers"));
					puSql.addSelectColumn(Column.getColumn("PortalUsers", "*"));
					Criteria puCri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, QueryConstants.EQUAL);
					puSql.setCriteria(puCri);
					DataObject puDO = DataAccessUtil.getInstance().get(puSql);
					// A PortalUsers row exists, so both tables are set to ACTIVE first and then
					// the user is deleted through the API.
					if (puDO != null && puDO.containsTable("PortalUsers")) {
						logger.log(Level.INFO, "Going to update status as ACTIVE and deleting user ID : " + userID);
						UpdateQuery up = new UpdateQueryImpl("SDUser");
						up.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL));
						up.setUpdateColumn("STATUS", "ACTIVE");
						DataAccessUtil.getInstance().update(up);

						up = new UpdateQueryImpl("PortalUsers");
						up.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, QueryConstants.EQUAL));
						up.setUpdateColumn("STATUS", "ACTIVE");
						DataAccessUtil.getInstance().update(up);

						String entityName = "user";
						// Multi-helpdesk setups delete through the orguser entity instead of user.
						if (MDHSettings.getInstance().isMDHSetup()) {
							entityName = "orguser";
						}
						APIResult result = SDPAPIUtil.invokeAPICall(entityName, userID, EntityOperation.DELETE, null, null, false, null).result;
						JSONObject jObj = result.getResultJSON(EntityOperation.DELETE);
						// A response without response_status counts as success. A non-success
						// status is logged and the loop moves on, leaving both rows ACTIVE.
						if ((jObj.has("response_status")) && !("success".equals(jObj.getJSONObject("response_status").getString("status")))) {
							logger.log(Level.INFO, "Exception while deleting user ID : " + userID);
							logger.log(Level.INFO, "Response of Exception while deleting user : " + jObj);
							continue;
						}
						logger.log(Level.INFO, "Successfully deleted user ID : " + userID);
					} else {
						// No PortalUsers row was found, so the PortalUsers update below finds no
						// rows and only SDUser changes.
						logger.log(Level.INFO, "Going to update status as RESIGNED in sduser and portaluser for user ID : " + userID);
						UpdateQuery up = new UpdateQueryImpl("SDUser");
						up.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL));
						up.setUpdateColumn("STATUS", "RESIGNED");
						DataAccessUtil.getInstance().update(up);

						up = new UpdateQueryImpl("PortalUsers");
						up.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, QueryConstants.EQUAL));
						up.setUpdateColumn("STATUS", "RESIGNED");
						DataAccessUtil.getInstance().update(up);

					}
				} else if (status.equalsIgnoreCase("active")) {
					logger.log(Level.INFO, "Going to update status as ACTIVE for user ID : " + userID);
					UpdateQuery up = new UpdateQueryImpl("SDUser");
					up.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userID, QueryConstants.EQUAL));
					up.setUpdateColumn("STATUS", "ACTIVE");
					DataAccessUtil.getInstance().update(up);
				}
			}
		}
	}

	/**
	 * disable schedule task after one time execution.
	 * 
	 * @throws Exception
	 */
	private void disableScheduleTask() throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
		sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
		sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
		// Joins Task_Input on TASK_ID to reach the scheduling row of the task named
		// UserStatusChangeTemplate.
		Criteria c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), "UserStatusChangeTemplate", QueryConstants.EQUAL);
		sq.setCriteria(c);
		String[] sourceColumns = { "TASK_ID" };
		String[] targetColumns = { "TASK_ID" };
		Join join = new Join("TaskEngine_Task", "Task_Input", sourceColumns, targetColumns, Join.INNER_JOIN);
		sq.addJoin(join);
		DataObject doObject = DataAccessUtil.getInstance().get(sq);
		// If no such task exists, nothing is changed.
		if (!doObject.isEmpty()) {
			Row row = doObject.getFirstRow("Task_Input");
			// Only the first Task_Input row is changed; its ADMIN_STATUS is set to 4 and written
			// back through the data object.
			row.set("ADMIN_STATUS", Integer.valueOf(4));
			doObject.updateRow(row);
			DataAccessUtil.getInstance().update(doObject);
		}
	}

	@Override
	public void stopTask() {

	}

}
