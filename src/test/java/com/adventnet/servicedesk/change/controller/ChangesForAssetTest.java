/*
 * Checks the ChangesForAsset list view, whose rows ListView.rows gives as cells joined by "|".
 * Without TYPE a Requested change is listed and Completed or Canceled ones are not; TYPE=ALL adds
 * those. Ids 1 and 10 each list only their own changes. The second test shows the view keeps the
 * last ASSETID for the session.
 */
package com.adventnet.servicedesk.change.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.testutil.ListView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.List;

import org.junit.Test;

public class ChangesForAssetTest {

	@Test
	public void listsPendingOrAllChangesOfAnAssetOrAService() throws Exception {
		List<String> pending = ListView.rows("administrator", "/view/ChangesForAsset?ASSETID=1");
		assertTrue(pending.toString(), pending.contains("1|Replace printer drum|Requested|false") && !pending.contains("2|Move printer to 2nd floor|Completed|false"));
		assertTrue(ListView.rows("administrator", "/view/ChangesForAsset?ASSETID=1&TYPE=ALL").contains("2|Move printer to 2nd floor|Completed|false"));
		List<String> service = ListView.rows("administrator", "/view/ChangesForAsset?ASSETID=10");
		assertTrue(service.toString(), service.contains("3|Renew VPN certificate|Requested|false") && !service.contains("4|Retire old VPN gateway|Canceled|false"));
		assertFalse(service.toString(), service.contains("1|Replace printer drum|Requested|false"));
		assertTrue(ListView.rows("administrator", "/view/ChangesForAsset?ASSETID=10&TYPE=ALL").contains("4|Retire old VPN gateway|Canceled|false"));
	}

	@Test
	public void aLaterRequestOfTheSessionKeepsTheAsset() throws Exception {
		// A default CookieManager carries the first call's session cookie into the second, which
		// names no ASSETID yet still shows asset 1's completed change; the finally clears it so
		// later tests run without cookies.
		CookieHandler.setDefault(new CookieManager());
		try {
			ListView.rows("administrator", "/view/ChangesForAsset?ASSETID=1");
			assertTrue(ListView.rows("administrator", "/view/ChangesForAsset?TYPE=ALL").contains("2|Move printer to 2nd floor|Completed|false"));
		} finally {
			CookieHandler.setDefault(null);
		}
	}
}
