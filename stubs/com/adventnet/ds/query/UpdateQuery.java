// Stand-in for the persistence framework's query API (com.adventnet.ds.query): an UPDATE of one table.
package com.adventnet.ds.query;

public interface UpdateQuery {

	void setUpdateColumn(String column, Object value);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addJoin(Join join);
}
