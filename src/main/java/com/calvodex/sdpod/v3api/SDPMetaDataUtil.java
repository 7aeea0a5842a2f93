/*
 * Builds persistence queries and lookups for an entity from its definition: the table name, id
 * column and joined tables. APIRequest.execute uses getRow to check that a parent record exists.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;

/** Queries over an entity's table, from its definition. */
public final class SDPMetaDataUtil {

	private SDPMetaDataUtil() {
	}

	/** A query of all columns of the entity's table (with its joined tables). */
	public static SelectQuery getSelectQuery(Entity entity) {
		// Only the main table's columns are selected; the joined tables below add no select
		// columns.
		SelectQuery sq = new SelectQueryImpl(Table.getTable(entity.getTableName()));
		sq.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
		// Every join uses the entity's id column name on both sides, so each joined table must key
		// on a column of that same name.
		String[] id = {entity.getIdColumn()};
		for (Object table : entity.getJoinedTables()) {
			// A left join keeps main rows that have no matching row in a joined table.
			sq.addJoin(new Join(entity.getTableName(), table.toString(), id, id, Join.LEFT_JOIN));
		}
		return sq;
	}

	/** The criteria "id column = id" of the entity. */
	public static Criteria getIdCriteria(Entity entity, Object id) {
		return new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, QueryConstants.EQUAL);
	}

	/** The stored record of the entity as a data object (empty when there is none). */
	public static DataObject getDataObject(Entity entity, Long id) throws Exception {
		// Fetches only the entity's own table, filtered by its id column.
		return DataAccess.get(entity.getTableName(), getIdCriteria(entity, id));
	}

	/** The stored row of the entity, or null. */
	public static Row getRow(Entity entity, Long id) throws Exception {
		// Null when no row matched the id, which is how execute detects a missing parent.
		return getDataObject(entity, id).getRow(entity.getTableName());
	}

	/** A query over the first table, joining no others and selecting nothing yet. */
	public static SelectQuery getSelectQueryWithoutSelectColumns(List<String> tables) {
		// Only the first table is used; an empty list throws IndexOutOfBoundsException.
		return new SelectQueryImpl(Table.getTable(tables.get(0)));
	}
}
