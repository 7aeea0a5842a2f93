/*
 * Builds the dependency block of task beans from TaskDependency rows. One query fetches every row
 * in which a listed task waits or is waited on, and each row becomes reference data placed in
 * parent_tasks or child_tasks.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Dependencies between tasks (TaskDependency: TASKID waits for DEPENDSON). */
public final class TaskDependencyUtil {

	private TaskDependencyUtil() {
	}

	/**
	 * Puts "dependencies" on the bean: {"parent_tasks": the tasks it waits for, "child_tasks": the
	 * tasks that wait for it}, each as reference data of the request's entity.
	 */
	public static void addDependencyDetails(APIRequest apiRequest, List<Long> taskIds, EntityBeanObject bean) throws Exception {
		JSONArray parents = new JSONArray();
		JSONArray children = new JSONArray();
		// A single query covers both directions, so a row matching both sides comes back once.
		DataObject rows = DataAccess.get("TaskDependency", new Criteria(Column.getColumn("TaskDependency", "TASKID"), taskIds, QueryConstants.IN)
				.or(new Criteria(Column.getColumn("TaskDependency", "DEPENDSON"), taskIds, QueryConstants.IN)));
		for (Iterator<Row> it = rows.getRows("TaskDependency"); it.hasNext();) {
			Row row = it.next();
			// A row whose TASKID is listed counts as a parent link even when its DEPENDSON is
			// listed too, so a link between two listed tasks shows only on the parent side.
			// Example: with ids [5, 6] and task 5 waiting for 6, task 6 lands in parent_tasks and
			// child_tasks stays empty.
			boolean waits = taskIds.contains(row.getLong("TASKID"));
			(waits ? parents : children).put(SDPAPIUtil.getRefEntityPartialData(apiRequest.entity, row.getLong(waits ? "DEPENDSON" : "TASKID")));
		}
		// All listed tasks share the one bean, so with several ids their links are mixed in one
		// block.
		bean.put("dependencies", new JSONObject().put("parent_tasks", parents).put("child_tasks", children));
	}
}
