/*
 * Checks the one-off maintenance tasks against the seed data. Each test first starts the shared
 * test server. It then polls until the named template's task input row shows ADMIN_STATUS "4" and
 * reads the changed tables through TestDb.query, whose "value value,value value" form the expected
 * strings follow. Two tests also run a task directly with a null context after adding rows of
 * their own. All tests share one database, so rows a test adds and does not delete stay for the
 * others.
 */
package com.calvodex.servicedesk.tasks;

import static com.calvodex.testutil.TestDb.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.testutil.TestDb;
import com.calvodex.testutil.TestServer;

import org.json.JSONObject;
import org.junit.Test;

/** The one-off tasks as the program runs them: the scheduler starts each on the seed data at start. */
public class MaintenanceTasksTest {

	/**
	 * TestServer.start returns at once after the first call in the JVM, so later tests only wait
	 * here. The template name is also the assertion message. If the join finds no row, query gives
	 * "" and polling goes on until await's 30 seconds run out.
	 */
	private static void awaitSuspended(String template) throws Exception {
		TestServer.start();
		assertTrue(template, TestDb.await(() -> {
			try {
				return "4".equals(query("SELECT i.ADMIN_STATUS FROM Task_Input i JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID WHERE t.TASK_NAME = ?", template));
			} catch (Exception e) {
				// BooleanSupplier cannot throw checked exceptions, so a failed query ends the wait
				// with an unchecked one instead of counting as false.
				throw new IllegalStateException(e);
			}
		}));
	}

	@Test
	public void worklogHistoryGetsTheNewOperationAndColumnNames() throws Exception {
		awaitSuspended("WorklogHistoryMigrationTemplate");
		// Rows 1 to 3 get module-prefixed worklog names, while row 4, an UPDATE, is expected
		// unchanged.
		assertEquals("1 base_worklog_add,2 request_worklog_edit,3 change_worklog_delete,4 UPDATE", query("SELECT HISTORYID, OPERATION FROM TaskDetailsHistory WHERE HISTORYID <= 4 ORDER BY 1"));
		// Description is renamed only under a worklog operation; the field alias becomes its API name.
		assertEquals("1 time_spent,2 description,3 udf_pick_301,4 Description", query("SELECT HISTORYDIFFID, COLUMNNAME FROM TaskDetailsHistoryDiff WHERE HISTORYDIFFID <= 4 ORDER BY 1"));
		// Project history without a task keeps its name.
		assertEquals("1 base_worklog_add,2 ADD_projectworklog", query("SELECT HISTORYID, OPERATION FROM ProjectHistory WHERE HISTORYID <= 2 ORDER BY 1"));
		assertEquals("owner_cost", query("SELECT COLUMNNAME FROM ProjectHistoryDiff WHERE HISTORYDIFFID = 1"));
		assertEquals("problem_worklog_edit", query("SELECT OPERATION FROM ProblemHistory WHERE HISTORYID = 1"));
		// ORDER BY 1 sorts by the column name itself, so the expectation lists the two diff
		// columns alphabetically, not in id order.
		assertEquals("include_nonoperational_hours,udf_pick_301", query("SELECT COLUMNNAME FROM ProblemHistoryDiff WHERE HISTORYID = 1 ORDER BY 1"));
		// Change worklog history goes back to the legacy names.
		assertEquals("Timespent,Technicianid", query("SELECT COLUMNNAME FROM ChangeHistoryDiff WHERE HISTORYDIFFID <= 2 ORDER BY HISTORYDIFFID"));
	}

	@Test
	public void projectWorklogHistoryWithATaskIsRenamedBehindAFullBatchWithoutTasks() throws Exception {
		awaitSuspended("WorklogHistoryMigrationTemplate");
		// Row 10 carries a TASKID and has a lower id than every row added next.
		TestDb.update("INSERT INTO ProjectHistory (HISTORYID, PROJECTID, TASKID, OPERATION) VALUES (10, 1, 1, 'DELETE_projectworklog')");
		// SYSTEM_RANGE(1, 100000) yields X from 1 to 100000, giving rows 11 to 100010 that have no
		// task and the same operation, so many task-less rows surround the one with a task.
		TestDb.update("INSERT INTO ProjectHistory (HISTORYID, PROJECTID, OPERATION) SELECT X + 10, 1, 'DELETE_projectworklog' FROM SYSTEM_RANGE(1, 100000)");
		// Called directly in the test thread with a null TaskContext; the assertion right after
		// expects the rename to be complete when it returns.
		new MigrateWorklogHistory().executeTask(null);
		assertEquals("base_worklog_delete", query("SELECT OPERATION FROM ProjectHistory WHERE HISTORYID = 10"));
		// Removes every row this test added (ids 10 and up), leaving only the seed rows for later
		// runs.
		TestDb.update("DELETE FROM ProjectHistory WHERE HISTORYID >= 10");
	}

