/*
 * One shared instance whose methods hand each call straight to DataAccess and return its result
 * unchanged, so a query reads exactly the rows its own criteria select.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/** Reads and writes through the persistence layer, as the query says (no portal limit added). */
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

	public DataObject update(DataObject dataObject) throws Exception {
		return DataAccess.update(dataObject);
	}

	public DataObject add(DataObject dataObject) throws Exception {
		return DataAccess.add(dataObject);
	}

	/** All columns of the table's rows matching the criteria. */
	public DataObject get(String tableName, Criteria criteria) throws Exception {
		// Null criteria select every row of the table, which UserAdminUtil.getUserRoles relies on.
		return DataAccess.get(tableName, criteria);
	}

	/**
	 * Gives an empty data object, which the caller fills with rows and passes to add.
	 */
	public DataObject constructDataObject() {
		return DataAccess.constructDataObject();
	}
}
