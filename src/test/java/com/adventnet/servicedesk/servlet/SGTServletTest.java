/*
 * Calls SGTServlet's technicians category as administrator and checks the option labels it returns
 * for sites, groups and other commands. labels fetches the JSON reply, requires status "success"
 * and joins the labels; assertNames then checks their order and membership. An empty string means
 * no options came back.
 */
package com.adventnet.servicedesk.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.testutil.TestServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SGTServletTest {

	/**
	 * Options [{"label":"Administrator"},{"label":"Howard"}] give "Administrator,Howard", and an
	 * empty options array gives "".
	 */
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

	/** The labels are sorted by first name, hold every name given and none of the others. */
	private static void assertNames(String labels, String present, String absent) {
		List<String> names = Arrays.asList(labels.split(","));
		List<String> sorted = new ArrayList<>(names);
		// Sorting a copy and comparing it with the original checks the servlet's order in String
		// order, which is case-sensitive.
		Collections.sort(sorted);
		assertEquals(sorted, names);
		assertTrue(labels, names.containsAll(Arrays.asList(present.split(","))));
		assertTrue(labels, Collections.disjoint(names, Arrays.asList(absent.split(","))));
	}

	@Test
	public void techniciansOfASiteSortedByFirstName() throws Exception {
		assertNames(labels("command=get_technicians_for_site&siteId=1"), "Administrator,Howard", "Alice,Bob,Zara");
		assertNames(labels("command=get_technicians_for_site&siteId=2"), "Alice", "Administrator,Howard,Bob,Zara");
		// A technician of another portal is mapped to site 3, but the portal limit leaves him out.
		assertEquals("", labels("command=get_technicians_for_site&siteId=3"));
	}

	@Test
	public void missingSiteIdFallsBackToSiteZero() throws Exception {
		// Without siteId the servlet looks up site 0, which has no technicians in the seed.
		assertEquals("", labels("command=get_technicians_for_site"));
	}

	@Test
	public void techniciansOfAGroup() throws Exception {
		assertNames(labels("command=get_technicians_for_group&groupId=2"), "Administrator,Alice", "Howard,Bob,Zara");
		// Without groupId no technicians come back.
		assertEquals("", labels("command=get_technicians_for_group"));
	}

	@Test
	public void anyOtherCommandListsEveryUserOfThePortal() throws Exception {
		// An unrecognised command lists the portal's users, including System, and still leaves out
		// Zara.
		assertNames(labels("command=all"), "Administrator,Alice,Bob,Howard,System", "Zara");
	}

	@Test
	public void anyOtherCategoryOrNoCredentialWritesNoBody() throws Exception {
		// TestServer.call gives the status and then the body, so "200 " is a success with an empty
		// body, both for another category and for a call with no user.
		assertEquals("200 ", TestServer.call("GET", "administrator", "/servlet/SGTServlet?category=groups&command=all"));
		assertEquals("200 ", TestServer.call("GET", null, "/servlet/SGTServlet?category=technicians&command=all"));
	}
}
