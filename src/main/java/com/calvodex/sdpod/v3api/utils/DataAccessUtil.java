/*
 * A singleton that inherits the product's data access helpers and adds alterTable, which passes a
 * table change straight to DataAccess.alterTable.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.DataAccess;

/** Database access for the API layer: the product's data access, and table changes. */
public class DataAccessUtil extends com.adventnet.servicedesk.utils.DataAccessUtil {

	/**
	 * It shares the simple name of its superclass, so a caller's import decides which class it
	 * gets.
	 */
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	/** Runs the table change (DDL). */
	public void alterTable(AlterTableQuery query) throws Exception {
		DataAccess.alterTable(query);
	}
}
