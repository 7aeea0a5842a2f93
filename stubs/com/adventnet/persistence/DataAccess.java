// Stand-in for the persistence framework's data access (com.adventnet.persistence): reads rows into data objects
// and writes data objects back (added rows inserted, generated keys filled in, changed rows updated, deleted rows
// deleted), all as parameterised SQL over RelationalAPI connections. Writes drop cache entries of the tables.
package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.internal.UniqueValueHolder;

public final class DataAccess {

	private DataAccess() {
	}

	public static DataObject constructDataObject() {
		return new WritableDataObject();
	}

	/** The rows of the query: one row per distinct key for each table alias with selected columns. */
	public static DataObject get(SelectQuery query) throws DataAccessException {
		RelationalAPI api = RelationalAPI.getInstance();
		List<Object> params = new ArrayList<>();
		List<Column> cols = new ArrayList<>();
		WritableDataObject d = new WritableDataObject();
		try (Connection c = api.getConnection()) {
			String sql = api.select(query, params, cols);
			Map<String, List<Integer>> byAlias = new LinkedHashMap<>();
			for (int i = 0; i < cols.size(); i++) {
				String alias = cols.get(i).getTableAlias();
				byAlias.computeIfAbsent(alias == null ? ((SelectQueryImpl) query).getBaseTable().getTableAlias() : alias, k -> new ArrayList<>()).add(i);
			}
			Map<String, Set<List<Object>>> seen = new LinkedHashMap<>();
			try (PreparedStatement ps = RelationalAPI.prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					for (Map.Entry<String, List<Integer>> e : byAlias.entrySet()) {
						Map<String, Object> values = new LinkedHashMap<>();
						for (int i : e.getValue()) {
							values.put(cols.get(i).getColumnName().toUpperCase(), rs.getObject(i + 1));
						}
						if (values.values().stream().allMatch(v -> v == null)) {
							continue; // no row of this alias (outer join)
						}
						String table = ((SelectQueryImpl) query).getTableName(e.getKey());
						TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
						List<Object> key = new ArrayList<>(values.values());
						if (td != null && !td.getPrimaryKey().isEmpty() && values.keySet().containsAll(td.getPrimaryKey())) {
							key.clear();
							td.getPrimaryKey().forEach(k -> key.add(values.get(k)));
						}
						if (seen.computeIfAbsent(e.getKey().toUpperCase(), k -> new HashSet<>()).add(key)) {
							d.addStored(Row.loaded(table, e.getKey(), values));
						}
					}
				}
			}
		} catch (SQLException | RuntimeException e) {
			throw new DataAccessException("Cannot run " + query, e);
		}
		return d;
	}

	/** All columns of the table's rows matching the criteria (all rows when null). */
	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
		q.addSelectColumn(Column.getColumn(tableName, "*"));
		q.setCriteria(criteria);
		return get(q);
	}

	public static DataObject add(DataObject dataObject) throws DataAccessException {
		return write(dataObject);
	}

	public static DataObject update(DataObject dataObject) throws DataAccessException {
		return write(dataObject);
	}

	public static int update(UpdateQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<>();
		UpdateQueryImpl q = (UpdateQueryImpl) query;
		return execute(q.toSQL(params), params, q.getTableName());
	}

	/** Deletes the rows of the criteria's (first) table that match it. */
	public static int delete(Criteria criteria) throws DataAccessException {
		String table = criteria.getColumn().getTableAlias();
		List<Object> params = new ArrayList<>();
		StringBuilder sb = new StringBuilder("DELETE FROM ").append(table).append(" WHERE ");
		criteria.appendSQL(sb, params);
		return execute(sb.toString(), params, table);
	}

	public static void alterTable(AlterTableQuery query) throws DataAccessException {
		AlterTableQueryImpl q = (AlterTableQueryImpl) query;
		for (String sql : q.toSQL()) {
			execute(sql, new ArrayList<>(), q.getTableName());
		}
		MetaDataUtil.removeTableDefinition(q.getTableName());
	}

	private static int execute(String sql, List<Object> params, String table) throws DataAccessException {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = RelationalAPI.prepare(c, sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException | RuntimeException e) {
			throw new DataAccessException("Cannot run " + sql + " " + params, e);
		} finally {
			CacheManager.getCacheRepository().tableChanged(table);
		}
	}

	/** Inserts the added rows (a row waits for the keys it refers to), updates the changed, deletes the deleted. */
	private static DataObject write(DataObject dataObject) throws DataAccessException {
		WritableDataObject d = (WritableDataObject) dataObject;
		Set<String> tables = new HashSet<>();
		try (Connection c = RelationalAPI.getInstance().getConnection()) {
			c.setAutoCommit(false);
			try {
				List<Row> pending = new ArrayList<>(d.added);
				while (!pending.isEmpty()) {
					Row next = pending.stream().filter(DataAccess::keysKnown).findFirst().orElse(pending.get(0));
					insert(c, next);
					pending.remove(next);
					tables.add(next.getTableName());
				}
				for (Row r : d.allRows()) {
					if (!r.isNew() && !r.getChangedColumns().isEmpty()) {
						List<Object> params = new ArrayList<>();
						StringBuilder sb = new StringBuilder("UPDATE ").append(r.getTableName()).append(" SET ");
						String sep = "";
						for (String col : r.getChangedColumns()) {
							sb.append(sep).append(col).append(" = ?");
							params.add(r.get(col));
							sep = ", ";
						}
						run(c, where(sb, r, params), params);
						tables.add(r.getTableName());
					}
				}
				for (Row r : d.deleted) {
					List<Object> params = new ArrayList<>();
					run(c, where(new StringBuilder("DELETE FROM ").append(r.getTableName()), r, params), params);
					tables.add(r.getTableName());
				}
				c.commit();
			} catch (SQLException | RuntimeException e) {
				c.rollback();
				throw e;
			}
		} catch (SQLException | RuntimeException e) {
			throw new DataAccessException("Cannot write " + dataObject, e);
		}
		d.allRows().forEach(Row::markStored);
		d.added.clear();
		d.deleted.clear();
		tables.forEach(CacheManager.getCacheRepository()::tableChanged);
		return d;
	}

	private static boolean keysKnown(Row r) {
		return r.getValues().values().stream()
				.noneMatch(v -> v instanceof UniqueValueHolder && v != r.ownKey && ((UniqueValueHolder) v).getValue() == null);
	}

	private static void insert(Connection c, Row r) throws SQLException {
		List<String> cols = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		String generated = null;
		for (Map.Entry<String, Object> e : r.getValues().entrySet()) {
			if (r.ownKey != null && e.getValue() == r.ownKey && r.ownKey.getValue() == null) {
				generated = e.getKey();
			} else {
				cols.add(e.getKey());
				params.add(e.getValue());
			}
		}
		String sql = "INSERT INTO " + r.getTableName() + (cols.isEmpty() ? " DEFAULT VALUES"
				: " (" + String.join(", ", cols) + ") VALUES (" + "?, ".repeat(cols.size() - 1) + "?)");
		try (PreparedStatement ps = generated == null ? c.prepareStatement(sql) : c.prepareStatement(sql, new String[] { generated })) {
			RelationalAPI.bind(ps, params);
			ps.executeUpdate();
			if (generated != null) {
				try (ResultSet keys = ps.getGeneratedKeys()) {
					if (keys.next()) {
						r.ownKey.setValue(keys.getObject(1));
					}
				}
			}
		}
	}

	/** Appends " WHERE" on the row's stored primary key (or all its stored values when the table has none). */
	private static String where(StringBuilder sb, Row r, List<Object> params) {
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(r.getTableName());
		Map<String, Object> stored = r.getStoredValues();
		List<String> key = td != null && !td.getPrimaryKey().isEmpty() ? td.getPrimaryKey() : new ArrayList<>(stored.keySet());
		String sep = " WHERE ";
		for (String k : key) {
			Object v = stored.get(k);
			sb.append(sep).append(k).append(v == null ? " IS NULL" : " = ?");
			if (v != null) {
				params.add(v);
			}
			sep = " AND ";
		}
		return sb.toString();
	}

	private static void run(Connection c, String sql, List<Object> params) throws SQLException {
		try (PreparedStatement ps = RelationalAPI.prepare(c, sql, params)) {
			ps.executeUpdate();
		}
	}
}
