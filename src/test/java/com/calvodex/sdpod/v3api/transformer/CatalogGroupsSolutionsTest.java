/*
 * Tests the catalog administration endpoints through V3Api.call and checks results in the tables
 * with q. These cover request templates, service categories, support groups, solutions, solution
 * topics and space templates. Fixture rows use ids from 901 upward. The tests check rendering
 * (icon urls, sort indexes, filtered template lists), the rows other tables gain or lose when a
 * category, group or solution is added, renamed, moved or deleted, and the audit rows those
 * changes leave.
 */
package com.calvodex.sdpod.v3api.transformer;

import static com.calvodex.testutil.V3Api.call;
import static com.calvodex.testutil.V3Api.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.testutil.TestDb;

import org.json.JSONObject;
import org.junit.Test;

/** Request templates, service categories, support groups, solutions and space templates through the v3 API. */
public class CatalogGroupsSolutionsTest {

	/**
	 * params bind to the ? placeholders in order. The result joins columns with spaces and rows
	 * with commas, like TestDb.query.
	 */
	private static String q(String sql, Object... params) throws Exception {
		return TestDb.query(sql, params);
	}

	@Test
	public void requestTemplatesRenderIconAndMandatoryFields() throws Exception {
		JSONObject withIcon = call("administrator", "GET", "/request_templates/901", null).getJSONObject("request_template");
		// Template 901 has its own image, so its icon url points at its id under
		// requests/template. It has no mandatory fields and has sort_index 1.
		assertEquals("/api/v3/requests/template/901/images/901 false 1", withIcon.getJSONObject("icon").getString("content-url") + " "
				+ withIcon.getBoolean("has_mandatory_fields") + " " + withIcon.get("sort_index"));
		JSONObject plain = call("administrator", "GET", "/request_templates/902", null).getJSONObject("request_template");
		// Template 902 has no image, so its icon falls back to the default incident svg, and it
		// does have mandatory fields.
		assertEquals("/custom/templateicons/incident-default.svg true", plain.getJSONObject("icon").getString("content-url") + " " + plain.getBoolean("has_mandatory_fields"));
	}

	@Test
	public void serviceCategoriesRenderIconKeyAndFilteredTemplates() throws Exception {
		JSONObject access = call("administrator", "GET", "/service_categories/901", null).getJSONObject("service_category");
		// Only the prefix is checked because the key parameter after it is not fixed.
		assertTrue(access.getJSONObject("icon_name").getString("content-url").startsWith("/custom/images/access.svg?key="));
		assertEquals(1, access.getInt("sort_index"));
		// The search for Access is narrowed by the has_active_service_templates filter. The
		// category must list exactly one template, New account.
		String listInfo = "{\"list_info\":{\"fields_required\":[\"name\",\"description\",\"templates\"],\"filter_by\":{\"name\":\"has_active_service_templates\"},"
				+ "\"search_criteria\":{\"field\":\"name\",\"value\":\"Access\"}}}";
		JSONObject listed = call("administrator", "GET", "/service_categories", listInfo).getJSONArray("service_categories").getJSONObject(0);
		assertEquals(1, listed.getJSONArray("templates").length());
		assertEquals("New account", listed.getJSONArray("templates").getJSONObject(0).getString("name"));
	}

	@Test
	public void aNewCategoryIsSortedLast() throws Exception {
		long id = call("administrator", "POST", "/service_categories", "{\"service_category\":{\"name\":\"Facilities\"}}").getJSONObject("service_category").getLong("id");
		// Comparing against MAX(SORTINDEX) rather than a fixed number keeps the check valid
		// however many categories already exist.
		assertEquals(q("SELECT MAX(SORTINDEX) FROM ServiceDefinitionSort"), q("SELECT SORTINDEX FROM ServiceDefinitionSort WHERE SERVICEID = ?", id));
	}

	@Test
	public void aCategoryInUseByActiveTemplatesIsNotDeleted() throws Exception {
		// Category 902 is still used, so the delete answers 4016 and the row stays. Category 903
		// goes, along with its ServiceDefinitionSort row.
		assertEquals(4016, code(call("administrator", "DELETE", "/service_categories/902", null)));
		assertEquals("902", q("SELECT SERVICEID FROM ServiceDefinition WHERE SERVICEID = 902"));
		assertEquals(2000, code(call("administrator", "DELETE", "/service_categories/903", null)));
		assertEquals("0 0", q("SELECT (SELECT COUNT(*) FROM ServiceDefinition WHERE SERVICEID = 903), COUNT(*) FROM ServiceDefinitionSort WHERE SERVICEID = 903"));
	}

