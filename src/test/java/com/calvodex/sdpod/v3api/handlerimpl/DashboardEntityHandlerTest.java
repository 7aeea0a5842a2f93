/*
 * Tests /api/v3/dashboards against the seeded views: which views each user lists per context,
 * access and audit on single-view operations, and the validator's rules for new views. call wraps
 * TestServer, names reduces a list to view names, and view and valid build a bean and run the
 * entity validator on it directly, without HTTP.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.testutil.V3Api.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.testutil.TestDb;
import com.calvodex.testutil.TestServer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Dashboard views through /api/v3/dashboards, on the seed views of data.sql. */
public class DashboardEntityHandlerTest {

	public static JSONObject call(String login, String method, String path, String input) throws Exception {
		// The input goes in the input_data query parameter, URL-encoded. It is joined with & when
		// the path already has a query and with ? otherwise.
		String query = input == null ? "" : (path.contains("?") ? "&" : "?") + "input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8);
		// The first four characters of the reply are dropped before it is parsed as JSON.
		return new JSONObject(TestServer.call(method, login, "/api/v3/dashboards" + path + query).substring(4));
	}

	/** The names of the views the user lists for the context. */
	public static List<Object> names(String login, String context) throws Exception {
		List<Object> names = new ArrayList<>();
		// Keeps the order of the reply, which the exact List.of comparisons below rely on.
		call(login, "GET", "?for=" + context, null).getJSONArray("dashboards").forEach(v -> names.add(((JSONObject) v).get("name")));
		return names;
	}

	@Test
	public void listHoldsOnlyTheViewsTheUserMaySee() throws Exception {
		List<Object> howard = names("howard", "dashboard");
		List<Object> alice = names("alice", "dashboard");
		assertTrue(howard.contains("Helpdesk Overview") && howard.contains("Hardware Team") && !howard.contains("Alice Board"));
		assertTrue(alice.contains("Helpdesk Overview") && alice.contains("Alice Board") && !alice.contains("Hardware Team"));
		// home: default views, widget tabs (announcement only with its role) and own custom homes; no scheduler view while it is off
		assertTrue(names("howard", "home").containsAll(List.of("DefaultMyView", "approval", "announcement", "My Queue")));
		assertEquals(List.of("DefaultMyView", "approval"), names("alice", "home"));
		assertEquals(List.of("Intranet"), names("howard", "webtab"));
		// Alice lists one more web tab than howard.
		assertEquals(List.of("Intranet", "Department Portal"), names("alice", "webtab"));
		// For bob the list call itself fails with 4002.
		assertEquals(4002, code(call("bob", "GET", "", null)));
	}

	@Test
	public void singleViewOperationsCheckAccessAndWriteTheUserAudit() throws Exception {
		// Alice cannot see view 7, and it answers 4007 as if it did not exist.
		assertEquals(4007, code(call("alice", "GET", "/7", null)));
		assertEquals("SUPPORTGROUP", call("howard", "GET", "/7", null).getJSONObject("dashboard").getJSONObject("share_info").getJSONArray("share_type").getJSONObject(0).get("reference_table"));
		String tab = "{\"dashboard\":{\"name\":\"Wiki\",\"view_type\":\"WEBTAB\",\"widget_info\":{\"diminfo\":{}},\"share_info\":{\"view_option\":\"3\",\"share_type\":[]}}}";
		assertEquals(4002, code(call("administrator", "POST", "", tab))); // adding needs an Enterprise licence
		String layout = "{\"dashboard\":{\"widget_info\":{\"diminfo\":{\"tasks\":{\"x\":2}}}}}";
		// The same layout change is refused for howard and accepted for administrator.
		assertEquals(4002, code(call("howard", "PUT", "/1?for=home", layout)));
		JSONObject updated = call("administrator", "PUT", "/1?for=home", layout).getJSONObject("dashboard");
		assertEquals(2, updated.getJSONObject("widget_info").getJSONObject("diminfo").getJSONObject("tasks").getInt("x"));
		// The update writes a home audit row that names the view in sub_module.
		assertEquals("1", TestDb.query("SELECT COUNT(*) FROM UserAuditLog WHERE MODULE = 'home' AND ACTION = 'UPDATE' AND DETAILS LIKE '%\"sub_module\":\"DefaultMyView\"%'"));
		// Even administrator cannot delete the default home view.
		assertEquals(4002, code(call("administrator", "DELETE", "/1?for=home", null)));
		// A custom home is added straight into the tables so that the delete rules can be checked
		// on it.
		TestDb.update("INSERT INTO DashboardViewDefinition (DVDID, VIEWNAME, VIEWTYPE, CREATEDBY) VALUES (50, 'Scratch', 'CUSTOM_HOME', 4)");
		TestDb.update("INSERT INTO ManagerialDashboardDetails (DVDID, VIEWOPTION) VALUES (50, 1)");
		// Howard gets 4007 for this view, while alice may delete it.
		assertEquals(4007, code(call("howard", "DELETE", "/50?for=home", null)));
		assertEquals(2000, code(call("alice", "DELETE", "/50?for=home", null)));
		// TestDb gives an empty string when no row matches, so the share row went with the view.
		assertEquals("", TestDb.query("SELECT * FROM ManagerialDashboardDetails WHERE DVDID = 50"));
		assertTrue(TestDb.query("SELECT MODULE, ACTION FROM UserAuditLog WHERE DETAILS LIKE '%Scratch%'").contains("home DELETE"));
	}

