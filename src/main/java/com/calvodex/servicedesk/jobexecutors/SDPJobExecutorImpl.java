/*
 * Gives queued-job executors a common base: each keeps its job's JobInfoObject from the
 * constructor and subclasses supply execute(). The timeout and failure hooks only log at SEVERE
 * with the concrete class name, so a subclass overrides them to do more than log.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the executors of queued jobs: the job queue builds one per job through the
 * (JobInfoObject) constructor and calls execute(), then a hook when it times out or fails.
 */
public abstract class SDPJobExecutorImpl {

	private static final Logger LOGGER = Logger.getLogger(SDPJobExecutorImpl.class.getName());

	/**
	 * Set once by the constructor; protected so a subclass's execute() can read the job's details.
	 */
	protected JobInfoObject jobInfoObject;

	public SDPJobExecutorImpl(JobInfoObject jobInfoObject) {
		this.jobInfoObject = jobInfoObject;
	}

	public abstract void execute() throws Exception;

	/** Called after execute() ran past the queue's time limit and was interrupted. */
	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
		LOGGER.log(Level.SEVERE, getClass().getName() + " timed out", toe);
	}

	/** Called when execute() threw. */
	public void onJobExecutionFailure(Exception e) throws Exception {
		LOGGER.log(Level.SEVERE, getClass().getName() + " failed", e);
	}
}
