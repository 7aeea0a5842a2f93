/*
 * Checks the migration task that sends records created in the window 900 to 2000 to a local
 * CloudInstanceServer. Class setup posts the cloud's own definitions and runs the task against an
 * unreachable URL. It then runs the task again against the server and records how many requests
 * had arrived by then. Every test reads that same recorded state through getReceived (request
 * lines such as "POST assets") and getRecords(path). The last test runs the task a third time.
 */
package com.calvodex.servicedesk.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.optood.handlers.AssetDepreciationMigrationHandler;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.cloud.CloudInstanceServer;

/** The seed records of data.sql (created within 900-2000) migrated by the schedule's task to the cloud stand-in. */
public class OPtoODMigrationTaskTest {

	/**
	 * Shared by all tests and stopped once after the class.
	 */
	private static CloudInstanceServer cloud;
	/**
	 * Request count after the second run, the baseline for the third run in the last test.
	 */
	private static int receivedAfterReRun;

	@BeforeClass
	public static void migrateWhileTheCloudIsDownThenReRun() throws Exception {
		AdminUtil.getInstance().suspendTask("OPtoODMigrationTemplate");
		// The token given here is also set as the task's access token below, so the task's
		// requests match the token the server was built with.
		cloud = new CloudInstanceServer(0, "t0ken");
		System.setProperty("optood.access.token", "t0ken");
		// the cloud instance's own product types and asset fields
		post("product_types", "{'product_type':{'name':'Workstation','type':{'name':'Asset'},'extension':{'id':1522,'display_name':'Workstation'}}}");
		post("udf_fields", "{'udf_field':[{'name':'Serial Label','field_key':'udf_sline_9001','module':{'name':'asset'},'sub_module':{'id':1522}},"
				+ "{'name':'Cost Center','field_key':'udf_pick_9002','module':{'name':'asset'},'sub_module':{'id':1522}}]}");
		// Port 1 on the loopback address serves as the unreachable URL, so every send of the first
		// run fails.
		System.setProperty("optood.ondemand.url", "http://127.0.0.1:1");
		run();
		// Only the two setup POSTs were recorded, so the failed first run left nothing on the
		// server.
		assertEquals(2, cloud.getReceived().size());
		System.setProperty("optood.ondemand.url", "http://127.0.0.1:" + cloud.getPort());
		// Second run against the reachable server; it has to send what the first run could not.
		run();
		receivedAfterReRun = cloud.getReceived().size();
	}

	@AfterClass
	public static void stop() {
		cloud.stop();
		// Cleared so other test classes in the same JVM do not pick up these URLs and token.
		System.clearProperty("optood.ondemand.url");
		System.clearProperty("optood.access.token");
	}

	private static void run() throws Exception {
		// Map.of is immutable, so it is copied into a HashMap before going into the TaskContext.
		// The window 900 to 2000 is the one the seed records were created in.
		new OPtoODMigrationTask().executeTask(new TaskContext(new HashMap<>(Map.of("start_time", 900, "end_time", 2000, "user_id", 2))));
	}

	private static void post(String path, String input) throws Exception {
		OPtoODMigrationUtil.getInstance().getResponseJSON("http://127.0.0.1:" + cloud.getPort() + "/api/v3/" + path, input.replace('\'', '"'), "t0ken", "POST", null, true);
	}

	/**
	 * Fails with the path as message unless exactly count records were received there.
	 */
	private static List<JSONObject> records(String path, int count) {
		List<JSONObject> records = cloud.getRecords(path);
		assertEquals(path, count, records.size());
		return records;
	}

	/**
	 * Compares with equals, so the type matters: "1601" as a String does not match a stored
	 * integer 1601. For udf_fields, only records with udf_module count, which skips the setup
	 * definitions posted above, since they have none. Returns null when nothing matches.
	 */
	private static JSONObject find(String path, String key, Object value) {
		for (JSONObject r : cloud.getRecords(path)) {
			if (value.equals(r.opt(key)) && (!"udf_fields".equals(path) || r.has("udf_module"))) {
				return r;
			}
		}
		return null;
	}

	private static void assertJSON(String expected, Object actual) {
		// Both sides are wrapped in one-element JSONArrays so similar can compare objects, arrays,
		// strings and JSON null alike. A 'name':null in the expectation becomes JSON null.
		assertTrue(actual.toString(), new JSONArray("[" + expected.replace('\'', '"') + "]").similar(new JSONArray().put(actual)));
	}

