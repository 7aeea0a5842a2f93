/*
 * Runs SQL through a connection from RelationalAPI, one per call, closed with its statement by
 * try-with-resources. Parameters are bound in order from index 1.
 */
package com.calvodex.testutil;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.BooleanSupplier;

/** Plain SQL on the program's database, for checking and preparing rows. */
public final class TestDb {

	private TestDb() {
	}

	/** The rows of the query, values separated by " " and rows by ",". */
	public static String query(String sql, Object... params) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			StringBuilder sb = new StringBuilder();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// Example: two rows (1, a) and (2, b) give "1 a,2 b", a SQL NULL prints as
					// "null", and no rows give "".
					sb.append(sb.length() == 0 ? "" : ",");
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						sb.append(i == 1 ? "" : " ").append(rs.getObject(i));
					}
				}
			}
			return sb.toString();
		}
	}

	public static int update(String sql, Object... params) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			// Returns the number of rows changed.
			return ps.executeUpdate();
		}
	}

	/** Waits up to 30 seconds for the condition; returns whether it came true. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		// Up to 300 checks 100 ms apart. The check after the loop lets a condition that became
		// true during the last sleep still count. An exception from the condition ends the wait.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}
