// Stand-in for the persistence framework's row (com.adventnet.persistence): the column values of one row of a
// table (under a table alias). A new row's IDENTITY column holds a UniqueValueHolder until the row is stored; a
// stored row remembers its stored values and which columns were changed since.
package com.adventnet.persistence;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;

public class Row implements Cloneable {

	private final String tableName;
	private final String tableAlias;
	private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
	/** The values as stored; null for a row not stored yet. */
	private Map<String, Object> stored;
	private Set<String> changed = new HashSet<>();
	/** This row's generated key until it is stored. */
	UniqueValueHolder ownKey;

	public Row(String tableName) {
		this(tableName, tableName);
	}

	public Row(String tableName, String tableAlias) {
		this.tableName = tableName;
		this.tableAlias = tableAlias == null ? tableName : tableAlias;
		TableDefinition td;
		try {
			td = MetaDataUtil.getTableDefinitionByName(tableName);
		} catch (RuntimeException e) {
			td = null;
		}
		if (td != null && td.getIdentityColumn() != null) {
			ownKey = new UniqueValueHolder(tableName, td.getIdentityColumn());
			values.put(td.getIdentityColumn(), ownKey);
		}
	}

	private Row(String tableName, String tableAlias, Map<String, Object> storedValues) {
		this.tableName = tableName;
		this.tableAlias = tableAlias;
		values.putAll(storedValues);
		stored = new LinkedHashMap<>(storedValues);
	}

	/** A row read from the database. */
	static Row loaded(String tableName, String tableAlias, Map<String, Object> values) {
		return new Row(tableName, tableAlias, values);
	}

	public String getTableName() {
		return tableName;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public Object get(String column) {
		return values.get(column.toUpperCase());
	}

	public Long getLong(String column) {
		Object v = plain(get(column));
		return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString());
	}

	public String getString(String column) {
		Object v = plain(get(column));
		return v == null ? null : v.toString();
	}

	public Boolean getBoolean(String column) {
		Object v = plain(get(column));
		return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString());
	}

	public void set(String column, Object value) {
		String key = column.toUpperCase();
		values.put(key, value);
		if (stored != null) {
			changed.add(key);
		}
	}

	/** Column name (upper case) to value. */
	Map<String, Object> getValues() {
		return values;
	}

	boolean isNew() {
		return stored == null;
	}

	Map<String, Object> getStoredValues() {
		return stored;
	}

	Set<String> getChangedColumns() {
		return changed;
	}

	/** After a write: generated keys replace their holders and the values count as stored. */
	void markStored() {
		values.replaceAll((k, v) -> v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null
				? ((UniqueValueHolder) v).getValue() : v);
		stored = new LinkedHashMap<>(values);
		changed.clear();
		ownKey = null;
	}

	static Object plain(Object v) {
		return v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v;
	}

	@Override
	public Object clone() {
		try {
			Row r = (Row) super.clone();
			r.values = new LinkedHashMap<>(values);
			r.changed = new HashSet<>(changed);
			return r;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return tableAlias + values;
	}
}
