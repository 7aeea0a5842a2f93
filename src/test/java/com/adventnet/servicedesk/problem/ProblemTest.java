/*
 * Integration tests of problems against the seeded test database: symptoms and templates through
 * V3Api calls, and ProblemManagementUtil methods called directly. The direct calls need a
 * credential set by signIn, and signOut clears it after every test so that no user carries into
 * the next. Problem 80, its requests 80 and 81 and users 80 and 4 all come from the seed. The
 * template test restores the module switches it turns off in a finally block.
 */
package com.adventnet.servicedesk.problem;

import static com.calvodex.testutil.V3Api.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.testutil.TestDb;
import com.calvodex.testutil.V3Api;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Problems: symptoms and templates through /api/v3, and ProblemManagementUtil. */
public class ProblemTest {

	/**
	 * The one id serves as both first arguments of the Credential, and the name is "user" followed
	 * by the id.
	 */
	private static void signIn(long userId) {
		AuthUtil.setUserCredential(new Credential(userId, userId, "user" + userId));
	}

	@After
	public void signOut() {
		AuthUtil.setUserCredential(null);
	}

	@Test
	public void symptomsKeepDeleteHistoryOnTheProblemAndAreAudited() throws Exception {
		// The count is read first so that the check below allows for audit rows written by other
		// tests: the add and the delete should each add one.
		String audits = TestDb.query("SELECT COUNT(*) FROM UserAuditLog WHERE MODULE = 'problem'");
		JSONObject added = V3Api.call("chris", "POST", "/problems/80/symptoms", "{\"symptoms\":{\"title\":\"Bounces\"}}");
		assertEquals(added.toString(), 2000, code(added));
		long id = added.getJSONObject("symptoms").getLong("id");
		assertEquals(2000, code(V3Api.call("chris", "DELETE", "/problems/80/symptoms/" + id, null)));
		// Only the delete leaves a symptoms row in ProblemHistory, though both steps are audited.
		assertEquals("symptoms_delete 80", TestDb.query("SELECT OPERATION, OPERATIONOWNERID FROM ProblemHistory WHERE PROBLEMID = 80 AND OPERATION LIKE 'symptoms%'"));
		assertEquals(Integer.parseInt(audits) + 2 + "", TestDb.query("SELECT COUNT(*) FROM UserAuditLog WHERE MODULE = 'problem'"));
	}

	@Test
	public void templatesShowTheFieldsOfTheModulesInUse() throws Exception {
		JSONObject outage = V3Api.call("chris", "GET", "/problem_templates/80", null).getJSONObject("problem_template");
		assertTrue(outage.getBoolean("has_ci_field"));
		assertTrue(outage.getJSONArray("layouts").toString().contains("\"site\""));
		assertFalse(V3Api.call("chris", "GET", "/problem_templates/81", null).getJSONObject("problem_template").getBoolean("has_ci_field"));
		// Switches off the CMDBModule and Sites modules, so the same template must lose its
		// configuration-item and site fields; the finally switches them back on for the other
		// tests.
		TestDb.update("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'Modules' AND PARAMETER IN ('CMDBModule', 'Sites')");
		try {
			outage = V3Api.call("chris", "GET", "/problem_templates/80", null).getJSONObject("problem_template");
			assertFalse(outage.getJSONArray("layouts").toString(), outage.getJSONArray("layouts").toString().matches(".*configuration_items|\"site\".*"));
			assertFalse(outage.getJSONObject("problem").has("configuration_items"));
			assertFalse(outage.getBoolean("has_ci_field"));
		} finally {
			TestDb.update("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'Modules' AND PARAMETER IN ('CMDBModule', 'Sites')");
		}
	}

	@Test
	public void problemRecordHasOnlyNamedAssets() throws Exception {
		signIn(80);
		DataObject problem = ProblemManagementUtil.getInstance().getProblemDO("80");
		assertEquals("Chris", problem.getFirstValue("ProblemOwner", "FIRST_NAME"));
		assertEquals("Hardware", problem.getFirstValue("QueueDefinition", "QUEUENAME"));
		assertEquals(1, problem.size("ProblemToAsset"));
		assertEquals("[1]", ProblemManagementUtil.getInstance().getSiteAssetsForTech(80L, "IN").toString());
		assertTrue(ProblemManagementUtil.getInstance().getSiteAssetsForTech(80L, "NOT_IN").isEmpty());
	}

