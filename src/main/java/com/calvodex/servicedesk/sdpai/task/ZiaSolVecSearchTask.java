/*
 * Task-engine job that builds the solution vectors through VectorSolutionSearch in a single call.
 */
package com.calvodex.servicedesk.sdpai.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.sdpai.utils.VectorSolutionSearch;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZiaSolVecSearchTask implements Task {
	
	/**
	 * Per-instance logger, looked up again for each new task object.
	 */
	private final Logger logger = Logger.getLogger(ZiaSolVecSearchTask.class.getName());

	public ZiaSolVecSearchTask() {
		this.logger.log(Level.INFO, "ZiaSolVecSearchTask instantiated. ");
		this.logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
	}

	@Override
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO, "ZiaSolVecSearchTask ---> executeTask() called ... ");
		try {
			logger.log(Level.INFO, "ZIA:: Constructing vectors for Solution module ...");
			// Any Exception is logged and swallowed, so the task engine never sees this run fail;
			// Errors still propagate.
			VectorSolutionSearch.getInstance().constructSolutionVectors();
			logger.log(Level.INFO, "ZIA:: Vector construction completed");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "ZIA:: Exception occurred while trying to handle training job", e);
		}
	}

	@Override
	public void stopTask() {
		logger.log(Level.INFO, "ZiaSolVecSearchTask ---> stopTask() called ... ");
	}
}