	@Test
	public void assetsAreSentAfterTheirFieldsWithCostsDepreciationAndAttachments() {
		List<String> received = cloud.getReceived();
		// The first asset POST must come after the last field POST, so every field definition is
		// sent before any asset. A missing asset POST gives -1 and fails.
		assertTrue(received.indexOf("POST assets") > received.lastIndexOf("POST udf_fields"));
		records("assets", 3);
		// The expected name keeps the escaped entities, so text values are sent as stored, without
		// unescaping.
		JSONObject ws = find("assets", "name", "WS &lt;Finance&gt; 01");
		assertJSON("{'udf_sline_9001':'SN &lt;1&gt;','udf_pick_9002':'Gold Tier'}", ws.get("udf_fields"));
		assertJSON("[{'ip_address':'10.0.0.5','is_dhcp':true,'dhcp':true}]", ws.get("network_adapters"));
		assertJSON("[{'screen_size':'24','index':1,'max_resolution':'1920x1080'}]", ws.get("monitors"));
		assertJSON("{'serial_number':'ST-9','physical_memory':8192}", ws.get("computer_system"));
		assertJSON("[{'capacity':0}]", ws.get("hard_disks"));
		assertJSON("[{'capacity':4096}]", ws.get("memory_modules"));
		assertJSON("{'name':null,'version':null}", ws.get("operating_system"));
		assertJSON("{'name':'Virtual Machine'}", ws.get("product_type"));
		assertEquals("77", ws.get("purchase_order"));
		// Neither key may be present at all, not even as null.
		assertFalse(ws.has("asset_tag") || ws.has("warranty_expiry"));
		JSONObject dock = find("assets", "name", "Dock 4");
		assertJSON("{'name':'Virtual Host'}", dock.getJSONObject("used_by_asset").get("product_type"));
		assertJSON("{'name':'Asset','id':1}", dock.get("product_type"));
		assertFalse(dock.has("user") || dock.has("department") || dock.has("expiry_date"));
		// a workstation without hardware details keeps its sub forms empty
		JSONObject bare = find("assets", "name", "WS 02");
		// isNull is true for a missing key or a JSON null alike.
		assertTrue(bare.isNull("monitors") && bare.isNull("hard_disks") && bare.isNull("memory_modules"));

		assertEquals("Yearly care", records("assets/1501/costs", 1).get(0).get("description"));
		assertTrue(received.contains("PUT assets/1502/configure_depreciation"));
		// The depreciation body is a PUT to the asset's configure_depreciation path, recorded
		// under that path.
		assertJSON("{'config':{'depreciation':{'method':'Straight Line','useful_life':5},'type':'asset'}}", records("assets/1502/configure_depreciation", 1).get(0));
		JSONObject file = records("assets/1501/attachments", 1).get(0);
		assertEquals("asset", file.get("module"));
		// The file path is built from module, asset id, attachment id and file name: asset, 1501,
		// 1581 and invoice.pdf.
		assertEquals("asset/1501/1581/invoice.pdf", file.get("file_path"));
	}

	@Test
	public void depreciationOfAnAssetIdBeyondTheIntRange() {
		// 3000000000 exceeds Integer.MAX_VALUE (2147483647), and assertEquals with a Long only
		// matches a Long, so the id read from the path must be parsed as a long.
		assertEquals(3000000000L, new AssetDepreciationMigrationHandler().getMetaDataJSON("assets/3000000000/configure_depreciation", "asset_depreciation").get("identifier"));
	}

	@Test
	public void attachmentsOfAnyParentUpToTheSizeCapAndOfReleaseFields() {
		// An attachment under pm_tasks builds its path from the singular pm_task, but its module
		// is "General", not the path's prefix.
		JSONObject file = records("pm_tasks/1591/attachments", 1).get(0);
		assertEquals("pm_task/1591/1582/ups.log", file.get("file_path"));
		assertEquals("General", file.get("module"));
		assertEquals("Readings", file.get("description"));
		assertEquals(3, file.getJSONObject("attached_by").get("id"));
		// Release attachments carry their field name as module and "release" as entity.
		file = records("releases/1561/attachments", 1).get(0);
		assertEquals("roll_out_plan", file.get("module"));
		assertEquals("release", file.get("entity"));
	}

