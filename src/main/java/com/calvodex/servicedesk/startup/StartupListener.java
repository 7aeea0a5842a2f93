package com.calvodex.servicedesk.startup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.calvodex.jobscheduler.JobQueue;

import java.sql.Connection;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the program: loads the schema and seed data, and starts what runs by itself.
 */
public class StartupListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			// The first connection loads schema.sql and data.sql.
		} catch (Exception e) {
			throw new IllegalStateException("Database start failed", e);
		}
		AdminUtil.getInstance().getScheduler().start();
		JobQueue.start();
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		AdminUtil.getInstance().getScheduler().stop();
		JobQueue.stop();
	}
}
