// Stand-in for the persistence framework's query API (com.adventnet.ds.query): an ALTER TABLE that drops columns.
package com.adventnet.ds.query;

public interface AlterTableQuery {

	/** The flag is accepted as callers pass it; the column is dropped either way. */
	void removeColumn(String column, boolean flag);
}
