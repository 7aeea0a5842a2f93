// Stand-in for the persistence framework's query utilities (com.adventnet.ds.query.util): stored select queries
// kept by id for the life of the process (the database is in memory too).
package com.adventnet.ds.query.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.adventnet.ds.query.SelectQuery;

public final class QueryUtil {

	private static final Map<Long, SelectQuery> QUERIES = new ConcurrentHashMap<>();
	private static final AtomicLong NEXT_ID = new AtomicLong();

	private QueryUtil() {
	}

	/** Stores the query and gives its id. */
	public static long addSelectQuery(SelectQuery query) {
		long id = NEXT_ID.incrementAndGet();
		QUERIES.put(id, query);
		return id;
	}

	/** The stored query of that id; an unknown id fails. */
	public static SelectQuery getSelectQuery(long queryId) {
		SelectQuery q = QUERIES.get(queryId);
		if (q == null) {
			throw new IllegalArgumentException("No stored query " + queryId);
		}
		return q;
	}
}