	@Test
	public void udfDefinitionsGetTheCloudTypesAndConstraints() {
		assertJSON("{'field_type':'ADD','constraints':[{'constraint_name':'decimal','constraint_value':'2'}]}", pick(find("udf_fields", "name", "Freight"), "field_type", "constraints"));
		JSONObject building = find("udf_fields", "name", "Building");
		assertJSON("[{'display_value':'Main','value':'Main'},{'display_value':'Annex B','value':'Annex B'}]", building.get("allowed_values"));
		assertEquals("Where &lt;it&gt; is", building.get("description"));
		assertFalse(building.has("pii") || building.has("is_pii"));
		// udf_module is what find uses to tell migrated definitions from the setup ones.
		assertEquals("REQUEST", building.get("udf_module"));
		JSONObject linked = find("udf_fields", "name", "Linked Asset");
		assertEquals("Reference Entity", linked.get("field_type"));
		assertJSON("{'name':'asset','display_name':'Asset','api_plural_name':'assets'}", linked.get("reference_entity"));
		assertEquals("100", find("udf_fields", "name", "Floor").getJSONArray("constraints").getJSONObject(0).get("constraint_value"));
		// Each constraint of Weight names its field by the string id "1525".
		assertJSON("{'field_type':'Numeric Field','constraints':[{'constraint_name':'num_range','constraint_value':'0:999','udf_id':{'id':'1525'}}]}",
				pick(find("udf_fields", "name", "Weight"), "field_type", "constraints"));
		assertJSON("{'field_type':'Pick List','allowed_values':[{'display_value':'High','value':'High'},{'display_value':'Low','value':'Low'}]}",
				pick(find("udf_fields", "name", "Risk"), "field_type", "allowed_values"));
		JSONObject goLive = find("udf_fields", "name", "Go Live");
		assertEquals("Date/Time Field", goLive.get("field_type"));
		assertEquals("allowed_days", goLive.getJSONArray("constraints").getJSONObject(0).get("constraint_name"));
		assertFalse(goLive.has("default_value"));
		assertEquals("Check Box", find("udf_fields", "name", "Teams").get("field_type"));
		assertEquals(1522, find("udf_fields", "name", "Serial Label").get("product_type"));
		assertJSON("{'field_type':'Reference Entity','product_type':1}", pick(find("udf_fields", "name", "Cost Center"), "field_type", "product_type"));
		JSONObject impact = find("udf_fields", "name", "Impact");
		assertEquals("Single Line", impact.get("field_type"));
		assertFalse(impact.has("reference_entity"));
		assertEquals("", impact.get("default_value"));
		assertJSON("{'field_type':'Percent','constraints':[{'constraint_name':'decimal','constraint_value':'2'}]}",
				pick(find("udf_fields", "name", "Depreciation Rate"), "field_type", "constraints"));
		assertEquals("User", find("udf_fields", "name", "Custodian").getJSONObject("reference_entity").get("display_name"));
		// None of these fields may be sent in any form.
		for (String notMigrated : new String[] { "Rack", "Score", "Colours", "Notes" }) {
			assertNull(notMigrated, find("udf_fields", "name", notMigrated));
		}
	}

	private static JSONObject pick(JSONObject record, String... keys) {
		// JSONObject's copy constructor with names keeps only the listed keys present in the
		// record, so expectations can ignore the rest.
		return new JSONObject(record, keys);
	}

	@Test
	public void taskTemplatesAloneAndUnderRequestProjectAndMilestoneTemplates() {
		// This template's id was stored as a String, unlike the task ids compared below as
		// integers.
		JSONObject alone = find("task_templates", "id", "1601");
		assertEquals("Image &lt;laptop&gt;", alone.get("name"));
		assertJSON("[{'name':'request'}]", alone.get("modules"));
		JSONObject task = alone.getJSONObject("task");
		assertEquals(2, task.get("estimated_effort_hours"));
		// The standalone template's group has no site, while the request template's task below has
		// one.
		assertTrue(task.has("task_type") && task.has("created_date") && !task.has("type") && !task.getJSONObject("group").has("site"));
		records("task_templates", 2);

		task = records("request_templates/1621/tasks", 1).get(0);
		assertEquals(1611, task.get("id"));
		assertJSON("{'id':1,'name':'Chennai'}", task.getJSONObject("group").get("site"));
		// The Floor field's key comes from its migrated definition, so the parent field name is
		// "udf_fields." followed by that key.
		String floor = find("udf_fields", "name", "Floor").getString("field_key");
		assertJSON("[{'module':{'name':'request'},'parent_fields':[{'field_name':'subject','index':1},{'field_name':'priority','index':2},"
				+ "{'field_name':'udf_fields." + floor + "','index':3}]}]", task.get("parent_field_sets"));
		assertFalse(task.has("module") || task.has("origId"));
		task = records("project_templates/1622/tasks", 1).get(0);
		assertEquals(1612, task.get("id"));
		assertFalse(task.has("owner") || task.has("origId") || task.getJSONObject("group").has("site"));
		assertEquals(101613, records("milestones/1623/tasks", 1).get(0).get("id"));
	}

	@Test
	public void releaseLinksOfReleasesAndChangesOrProjectsCreatedWithinTheWindow() {
		assertJSON("{'release':{'id':'1561'}}", records("changes/1563/rel/releases", 1).get(0));
		assertJSON("{'release':{'id':'1561'}}", records("projects/1564/rel/initiated_releases", 1).get(0));
	}

	@Test
	public void productVendorsGoNewestFirstInBatchesAndOnlyFailedRecordsAreSentAgain() throws Exception {
		List<Object> ids = new ArrayList<>();
		// Ids are read in the order the server received them, so the expected list checks both
		// count and descending order from 1552 to 1541.
		records("product_vendors", 12).forEach(r -> ids.add(r.getInt("id")));
		assertEquals(List.of(1552, 1551, 1550, 1549, 1548, 1547, 1546, 1545, 1544, 1543, 1542, 1541), ids);
		assertFalse(find("product_vendors", "id", "1541").has("tax_rate"));
		// A delta of 0 demands the exact value 100.0.
		assertEquals(100.0, find("product_vendors", "id", "1542").getDouble("tax_rate"), 0);
		run();
		// After the successful second run, a third one may send nothing at all.
		assertEquals(receivedAfterReRun, cloud.getReceived().size());
	}
}
