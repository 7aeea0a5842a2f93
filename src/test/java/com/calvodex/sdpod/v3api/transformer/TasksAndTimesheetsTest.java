/*
 * Tests task types, tasks, worklogs, timesheets and workflows. Some go through V3Api.call as a
 * login and others run in-process through APIRequest or SDPAPIUtil as user 2. q is a short alias
 * for TestDb.query. Fixture ids start at 901. The task notification test polls with TestDb.await
 * until four rows exist before comparing the exact list, because an immediate read could see
 * fewer.
 */
package com.calvodex.sdpod.v3api.transformer;

import static com.calvodex.testutil.V3Api.call;
import static com.calvodex.testutil.V3Api.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.testutil.TestDb;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Task types, tasks and their notifications, worklogs, timesheets and workflows through the v3 API. */
public class TasksAndTimesheetsTest {

	private static String q(String sql, Object... params) throws Exception {
		return TestDb.query(sql, params);
	}

	@Test
	public void taskTypesAnswerOnlyWebInternalOrAllowedValuesCallers() throws Exception {
		// The plain list is refused with 4002 even for the administrator, while allowed_values
		// answers and renders id, name and color.
		assertEquals(4002, code(call("administrator", "GET", "/task_types", null)));
		JSONObject allowed = call("howard", "GET", "/task_types/allowed_values", null).getJSONArray("task_types").getJSONObject(0);
		assertEquals("901 Implementation #1e90ff", allowed.get("id") + " " + allowed.get("name") + " " + allowed.get("color"));
	}

