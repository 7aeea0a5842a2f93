/*
 * Loads the titles of the current helpdesk's announcements for one audience, sorted by descending
 * ANNOUNCEMENTID. It stores them as a list of strings under a request attribute named by the
 * caller.
 */
package com.adventnet.servicedesk.home.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/** Announcements of the portal (Announcement; SHOWTO 1 technicians only, 2 everyone) for the home page. */
public class AnnounceUtilSelectQuery {

	private static final AnnounceUtilSelectQuery INSTANCE = new AnnounceUtilSelectQuery();

	public static AnnounceUtilSelectQuery getInstance() {
		return INSTANCE;
	}

	/** Sets the request attribute named by the view to the titles of the portal's announcements for that audience, newest first. */
	public void setCVToRequest(String cvName, String showTo, HttpServletRequest request) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Announcement"));
		query.addSelectColumn(Column.getColumn("Announcement", "*"));
		// showTo must be numeric text; anything else throws NumberFormatException before the query
		// runs.
		query.setCriteria(new Criteria(Column.getColumn("Announcement", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Announcement", "SHOWTO"), Integer.valueOf(showTo), QueryConstants.EQUAL)));
		// false sorts descending, so the highest ANNOUNCEMENTID comes first.
		query.addSortColumn(new SortColumn(Column.getColumn("Announcement", "ANNOUNCEMENTID"), false));
		List<String> titles = new ArrayList<>();
		// Every column is fetched, but only TITLE is kept.
		DataAccess.get(query).getRows("Announcement").forEachRemaining(r -> titles.add(r.getString("TITLE")));
		// When nothing matches, the attribute is still set, to an empty list.
		request.setAttribute(cvName, titles);
	}
}
