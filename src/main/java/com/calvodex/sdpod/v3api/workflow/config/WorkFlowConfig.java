/*
 * Holds two nested enums. ProblemWorkFlowRuleUtil matches WorkFlowType by its name() against
 * WorkflowRule.EVENT.
 */
package com.calvodex.sdpod.v3api.workflow.config;

/** Kinds of workflow runs. */
public final class WorkFlowConfig {

	private WorkFlowConfig() {
	}

	/** The record event that starts the rules (WorkflowRule.EVENT). */
	public enum WorkFlowType {
		CREATE, EDIT
	}

	/** Whether the rules run before or after the record is saved. */
	public enum WorkFlowInvocationType {
		BEFORE_SAVE, AFTER_SAVE
	}
}
