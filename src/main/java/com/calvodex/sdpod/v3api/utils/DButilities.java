package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;

/** Queries that give one value. */
public class DButilities {

	private static final DButilities INSTANCE = new DButilities();

	public static DButilities getInstance() {
		return INSTANCE;
	}

	/** The number in the column (from 1) of the query's first row, e.g. a COUNT; 0 when there is none. */
	public Long executeAndGetCountFromDB(SelectQuery query, int column) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(query, c)) {
			Object value = ds.next() ? ds.getValue(column) : null;
			return value == null ? 0L : ((Number) value).longValue();
		}
	}
}
