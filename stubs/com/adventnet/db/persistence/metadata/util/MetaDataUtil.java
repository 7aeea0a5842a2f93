// Stand-in for the persistence framework's metadata lookup (com.adventnet.db.persistence.metadata.util): table
// definitions read from JDBC metadata and kept until the table is altered.
package com.adventnet.db.persistence.metadata.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;

public final class MetaDataUtil {

	private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<>();

	private MetaDataUtil() {
	}

	/** The definition of the table (name case ignored), or null when the database has no such table. */
	public static TableDefinition getTableDefinitionByName(String tableName) {
		String name = tableName.toUpperCase();
		TableDefinition td = DEFINITIONS.get(name);
		if (td != null) {
			return td;
		}
		try (Connection c = RelationalAPI.getInstance().getConnection()) {
			DatabaseMetaData md = c.getMetaData();
			Map<String, Integer> types = new LinkedHashMap<>();
			String identity = null;
			String schema = null;
			try (ResultSet rs = md.getColumns(null, null, name, null)) {
				while (rs.next()) {
					if ("INFORMATION_SCHEMA".equals(rs.getString("TABLE_SCHEM"))
							|| schema != null && !schema.equals(rs.getString("TABLE_SCHEM"))) {
						continue;
					}
					schema = rs.getString("TABLE_SCHEM");
					types.put(rs.getString("COLUMN_NAME").toUpperCase(), rs.getInt("DATA_TYPE"));
					if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
						identity = rs.getString("COLUMN_NAME").toUpperCase();
					}
				}
			}
			if (types.isEmpty()) {
				return null;
			}
			Map<Integer, String> pk = new TreeMap<>();
			try (ResultSet rs = md.getPrimaryKeys(null, schema, name)) {
				while (rs.next()) {
					pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase());
				}
			}
			td = new TableDefinition(name, types, List.copyOf(new ArrayList<>(pk.values())), identity);
			DEFINITIONS.put(name, td);
			return td;
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot read the metadata of " + tableName, e);
		}
	}

	/** Forgets the kept definition (after the table is altered). */
	public static void removeTableDefinition(String tableName) {
		DEFINITIONS.remove(tableName.toUpperCase());
	}
}
