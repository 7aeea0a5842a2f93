package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.DataAccess;

/** Database access for the API layer. */
public class DataAccessUtil {

	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	/** Runs the table change (DDL). */
	public void alterTable(AlterTableQuery query) throws Exception {
		DataAccess.alterTable(query);
	}
}
