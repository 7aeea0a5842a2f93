// Stand-in for the persistence framework's table metadata (com.adventnet.db.persistence.metadata): a table's
// columns, primary key and generated-key column, read from JDBC metadata.
package com.adventnet.db.persistence.metadata;

import java.util.List;
import java.util.Map;

public class TableDefinition {

	private final String tableName;
	private final Map<String, Integer> columnTypes;
	private final List<String> primaryKey;
	private final String identityColumn;

	public TableDefinition(String tableName, Map<String, Integer> columnTypes, List<String> primaryKey, String identityColumn) {
		this.tableName = tableName;
		this.columnTypes = columnTypes;
		this.primaryKey = primaryKey;
		this.identityColumn = identityColumn;
	}

	public String getTableName() {
		return tableName;
	}

	/** Upper-case column names in table order. */
	public List<String> getColumnNames() {
		return List.copyOf(columnTypes.keySet());
	}

	/** The java.sql.Types code of a column, null when the table has no such column. */
	public Integer getColumnType(String column) {
		return columnTypes.get(column.toUpperCase());
	}

	/** Upper-case primary key columns (empty when there is none). */
	public List<String> getPrimaryKey() {
		return primaryKey;
	}

	/** The IDENTITY (generated) column, or null. */
	public String getIdentityColumn() {
		return identityColumn;
	}
}
