/*
 * An immutable carrier of a solution's id, title, status text and author, built by
 * SolutionUtil.getSolutionDetails and read by SolutionNotificationUtil.
 */
package com.adventnet.servicedesk.kbase.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/** A solution of the knowledge base as the notification of it needs it. */
public class SolutionForm extends ActionForm {

	private static final long serialVersionUID = 1L;
	private final Long solutionId;
	private final String title;
	private final String status;
	private final Long createdBy;

	/**
	 * Every field is final and no argument is checked, so any of them may be null.
	 */
	public SolutionForm(Long solutionId, String title, String status, Long createdBy) {
		this.solutionId = solutionId;
		this.title = title;
		this.status = status;
		this.createdBy = createdBy;
	}

	public Long getSolutionId() {
		return solutionId;
	}

	public String getTitle() {
		return title;
	}

	/** Unapproved, Approved or Rejected. */
	public String getStatus() {
		return status;
	}

	public Long getCreatedBy() {
		return createdBy;
	}
}