	@Test
	public void deletingOrDeactivatingATaskTypeClearsItFromTemplates() throws Exception {
		// Deactivating type 901 and deleting type 903 clear TASKTYPEID on the templates using
		// them, while template 903, on type 902, keeps it.
		APIRequest off = SDPAPIUtil.invokeUpdateAPI("task_type", 901L, null, new JSONObject().put("is_active", false), 2L, false, false, false, false, null, false, false);
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(off));
		assertTrue(SDPAPIUtil.isAPICallSuccessfull(SDPAPIUtil.invokeAPICall("task_type", 903L, EntityOperation.DELETE, null, 2L, false, null)));
		assertEquals("901 null,902 null,903 902,904 null", q("SELECT TEMPLATEID, TASKTYPEID FROM TaskTemplateDetails WHERE TEMPLATEID BETWEEN 901 AND 904 ORDER BY 1"));
	}

	@Test
	public void aTaskRendersItsModuleEffortDependenciesTagsAndOwner() throws Exception {
		// include asks for the extra dependencies, tags and image_token fields.
		JSONObject input = new JSONObject().put("include", List.of("dependencies", "tags", "image_token"));
		APIRequest get = new APIRequest(Entity.getByName("task"), 901L, EntityOperation.GET, input, 2L);
		get.setInternalCall(true);
		JSONObject task = (JSONObject) get.execute().er.getData();
		// The estimated effort displays as days, hours and minutes, here 1 day 2 hours 30 minutes.
		assertEquals("1 day 2 hours 30 minutes", task.getJSONObject("estimated_effort").getString("display_value"));
		assertEquals(task.getJSONObject("owner").toString(), task.getJSONObject("technician").toString());
		// Task 901 belongs to a request, so it renders request but neither problem nor index.
		assertTrue(task.has("request") && !task.has("problem") && !task.has("index"));
		assertEquals(902, task.getJSONObject("dependencies").getJSONArray("parent_tasks").getJSONObject(0).getInt("id"));
		assertEquals("Hardware", task.getJSONArray("tags").getJSONObject(0).getString("name"));
		assertEquals("Replace the failing disk of the file server", task.getString("summary"));
		assertFalse(task.getString("image_token").isEmpty());
		APIRequest list = new APIRequest(Entity.getByName("task"), null, EntityOperation.GET, new JSONObject("{'list_info':{'search_criteria':{'field':'title','value':'Swap disk'}}}"), 2L);
		// Marking the call as from a client and setting the Referer changes the list output: it
		// adds baseURL requests/1/tasks and the default profile picture for the owner.
		list.requestPolicy.fromClient = true;
		list.setTransientValue("Referer", "/ui/tasks");
		JSONObject listed = ((JSONObject[]) list.execute().er.getData())[0];
		assertEquals("requests/1/tasks /images/default-profile-pic.svg", listed.getString("baseURL") + " " + listed.getJSONObject("owner").getJSONObject("profile_pic").getString("content-url"));
	}

	@Test
	public void addingATaskChangingItsOwnerAndLoggingWorkQueueNotifications() throws Exception {
		// The task is created for owner 4, reassigned to 3, edited, and given a worklog by 3.
		long id = call("administrator", "POST", "/tasks", "{\"task\":{\"title\":\"Label cables\",\"owner\":{\"id\":4}}}").getJSONObject("task").getLong("id");
		assertEquals(2000, code(call("administrator", "PUT", "/tasks/" + id, "{\"task\":{\"owner\":{\"id\":3}}}")));
		assertEquals(2000, code(call("administrator", "PUT", "/tasks/" + id, "{\"task\":{\"description\":\"All racks\"}}")));
		assertEquals(2000, code(call("administrator", "POST", "/tasks/" + id + "/worklogs", "{\"worklog\":{\"owner\":{\"id\":3},\"description\":\"Labelled\"}}")));
		String sql = "SELECT NOTIFYTYPE, RECIPIENT FROM Notification WHERE MODULE = 'task' AND ENTITYID = ? ORDER BY NOTIFICATIONID";
		// An exception counts as not ready, so polling continues instead of failing.
		assertTrue(TestDb.await(() -> {
			try {
				return q(sql, id).split(",").length == 4;
			} catch (Exception e) {
				return false;
			}
		}));
		// Reassignment notifies both the new owner 3 and the old owner 4. The description edit
		// adds no row, which is why exactly four are expected.
		assertEquals("task-added 4,task-assign 3,task-assign 4,task-worklog-added 3", q(sql, id));
	}

	@Test
	public void worklogsRenderTheirEntityCostsAndParent() throws Exception {
		JSONObject list = call("administrator", "GET", "/worklogs", null);
		JSONObject first = list.getJSONArray("worklogs").getJSONObject(0);
		JSONObject second = list.getJSONArray("worklogs").getJSONObject(1);
		// The first listed worklog belongs to a task and the second to a request. The
		// administrator sees total_cost.
		assertEquals("task request", first.getString("associated_entity") + " " + second.getString("associated_entity"));
		assertTrue(first.has("total_cost") && !first.has("include_nonoperational_hours"));
		assertEquals(20.0, call("administrator", "GET", "/tasks/901/worklogs/901", null).getJSONObject("worklog").getJSONObject("owner").getDouble("cost_per_hour"), 0);
		JSONObject byTech = call("howard", "GET", "/tasks/901/worklogs/901", null).getJSONObject("worklog");
		// The scoped login sees other_cost but neither owner_cost nor total_cost.
		assertTrue(byTech.has("other_cost") && !byTech.has("owner_cost") && !byTech.has("total_cost"));
		JSONObject added = call("administrator", "POST", "/tasks/902/worklogs", "{\"worklog\":{\"owner\":{\"id\":4},\"description\":\"Ordered\"}}").getJSONObject("worklog");
		// A worklog added under task 902 renders its parent task's title and associated_entity
		// task.
		assertEquals("Order disk task", added.getJSONObject("task").getString("title") + " " + added.getString("associated_entity"));
	}

	@Test
	public void approvingASubmittedTimesheetNotifiesTheTechnicianAndAudits() throws Exception {
		// Approving timesheet 901 sets STATUSID 3, notifies user 3 and writes an approve audit
		// row.
		assertEquals(2000, code(call("administrator", "PUT", "/timesheets/901/approve", null)));
		assertEquals("3", q("SELECT STATUSID FROM Timesheet WHERE TIMESHEETID = 901"));
		assertEquals("3", q("SELECT RECIPIENT FROM Notification WHERE NOTIFYTYPE = 'notifyTimesheetApprovalToTechnician' AND ENTITYID = 901"));
		assertEquals("approve", q("SELECT ACTION FROM UserAuditLog WHERE MODULE = 'timesheet' AND DETAILS LIKE '%901%'"));
	}

	@Test
	public void timesheetOperationsKeepTheirPermissionAndStatusRules() throws Exception {
		// 902 cannot be approved (4004) or recalled (4002). Rejecting a missing timesheet gives
		// 4007, and rejecting without comments gives 4000.
		assertEquals(4004, code(call("administrator", "PUT", "/timesheets/902/approve", null)));
		assertEquals(4002, code(call("administrator", "PUT", "/timesheets/902/recall", null)));
		assertEquals(4007, code(call("administrator", "PUT", "/timesheets/99999/reject", "{\"timesheet\":{\"timesheet_reject_comments\":\"no\"}}")));
		assertEquals(4000, code(call("administrator", "PUT", "/timesheets/902/reject", null)));
		// Submitting 902 as its technician names user 2 as approver and sets STATUSID 2, after
		// which that technician's refresh is refused.
		assertEquals(2, call("howard", "PUT", "/timesheets/902/submit", null).getJSONObject("timesheet").getJSONObject("approver").getInt("id"));
		assertEquals("2", q("SELECT STATUSID FROM Timesheet WHERE TIMESHEETID = 902"));
		assertEquals(4002, code(call("howard", "PUT", "/timesheets/902/refresh", null)));
		// 1800000 ms is 30 minutes of logged time on timesheet 903.
		assertEquals(1800000, call("alice", "PUT", "/timesheets/903/refresh", null).getJSONObject("timesheet").getLong("total_time"));
	}

	@Test
	public void workflowConnectorsShowPortNames() throws Exception {
		JSONObject workflow = call("administrator", "GET", "/workflows/901", null).getJSONObject("workflow");
		JSONObject first = workflow.getJSONArray("connectors").getJSONObject(0);
		// The first connector links the out and in ports, and the second connector starts from the
		// no port.
		assertEquals("out in no", first.getJSONObject("source").get("source_port") + " " + first.getJSONObject("target").get("target_port") + " "
				+ workflow.getJSONArray("connectors").getJSONObject(1).getJSONObject("source").get("source_port"));
	}
}
