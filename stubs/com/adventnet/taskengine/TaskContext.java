/*
 * Stand-in for the task engine's run context (com.adventnet.taskengine): carries the user object of
 * the schedule instance being run (a HashMap of its stored properties).
 */
package com.adventnet.taskengine;

public class TaskContext {

	private final Object userObject;

	public TaskContext(Object userObject) {
		this.userObject = userObject;
	}

	public Object getUserObject() {
		return userObject;
	}
}