	@Test
	public void worklogPickListTextBecomesOptionIds() throws Exception {
		awaitSuspended("WorklogPickListMigrationTemplate");
		// "Lunch" had no option: it is added as a deleted option and both its rows point to it.
		assertEquals("1000 Lunch true", query("SELECT PICKLISTID, OPTIONVALUE, ISDELETED FROM UDF_PickListValues WHERE OPTIONVALUE = 'Lunch'"));
		// Rows 3 and 5 both point to the new option 1000, row 4 stays null, and rows 1 and 2 keep
		// ids of options that already existed.
		assertEquals("1 1,2 2,3 1000,4 null,5 1000", query("SELECT WORKLOGID, UDF_CHAR1 FROM WorkLog_Fields_1 ORDER BY 1"));
		// An empty result means no such column remains, so the temporary text column must be
		// dropped after migration. The table name is written in upper case as INFORMATION_SCHEMA
		// stores unquoted names.
		assertEquals("", query("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'WORKLOG_FIELDS_1' AND COLUMN_NAME = 'TEMP_UDF_CHAR1'"));
		// Progress is kept as JSON in GlobalConfig under the PICKLIST_MIGRATION category, one
		// parameter per table name.
		JSONObject progress = new JSONObject(query("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'PICKLIST_MIGRATION' AND PARAMETER = 'WorkLog_Fields_1'"));
		assertTrue(progress.getBoolean("isFullyMigrated"));
		assertEquals(1, progress.getLong("lastRecordId"));
	}

	@Test
	public void worklogPickListFieldWithoutOptionsLeavesTheOtherFieldsMatchedAndTheConnectionClosed() throws Exception {
		awaitSuspended("WorklogPickListMigrationTemplate");
		// Portal 2's worklog fields: "Work Type" with the option "Travel", "Place" with no option yet.
		TestDb.update("CREATE TABLE WorkLog_Fields_2 (WORKLOGID BIGINT PRIMARY KEY, UDF_CHAR1 BIGINT, TEMP_UDF_CHAR1 VARCHAR(250), UDF_CHAR2 BIGINT, TEMP_UDF_CHAR2 VARCHAR(250))");
		TestDb.update("INSERT INTO ColumnAliases (COLUMNALIASESID, TABLENAME, COLUMNNAME, ALIASNAME, API_NAME, FIELDTYPE, HELPDESKID) VALUES "
				+ "(311, 'WorkLog_Fields_2', 'UDF_CHAR1', 'Work Type', 'udf_pick_311', 'PickList', 2), (312, 'WorkLog_Fields_2', 'UDF_CHAR2', 'Place', 'udf_pick_312', 'PickList', 2)");
		TestDb.update("INSERT INTO UDF_PickListValues (PICKLISTID, COLUMNALIASESID, OPTIONVALUE) VALUES (311, 311, 'Travel')");
		TestDb.update("INSERT INTO WorkLog_Fields_2 (WORKLOGID, TEMP_UDF_CHAR1, TEMP_UDF_CHAR2) VALUES (1, 'Travel', NULL), (2, 'Travel', 'Home')");
		// Preset progress says the table is not fully migrated, with lastRecordId 100.
		TestDb.update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('PICKLIST_MIGRATION', 'WorkLog_Fields_2', '{\"lastRecordId\":100,\"isFullyMigrated\":false}')");
		// The session count before the run is the baseline that the await below compares against.
		int sessions = Integer.parseInt(query("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));
		new MigrateWorklogPickList().executeTask(null);
		// Both "Travel" texts map to the existing option 311.
		assertEquals("1 311,2 311", query("SELECT WORKLOGID, UDF_CHAR1 FROM WorkLog_Fields_2 ORDER BY 1"));
		// Only row 2 had a Place text; "Home" had no option, yet the join finds it, so an option
		// row is created for it. Row 1's null Place gives no join row.
		assertEquals("2 Home", query("SELECT w.WORKLOGID, p.OPTIONVALUE FROM WorkLog_Fields_2 w JOIN UDF_PickListValues p ON p.PICKLISTID = w.UDF_CHAR2"));
		// Polled rather than read once: the count only has to fall back to the baseline within
		// await's time limit.
		assertTrue(TestDb.await(() -> {
			try {
				return Integer.parseInt(query("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) <= sessions;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}));
	}

	@Test
	public void userStatusesAreFixedAndResignedPortalUsersDeleted() throws Exception {
		awaitSuspended("UserStatusChangeTemplate");
		// 8 is deleted through the API, out of its portal too; 9, in no portal, stays resigned.
		assertEquals("7 ACTIVE,9 RESIGNED", query("SELECT USERID, STATUS FROM SDUser WHERE USERID BETWEEN 7 AND 9 ORDER BY 1"));
		// Only user 7 is listed here: 8 was removed from its portal and 9 was never in one.
		assertEquals("7 ACTIVE", query("SELECT USERID, STATUS FROM PortalUsers WHERE USERID BETWEEN 7 AND 9 ORDER BY 1"));
	}
}
