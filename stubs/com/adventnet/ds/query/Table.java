// Stand-in for the persistence framework's query API (com.adventnet.ds.query): a table (with an optional alias) in a query.
package com.adventnet.ds.query;

import java.util.Objects;

public class Table {

	private final String tableName;
	private final String tableAlias;

	public Table(String tableName) {
		this(tableName, tableName);
	}

	public Table(String tableName, String tableAlias) {
		this.tableName = tableName;
		this.tableAlias = tableAlias == null ? tableName : tableAlias;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}

	public String getTableName() {
		return tableName;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Table && tableName.equalsIgnoreCase(((Table) o).tableName)
				&& tableAlias.equalsIgnoreCase(((Table) o).tableAlias);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tableName.toUpperCase(), tableAlias.toUpperCase());
	}

	@Override
	public String toString() {
		return tableName.equalsIgnoreCase(tableAlias) ? tableName : tableName + " " + tableAlias;
	}
}
