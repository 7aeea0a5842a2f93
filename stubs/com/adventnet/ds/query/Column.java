// Stand-in for the persistence framework's query API (com.adventnet.ds.query): a column of a table or alias,
// "*" for all its columns, with an optional column alias and an optional aggregate (count).
package com.adventnet.ds.query;

import java.sql.Types;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class Column {

	/** Function code of {@link #count()}; 0 means a plain column. */
	public static final int COUNT = 1;

	private String tableAlias;
	private String columnName;
	private String columnAlias;
	private int function;
	private Integer type;

	public Column(String tableAlias, String columnName) {
		this(tableAlias, columnName, null);
	}

	public Column(String tableAlias, String columnName, String columnAlias) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnAlias;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
		return new Column(tableAlias, columnName, columnAlias);
	}

	/** A COUNT of this column, as a new column. */
	public Column count() {
		Column c = new Column(tableAlias, columnName, columnAlias);
		c.function = COUNT;
		c.type = Types.BIGINT;
		return c;
	}

	public int getFunction() {
		return function;
	}

	/** The java.sql.Types code: as set, else from the table's JDBC metadata, else Types.OTHER. */
	public int getType() {
		if (type == null) {
			TableDefinition td = tableAlias == null ? null : MetaDataUtil.getTableDefinitionByName(tableAlias);
			Integer t = td == null ? null : td.getColumnType(columnName);
			return t == null ? Types.OTHER : t;
		}
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	/** The SQL expression of this column (without its alias). */
	public String toSQL() {
		String ref = tableAlias == null ? columnName : tableAlias + "." + columnName;
		return function == COUNT ? "COUNT(" + ref + ")" : ref;
	}

	@Override
	public String toString() {
		// The alias is quoted, so that SQL words (e.g. User) can be aliases; its case is kept.
		return toSQL() + (columnAlias == null ? "" : " AS \"" + columnAlias + "\"");
	}
}
