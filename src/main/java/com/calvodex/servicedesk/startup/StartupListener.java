package com.calvodex.servicedesk.startup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.servicedesk.telephony.DMSListener;
import com.calvodex.servicedesk.telephony.util.DMSMessageListener;
import com.calvodex.servicedesk.utils.AppSettings;
import com.zoho.phonebridge.dms.client.DMSClient;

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
		// the telephony set-up: PhoneBridge messages reach the program through the DMS client
		DMSClient.getInstance().start(() -> AppSettings.get("telephony.dms.url"), new DMSListener(), new DMSMessageListener());
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		AdminUtil.getInstance().getScheduler().stop();
		JobQueue.stop();
		DMSClient.getInstance().stop();
	}
}
