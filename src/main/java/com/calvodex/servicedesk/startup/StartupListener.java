/*
 * Starts and stops the web application in a fixed order. The database connection is opened first,
 * and a failure there aborts start before any background work. Then the admin scheduler and the
 * job queue start, the AI schedules are added, and the telephony client starts with a supplier, so
 * its URL setting is read whenever the client asks for it. Shutdown stops the scheduler, the job
 * queue and the telephony client.
 */
package com.calvodex.servicedesk.startup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;
import com.calvodex.servicedesk.telephony.DMSListener;
import com.calvodex.servicedesk.telephony.util.DMSMessageListener;
import com.calvodex.servicedesk.utils.AppSettings;
import com.zoho.phonebridge.dms.client.DMSClient;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the program: loads the schema and seed data, and starts what runs by itself.
 */
public class StartupListener implements ServletContextListener {

	private static final Logger LOGGER = Logger.getLogger(StartupListener.class.getName());

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			// The first connection loads schema.sql and data.sql.
		} catch (Exception e) {
			// Thrown out of contextInitialized, so none of the steps below run.
			throw new IllegalStateException("Database start failed", e);
		}
		AdminUtil.getInstance().getScheduler().start();
		JobQueue.start();
		// the AI schedules: default and approval-prediction training of the active portals, the solution vectors a minute on
		try {
			AIConfigUtil.addDefaultAITraining();
			AIConfigUtil.addApprovalPredictionTraining();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Scheduling the AI training at start failed", e);
		}
		AIConfigUtil.addVectorSolutionSearchSchedule();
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
