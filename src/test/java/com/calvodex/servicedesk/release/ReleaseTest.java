/*
 * Tests for the release endpoints under /api/v3/releases, run as API calls from fixed logins and
 * checked against database rows. Add, update, move to trash and restore are each checked against
 * the CIUsageCount rows kept per module and CI. The audit log and EntityHistory rows show what
 * each change recorded. Tests that insert fixture releases use their own release IDs (85, 86), so
 * they don't depend on each other's rows.
 */
package com.calvodex.servicedesk.release;

import static com.calvodex.testutil.V3Api.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.testutil.TestDb;
import com.calvodex.testutil.V3Api;

import org.json.JSONObject;
import org.junit.Test;

/** Releases in the Submission stage, and their descriptive fields, through /api/v3/releases. */
public class ReleaseTest {

	/**
	 * Returns the USAGECOUNT column as text. The module name separates normal ("Release") from
	 * emergency ("EmergencyRelease") counts for the same CI.
	 */
	private static String count(String module, long ciId) throws Exception {
		return TestDb.query("SELECT USAGECOUNT FROM CIUsageCount WHERE MODULE = ? AND CIID = ?", module, ciId);
	}

	@Test
	public void addFillsTemplateDefaultsChecksCategoriesAndCountsCIs() throws Exception {
		// The description holds HTML and extra spaces. Together with the priority and category
		// that no input supplied, it yields the three words compared below.
		JSONObject added = V3Api.call("mia", "POST", "/releases",
				"{\"release\":{\"title\":\"R2\",\"description\":\"<p>Ship   <b>it</b></p>\",\"subcategory\":{\"id\":81},\"item\":{\"id\":81},\"configuration_items\":[4]}}");
		JSONObject release = added.getJSONObject("release");
		// The short description is the description with its tags removed and its runs of spaces
		// collapsed, so "<p>Ship   <b>it</b></p>" becomes "Ship it".
		assertEquals("Normal Software Ship it", release.getString("priority") + " " + release.getJSONObject("category").getString("name") + " " + release.getString("short_description"));
		// Subcategory 81 and item 81 were sent but come back null, so the add does not keep them
		// as given.
		assertTrue(release.isNull("subcategory") && release.isNull("item"));
		assertEquals("1", count("Release", 4));
		// Category 81 with subcategory 80 is a pair the add accepts; the reply text is the
		// assertion message so a failure shows what came back.
		JSONObject fromPage = V3Api.call("mia", "POST", "/releases", "{\"release\":{\"title\":\"R3\",\"category\":{\"id\":81},\"subcategory\":{\"id\":80}}}");
		assertEquals(fromPage.toString(), 2000, code(fromPage));
		// Category 80 with an item but no subcategory: the item is dropped, so an item is kept
		// only under a subcategory.
		JSONObject noSubcategory = V3Api.call("mia", "POST", "/releases", "{\"release\":{\"title\":\"R4\",\"category\":{\"id\":80},\"item\":{\"id\":80}}}");
		assertTrue(noSubcategory.toString(), noSubcategory.getJSONObject("release").isNull("item"));
	}