	@Test
	public void aNewSupportGroupGetsItsThreeEscalations() throws Exception {
		// Only request_edit_notify is enabled in the body. The three escalations joined through
		// the group's add, edit and unpick ids come back ordered by name, with just the edit one
		// enabled.
		JSONObject group = call("administrator", "POST", "/support_groups", "{\"support_group\":{\"name\":\"Field Team\",\"request_edit_notify\":{\"is_enabled\":true}}}")
				.getJSONObject("support_group");
		assertEquals("NOTIFY_REQ_ADD_IN_QUEUE false,NOTIFY_REQ_EDIT_IN_QUEUE true,NOTIFY_UNPICK_REQ_IN_QUEUE false", q("SELECT e.NAME, e.ENABLED FROM QueueDefinition q JOIN GroupEscalation e"
				+ " ON e.ESCALATIONID IN (q.ADDNOTIFYID, q.EDITNOTIFYID, q.UNPICKNOTIFYID) WHERE q.QUEUEID = ? ORDER BY e.NAME", group.getLong("id")));
	}

	@Test
	public void renamingASupportGroupKeepsChatOlaAndTemplatesInStep() throws Exception {
		// After the rename, chat 901 has user 3 as its only member, and both OLA 901 and the
		// template 901 mapping carry the new group name.
		assertEquals(2000, code(call("administrator", "PUT", "/support_groups/901", "{\"support_group\":{\"name\":\"Desk Support\",\"technicians\":[{\"id\":3}]}}")));
		assertEquals("3", q("SELECT USERID FROM ChatMember WHERE CHATID = 901"));
		assertEquals("Desk Support Desk Support", q("SELECT o.GROUPNAME, m.GROUPNAME FROM OLADefinition o, TemplateGroupMapping m WHERE o.OLAID = 901 AND m.TEMPLATEID = 901"));
	}

	@Test
	public void deletingASupportGroupRemovesChatOlaAndMapping() throws Exception {
		// Chat and members are found by id 902, but the template mapping is found by the old group
		// name 'Print Room'.
		assertEquals(2000, code(call("administrator", "DELETE", "/support_groups/902", null)));
		assertEquals("0 0 0 0", q("SELECT (SELECT COUNT(*) FROM Chat WHERE CHATID = 902), (SELECT COUNT(*) FROM ChatMember WHERE CHATID = 902),"
				+ " (SELECT COUNT(*) FROM OLADefinition WHERE OLAID = 902), COUNT(*) FROM TemplateGroupMapping WHERE GROUPNAME = 'Print Room'"));
	}

	@Test
	public void solutionsKeepTopicCountsRatingsAndNotify() throws Exception {
		// Adding a solution to topic 902 takes its SOLUTIONCOUNT to 1 and notifies recipient 2
		// that approval is pending.
		long id = call("howard", "POST", "/solutions", "{\"solution\":{\"title\":\"Clear the print queue\",\"topic\":{\"id\":\"902\"}}}").getJSONObject("solution").getLong("id");
		assertEquals("1", q("SELECT SOLUTIONCOUNT FROM SolutionTopic WHERE TOPICID = 902"));
		assertEquals("2", q("SELECT RECIPIENT FROM Notification WHERE NOTIFYTYPE = 'solution-approval-pending' AND ENTITYID = ?", id));
		// Approving solution 901 notifies recipient 3, and resetratings removes every
		// SolutionLikes row of that solution.
		assertEquals("Approved", call("administrator", "PUT", "/solutions/901/approve", null).getJSONObject("solution").getString("status"));
		assertEquals("3", q("SELECT RECIPIENT FROM Notification WHERE NOTIFYTYPE = 'solution-approved' AND ENTITYID = 901"));
		assertEquals(2000, code(call("administrator", "PUT", "/solutions/901/resetratings", null)));
		assertEquals("0", q("SELECT COUNT(*) FROM SolutionLikes WHERE SOLUTIONID = 901"));
		// Moving 901 from topic 901 to 902 gives the counts 1 to 0 and 1 to 2, which the next
		// query reads with a subquery for 901 and the outer row for 902.
		call("administrator", "PUT", "/solutions/901", "{\"solution\":{\"topic\":{\"id\":\"902\"}}}");
		assertEquals("0 2", q("SELECT (SELECT SOLUTIONCOUNT FROM SolutionTopic WHERE TOPICID = 901), SOLUTIONCOUNT FROM SolutionTopic WHERE TOPICID = 902"));
	}

	@Test
	public void solutionAssociationsSettingsAndSpaceTemplatesAreAudited() throws Exception {
		call("administrator", "POST", "/solutions/901/solution_associations", "{\"solution_association\":{\"module\":\"request\",\"entity_id\":1}}");
		call("administrator", "PUT", "/solution_topics/902", "{\"solution_topic\":{\"name\":\"Printers\"}}");
		call("administrator", "POST", "/space_templates", "{\"space_template\":{\"name\":\"Desk\"}}");
		// Exactly two audit rows are filed under module solution, Association and then UPDATE, in
		// AUDITID order.
		assertEquals("Association,UPDATE", q("SELECT ACTION FROM UserAuditLog WHERE MODULE = 'solution' ORDER BY AUDITID"));
		// The space template add is audited under its own module, with sub_module space inside the
		// DETAILS JSON.
		assertTrue(q("SELECT DETAILS FROM UserAuditLog WHERE MODULE = 'space_template' AND ACTION = 'ADD'").contains("\"sub_module\":\"space\""));
	}
}
