// Stand-in for the web client framework's table retriever (com.adventnet.client): gives a list view its select
// query (by default the query of the view's custom view, ACTableViewConfig.CVNAME) and its title.
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewDefinitions;
import com.adventnet.ds.query.SelectQuery;

public class TableRetrieverAction {

	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		return ViewDefinitions.getCustomViewQuery((String) viewCtx.getModel().getViewConfiguration().getFirstValue("ACTableViewConfig", "CVNAME"));
	}

	public String getTitle(ViewContext viewCtx) {
		try {
			return (String) viewCtx.getModel().getViewConfiguration().getFirstValue("ACTableViewConfig", "TITLE");
		} catch (Exception e) {
			return viewCtx.getModel().getViewName();
		}
	}
}
