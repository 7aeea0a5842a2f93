package com.adventnet.servicedesk.servlet;

import static org.junit.Assert.assertEquals;

import com.calvodex.testutil.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SGTServletTest {

	private static String labels(String query) throws Exception {
		JSONObject reply = new JSONObject(TestServer.get("administrator", "/servlet/SGTServlet?category=technicians&" + query));
		assertEquals("success", reply.getString("status"));
		JSONArray options = reply.getJSONArray("options");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < options.length(); i++) {
			sb.append(i == 0 ? "" : ",").append(options.getJSONObject(i).getString("label"));
		}
		return sb.toString();
	}

	@Test
	public void techniciansOfASiteSortedByFirstName() throws Exception {
		assertEquals("Administrator,Howard", labels("command=get_technicians_for_site&siteId=1"));
		assertEquals("Alice", labels("command=get_technicians_for_site&siteId=2"));
		// A technician of another portal is mapped to site 3, but the portal limit leaves him out.
		assertEquals("", labels("command=get_technicians_for_site&siteId=3"));
	}

	@Test
	public void missingOrBadSiteIdFallsBackToSiteZero() throws Exception {
		assertEquals("", labels("command=get_technicians_for_site&siteId=abc"));
		assertEquals("", labels("command=get_technicians_for_site"));
	}

	@Test
	public void techniciansOfAGroup() throws Exception {
		assertEquals("Administrator,Alice", labels("command=get_technicians_for_group&groupId=2"));
		assertEquals("", labels("command=get_technicians_for_group"));
	}

	@Test
	public void anyOtherCommandListsEveryUserOfThePortal() throws Exception {
		assertEquals("Administrator,Alice,Bob,Howard,System", labels("command=all"));
	}

	@Test
	public void anyOtherCategoryOrNobodySignedInWritesNoBody() throws Exception {
		assertEquals("200 ", TestServer.call("GET", "administrator", "/servlet/SGTServlet?category=groups&command=all"));
		assertEquals("200 ", TestServer.call("GET", null, "/servlet/SGTServlet?category=technicians&command=all"));
		assertEquals(401, Integer.parseInt(TestServer.call("GET", "nobody", "/servlet/SGTServlet").substring(0, 3)));
	}
}
