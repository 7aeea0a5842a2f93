/*
 * howard and alice each request the page first; the administrator's page must then show Howard's
 * entry, tech3, and neither tech4 nor tech2.
 */
package com.calvodex.servicedesk.common.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.testutil.TestServer;

import org.junit.Test;

public class TechniciansLoggedInTest {

	@Test
	public void listsLoggedInTechniciansOfTheUsersSites() throws Exception {
		TestServer.get("howard", "/TechniciansLoggedIn.do");
		TestServer.get("alice", "/TechniciansLoggedIn.do");
		String page = TestServer.get("administrator", "/TechniciansLoggedIn.do");
		assertTrue(page, page.contains("<li id=\"tech3\">Howard</li>"));
		assertFalse(page, page.contains("tech4") || page.contains("tech2"));
	}
}
