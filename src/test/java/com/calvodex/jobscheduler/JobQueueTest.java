/*
 * Checks that a job added to JobQueue runs on the worker in the portal that was set when it was
 * added, and that a failure in execute reaches the executor's failure hook. FailingExecutor throws
 * an exception built from the job input and the current helpdesk. Its hook hands the message to
 * the test through FAILURE.
 */
package com.calvodex.jobscheduler;

import static org.junit.Assert.assertEquals;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.jobexecutors.SDPJobExecutorImpl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class JobQueueTest {

	/**
	 * Completed by the failure hook. The test waits on it, because the job runs on another thread.
	 */
	static final CompletableFuture<String> FAILURE = new CompletableFuture<>();

	/**
	 * Public, with a constructor that takes a JobInfoObject, since the job names this class only
	 * by its class name.
	 */
	public static class FailingExecutor extends SDPJobExecutorImpl {
		public FailingExecutor(JobInfoObject jobInfoObject) {
			super(jobInfoObject);
		}

		@Override
		public void execute() throws Exception {
			// The message carries the helpdesk seen during execution, which shows which portal the
			// job ran in.
			throw new Exception(jobInfoObject.getJobInput().toJSONObject().getString("say") + " in portal " + MDHThreadLocal.getHelpdesk());
		}

		@Override
		public void onJobExecutionFailure(Exception e) {
			FAILURE.complete(e.getMessage());
		}
	}

	@Test
	public void aFailingJobRunsInItsPortalAndReachesTheFailureHook() throws Exception {
		JobQueue.start();
		MDHThreadLocal.setHelpdeskId(2L);
		try {
			// The thread-local portal is set before add and removed in finally. A portal of 2 in
			// the message therefore shows that the queue kept it with the job, not the worker's
			// own thread state.
			JobQueue.add(new JobInfoObject(new JobInput(new JSONObject().put("say", "broken")), null, FailingExecutor.class.getName()));
		} finally {
			MDHThreadLocal.remove();
		}
		// Waits at most 30 seconds for the worker, so a hook that is never called fails the test
		// instead of hanging it.
		assertEquals("broken in portal 2", FAILURE.get(30, TimeUnit.SECONDS));
	}
}
