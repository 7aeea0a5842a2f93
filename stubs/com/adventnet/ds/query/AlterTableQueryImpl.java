// Stand-in for the persistence framework's query API (com.adventnet.ds.query): an ALTER TABLE that drops columns.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {

	private final String tableName;
	private final List<String> removedColumns = new ArrayList<>();

	public AlterTableQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	public void removeColumn(String column, boolean flag) {
		removedColumns.add(column);
	}

	public String getTableName() {
		return tableName;
	}

	/** One ALTER TABLE ... DROP COLUMN statement per removed column. */
	public List<String> toSQL() {
		List<String> sql = new ArrayList<>();
		for (String c : removedColumns) {
			sql.add("ALTER TABLE " + tableName + " DROP COLUMN " + c);
		}
		return sql;
	}
}
