/*
 * Runs a SelectQuery through RelationalAPI on a fresh connection and reads either one number or
 * every row. Try-with-resources closes the data set and then the connection, also when the query
 * fails.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/** Queries that give one value. */
public class DButilities {

	private static final DButilities INSTANCE = new DButilities();

	public static DButilities getInstance() {
		return INSTANCE;
	}

	/** The number in the column (from 1) of the query's first row, e.g. a COUNT; 0 when there is none. */
	public Long executeAndGetCountFromDB(SelectQuery query, int column) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(query, c)) {
			// Only the first row is read and further rows are ignored; the value must be a Number
			// or the cast fails.
			Object value = ds.next() ? ds.getValue(column) : null;
			// No row and an SQL NULL both give 0, so they cannot be told apart from an empty
			// count.
			return value == null ? 0L : ((Number) value).longValue();
		}
	}

	/** The values of every row of the query (flag not used). */
	public List<Object[]> executeAndGetValueFromDB(SelectQuery query, boolean flag) throws Exception {
		// An empty result gives an empty list, never null.
		List<Object[]> rows = new ArrayList<>();
		try (Connection c = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(query, c)) {
			while (ds.next()) {
				// The row width comes from the query's select columns, read again for each row;
				// data set indexes start at 1.
				Object[] row = new Object[query.getSelectColumns().size()];
				for (int i = 0; i < row.length; i++) {
					row[i] = ds.getValue(i + 1);
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
