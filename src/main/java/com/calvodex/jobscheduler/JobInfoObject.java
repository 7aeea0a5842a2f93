/*
 * Carries one queued job from the queuing thread to the worker thread. It records the portal at
 * construction time so the job later runs in that portal.
 */
package com.calvodex.jobscheduler;

import com.calvodex.mdh.MDHThreadLocal;

/** A queued job: its input, its object store, its executor class and the portal it was queued in. */
public class JobInfoObject {

	private final JobInput jobInput;
	private final JobInputObjectStore jobInputObjectStore;
	final String executorClassName;
	/**
	 * The field initializer runs inside the constructor, so the portal is read on the thread that
	 * queues the job.
	 */
	final Long helpdeskId = MDHThreadLocal.getHelpdesk();

	/**
	 * Package-private, so jobs are built only through JobQueue's methods.
	 */
	JobInfoObject(JobInput jobInput, JobInputObjectStore jobInputObjectStore, String executorClassName) {
		this.jobInput = jobInput;
		// A null store is replaced with an empty one, so executors can call getJobInputObjectStore
		// without a null check.
		this.jobInputObjectStore = jobInputObjectStore == null ? new JobInputObjectStore() : jobInputObjectStore;
		this.executorClassName = executorClassName;
	}

	public JobInput getJobInput() {
		return jobInput;
	}

	public JobInputObjectStore getJobInputObjectStore() {
		return jobInputObjectStore;
	}
}
