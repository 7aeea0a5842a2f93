// Stand-in for the persistence framework's database access (com.adventnet.db.api): JDBC connections to the
// database named in the settings (db.url, db.user, db.password), which on the JVM's first connection is loaded
// from /schema.sql and then /data.sql on the class path, when present; selects run as parameterised SQL.
package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.servicedesk.utils.AppSettings;

public final class RelationalAPI {

	private static final RelationalAPI INSTANCE = new RelationalAPI();
	private static boolean loaded;

	private RelationalAPI() {
	}

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	public Connection getConnection() throws SQLException {
		Connection c = DriverManager.getConnection(AppSettings.get("db.url"), AppSettings.get("db.user", ""),
				AppSettings.get("db.password", ""));
		synchronized (RelationalAPI.class) {
			if (!loaded) {
				loaded = true;
				try (Statement st = c.createStatement()) {
					for (String script : new String[] { "/schema.sql", "/data.sql" }) {
						if (RelationalAPI.class.getResource(script) != null) {
							st.execute("RUNSCRIPT FROM 'classpath:" + script + "' CHARSET 'UTF-8'");
						}
					}
				} catch (SQLException e) {
					c.close();
					throw e;
				}
			}
		}
		return c;
	}

	/** The SQL of the query ("?" where its values go). */
	public String getSelectSQL(SelectQuery query) {
		return select(query, new ArrayList<>(), null);
	}

	/** The SQL of the query; its values are added to params and its (expanded) select columns to columns. */
	public String select(SelectQuery query, List<Object> params, List<Column> columns) {
		StringBuilder sb = new StringBuilder();
		((SelectQueryImpl) query).appendSQL(sb, params, columns, true);
		return sb.toString();
	}

	/** Runs the query on the connection; closing the data set closes its statement (not the connection). */
	public DataSet executeQuery(SelectQuery query, Connection conn) throws SQLException {
		List<Object> params = new ArrayList<>();
		PreparedStatement ps = prepare(conn, select(query, params, null), params);
		try {
			return new DataSet(ps.executeQuery(), ps);
		} catch (SQLException e) {
			ps.close();
			throw e;
		}
	}

	/** A statement for the SQL with the params bound in order. */
	public static PreparedStatement prepare(Connection conn, String sql, List<Object> params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		bind(ps, params);
		return ps;
	}

	public static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			Object v = params.get(i);
			v = v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v;
			if (v == null || v.equals(null)) { // equals(null) is true for a JSON null
				ps.setObject(i + 1, null);
			} else {
				ps.setObject(i + 1, v);
			}
		}
	}

	public int[] executeBatch(PreparedStatement ps) throws SQLException {
		return ps.executeBatch();
	}
}