	@Test
	public void updateMovesTasksAndCountsTrashAndRestoreAreAudited() throws Exception {
		// The fixture release sits on site 1 with CI 2, and its linked task (via ReleaseToTask)
		// has owner 80 on site 1.
		TestDb.update("INSERT INTO ReleaseDetails (RELEASEID, TITLE, SITEID, CIS) VALUES (85, 'Printer release', 1, '[2]')");
		TestDb.update("INSERT INTO TaskDetails (TASKID, TITLE, STATUS, OWNERID, SITEID) VALUES (85, 'Swap drums', 'Open', 80, 1)");
		TestDb.update("INSERT INTO ReleaseToTask (RELEASEID, TASKID) VALUES (85, 85)");
		assertEquals(2000, code(V3Api.call("mia", "PUT", "/releases/85", "{\"release\":{\"site\":{\"id\":2},\"emergency\":true,\"description\":\"Swap <i>all</i>\"}}")));
		// TestDb.query joins columns with a space, so "2 null" means the task followed the release
		// to site 2 and lost its owner.
		assertEquals("2 null", TestDb.query("SELECT SITEID, OWNERID FROM TaskDetails WHERE TASKID = 85"));
		assertEquals("Swap all", TestDb.query("SELECT SHORT_DESCRIPTION FROM ReleaseDetails WHERE RELEASEID = 85"));
		// Setting emergency on an existing release counts its CI 2 under the emergency module.
		assertEquals("1", count("EmergencyRelease", 2));
		// Trash removes the emergency count and restore puts it back. The audit rows for release
		// 85 must come in that order, joined with a comma by TestDb.query.
		assertEquals(2000, code(V3Api.call("mia", "PUT", "/releases/85/move_to_trash", null)));
		assertEquals("0", count("EmergencyRelease", 2));
		assertEquals(2000, code(V3Api.call("mia", "PUT", "/releases/85/restore_from_trash", null)));
		assertEquals("1", count("EmergencyRelease", 2));
		assertEquals("Trash,Restore", TestDb.query("SELECT ACTION FROM UserAuditLog WHERE MODULE = 'release' AND DETAILS LIKE '%\"module_id\":85%' ORDER BY AUDITID"));
	}

	@Test
	public void turningEmergencyWhileOnlyAddingCIsMovesTheKeptOnesToo() throws Exception {
		TestDb.update("INSERT INTO ReleaseDetails (RELEASEID, TITLE, SITEID, CIS) VALUES (86, 'Laptop release', 1, '[3]')");
		// The release already holds CI 3 and the update adds CI 1 while switching to emergency.
		// Both must be counted under the emergency module, not just the newly added one.
		assertEquals(2000, code(V3Api.call("mia", "PUT", "/releases/86", "{\"release\":{\"emergency\":true,\"configuration_items\":[3,1]}}")));
		assertEquals("1 1", count("EmergencyRelease", 3) + " " + count("EmergencyRelease", 1));
	}

	@Test
	public void descriptiveFieldsAreMappedAuthorisedAndAudited() throws Exception {
		// This caller is refused on release 80 with code 4002; the next caller's add succeeds.
		assertEquals(4002, code(V3Api.call("chris", "POST", "/releases/80/descriptive_fields", "{\"release_descriptive_field\":{\"name\":\"Risk\"}}")));
		JSONObject added = V3Api.call("mia", "POST", "/releases/80/descriptive_fields", "{\"release_descriptive_field\":{\"name\":\"Backout plan\"}}");
		long id = added.getJSONObject("release_descriptive_field").getLong("id");
		// The new field is linked to its release through a mapping row keyed by field ID.
		assertEquals("80", TestDb.query("SELECT RELEASEID FROM ReleaseDescFieldMapping WHERE FIELDID = ?", id));
		// A caller refused the add can still list the fields, and sees the one just added.
		assertEquals(1, V3Api.call("chris", "GET", "/releases/80/descriptive_fields", null).getJSONArray("descriptive_fields").length());
		assertEquals(2000, code(V3Api.call("mia", "PUT", "/releases/80/descriptive_fields/" + id, "{\"release_descriptive_field\":{\"name\":\"Rollback plan\"}}")));
		assertFalse(TestDb.query("SELECT DETAILS FROM UserAuditLog WHERE MODULE = 'release' AND ACTION = 'update' AND DETAILS LIKE '%release_descriptive_field%' AND DETAILS LIKE '%Rollback plan%'").isEmpty());
		// The edit is kept as an "edit" history row whose diff lists the old and new name of the
		// changed field.
		assertEquals("edit Rollback plan [{\"field\":\"name\",\"old_value\":\"Backout plan\",\"new_value\":\"Rollback plan\"}]", TestDb.query(
				"SELECT OPERATION, RECORDNAME, DIFF FROM EntityHistory WHERE ENTITYNAME = 'release_descriptive_field' AND ENTITYID = ? AND OPERATION = 'edit'", id));
	}
}
