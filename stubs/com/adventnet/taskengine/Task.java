/*
 * Stand-in for the task engine's task (com.adventnet.taskengine): a class the scheduler builds by
 * name, with a public no-argument constructor, and runs when its schedule is due.
 */
package com.adventnet.taskengine;

public interface Task {

	void executeTask(TaskContext taskContext) throws TaskExecutionException;

	/** Called when the scheduler stops while the task runs. */
	void stopTask() throws TaskExecutionException;
}