	@Test
	public void updateRefusesBadInputWithItsField() throws Exception {
		JSONObject reply = call("administrator", "PUT", "/1?for=home", "{\"dashboard\":{\"widget_info\":{\"diminfo\":{\"urlinfo\":{\"ExtUrlInfo\":{\"1\":{\"type\":\"URL\",\"url\":\" \"}}}}}}}");
		// A blank URL is reported with the full dotted path of the field that failed.
		assertEquals("widget_info.diminfo.urlinfo.ExtUrlInfo.url", reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).get("field"));
		// View option 4 with an empty share_type list is refused.
		assertEquals(4001, code(call("administrator", "PUT", "/1?for=home", "{\"dashboard\":{\"share_info\":{\"view_option\":\"4\",\"share_type\":[]}}}")));
	}

	@Test
	public void renamingTheDefaultHomeViewIsRefusedAndNothingWritten() throws Exception {
		assertEquals(4001, code(call("administrator", "PUT", "/1?for=home", "{\"dashboard\":{\"name\":\"Mine\"}}")));
		// The refused rename left the stored name unchanged.
		assertEquals("DefaultMyView", TestDb.query("SELECT VIEWNAME FROM DashboardViewDefinition WHERE DVDID = 1"));
	}

	static EntityBeanObject view(String name, String type, String option, String shareTable, long shareId) {
		EntityBeanObject bean = new EntityBeanObject();
		// A null table gives an empty share list. Otherwise there is one share entry for that
		// table and id.
		JSONArray shareType = shareTable == null ? new JSONArray() : new JSONArray().put(new JSONObject().put("reference_table", shareTable).put("reference_id", shareId));
		bean.put("name", name).put("view_type", type).put("widget_info", new JSONObject().put("diminfo", new JSONObject()));
		// The cast is needed because put returns the value as a JSONObject.
		return (EntityBeanObject) bean.put("share_info", new JSONObject().put("view_option", option).put("share_type", shareType));
	}

	static boolean valid(EntityBeanObject bean) throws Exception {
		Entity entity = Entity.getByName("dashboard");
		// Runs only the validator for an ADD, with an empty field diff, so nothing is stored.
		return entity.getValidator().validate(new HashMap<>(), bean, new APIRequest(entity, null, EntityOperation.ADD, null, 2L));
	}

	@Test
	public void addInputRules() throws Exception {
		assertTrue(valid(view("task", "WIDGET_TAB", "3", null, 0)));
		assertFalse(valid(view("notes", "WIDGET_TAB", "3", null, 0)));
		assertFalse(valid(view("approval", "WIDGET_TAB", "3", null, 0))); // a widget tab of that name exists
		// Option 4 needs at least one share entry, and option 3 takes none.
		assertFalse(valid(view("Board", "CUSTOM_HOME", "4", null, 0)));
		assertFalse(valid(view("Board", "CUSTOM_HOME", "3", "SDUSER", 3)));
		assertTrue(valid(view("Board", "CUSTOM_HOME", "4", "SDUSER", 3)));
		// User 5 cannot be shared with, though user 3 can.
		assertFalse(valid(view("Board", "CUSTOM_HOME", "4", "SDUSER", 5))); // a requester
		assertTrue(valid(view("Board", "CUSTOM_HOME", "4", "ORGROLE", 1)) && valid(view("Board", "CUSTOM_HOME", "4", "USERROLE", 60)));
		assertFalse(valid(view("Board", "CUSTOM_HOME", "4", "ORGROLE", 99)) || valid(view("Board", "CUSTOM_HOME", "4", "SUPPORTGROUP", 99)));
		// USERGROUP and TEAM shares are refused for a custom home but accepted for a web tab.
		assertFalse(valid(view("Board", "CUSTOM_HOME", "4", "USERGROUP", 1)) || valid(view("Board", "CUSTOM_HOME", "4", "TEAM", 1)));
		assertTrue(valid(view("Board", "WEBTAB", "4", "USERGROUP", 1)));
		try {
			valid(view("Intranet", "WEBTAB", "3", null, 0));
			throw new AssertionError("duplicate web tab name accepted");
		} catch (SDPAPIException e) {
			assertEquals(4008, e.getErrorCode());
			assertEquals("name", e.getFieldName());
		}
	}
}
