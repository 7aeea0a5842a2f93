/*
 * Runs one scheduled training job. It loads the job through the v3 API, finds its module, and
 * trains that module's parser in the module's portal. The thread's portal is switched for the run
 * and restored afterwards. Actions other than the parser only log.
 */
package com.calvodex.servicedesk.sdpai.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AIConstants;
import com.calvodex.servicedesk.sdpai.utils.AITrainingUtil;
import com.calvodex.servicedesk.sdpai.utils.ZiaParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task of the "AITrainingSchedule" schedules: runs the training job (JOB_ID) in its module's
 * portal. The parser's training builds its data from the module's records (only the records added
 * since, when it was trained before); other actions have no trainer here.
 */
public class AITrainingTask implements Task {

	private static final Logger LOGGER = Logger.getLogger(AITrainingTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		// Saved so the finally block can put the thread's portal back.
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		try {
			Long jobId = (Long) AITrainingUtil.getTaskDetails(taskContext).get("JOB_ID");
			// Passes the job id from the task's user object; a missing JOB_ID gives a null id.
			TrainingJob job = (TrainingJob) SDPAPIUtil.invokeAPICall(AIConstants.ENTITY_TRAINING_JOB, jobId, EntityOperation.GET, null, null, false, null).er.getData();
			ZiaPredictionModule module = job == null ? null : AIModuleDAO.getInstance().getModule(job.getModule());
			// A missing job or module fails the task instead of returning quietly.
			if (module == null) {
				throw new TaskExecutionException("No training job or module for job " + jobId, null);
			}
			// Any other action is logged and ends normally, so the schedule is not marked failed.
			if (!AIConstants.PARSER.equals(module.getAction())) {
				LOGGER.log(Level.INFO, "No trainer for {0}", module.getAction());
				return;
			}
			// Switches the thread to the module's portal, so the parser reads and trains on that
			// portal's records.
			MDHThreadLocal.setHelpdeskId(module.getPortalId());
			ZiaParser parser = ZiaParser.getInstance(module.getName());
			// True when saved parser data already exists, which makes the training incremental. A
			// null span means there were no new records.
			TrainingParameter span = parser.trainParser(parser.readParserDataJson() != null);
			LOGGER.log(Level.INFO, "Parser trained up to record {0}", span == null ? "(none new)" : span.getLastRecord());
		} catch (TaskExecutionException e) {
			// Rethrown as it is, so the catch below does not wrap it again.
			throw e;
		} catch (Exception e) {
			throw new TaskExecutionException("Training failed", e);
		} finally {
			// Restores the portal even when the task fails, so no other work on this thread runs
			// in the module's portal.
			MDHThreadLocal.setHelpdeskId(helpdesk);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		LOGGER.log(Level.INFO, "AITrainingTask ---> stopTask() called ... ");
	}
}
