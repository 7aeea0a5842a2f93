// Stand-in for the persistence framework's data object (com.adventnet.persistence): rows grouped by table alias
// that remember which rows were added, changed and deleted, for DataAccess to write.
package com.adventnet.persistence;

import java.util.Iterator;

import com.adventnet.ds.query.Criteria;

public interface DataObject {

	/** The rows of the table alias (none when absent). */
	Iterator<Row> getRows(String tableAlias) throws DataAccessException;

	Iterator<Row> getRows(String tableAlias, Criteria criteria) throws DataAccessException;

	/** The first row, or null. */
	Row getRow(String tableAlias) throws DataAccessException;

	/** The first row matching the criteria, or null. */
	Row getRow(String tableAlias, Criteria criteria) throws DataAccessException;

	/** The first row whose values equal every value set in conditionRow, or null. */
	Row getRow(String tableAlias, Row conditionRow) throws DataAccessException;

	Row getFirstRow(String tableAlias) throws DataAccessException;

	/** The column's value in the first row, or null. */
	Object getFirstValue(String tableAlias, String column) throws DataAccessException;

	/** The column's value in the first row matching the criteria, or null. */
	Object getValue(String tableAlias, String column, Criteria criteria) throws DataAccessException;

	/** The column's values over all rows of the alias. */
	@SuppressWarnings("rawtypes")
	Iterator get(String tableAlias, String column) throws DataAccessException;

	/** Sets the column in the first row of the alias. */
	void set(String tableAlias, String column, Object value) throws DataAccessException;

	boolean containsTable(String tableAlias);

	boolean isEmpty();

	int size(String tableAlias);

	void addRow(Row row) throws DataAccessException;

	/** Marks the row changed; a row that is not in this object replaces the one with the same key. */
	void updateRow(Row row) throws DataAccessException;

	void deleteRow(Row row) throws DataAccessException;

	void deleteRows(String tableAlias, Criteria criteria) throws DataAccessException;

	/** The rows of the alias matching the criteria (all when null), as a new data object. */
	DataObject getDataObject(String tableAlias, Criteria criteria) throws DataAccessException;
}
