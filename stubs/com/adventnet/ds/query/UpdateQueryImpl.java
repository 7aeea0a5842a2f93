// Stand-in for the persistence framework's query API (com.adventnet.ds.query): an UPDATE of one table as
// parameterised SQL; with joins the rows are picked by a sub-select over the joined tables.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

	private final String tableName;
	private final Map<String, Object> updateColumns = new LinkedHashMap<>();
	private final List<Join> joins = new ArrayList<>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setUpdateColumn(String column, Object value) {
		updateColumns.put(column, value);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	/** The UPDATE statement with "?" for every value, adding the values to params. */
	public String toSQL(List<Object> params) {
		if (updateColumns.isEmpty()) {
			throw new IllegalStateException("No update column for " + tableName);
		}
		StringBuilder sb = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
		String sep = "";
		for (Map.Entry<String, Object> e : updateColumns.entrySet()) {
			sb.append(sep).append(e.getKey()).append(" = ?");
			sep = ", ";
			params.add(e.getValue());
		}
		if (!joins.isEmpty()) {
			sb.append(" WHERE _ROWID_ IN (SELECT ").append(tableName).append("._ROWID_ FROM ").append(tableName);
			for (Join j : joins) {
				sb.append(' ').append(j);
			}
		}
		if (criteria != null) {
			sb.append(" WHERE ");
			criteria.appendSQL(sb, params);
		}
		return joins.isEmpty() ? sb.toString() : sb.append(')').toString();
	}
}
