package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBUtilities {

	private static final Logger LOGGER = Logger.getLogger(DBUtilities.class.getName());
	private static final DBUtilities INSTANCE = new DBUtilities();

	public static DBUtilities getInstance() {
		return INSTANCE;
	}

	/** A connection to the database; the purpose is logged. */
	public Connection getConnection(String purpose) throws Exception {
		LOGGER.log(Level.FINE, "Connection for {0}", purpose);
		return RelationalAPI.getInstance().getConnection();
	}

	public static void closeQuietly(DataSet dataSet) {
		try {
			if (dataSet != null) {
				dataSet.close();
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Closing data set", e);
		}
	}

	public static void closeQuietly(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Closing connection", e);
		}
	}
}
