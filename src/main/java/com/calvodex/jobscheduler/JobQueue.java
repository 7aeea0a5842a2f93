/*
 * Jobs are added with addOneTimeJobToQueue and wait in an unbounded queue until start() launches
 * the single worker thread. Because the worker blocks on each job's Future, jobs run one at a
 * time. Each executor is built on the worker thread, and its execute() runs on a pool thread where
 * the portal is set and then cleared. stop() interrupts the worker, which ends the loop while the
 * rest of the queue stays waiting.
 */
package com.calvodex.jobscheduler;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.jobexecutors.SDPJobExecutorImpl;
import com.calvodex.servicedesk.utils.AppSettings;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * In-process job queue. A worker thread takes the jobs in order, builds the executor of each and
 * runs its execute() in the portal the job was queued in, for at most job.timeout.seconds (setting,
 * default 600). On timeout it interrupts the run and calls onJobExecutionTimeOut; when execute()
 * throws it calls onJobExecutionFailure.
 */
public final class JobQueue {

	private static final Logger LOGGER = Logger.getLogger(JobQueue.class.getName());
	private static final BlockingQueue<JobInfoObject> QUEUE = new LinkedBlockingQueue<>();
	/**
	 * Daemon threads, so a job still running does not keep the JVM alive.
	 */
	private static final ExecutorService RUNNER = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "JobQueue-Run");
		t.setDaemon(true);
		return t;
	});
	private static Thread worker;

	private JobQueue() {
	}

	public static void addOneTimeJobToQueue(JobInput jobInput, JobInputObjectStore objectStore, JobExecutorEnum executor) {
		add(new JobInfoObject(jobInput, objectStore, executor.getExecutorClassName()));
	}

	static void add(JobInfoObject job) {
		QUEUE.add(job);
	}

	public static synchronized void start() {
		// Repeated start calls are ignored while a worker exists, so there is never more than one
		// worker.
		if (worker != null) {
			return;
		}
		worker = new Thread(() -> {
			try {
				while (true) {
					run(QUEUE.take());
				}
			} catch (InterruptedException e) {
				LOGGER.log(Level.INFO, "Job queue stopped");
			}
		}, "JobQueue-Worker");
		worker.setDaemon(true);
		worker.start();
	}

	public static synchronized void stop() {
		if (worker != null) {
			worker.interrupt();
			// Clearing the field lets a later start() create a fresh worker that picks up the jobs
			// still queued.
			worker = null;
		}
	}

	private static void run(JobInfoObject job) throws InterruptedException {
		SDPJobExecutorImpl executor;
		try {
			// The executor is built before the portal is set, so its constructor does not see the
			// job's portal.
			executor = (SDPJobExecutorImpl) Class.forName(job.executorClassName).getConstructor(JobInfoObject.class).newInstance(job);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot build job executor " + job.executorClassName, e);
			return;
		}
		Future<Void> run = RUNNER.submit((Callable<Void>) () -> {
			// The portal is set on the pool thread, and the finally block removes it because pool
			// threads are reused; without that, the next job on the thread would inherit it.
			MDHThreadLocal.setHelpdeskId(job.helpdeskId);
			try {
				executor.execute();
				return null;
			} finally {
				MDHThreadLocal.remove();
			}
		});
		try {
			try {
				// The timeout is read per job. A non-numeric setting throws NumberFormatException,
				// which the outer catch logs.
				run.get(Long.parseLong(AppSettings.get("job.timeout.seconds", "600")), TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				// cancel(true) only interrupts the run thread; the worker moves on to the next job
				// right away.
				run.cancel(true);
				executor.onJobExecutionTimeOut(e);
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				// Errors and other non-Exception throwables are wrapped so the failure hook always
				// receives an Exception.
				executor.onJobExecutionFailure(cause instanceof Exception ? (Exception) cause : new Exception(cause));
			}
		} catch (InterruptedException e) {
			// Rethrown so that stop()'s interrupt ends the worker loop instead of being logged as
			// a hook failure.
			throw e;
		} catch (Exception e) {
			// Failures inside the timeout or failure hooks are logged and do not stop the worker.
			LOGGER.log(Level.SEVERE, "Job " + job.executorClassName + " failed in its hook", e);
		}
	}
}
