/*
 * Carries three nullable Longs that a parser training fills in; AITrainingTask logs the last
 * record id.
 */
package com.calvodex.servicedesk.sdpai.builder;

/** The span of records a training read: the first and last record ids and the row count (the id span). */
public class TrainingParameter {

	private Long firstRecord;
	private Long lastRecord;
	private Long rowCount;

	public Long getFirstRecord() {
		return firstRecord;
	}

	public void setFirstRecord(Long firstRecord) {
		this.firstRecord = firstRecord;
	}

	public Long getLastRecord() {
		return lastRecord;
	}

	public void setLastRecord(Long lastRecord) {
		this.lastRecord = lastRecord;
	}

	public Long getRowCount() {
		return rowCount;
	}

	public void setRowCount(Long rowCount) {
		this.rowCount = rowCount;
	}
}
