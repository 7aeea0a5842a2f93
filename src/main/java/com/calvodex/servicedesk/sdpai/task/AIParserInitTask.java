/*
 * Task-engine job that loads parser data for the portal that owns a training job's module. It
 * reads JOB_ID from the task details, fetches that training job through a GET API call and looks
 * up its prediction module. It then runs ZiaParser's loading step inside a single-thread executor,
 * so the caller can stop waiting after 30 minutes. The caller's helpdesk id is captured first and
 * put back in the outer finally, whatever path the run takes.
 */
package com.calvodex.servicedesk.sdpai.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AIConstants;
import com.calvodex.servicedesk.sdpai.utils.AITrainingUtil;
import com.calvodex.servicedesk.sdpai.utils.ZiaParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AIParserInitTask implements Task {

	private static final Logger LOGGER = Logger.getLogger(AIParserInitTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		final Long currentHelpdesk = MDHThreadLocal.getHelpdesk();
		try {
			LOGGER.log(Level.INFO, "AIParserInitTask ---> executeTask() called ... ");
			HashMap taskMap = AITrainingUtil.getTaskDetails(taskContext);
			final Long jobId = (Long) taskMap.get("JOB_ID");
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall(AIConstants.ENTITY_TRAINING_JOB, jobId,
					EntityOperation.GET, null, null, false, null);
			TrainingJob job = (TrainingJob) apiRequest.er.getData();
			LOGGER.log(Level.FINE, "job details::{0}", job);
			if (job != null) {
				final ZiaPredictionModule aimodule = AIModuleDAO.getInstance().getModule(job.getModule());
				// Runs on the executor's thread. It switches that thread's helpdesk to the
				// module's portal for the load and restores the previous value in finally. It
				// wraps any Throwable, including Errors, in an ExecutionException so the lambda
				// can throw it as a Callable.
				Callable<Void> parserInitCallable = () -> {
					Long helpdeskId = MDHThreadLocal.getHelpdesk();
					try {
						LOGGER.log(Level.INFO, "Going to load NLBot for {0}", aimodule.getPortalId());
						MDHThreadLocal.setHelpdeskId(aimodule.getPortalId());
						ZiaParser.getInstance().loadParserDataIfExists();
					} catch (Throwable initException) {
						throw new ExecutionException("Failed to initialise Parser", initException);
					} finally {
						 MDHThreadLocal.setHelpdeskId(helpdeskId);
					}
					return null;
				};
				ExecutorService executor = Executors.newSingleThreadExecutor();
				try {
					// Blocks for at most 30 minutes; a timeout, an interrupt and a load failure
					// (which arrives wrapped by the Future) all end up as the same
					// TaskExecutionException.
					executor.submit(parserInitCallable).get(30, TimeUnit.MINUTES);
				} catch(Throwable e) {
					throw new TaskExecutionException("Parser initialization timed out", e);
				} finally {
					// shutdownNow interrupts a load still running after a timeout, and the bounded
					// wait keeps this thread from hanging on a worker that ignores the interrupt;
					// an interrupt during the wait is only logged.
					executor.shutdownNow();
					try {
						executor.awaitTermination(5, TimeUnit.MINUTES);
					}catch (InterruptedException e) {
						LOGGER.log(Level.SEVERE,"Interrupted exception occurred while setting the thread to wait",e);
					}
				}
			} else {
				throw new Exception("Invalid job Id : " + jobId);
			}
		} catch (Throwable ex) {
			// Every failure, including a null job, is logged here and handed to the task engine as
			// a TaskExecutionException.
			LOGGER.log(Level.SEVERE, "Failed to init bot", ex);
			throw ex instanceof TaskExecutionException ? (TaskExecutionException) ex : new TaskExecutionException("Failed to init bot", ex);
		} finally {
			MDHThreadLocal.setHelpdeskId(currentHelpdesk);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		LOGGER.log(Level.INFO, "AIParserInitTask ---> stopTask() called ... ");
	}

}
