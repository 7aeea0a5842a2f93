/*
 * Drives the v3 change endpoints through V3Api and TestServer as several logins, then checks the
 * JSON replies and, through TestDb, the rows the calls leave behind. V3Api replies are checked
 * through their code, while TestServer.call hands back raw "status body" text, so its JSON is
 * parsed after substring(4) cuts the three-digit status and its space. As the expected strings
 * show, TestDb.query joins columns with a space and rows with a comma.
 */
package com.calvodex.servicedesk.changes;

import static com.calvodex.testutil.V3Api.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.testutil.TestDb;
import com.calvodex.testutil.TestServer;
import com.calvodex.testutil.V3Api;

import org.json.JSONObject;
import org.junit.Test;

/** Changes in the Submission stage through /api/v3/changes, their projects and releases, and change templates. */
public class ChangeTest {

	/**
	 * A plain GET with no body; calls that need a body, such as a list_info search, use V3Api.call
	 * directly.
	 */
	private static JSONObject get(String login, String path) throws Exception {
		return V3Api.call(login, "GET", path, null);
	}

	@Test
	public void submissionStageAuthorisesUpdatesAndSubEntities() throws Exception {
		// alice gets 4002 both for a plain field and for the change manager, while chris gets 2000
		// on the same body, so the refusal follows the login and not the field.
		assertEquals(4002, code(V3Api.call("alice", "PUT", "/changes/80", "{\"change\":{\"title\":\"Mail upgrade\"}}")));
		assertEquals(4002, code(V3Api.call("alice", "PUT", "/changes/80", "{\"change\":{\"change_manager\":{\"id\":2}}}")));
		assertEquals(2000, code(V3Api.call("chris", "PUT", "/changes/80", "{\"change\":{\"title\":\"Mail upgrade\"}}")));
		assertEquals(2000, code(V3Api.call("chris", "PUT", "/changes/80", "{\"change\":{\"status\":{\"id\":1}}}")));
		// mia's refusal names the blocked field in the first message of response_status, which is
		// how a client learns which field was rejected.
		JSONObject assets = V3Api.call("mia", "PUT", "/changes/80", "{\"change\":{\"assets\":[]}}");
		assertEquals(4002, code(assets));
		assertEquals("assets", assets.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		// Sub-entity writes, attachments and project links, are refused to alice just like field
		// updates.
		assertEquals(4002, code(V3Api.call("alice", "POST", "/changes/80/attachments", "{\"attachment\":{\"file_name\":\"plan.pdf\"}}")));
		assertEquals(4002, code(V3Api.call("alice", "POST", "/changes/80/projects", "{\"change_project_association\":{\"project\":{\"id\":82}}}")));
	}

	@Test
	public void getShowsTheSubmissionFieldsOnlyToViewers() throws Exception {
		assertTrue(get("chris", "/changes/80").getJSONObject("change").has("change_manager"));
		// alice's reply keeps title and template but leaves change_manager, site and assets out
		// entirely instead of sending them empty.
		JSONObject scoped = get("alice", "/changes/80").getJSONObject("change");
		assertFalse(scoped.has("change_manager") || scoped.has("site") || scoped.has("assets"));
		assertTrue(scoped.has("title") && scoped.has("template"));
	}

	@Test
	public void convenienceOperationsOfTheStage() throws Exception {
		assertEquals("PRN-CHN-01", get("chris", "/changes/80/get_associated_assets").getJSONObject("get_associated_assets").getJSONArray("assets").getJSONObject(0).getString("name"));
		assertEquals(4002, code(get("alice", "/changes/80/get_associated_assets")));
		String manager = TestServer.call("GET", "chris", "/api/v3/changes/80/get_cm_for_category?category_id=80");
		// The raw reply doubles as the assertion message, so a failure prints the whole answer;
		// category 80 resolves to change manager 81.
		assertEquals(manager, 81, new JSONObject(manager.substring(4)).getJSONObject("category").getJSONObject("change_manager").getInt("id"));
		// Here the refusal comes back as HTTP 403 on the raw call, not as a code in a JSON body.
		assertTrue(TestServer.call("GET", "alice", "/api/v3/changes/80/get_cm_for_category?category_id=80").startsWith("403"));
		// Without a change id in the path, category 81 answers an empty category object rather
		// than an error.
		assertEquals("{}", new JSONObject(TestServer.call("GET", "chris", "/api/v3/changes/get_cm_for_category?category_id=81").substring(4)).getJSONObject("category").toString());
	}

	@Test
	public void metaInfoAndAllowedValues() throws Exception {
		JSONObject meta = get("chris", "/changes/80/meta_info").getJSONObject("meta_info");
		// chris sees stage, template and workflow locked, while mia gets an empty list.
		assertEquals("[\"stage\",\"template\",\"workflow\"]", meta.getJSONArray("non_editable_fields").toString());
		assertEquals(50, meta.getJSONObject("fields").getJSONObject("assets").getInt("max_count"));
		assertEquals("OWNERID", meta.getJSONObject("fields").getJSONObject("change_owner").getString("fafr_key"));
		assertTrue(get("mia", "/changes/80/meta_info").getJSONObject("meta_info").getJSONArray("non_editable_fields").isEmpty());
		String managers = TestServer.call("GET", "chris", "/api/v3/changes/80/allowed_values?field=change_manager");
		// Ids come back as quoted strings, so the match is on "81" and the absence of "80".
		assertTrue(managers, managers.contains("\"id\":\"81\"") && !managers.contains("\"id\":\"80\""));
	}

	@Test
	public void attachmentsDowntimesAndTemplates() throws Exception {
		assertEquals(2000, code(V3Api.call("chris", "POST", "/changes/80/attachments", "{\"attachment\":{\"file_name\":\"plan.pdf\"}}")));
		// One history row results, whose diff names column FILENAME with the uploaded name.
		assertEquals("attachment_add FILENAME plan.pdf", TestDb.query("SELECT h.OPERATION, d.COLUMNNAME, d.CURRENT_VALUE FROM ChangeHistory h JOIN ChangeHistoryDiff d"
				+ " ON d.HISTORYID = h.HISTORYID WHERE h.CHANGEID = 80 AND h.OPERATION LIKE 'attachment%'"));
		assertEquals("1hrs 30min", get("chris", "/changes/80/downtimes").getJSONArray("downtimes").getJSONObject(0).getString("downtime_hrs"));
		JSONObject standard = get("chris", "/change_templates/80").getJSONObject("change_template");
		assertEquals("Planned", standard.getJSONObject("change").getJSONObject("udf_fields").getString("udf_char1"));
		// Template 80 shows udf values under change.udf_fields rather than at the top level, and
		// template 81 reports no CI field.
		assertTrue(standard.getBoolean("has_ci_field") && !standard.has("udf_fields") && standard.getJSONObject("change").has("image_token"));
		assertFalse(get("chris", "/change_templates/81").getJSONObject("change_template").getBoolean("has_ci_field"));
	}

	@Test
	public void projectsAndReleasesOfAChange() throws Exception {
		String byChange = "{\"list_info\":{\"search_criteria\":[{\"field\":\"initiated_by\",\"condition\":\"is\",\"value\":\"change\"}]}}";
		// The search criteria travel as the GET body; with initiated_by is change, project 80
		// comes first.
		assertEquals("80", V3Api.call("chris", "GET", "/changes/80/projects", byChange).getJSONArray("projects").getJSONObject(0).getJSONObject("project").get("id").toString());
		assertEquals("80", get("chris", "/changes/80/releases").getJSONArray("releases").getJSONObject(0).getJSONObject("release").get("id").toString());
		// The POST returns the association's own id, and the DELETE path needs that id, not the
		// release id 1561.
		String mapping = V3Api.call("chris", "POST", "/changes/80/releases", "{\"release_change_association\":{\"release\":{\"id\":1561}}}")
				.getJSONObject("release_change_association").getString("id");
		assertEquals(2000, code(V3Api.call("chris", "DELETE", "/changes/80/releases/" + mapping, null)));
		// Link and unlink are both audited under module change, in that order, each with USERID
		// 80.
		assertEquals("Association 80,Dissociation 80", TestDb.query("SELECT ACTION, USERID FROM UserAuditLog WHERE MODULE = 'change' AND DETAILS LIKE '%\"sub_module_id\":1561%' ORDER BY AUDITID"));
		assertEquals(2000, code(V3Api.call("chris", "POST", "/changes/80/projects", "{\"change_project_association\":{\"project\":{\"id\":82}}}")));
		// Linking a project also writes the project's own history, besides the change-side audit
		// checked next.
		assertEquals("associate_change 80 CHANGEID 80", TestDb.query("SELECT h.OPERATION, h.OPERATIONOWNERID, d.COLUMNNAME, d.CURRENT_VALUE FROM ProjectHistory h"
				+ " JOIN ProjectHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.PROJECTID = 82"));
		assertTrue(TestDb.query("SELECT DETAILS FROM UserAuditLog WHERE ACTION = 'Association' AND MODULE = 'change'").contains("\"sub_module_id\":82"));
	}

	@Test
	public void operationsOnAChangeThatDoesNotExistAnswer4007() throws Exception {
		// A missing change answers HTTP 404 with code 4007.
		JSONObject missing = V3Api.call("chris", "PUT", "/changes/9999/move_to_trash", "{\"cancel_associated_projects\":true}");
		assertEquals(404, missing.getInt("http_status"));
		assertEquals(4007, code(missing));
		// The same kind of call on an existing change still returns 2000, tying 4007 to the
		// unknown id.
		assertEquals(2000, code(V3Api.call("chris", "PUT", "/changes/1", "{\"change\":{\"title\":\"Replace printer drum\"}}")));
	}

	@Test
	public void aFailedTrashLeavesTheChangeAsItWas() throws Exception {
		// This trash reports failed; afterwards change 80 is still not trashed and still linked to
		// asset 1.
		assertEquals("failed", V3Api.call("chris", "PUT", "/changes/80/move_to_trash", "{\"reason\":\"duplicate\"}").getJSONObject("response_status").getString("status"));
		assertEquals("false 1", TestDb.query("SELECT c.ISTRASHED, a.ASSETID FROM ChangeDetails c JOIN ChangeToAsset a ON a.CHANGEID = c.CHANGEID WHERE c.CHANGEID = 80"));
	}

	@Test
	public void anUpdateOfAChangeTemplateKeepsItsRenderingOutOfTheStoredDefaults() throws Exception {
		assertEquals(2000, code(V3Api.call("chris", "PUT", "/change_templates/80", "{\"change_template\":{\"name\":\"Standard\"}}")));
		// After a rename, the stored udf_char1 stays null although a read shows Planned, so values
		// added when rendering must not be written back.
		assertEquals("{\"title\":\"Standard change\"} {\"udf_char1\":null}", TestDb.query("SELECT CHANGEDEFAULTS, UDF_FIELDS FROM ChangeTemplate WHERE TEMPLATEID = 80"));
	}

	@Test
	public void trashThenRestoreLeavesTheRemindersAsTheyWere() throws Exception {
		// The ADMIN_STATUS of Task_Input rows 80 and 81 goes from 3 to 4 on trash and back to 3 on
		// restore.
		String reminders = "SELECT ADMIN_STATUS FROM Task_Input WHERE INSTANCE_ID IN (80, 81) ORDER BY INSTANCE_ID";
		assertEquals("3,3", TestDb.query(reminders));
		// cancel_associated_projects is true, yet project 80 stays Open while task 80 is canceled
		// and the asset links are removed.
		assertEquals(2000, code(V3Api.call("chris", "PUT", "/changes/82/move_to_trash", "{\"cancel_associated_projects\":true}")));
		assertEquals("4,4", TestDb.query(reminders));
		assertEquals("true", TestDb.query("SELECT ISTRASHED FROM ChangeDetails WHERE CHANGEID = 82"));
		assertEquals("", TestDb.query("SELECT ASSETID FROM ChangeToAsset WHERE CHANGEID = 82"));
		assertEquals("Canceled", TestDb.query("SELECT STATUS FROM TaskDetails WHERE TASKID = 80"));
		assertEquals("Open", TestDb.query("SELECT STATUS FROM Project WHERE PROJECTID = 80"));
		// Trash logs at severity 3 and restore at severity 2, each naming the change id.
		assertTrue(TestDb.query("SELECT MESSAGE FROM SystemLog WHERE MODULE = 'Change' AND SEVERITY = 3").contains("moved the Change to trash: ChangeID: 82"));
		assertEquals(2000, code(V3Api.call("chris", "PUT", "/changes/82/restore_from_trash", null)));
		assertEquals("3,3", TestDb.query(reminders));
		assertEquals("false", TestDb.query("SELECT ISTRASHED FROM ChangeDetails WHERE CHANGEID = 82"));
		assertTrue(TestDb.query("SELECT MESSAGE FROM SystemLog WHERE MODULE = 'Change' AND SEVERITY = 2").contains("restored the Change from trash: ChangeID: 82"));
	}
}
