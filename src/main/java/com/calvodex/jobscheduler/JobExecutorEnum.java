/*
 * Each constant holds a class name that JobQueue loads with Class.forName only when the job runs,
 * so a wrong name shows up then as a logged build failure.
 */
package com.calvodex.jobscheduler;

/**
 * The kinds of queued jobs, each naming its executor class (a SDPJobExecutorImpl with a
 * (JobInfoObject) constructor).
 */
public enum JobExecutorEnum {

	PB_SYNC_USERS_JOB("com.calvodex.servicedesk.jobexecutors.PhoneBridgeUserSyncJobExecutor"),
	TASK_NOTIFICATION_JOB("com.calvodex.servicedesk.jobexecutors.TaskNotificationJobExecutor");

	private final String executorClassName;

	JobExecutorEnum(String executorClassName) {
		this.executorClassName = executorClassName;
	}

	public String getExecutorClassName() {
		return executorClassName;
	}
}
