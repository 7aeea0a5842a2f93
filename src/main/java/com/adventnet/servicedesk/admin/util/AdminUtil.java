/*
 * Keeps one shared Scheduler behind a singleton and uses it to suspend a template's scheduled
 * work. suspendTask finds every Task_Input instance whose TaskEngine_Task has the given TASK_NAME.
 * It then sets each instance's admin status to suspended through that same scheduler.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;

import java.util.Iterator;

/** Administration helpers: the task scheduler and its schedule templates. */
public class AdminUtil {

	/**
	 * Created when the class loads, so every caller shares this instance and its scheduler.
	 */
	private static final AdminUtil INSTANCE = new AdminUtil();

	/**
	 * Made once per AdminUtil. Since there is one AdminUtil, getScheduler and suspendTask always
	 * act through the same Scheduler.
	 */
	private final Scheduler scheduler = new Scheduler();

	public static AdminUtil getInstance() {
		return INSTANCE;
	}

	public Scheduler getScheduler() {
		return scheduler;
	}

	/** Suspends every schedule instance of the template (TaskEngine_Task.TASK_NAME), so it runs no more. */
	public void suspendTask(String templateName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Input"));
		query.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
		// The join on TASK_ID is what lets the criteria below filter Task_Input rows by a column
		// of TaskEngine_Task.
		query.addJoin(new Join("Task_Input", "TaskEngine_Task", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, 2));
		query.setCriteria(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, 0));
		Iterator<Row> rows = DataAccess.get(query).getRows("Task_Input");
		while (rows.hasNext()) {
			// Instances are suspended one by one. A template with no instances changes nothing. An
			// exception part way through leaves the earlier instances suspended.
			scheduler.setTaskInputAdminStatus(rows.next().getLong("INSTANCE_ID"), Scheduler.SUSPENDED);
		}
	}
}
