/*
 * Drives the request list views over HTTP as one user: ListView.rows gives each row's cells joined
 * by "|", and TestServer.get gives the raw HTML. The first test covers which requests each TYPE
 * lists for wsId 1 and 10; the others pin the exact markup of the title, conversation and notes
 * links and of the trimmed titles in the purchase-order view.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.testutil.ListView;
import com.calvodex.testutil.TestServer;

import java.util.List;

import org.junit.Test;

/** WsRequestListViewController's lists and QueryLinkTransformer's cell links. */
public class RequestListViewTest {

	@Test
	public void listsPendingActiveOrArchivedRequestsOfAnAssetOrAService() throws Exception {
		// Without TYPE only the open request 1 is listed, and wsId 10 lists nothing.
		assertEquals(List.of("1|Printer not working|Open|3|true"), ListView.rows("howard", "/view/WsRequestListView?wsId=1"));
		// TYPE=REC_REQ adds the resolved request 2, which both wsIds share.
		assertEquals(List.of("1|Printer not working|Open|3|true", "2|VPN drops|Resolved||false"), ListView.rows("howard", "/view/WsRequestListView?wsId=1&TYPE=REC_REQ"));
		// Archived requests 100 and 101 come only from TYPE=ARC_REQ or TYPE=ARC, and some of their
		// trailing cells are empty.
		assertEquals(List.of("100|Printer toner smudges|Closed||"), ListView.rows("howard", "/view/WsRequestListView?wsId=1&TYPE=ARC_REQ&ISARCHIVE=true"));
		assertEquals(List.of(), ListView.rows("howard", "/view/WsRequestListView?wsId=10"));
		assertEquals(List.of("2|VPN drops|Resolved||false"), ListView.rows("howard", "/view/WsRequestListView?wsId=10&TYPE=REC_REQ"));
		assertEquals(List.of("101|VPN outage in 2023|Closed||true"), ListView.rows("howard", "/view/WsRequestListView?wsId=10&TYPE=ARC"));
	}

	@Test
	public void cellsLinkToTheRequestWithTheMenuActionsParameters() throws Exception {
		String page = TestServer.get("howard", "/view/WsRequestListView?wsId=1");
		assertTrue(page, page.contains("<td><a href=\"/WorkOrder.do?woMode=viewWO&woID=1&fromListView=true\">Printer not working</a></td>"));
		// The tooltip carries the count of replies awaiting an answer, the same 3 the badge span
		// below shows.
		assertTrue(page, page.contains("<a id=\"view_conversation_1\" title=\"The requester replied; 3 replies await an answer\" rel=\"uitip\" mode_html=\"true\" "
				+ "class=\"replyconv-link\" href=\"/WorkOrder.do?woMode=viewWO&woID=1&#Conversation\">"));
		assertTrue(page, page.contains("<span class=\"convcount wizbg\" style=\"left:13px !important;top:2px\">3</span>"));
		assertTrue(page, page.contains("<a href=\"/\"  id=note1 data-action-name='showNotesToTech'  data-current-view='null' data-module='requests' data-wo-id='1' >true</a>"));
		String archived = TestServer.get("howard", "/view/WsRequestListView?wsId=1&TYPE=ARC&ISARCHIVE=true");
		// In the archived view the notes cell is an icon without a link.
		assertTrue(archived, archived.contains("<td><span rel='uitip' class='list-sprite icon-sm notes-icon grid-icon-off'></span></td>"));
	}

	@Test
	public void purchaseOrderViewTrimsTitles() throws Exception {
		String page = TestServer.get("howard", "/view/POAssociatedWOListView");
		// Long titles are cut, given "   ..." and carried whole in the td's title attribute:
		// "Printer not working" (19 characters) shows as "Printer no" (10), while "VPN drops" (9)
		// is kept whole and gets no title attribute.
		assertTrue(page, page.contains("<td title=\"Printer not working\"><a href=\"/\" data-action-name='ShowSRDetails' data-entity-id=1>Printer no   ...</a></td>"));
		assertTrue(page, page.contains("<td><a href=\"/\" data-action-name='ShowSRDetails' data-entity-id=2>VPN drops</a></td>"));
	}
}
