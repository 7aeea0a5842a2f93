// Stand-in for the persistence framework's query API (com.adventnet.ds.query): a column whose values come from a
// sub-query; as a Criteria value with IN / NOT_IN it renders "col IN (SELECT ...)".
package com.adventnet.ds.query;

public class DerivedColumn extends Column {

	private final SelectQuery subQuery;

	public DerivedColumn(String name, SelectQuery subQuery) {
		super(null, name, name);
		this.subQuery = subQuery;
	}

	public SelectQuery getSubQuery() {
		return subQuery;
	}
}
