// Stand-in for the persistence framework's query API (com.adventnet.ds.query): a SELECT that renders as
// parameterised SQL; "T.*" columns are expanded from the JDBC metadata of T's table.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class SelectQueryImpl implements SelectQuery {

	private final Table baseTable;
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Criteria criteria;
	private Range range;
	private boolean distinct;

	public SelectQueryImpl(Table baseTable) {
		this.baseTable = baseTable;
	}

	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	public List<Column> getSelectColumns() {
		return selectColumns;
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public List<Table> getTableList() {
		List<Table> tables = new ArrayList<>();
		tables.add(baseTable);
		for (Join j : joins) {
			tables.add(new Table(j.getReferencedTableName(), j.getReferencedTableAlias()));
		}
		return tables;
	}

	public Table getBaseTable() {
		return baseTable;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	/** The table name behind a table alias of this query (the alias itself when unknown). */
	public String getTableName(String alias) {
		for (Join j : joins) {
			if (j.getReferencedTableAlias().equalsIgnoreCase(alias)) {
				return j.getReferencedTableName();
			}
			if (j.getBaseTableAlias().equalsIgnoreCase(alias)) {
				return j.getBaseTableName();
			}
		}
		return baseTable.getTableAlias().equalsIgnoreCase(alias) ? baseTable.getTableName() : alias;
	}

	/**
	 * Appends the SQL with "?" for every value (added to params). With expand, "T.*" (and an empty column list,
	 * read as the base table's "*") is expanded into T's columns, which are added to outColumns in select order.
	 */
	public void appendSQL(StringBuilder sb, List<Object> params, List<Column> outColumns, boolean expand) {
		List<Column> cols = new ArrayList<>();
		for (Column c : selectColumns.isEmpty() ? List.of(Column.getColumn(baseTable.getTableAlias(), "*")) : selectColumns) {
			if (expand && "*".equals(c.getColumnName()) && c.getFunction() == 0) {
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(getTableName(c.getTableAlias()));
				if (td == null) {
					throw new IllegalArgumentException("Unknown table " + getTableName(c.getTableAlias()));
				}
				for (String name : td.getColumnNames()) {
					cols.add(Column.getColumn(c.getTableAlias(), name));
				}
			} else {
				cols.add(c);
			}
		}
		sb.append(distinct ? "SELECT DISTINCT " : "SELECT ");
		for (int i = 0; i < cols.size(); i++) {
			sb.append(i == 0 ? "" : ", ").append(cols.get(i));
		}
		sb.append(" FROM ").append(baseTable);
		for (Join j : joins) {
			sb.append(' ').append(j);
		}
		if (criteria != null) {
			sb.append(" WHERE ");
			criteria.appendSQL(sb, params);
		}
		for (int i = 0; i < sortColumns.size(); i++) {
			sb.append(i == 0 ? " ORDER BY " : ", ").append(sortColumns.get(i));
		}
		if (range != null) {
			sb.append(" LIMIT ? OFFSET ?");
			params.add(range.getNumberOfObjects());
			params.add(range.getOffset());
		}
		if (outColumns != null) {
			outColumns.addAll(cols);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		List<Object> params = new ArrayList<>();
		appendSQL(sb, params, null, false);
		return sb + " " + params;
	}
}
