/*
 * Checks the CI list view's rows per category, site and search through ListView, each row being
 * its cells joined by '|' with an empty cell for a missing value, and checks the controller's
 * query directly for bad categories. The site and null-user searches show that the fifth cell is
 * the user and the sixth the site. The query helper builds a request and a session from dynamic
 * proxies, so the controller runs without a servlet container.
 */
package com.calvodex.servicedesk.common.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewModel;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.testutil.ListView;
import com.calvodex.testutil.TestServer;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class AssociateCIListViewControllerTest {

	private static final String LDN = "LAP-LDN-07|SN200|ThinkPad T14|Finance|Bob|London";
	private static final String SPARE = "LAP-SPARE-03|SN300|ThinkPad T14|IT||";
	private static final String PRN = "PRN-CHN-01|SN100|LaserJet 400|||Chennai";
	private static final String VPN = "VPN|||||Chennai";

	private static List<String> cis(String login, String query) throws Exception {
		return ListView.rows(login, "/view/AssociateCIListView?" + query);
	}

	@Test
	public void listsTheCIsOfAUserADepartmentOrACIType() throws Exception {
		assertEquals(List.of(LDN), cis("administrator", "category=userasset&userID=5"));
		assertEquals(List.of(SPARE), cis("administrator", "category=deptasset&userID=4"));
		assertEquals(List.of(LDN, SPARE), cis("administrator", "category=typewiseasset&ciTypeID=3"));
		assertEquals(List.of(LDN, SPARE, PRN), cis("administrator", "category=typewiseasset&ciTypeID=1"));
	}

	@Test
	public void siteRules() throws Exception {
		// With no siteID every CI is listed; siteID 0 keeps only the CI without a site, and siteID
		// 2 only the London one.
		assertEquals(List.of(LDN, SPARE, PRN, VPN), cis("administrator", "category=typewiseasset"));
		assertEquals(List.of(SPARE), cis("administrator", "category=typewiseasset&siteID=0"));
		assertEquals(List.of(LDN), cis("administrator", "category=typewiseasset&siteID=2"));
		// howard with -2 gets both Chennai CIs, while bob's siteID of 2 does not narrow his list
		// at all.
		assertEquals(List.of(PRN, VPN), cis("howard", "category=typewiseasset&siteID=-2"));
		assertEquals(List.of(LDN, SPARE, PRN, VPN), cis("bob", "category=typewiseasset&siteID=2"));
	}

	@Test
	public void searchRules() throws Exception {
		assertEquals(List.of(LDN, SPARE), cis("administrator", "category=typewiseasset&SEARCH_COLUMN=AssetName&SEARCH_VALUE=lap"));
		// The literal text null matches the CIs whose user cell is empty.
		assertEquals(List.of(SPARE, PRN, VPN), cis("administrator", "category=typewiseasset&SEARCH_COLUMN=User&SEARCH_VALUE=null"));
		// In a SITEID search, -1 selects the site-less CI and 0 selects everything, unlike the
		// siteID parameter, where 0 means no site.
		assertEquals(List.of(SPARE), cis("administrator", "category=typewiseasset&SEARCH_COLUMN=SITEID&SEARCH_VALUE=-1"));
		assertEquals(List.of(LDN, SPARE, PRN, VPN), cis("administrator", "category=typewiseasset&SEARCH_COLUMN=SITEID&SEARCH_VALUE=0"));
		// split drops the trailing empty value: the column without a value searches for an empty one
		assertTrue(TestServer.call("GET", "administrator", "/view/AssociateCIListView?category=typewiseasset&SEARCH_COLUMN=AssetName,User&SEARCH_VALUE=lap,").startsWith("200 "));
	}

	@Test
	public void aMissingOrUnknownCategoryGivesNoQuery() throws Exception {
		// An unknown or missing category yields a null query rather than an exception.
		assertNull(query(Map.of("category", "printers")));
		assertNull(query(Map.of()));
	}

	/** The controller's query for a new session's request of the parameters, as the view servlet asks for it. */
	private static SelectQuery query(Map<String, String> params) throws Exception {
		// Each call gets a fresh map, so nothing the controller caches in the session carries over
		// to the next call.
		Map<String, Object> kept = new HashMap<>();
		// getAttribute and setAttribute read and write the map; every other session method returns
		// null.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class},
				(proxy, method, args) -> "getAttribute".equals(method.getName()) ? kept.get(args[0]) : "setAttribute".equals(method.getName()) ? kept.put((String) args[0], args[1]) : null);
		// getSession answers the same session for every overload, parameters come from the map,
		// and any other request method returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> switch (method.getName()) {
					case "getSession" -> session;
					case "getParameterNames" -> Collections.enumeration(params.keySet());
					case "getParameter" -> params.get(args[0]);
					default -> null;
				});
		return new AssociateCIListViewController().fetchAndCacheSelectQuery(new ViewContext(new ViewModel("AssociateCIListView", null), request));
	}
}
