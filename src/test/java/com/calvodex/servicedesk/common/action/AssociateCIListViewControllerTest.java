package com.calvodex.servicedesk.common.action;

import static org.junit.Assert.assertEquals;

import com.calvodex.testutil.ListView;

import java.util.List;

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
		assertEquals(List.of(LDN, SPARE, PRN, VPN), cis("administrator", "category=typewiseasset"));
		assertEquals(List.of(SPARE), cis("administrator", "category=typewiseasset&siteID=0"));
		assertEquals(List.of(LDN), cis("administrator", "category=typewiseasset&siteID=2"));
		assertEquals(List.of(PRN, VPN), cis("howard", "category=typewiseasset&siteID=-2"));
		assertEquals(List.of(LDN, SPARE, PRN, VPN), cis("bob", "category=typewiseasset&siteID=2"));
	}

	@Test
	public void searchRules() throws Exception {
		assertEquals(List.of(LDN, SPARE), cis("administrator", "category=typewiseasset&SEARCH_COLUMN=AssetName&SEARCH_VALUE=lap"));
		assertEquals(List.of(SPARE, PRN, VPN), cis("administrator", "category=typewiseasset&SEARCH_COLUMN=User&SEARCH_VALUE=null"));
		assertEquals(List.of(SPARE), cis("administrator", "category=typewiseasset&SEARCH_COLUMN=SITEID&SEARCH_VALUE=-1"));
		assertEquals(List.of(LDN, SPARE, PRN, VPN), cis("administrator", "category=typewiseasset&SEARCH_COLUMN=SITEID&SEARCH_VALUE=0"));
	}
}
