/*
 * Runs a select on a fresh connection and lets the caller turn the rows into any result.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;

/** Runs a select and hands its data set to a transformer, closing both afterwards. */
public final class SDQueryExecutor {

	@FunctionalInterface
	public interface SDDataSetTransformer {
		Object transform(DataSet dataSet) throws Exception;
	}

	private SDQueryExecutor() {
	}

	public static Object execQuery(SelectQuery query, SDDataSetTransformer transformer) throws Exception {
		// The resources close in reverse order, data set and then connection, whether transform
		// returns or throws, so the transformer must finish reading before it returns.
		try (Connection conn = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn)) {
			return transformer.transform(ds);
		}
	}
}
