/*
 * Fetches a page through TestServer.get and keeps only lines starting with "<tr><td". Each cell
 * boundary becomes "|" and every other tag is stripped, so "<tr><td>A</td><td class=x>B</td></tr>"
 * gives "A|B".
 */
package com.calvodex.testutil;

import java.util.ArrayList;
import java.util.List;

/** The data rows of a list view page (/view/...), each as its cells' text joined by "|". */
public final class ListView {

	private ListView() {
	}

	public static List<String> rows(String login, String pathAndQuery) throws Exception {
		List<String> rows = new ArrayList<>();
		for (String line : TestServer.get(login, pathAndQuery).split("\n")) {
			if (line.startsWith("<tr><td")) {
				rows.add(line.replaceAll("</td><td[^>]*>", "|").replaceAll("<[^>]*>", ""));
			}
		}
		return rows;
	}
}