	@Test
	public void workflowRulesRun() throws Exception {
		// Both problems get the same workflow run, yet only 85 ends with priority High, so the
		// rule depends on the values of the row; 85 and 86 differ in SITEID and TITLE.
		TestDb.update("INSERT INTO Problem (PROBLEMID, TITLE, SITEID, HELPDESKID) VALUES (85, 'Disk full', 1, 1), (86, 'Fan noise', 2, 1)");
		for (long id : new long[] {85, 86}) {
			ProblemManagementUtil.getInstance().invokeProblemWorkFlow(WorkFlowConfig.WorkFlowType.CREATE, WorkFlowConfig.WorkFlowInvocationType.AFTER_SAVE, id, null,
					EntityOperation.ADD, null);
		}
		assertEquals("High,null", TestDb.query("SELECT PRIORITY FROM Problem WHERE PROBLEMID IN (85, 86) ORDER BY PROBLEMID"));
	}

	@Test
	public void detachingAnIncidentUpdatesTheRequestAndTellsTheOwners() throws Exception {
		signIn(80);
		// After request 80 is detached, request 81 stays mapped, and that is the "1 request(s)
		// left" in the technicians' notification below.
		ProblemManagementUtil.getInstance().dissociateIncidentsFromProblem("80", new String[] {"80"}, 80L);
		assertEquals("81", TestDb.query("SELECT WORKORDERID FROM ProblemToIncidentMapping WHERE PROBLEMID = 80"));
		assertEquals("false", TestDb.query("SELECT HASPROBLEM FROM WorkOrder WHERE WORKORDERID = 80"));
		assertEquals("WORKORDERID 80", TestDb.query("SELECT d.COLUMNNAME, d.CURRENT_VALUE FROM ProblemHistory h JOIN ProblemHistoryDiff d ON d.HISTORYID = h.HISTORYID"
				+ " WHERE h.PROBLEMID = 80 AND h.OPERATION = 'detach_incident'"));
		assertEquals("chris@example.com The request 80 was detached from the problem 80.", TestDb.query("SELECT RECIPIENT, DESCRIPTION FROM Notification WHERE MODULE = 'Request' AND ENTITYID = 80"));
		assertTrue(TestDb.query("SELECT RECIPIENT, TITLE, DESCRIPTION FROM Notification WHERE MODULE = 'Problem' AND NOTIFYTYPE = 'PR_NOT_TECH'")
				.matches("chris@example.com Requests 80 detached from problem 80 1 request\\(s\\) left Mail server slow. http.*/api/v3/problems/80"));
		// A call with no request ids must finish without throwing; nothing else is checked.
		ProblemManagementUtil.getInstance().dissociateIncidentsFromProblem("80", new String[0], 80L);
	}

	@Test
	public void notificationsGoToTheTechniciansOrRequestersOfTheIncidents() throws Exception {
		signIn(80);
		HashMap tech = ProblemManagementUtil.getInstance().getProbNotification("PR_NOT_TECH", "80");
		assertTrue((tech.get("TO") + " " + tech.get("SUBJECT") + " " + tech.get("CONTENT")).matches("chris@example.com Problem 80: Mail server slow Problem Mail server slow owned by Chris. http.*/api/v3/problems/80"));
		HashMap general = ProblemManagementUtil.getInstance().getProbNotification("PR_NOT_GNRL_REQ", "80");
		assertEquals("mia@example.com About problem 80", general.get("TO") + " " + general.get("SUBJECT"));
		// An unknown notification type gives an empty subject rather than null or an exception.
		assertEquals("", ProblemManagementUtil.getInstance().getProbNotification("OTHER", "80").get("SUBJECT"));
	}

	@Test
	public void permissionsFollowRolesAndSites() throws Exception {
		ProblemManagementUtil util = ProblemManagementUtil.getInstance();
		// A null user id answers false even with nobody signed in, while a real id with nobody
		// signed in throws.
		assertFalse(util.isUserHasSpecificPermission("80", null, "view"));
		try {
			util.isUserHasSpecificPermission("80", "80", "view");
			fail("nobody signed in");
		} catch (RuntimeException expected) {
		}
		signIn(80);
		assertTrue(util.isUserHasSpecificPermission("80", "80", "edit"));
		assertFalse(util.isUserHasSpecificPermission("80", "80", "delete"));
		assertTrue(util.isAssetConfigurableForUser());
		try {
			// Checking user 4 as user 80 throws instead of returning false, since the two serve
			// different sites.
			util.isUserHasSpecificPermission("80", "4", "view");
			fail("alice serves London only");
		} catch (RuntimeException expected) {
		}
		// User 4 may not configure assets, unlike user 80.
		signIn(4);
		assertFalse(util.isAssetConfigurableForUser());
	}
}
