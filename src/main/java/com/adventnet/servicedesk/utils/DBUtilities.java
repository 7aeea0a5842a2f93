/*
 * Hands out database connections, closes connections and data sets without throwing, and reads
 * single values or rows through DataAccessUtil. It keeps one shared instance and a logger;
 * CalendarScheduler.addSchedule uses getResultObject to find a template's TASK_ID.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

public class DBUtilities {

	private static final Logger LOGGER = Logger.getLogger(DBUtilities.class.getName());
	private static final DBUtilities INSTANCE = new DBUtilities();

	public static DBUtilities getInstance() {
		return INSTANCE;
	}

	/** A connection to the database; the purpose is logged. */
	public Connection getConnection(String purpose) throws Exception {
		// This is logged at FINE, so the purpose appears only when that level is enabled.
		LOGGER.log(Level.FINE, "Connection for {0}", purpose);
		return RelationalAPI.getInstance().getConnection();
	}

	/**
	 * Meant for finally blocks: a null argument is skipped, and a failing close is logged at FINE
	 * and swallowed, so it never replaces an exception already in flight.
	 */
	public static void closeQuietly(DataSet dataSet) {
		try {
			if (dataSet != null) {
				dataSet.close();
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Closing data set", e);
		}
	}

	/**
	 * Follows the same rules as the DataSet form; a connection from getConnection belongs to the
	 * caller and can be released here.
	 */
	public static void closeQuietly(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Closing connection", e);
		}
	}

	/** The user's department (UserDepartment), or null. */
	public Long getDepartmentOfRequester(Long userId) throws Exception {
		// When the user has several UserDepartment rows, the first one's DEPTID is returned.
		return (Long) DataAccessUtil.getInstance().get("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL)).getFirstValue("UserDepartment", "DEPTID");
	}

	/** The column's value in the first row of the table matching the criteria, or null. */
	public Object getResultObject(String tableName, Criteria criteria, String column) throws Exception {
		return DataAccessUtil.getInstance().get(tableName, criteria).getFirstValue(tableName, column);
	}

	/** The first row of the table matching the criteria, or null. */
	public com.adventnet.persistence.Row getTheFirstRow(String tableName, Criteria criteria) throws Exception {
		return DataAccessUtil.getInstance().get(tableName, criteria).getRow(tableName);
	}
}
