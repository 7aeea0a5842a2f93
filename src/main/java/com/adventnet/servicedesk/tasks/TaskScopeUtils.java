/*
 * Moves the tasks linked to one record onto a new site. It finds their ids through the module's
 * link table, loads their TaskDetails rows, changes site and owner in memory, and writes them all
 * in one update at the end.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The scope (site and technician) of the tasks of a record. */
public class TaskScopeUtils {

	private static final TaskScopeUtils INSTANCE = new TaskScopeUtils();

	public static TaskScopeUtils getInstance() {
		return INSTANCE;
	}

	/**
	 * When the module's record (e.g. a release: ReleaseToTask.RELEASEID) moves to another site (null: none), its tasks
	 * move with it, and lose their technician when that technician does not serve the new site.
	 */
	public void modifyGroupTechOnSiteChange(Long siteId, Long entityId, String module) throws Exception {
		// The link table and its id column come from the module name: "release" gives table
		// ReleaseToTask and column RELEASEID.
		String table = Character.toUpperCase(module.charAt(0)) + module.substring(1) + "ToTask";
		List<Long> taskIds = new ArrayList<>();
		DataAccess.get(table, new Criteria(Column.getColumn(table, module.toUpperCase() + "ID"), entityId, QueryConstants.EQUAL)).getRows(table)
				.forEachRemaining(r -> taskIds.add(r.getLong("TASKID")));
		DataObject tasks = DataAccess.get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(new Long[0]), QueryConstants.IN));
		for (Iterator<Row> it = tasks.getRows("TaskDetails"); it.hasNext();) {
			Row task = it.next();
			task.set("SITEID", siteId);
			// The owner stays when siteId is null or the task has no owner; otherwise one
			// TechSiteMapping query per task decides, and if there is no row for that technician
			// and site, OWNERID is cleared.
			if (task.get("OWNERID") != null && siteId != null && DataAccess.get("TechSiteMapping", new Criteria(Column.getColumn("TechSiteMapping", "TECHNICIANID"), task.get("OWNERID"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("TechSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL))).isEmpty()) {
				task.set("OWNERID", null);
			}
			tasks.updateRow(task);
		}
		DataAccess.update(tasks);
	}
}
