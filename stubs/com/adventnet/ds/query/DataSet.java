// Stand-in for the persistence framework's query API (com.adventnet.ds.query): a forward-only cursor over the
// rows of an executed select; values are read by column alias or name (case ignored) or by 1-based index.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class DataSet implements AutoCloseable {

	private final ResultSet rs;
	private final Statement stmt;
	private final Map<String, Integer> index = new HashMap<>();

	public DataSet(ResultSet rs, Statement stmt) throws SQLException {
		this.rs = rs;
		this.stmt = stmt;
		ResultSetMetaData md = rs.getMetaData();
		for (int i = md.getColumnCount(); i >= 1; i--) {
			index.put(md.getColumnLabel(i).toUpperCase(), i);
		}
	}

	public boolean next() throws SQLException {
		return rs.next();
	}

	public Object getValue(String columnNameOrAlias) throws SQLException {
		Integer i = index.get(columnNameOrAlias.toUpperCase());
		if (i == null) {
			throw new SQLException("No column " + columnNameOrAlias + " in the data set");
		}
		return rs.getObject(i);
	}

	public Object getValue(int columnIndex) throws SQLException {
		return rs.getObject(columnIndex);
	}

	public Long getAsLong(String columnNameOrAlias) throws SQLException {
		Object v = getValue(columnNameOrAlias);
		return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
	}

	public String getString(String columnNameOrAlias) throws SQLException {
		Object v = getValue(columnNameOrAlias);
		return v == null ? null : v.toString();
	}

	public void close() throws SQLException {
		stmt.close();
	}
}
