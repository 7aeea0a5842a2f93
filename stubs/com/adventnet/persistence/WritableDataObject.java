// Stand-in for the persistence framework's data object (com.adventnet.persistence): rows grouped by table alias
// (case ignored), remembering the rows added (in order) and deleted since the last write.
package com.adventnet.persistence;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.internal.UniqueValueHolder;

public class WritableDataObject implements DataObject {

	private final Map<String, List<Row>> tables = new LinkedHashMap<>();
	final List<Row> added = new ArrayList<>();
	final List<Row> deleted = new ArrayList<>();

	private List<Row> rows(String alias) {
		List<Row> l = tables.get(alias.toUpperCase());
		return l == null ? List.of() : l;
	}

	private List<Row> matching(String alias, Criteria criteria) {
		List<Row> l = new ArrayList<>();
		for (Row r : rows(alias)) {
			if (criteria == null || criteria.matches(r)) {
				l.add(r);
			}
		}
		return l;
	}

	/** Every row, in table order. */
	List<Row> allRows() {
		List<Row> l = new ArrayList<>();
		tables.values().forEach(l::addAll);
		return l;
	}

	/** Adds a row read from the database (not to be inserted). */
	void addStored(Row row) {
		tables.computeIfAbsent(row.getTableAlias().toUpperCase(), k -> new ArrayList<>()).add(row);
	}

	public Iterator<Row> getRows(String tableAlias) {
		return new ArrayList<>(rows(tableAlias)).iterator();
	}

	public Iterator<Row> getRows(String tableAlias, Criteria criteria) {
		return matching(tableAlias, criteria).iterator();
	}

	public Row getRow(String tableAlias) {
		List<Row> l = rows(tableAlias);
		return l.isEmpty() ? null : l.get(0);
	}

	public Row getRow(String tableAlias, Criteria criteria) {
		List<Row> l = matching(tableAlias, criteria);
		return l.isEmpty() ? null : l.get(0);
	}

	public Row getRow(String tableAlias, Row conditionRow) {
		for (Row r : rows(tableAlias)) {
			if (matches(r, conditionRow.getValues())) {
				return r;
			}
		}
		return null;
	}

	public Row getFirstRow(String tableAlias) {
		return getRow(tableAlias);
	}

	public Object getFirstValue(String tableAlias, String column) {
		Row r = getRow(tableAlias);
		return r == null ? null : r.get(column);
	}

	public Object getValue(String tableAlias, String column, Criteria criteria) {
		Row r = getRow(tableAlias, criteria);
		return r == null ? null : r.get(column);
	}

	@SuppressWarnings("rawtypes")
	public Iterator get(String tableAlias, String column) {
		List<Object> l = new ArrayList<>();
		for (Row r : rows(tableAlias)) {
			l.add(r.get(column));
		}
		return l.iterator();
	}

	public void set(String tableAlias, String column, Object value) throws DataAccessException {
		Row r = getRow(tableAlias);
		if (r == null) {
			throw new DataAccessException("No row of " + tableAlias + " to set " + column);
		}
		r.set(column, value);
	}

	public boolean containsTable(String tableAlias) {
		return !rows(tableAlias).isEmpty();
	}

	public boolean isEmpty() {
		return tables.values().stream().allMatch(List::isEmpty);
	}

	public int size(String tableAlias) {
		return rows(tableAlias).size();
	}

	public void addRow(Row row) throws DataAccessException {
		if (row == null) {
			throw new DataAccessException("Null row");
		}
		addStored(row);
		if (row.isNew()) {
			added.add(row);
		}
	}

	public void updateRow(Row row) throws DataAccessException {
		Row target = find(row);
		if (target == null) {
			throw new DataAccessException("No row of " + row.getTableAlias() + " like " + row);
		}
		if (target != row) {
			for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
				if (!(e.getValue() instanceof UniqueValueHolder) && !Objects.equals(e.getValue(), target.get(e.getKey()))) {
					target.set(e.getKey(), e.getValue());
				}
			}
		}
	}

	public void deleteRow(Row row) throws DataAccessException {
		Row target = find(row);
		if (target == null) {
			throw new DataAccessException("No row of " + row.getTableAlias() + " like " + row);
		}
		rows(target.getTableAlias()).remove(target);
		if (!added.remove(target)) {
			deleted.add(target);
		}
	}

	public void deleteRows(String tableAlias, Criteria criteria) throws DataAccessException {
		for (Row r : matching(tableAlias, criteria)) {
			deleteRow(r);
		}
	}

	public DataObject getDataObject(String tableAlias, Criteria criteria) {
		WritableDataObject d = new WritableDataObject();
		matching(tableAlias, criteria).forEach(d::addStored);
		return d;
	}

	/** The row itself, else the row of its alias with the same primary key (or the same set values). */
	private Row find(Row row) {
		List<Row> l = rows(row.getTableAlias());
		for (Row r : l) {
			if (r == row) {
				return r;
			}
		}
		Map<String, Object> key = row.getValues();
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
		if (td != null && !td.getPrimaryKey().isEmpty() && td.getPrimaryKey().stream().allMatch(c -> Row.plain(row.get(c)) != null)) {
			key = new LinkedHashMap<>();
			for (String c : td.getPrimaryKey()) {
				key.put(c, row.get(c));
			}
		}
		for (Row r : l) {
			if (matches(r, key)) {
				return r;
			}
		}
		return null;
	}

	/** Whether the row has every value of the map (generated keys not yet known are skipped). */
	private static boolean matches(Row r, Map<String, Object> values) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() == null) {
				continue;
			}
			Object a = Row.plain(r.get(e.getKey()));
			Object b = Row.plain(e.getValue());
			boolean same = a instanceof Number && b instanceof Number
					? new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0 : Objects.equals(a, b);
			if (!same) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return tables.toString();
	}
}
