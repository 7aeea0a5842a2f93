/*
 * Queues task notification jobs after entity writes. When a worklog that refers to a task is
 * added, it queues a worklog notification carrying the task's bean. When a task is added or its
 * owner changes, it queues the event itself. Each job gets a NOTIFY_FROM value and a notTypes list
 * holding one type.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Queues the task notifications (TaskNotificationJobExecutor). Of a task: added ("task-added") or
 * given another owner ("task-assign"), with the event. Of a worklog added to a task
 * ("task-worklog-added"), as the worklog API, with the task's bean.
 */
public class TaskNotificationListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if ("worklog".equals(event.getEntity().getName())) {
			// Only an added worklog with a task object counts; updates and deletes of worklogs
			// queue nothing.
			JSONObject task = event.getType() == EventType.ADD ? event.new_beanobj.optJSONObject("task") : null;
			if (task != null) {
				Object taskBean = ((DefaultEntityHandler) Entity.getByName("task").getHandlerInstance()).get(task.getLong("id"));
				queue("WorklogAPI", new JobInputObjectStore().put("task_eob", taskBean), "task-worklog-added");
			}
		} else if (event.getType() == EventType.ADD || (event.getType() == EventType.UPDATE && event.differingValues.containsKey("owner"))) {
			queue("TaskListener", new JobInputObjectStore().put("event", event), event.getType() == EventType.ADD ? "task-added" : "task-assign");
		}
	}

	private static void queue(String notifyFrom, JobInputObjectStore store, String notifyType) {
		// Wrapped in an ArrayList so the job store gets a mutable list rather than the fixed one
		// from List.of.
		store.put("notTypes", new ArrayList<>(List.of(notifyType)));
		JobQueue.addOneTimeJobToQueue(new JobInput(new JSONObject().put("NOTIFY_FROM", notifyFrom)), store, JobExecutorEnum.TASK_NOTIFICATION_JOB);
	}
}
