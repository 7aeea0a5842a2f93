// Stand-in for the persistence framework's query API (com.adventnet.ds.query): a SELECT over a table and its joins.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

	void addSelectColumn(Column column);

	List<Column> getSelectColumns();

	void addJoin(Join join);

	/** The base table and every joined table (with its alias). */
	List<Table> getTableList();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumn(SortColumn sortColumn);

	void setRange(Range range);

	void setDistinct(boolean distinct);
}
