/*
 * Gives list-view controllers a fresh query of a named custom view, which they then extend with
 * their own joins and criteria.
 */
package com.calvodex.servicedesk.common.listview;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewDefinitions;
import com.adventnet.ds.query.SelectQuery;

/**
 * Base of the product's list-view controllers. A view's query starts as the query of the custom view its
 * configuration names (ACTableViewConfig.CVNAME); controllers add their joins and criteria or build their own.
 */
public class SDTableRetrieverAction extends TableRetrieverAction {

	/** A new query of the custom view. */
	public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
		// The id is passed in its string form, so a numeric or string id reaches the same lookup.
		return ViewDefinitions.getCustomViewQuery(String.valueOf(customViewId));
	}
}
