/*
 * Exercises the dashboard actions through TestServer, whose replies are "status body" strings, so
 * JSON bodies are read after substring(4) and refusals are matched by prefix. Visibility to other
 * users is checked through names from DashboardEntityHandlerTest, and side effects through
 * UserAuditLog, SystemLog and UserPreference rows. Dashboards made with add serve the write
 * checks, and the seeded views 6, 7 and 10 serve the read checks.
 */
package com.calvodex.servicedesk.dashboard.action;

import static com.calvodex.sdpod.v3api.handlerimpl.DashboardEntityHandlerTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.testutil.TestDb;
import com.calvodex.testutil.TestServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

/** /DashBoardView.do?action=... on the seed dashboards of data.sql. */
public class DashBoardViewActionTest {

	/**
	 * A refusal still answers HTTP 200 with an HTML page, so tests compare this prefix rather than
	 * a status.
	 */
	private static final String AUTH_ERROR = "200 \n<html><body><h1>Not authorised";

	/** "status body" of the action with the parameters (name, value, ...). */
	static String action(String login, String method, String action, String... params) throws Exception {
		StringBuilder query = new StringBuilder("/DashBoardView.do?action=" + action);
		// Parameters come as name, value pairs, and an odd count throws at params[i + 1]. Only
		// values are URL-encoded, so action("alice", "GET", "widgetInfo", "viewId", "6") requests
		// /DashBoardView.do?action=widgetInfo&viewId=6.
		for (int i = 0; i < params.length; i += 2) {
			query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return TestServer.call(method, login, query.toString());
	}

	/**
	 * saveView without a viewId creates a dashboard, whose new id is read from the JSON body.
	 */
	static long add(String login, String input) throws Exception {
		return new JSONObject(action(login, "GET", "saveView", "input_data", input).substring(4)).getLong("id");
	}

	@Test
	public void saveViewAddsEditsAndSharesADashboard() throws Exception {
		// reference_id 4 is alice's user: she sees the dashboard after this share and again once
		// user 4 joins group 50, while the administrator never does.
		long id = add("howard", "{\"name\":\"Sites\",\"reports\":[{\"name\":\"By site\",\"module\":\"Request\",\"group_by\":\"siteid\"}],"
				+ "\"share_info\":{\"view_option\":\"4\",\"share_type\":[{\"reference_table\":\"SDUSER\",\"reference_id\":4}]}}");
		assertTrue(names("alice", "dashboard").contains("Sites") && !names("administrator", "dashboard").contains("Sites"));
		String byRole = "{\"share_info\":{\"view_option\":\"4\",\"share_type\":[{\"reference_table\":\"USERROLE\",\"reference_id\":60}]}}";
		// Only the owner may reshare, and howard's share by role replaces the user share, so alice
		// loses the dashboard.
		assertTrue(action("alice", "GET", "saveView", "viewId", "" + id, "input_data", byRole).startsWith(AUTH_ERROR));
		assertTrue(action("howard", "GET", "saveView", "viewId", "" + id, "input_data", byRole).contains("\"reference_id\":60"));
		assertFalse(names("alice", "dashboard").contains("Sites"));
		TestDb.update("INSERT INTO UserGroupDefinition (USERGROUPID, GROUPNAME) VALUES (50, 'Desk leads')");
		TestDb.update("INSERT INTO UserGroupMembers (USERGROUPID, USERID) VALUES (50, 4)");
		action("howard", "GET", "saveView", "viewId", "" + id, "input_data", "{\"share_info\":{\"view_option\":\"4\",\"share_type\":[{\"reference_table\":\"USERGROUP\",\"reference_id\":50}]}}");
		assertTrue(names("alice", "dashboard").contains("Sites"));
		// The create logs one Add and each later reshare one Share; alice's refused edit leaves no
		// row.
		assertEquals("dashboard Add,dashboard Share,dashboard Share", TestDb.query("SELECT MODULE, ACTION FROM UserAuditLog WHERE DETAILS LIKE '%\"Sites\"%' ORDER BY AUDITID"));
		// A non-numeric viewId answers 204.
		assertTrue(action("howard", "GET", "saveView", "viewId", "x", "input_data", "{}").startsWith("204"));
		assertTrue(action("bob", "GET", "saveView", "input_data", "{\"name\":\"Mine\"}").startsWith(AUTH_ERROR));
	}

	@Test
	public void saveCustomizationStoresTheLayoutAndAddsNewWidgets() throws Exception {
		long id = add("alice", "{\"name\":\"Layout\"}");
		// A widget carrying a report gets that report created, and the reply maps the widget key
		// to the new report id.
		String reply = action("alice", "GET", "saveCustomization", "view", "" + id, "new_config", "{\"w1\":{\"x\":0,\"report\":{\"name\":\"Tasks\",\"module\":\"Task\",\"group_by\":\"TITLE\"}}}");
		long report = new JSONObject(reply.substring(4)).getLong("w1");
		// The stored layout is keyed by report id and drops the nested report, so
		// {"w1":{"x":0,"report":...}} is kept as {"<id>":{"x":0}}.
		assertTrue(action("alice", "GET", "widgetInfo", "viewId", "" + id).contains("<pre id=\"widgetconfig\">{\"" + report + "\":{\"x\":0}}</pre>"));
		assertTrue(TestDb.query("SELECT MESSAGE FROM SystemLog").contains("Dashboard Customization saved for Layout"));
		assertTrue(action("howard", "GET", "saveCustomization", "view", "" + id, "new_config", "{}").startsWith(AUTH_ERROR));
		// A new widget without a report is rejected with 400.
		assertTrue(action("alice", "GET", "saveCustomization", "view", "" + id, "new_config", "{\"w2\":{}}").startsWith("400"));
	}

	@Test
	public void widgetInfoShowsAViewTheUserMaySee() throws Exception {
		String page = action("howard", "GET", "widgetInfo", "viewId", "6");
		assertTrue(page, page.contains("Requests by site") && page.contains("Request reports: true; change reports: false"));
		// Viewing a dashboard stores it as that account's default view, written as DashboardView_
		// and the view id.
		assertEquals("DashboardView_6", TestDb.query("SELECT PREFVALUE FROM UserPreference WHERE ACCOUNTID = 3 AND PREFKEY = 'DASHBOARD-DEFAULT-VIEW'"));
		assertTrue(action("alice", "GET", "widgetInfo", "viewId", "7").startsWith(AUTH_ERROR));
		// A missing viewId gets the same refusal page as a view the user may not see.
		assertTrue(action("alice", "GET", "widgetInfo").startsWith(AUTH_ERROR));
	}

	@Test
	public void chartDataCountsTheReportsRecords() throws Exception {
		JSONObject chart = new JSONObject(action("alice", "GET", "chartData", "viewId", "6", "reportMappingId", "1").substring(4));
		// The expected count is taken straight from WorkOrder, so the chart must count the same
		// rows and label the group 1.
		String count = TestDb.query("SELECT COUNT(*) FROM WorkOrder WHERE HELPDESKID = 1 AND SITEID = 1");
		assertTrue(chart.getJSONArray("data").toString().contains("{\"count\":" + count + ",\"label\":\"1\"}"));
		// Report mapping 2 renders as an HTML table instead of chart JSON.
		assertTrue(action("alice", "GET", "chartData", "viewId", "6", "reportMappingId", "2").contains("<th>SLAID</th>"));
		assertTrue(action("alice", "GET", "chartData", "viewId", "7", "reportMappingId", "3").startsWith(AUTH_ERROR));
		assertTrue(action("alice", "GET", "chartData", "viewId", "6").startsWith("400"));
	}

	@Test
	public void createAndEditPagesListTheChoices() throws Exception {
		assertTrue(action("alice", "GET", "createView").contains("\"Request\":[\"WORKORDERID\""));
		assertTrue(action("alice", "GET", "editView", "viewId", "10").contains("\"name\":\"Alice Board\""));
		assertTrue(action("howard", "GET", "editView", "viewId", "10").startsWith(AUTH_ERROR));
		// editView without a viewId answers 412, not a refusal page.
		assertTrue(action("alice", "GET", "editView").startsWith("412"));
		assertTrue(action("bob", "GET", "createView").startsWith(AUTH_ERROR));
	}

	@Test
	public void tabAndGlobalOptionsShapeAllViews() throws Exception {
		// The views are ordered 7 then 6 with only 7 selected; allViews must follow that order,
		// flag 6 unselected and return bgcolor as a number.
		action("administrator", "GET", "saveDashboardTabOptions", "input_data", "{\"ordered_views\":[7,6],\"selected_views\":[7]}");
		action("administrator", "GET", "saveDashboardGlobalOptions", "input_data", "{\"wide_layout\":true,\"bgcolor\":\"2\"}");
		JSONObject all = new JSONObject(action("administrator", "GET", "allViews").substring(4));
		assertEquals(7, all.getJSONArray("views").getJSONObject(0).getLong("id"));
		assertFalse(all.getJSONArray("views").getJSONObject(1).getBoolean("selected"));
		assertTrue(all.getBoolean("wide_layout") && all.getInt("bgcolor") == 2);
		assertFalse(all.toString().contains("Alice Board"));
		// The count is taken after the valid saves, so the two rejected saves must add no
		// Dashboard Settings row.
		String audits = TestDb.query("SELECT COUNT(*) FROM UserAuditLog WHERE MODULE = 'Dashboard Settings'");
		assertTrue(action("administrator", "GET", "saveDashboardTabOptions", "input_data", "{\"x\":1}").startsWith("412"));
		assertTrue(action("administrator", "GET", "saveDashboardGlobalOptions", "input_data", "{\"bgcolor\":\"red\"}").startsWith("412"));
		assertEquals(audits, TestDb.query("SELECT COUNT(*) FROM UserAuditLog WHERE MODULE = 'Dashboard Settings'"));
	}

	@Test
	public void shareViewIsForAdministrators() throws Exception {
		assertTrue(action("administrator", "GET", "shareView", "viewId", "7").contains("SUPPORTGROUP"));
		// viewId undefined does not fail; the page carries null listing data.
		assertTrue(action("administrator", "GET", "shareView", "viewId", "undefined").contains("<pre id=\"listingData\">null</pre>"));
		assertTrue(action("howard", "GET", "shareView", "viewId", "7").startsWith(AUTH_ERROR));
	}

	@Test
	public void deleteViewTakesAPostByTheOwner() throws Exception {
		long id = add("howard", "{\"name\":\"Old\"}");
		// A GET is refused even for the owner and a POST by another user is refused too; only the
		// owner's POST deletes.
		assertTrue(action("howard", "GET", "deleteView", "viewId", "" + id).startsWith(AUTH_ERROR));
		assertTrue(action("alice", "POST", "deleteView", "viewId", "" + id).startsWith(AUTH_ERROR));
		assertEquals("200 Successfully deleted", action("howard", "POST", "deleteView", "viewId", "" + id));
		assertEquals("", TestDb.query("SELECT * FROM DashboardViewDefinition WHERE DVDID = ?", id));
		assertTrue(TestDb.query("SELECT MESSAGE FROM SystemLog").contains("Dashboard View Old deleted"));
	}
}
