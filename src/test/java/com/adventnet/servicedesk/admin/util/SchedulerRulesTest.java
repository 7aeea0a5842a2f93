package com.adventnet.servicedesk.admin.util;

import static com.calvodex.testutil.TestDb.query;
import static com.calvodex.testutil.TestDb.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.testutil.TestDb;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class SchedulerRulesTest {

	static final List<Object> RUNS = new CopyOnWriteArrayList<>();

	public static class RecordingTask implements Task {
		@Override
		public void executeTask(TaskContext taskContext) {
			RUNS.add(((HashMap<?, ?>) taskContext.getUserObject()).get("name"));
		}

		@Override
		public void stopTask() {
		}
	}

	@Test
	public void onlyDueEnabledSchedulesRunAndASuspendedTemplateRunsNoMore() throws Exception {
		Scheduler scheduler = AdminUtil.getInstance().getScheduler();
		update("INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (100, 'RecordingTemplate', ?)", RecordingTask.class.getName());
		update("INSERT INTO Task_Input (INSTANCE_ID, TASK_ID, SCHEDULE_TIME, REPEAT_SECONDS, ADMIN_STATUS, USER_OBJECT) VALUES"
				+ " (100, 100, 0, NULL, 3, '{\"name\":\"due\"}'), (101, 100, ?, 60, 3, '{\"name\":\"later\"}'), (102, 100, 0, 60, 4, '{\"name\":\"suspended\"}')",
				System.currentTimeMillis() + 3600000);
		scheduler.runDueTasks();
		assertTrue(TestDb.await(() -> !RUNS.isEmpty()));
		assertEquals(List.of("due"), RUNS);
		// A one-time schedule has no next run.
		assertEquals("null", query("SELECT SCHEDULE_TIME FROM Task_Input WHERE INSTANCE_ID = 100"));

		AdminUtil.getInstance().suspendTask("RecordingTemplate");
		update("UPDATE Task_Input SET SCHEDULE_TIME = 0 WHERE TASK_ID = 100");
		scheduler.runDueTasks();
		assertEquals("4,4,4", query("SELECT ADMIN_STATUS FROM Task_Input WHERE TASK_ID = 100"));
		assertEquals(List.of("due"), RUNS);
	}
}
