/*
 * Stand-in for the task engine's scheduler (com.adventnet.taskengine). Schedules are kept in two
 * tables: TaskEngine_Task (TASK_ID, TASK_NAME: the template, CLASS_NAME: its Task class) and
 * Task_Input, one row per schedule instance (INSTANCE_ID, TASK_ID, SCHEDULE_TIME: next run in epoch
 * milliseconds, none when it is not to run again; REPEAT_SECONDS: period, none for a one-time run;
 * ADMIN_STATUS: 3 enabled, 4 suspended; USER_OBJECT: JSON object handed to the task as a HashMap).
 * A thread polls every taskengine.poll.ms (system property, default 5000) and runs the enabled
 * instances whose time has come, one after another, each on a thread of its own.
 */
package com.adventnet.taskengine;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Scheduler {

	private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
	public static final int ENABLED = 3;
	public static final int SUSPENDED = 4;

	private Thread thread;
	private volatile Task running;

	public synchronized void start() {
		if (thread != null) {
			return;
		}
		long poll = Long.getLong("taskengine.poll.ms", 5000L);
		thread = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					runDueTasks();
					Thread.sleep(poll);
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Reading the schedules failed", e);
				}
			}
		}, "TaskEngine-Scheduler");
		thread.setDaemon(true);
		thread.start();
	}

	/** Stops polling; a task that is running is asked to stop. */
	public synchronized void stop() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		Task task = running;
		if (task != null) {
			try {
				task.stopTask();
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Stopping the task failed", e);
			}
		}
	}

	/** Runs every enabled schedule instance that is due; returns how many this call ran. */
	public int runDueTasks() throws Exception {
		long now = System.currentTimeMillis();
		List<Object[]> due = new ArrayList<>();
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT i.INSTANCE_ID, i.REPEAT_SECONDS, i.USER_OBJECT, t.TASK_NAME, t.CLASS_NAME"
						+ " FROM Task_Input i INNER JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID"
						+ " WHERE i.ADMIN_STATUS = ? AND i.SCHEDULE_TIME <= ? ORDER BY i.SCHEDULE_TIME, i.INSTANCE_ID")) {
			ps.setInt(1, ENABLED);
			ps.setLong(2, now);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					due.add(new Object[] { rs.getLong(1), rs.getObject(2), rs.getString(3), rs.getString(4), rs.getString(5) });
				}
			}
		}
		int ran = 0;
		for (Object[] d : due) {
			Long repeat = d[1] == null ? null : ((Number) d[1]).longValue();
			// Moves the instance to its next time (none for a one-time run) before running it; an
			// instance suspended or taken meanwhile is left alone.
			try (Connection c = RelationalAPI.getInstance().getConnection();
					PreparedStatement ps = c.prepareStatement("UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE INSTANCE_ID = ? AND ADMIN_STATUS = ? AND SCHEDULE_TIME <= ?")) {
				ps.setObject(1, repeat == null ? null : System.currentTimeMillis() + repeat * 1000);
				ps.setLong(2, (Long) d[0]);
				ps.setInt(3, ENABLED);
				ps.setLong(4, now);
				if (ps.executeUpdate() == 0) {
					continue;
				}
			}
			run((String) d[3], (String) d[4], d[2] == null ? new HashMap<>() : new HashMap<>(new JSONObject((String) d[2]).toMap()));
			ran++;
		}
		return ran;
	}

	private void run(String taskName, String className, HashMap<String, Object> userObject) throws InterruptedException {
		Task task;
		try {
			task = (Task) Class.forName(className, true, Scheduler.class.getClassLoader()).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot build task " + className + " of " + taskName, e);
			return;
		}
		LOGGER.log(Level.INFO, "Running {0} ({1})", new Object[] { taskName, className });
		Thread t = new Thread(() -> {
			try {
				task.executeTask(new TaskContext(userObject));
			} catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "Task " + taskName + " failed", e);
			}
		}, "TaskEngine-" + taskName);
		running = task;
		try {
			t.start();
			t.join();
		} finally {
			running = null;
		}
	}

	/** Sets the ADMIN_STATUS (3 enabled, 4 suspended) of a schedule instance. */
	public void setTaskInputAdminStatus(Long instanceId, int status) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = c.prepareStatement("UPDATE Task_Input SET ADMIN_STATUS = ? WHERE INSTANCE_ID = ?")) {
			ps.setInt(1, status);
			ps.setLong(2, instanceId);
			ps.executeUpdate();
		}
	}
}
