package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/** Database access for the API layer. */
public class DataAccessUtil {

	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}

	public DataObject get(SelectQuery query) throws Exception {
		return DataAccess.get(query);
	}

	public int update(UpdateQuery query) throws Exception {
		return DataAccess.update(query);
	}

	/** Runs the table change (DDL). */
	public void alterTable(AlterTableQuery query) throws Exception {
		DataAccess.alterTable(query);
	}
}
