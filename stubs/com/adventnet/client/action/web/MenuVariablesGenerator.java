// Stand-in for the web client framework's menu lookup (com.adventnet.client): the data of a menu action named in a
// column's configuration (ACTIONNAME).
package com.adventnet.client.action.web;

import com.adventnet.client.view.web.ViewDefinitions;
import com.adventnet.persistence.DataObject;

public final class MenuVariablesGenerator {

	private MenuVariablesGenerator() {
	}

	/** WebMenuItem (ACTIONLINK) and ACParams (NAME, VALUE) rows of the action; fails for an unknown action. */
	public static DataObject getCompleteMenuItemData(String actionName) throws Exception {
		return ViewDefinitions.getMenuItem(actionName);
	}
}
