/*
 * Holds the read batch size and the migration run states, each state with a fixed int code that
 * CoreConfig stores in place of the enum.
 */
package com.calvodex.servicedesk.optood.util;

/** Constants of the migration to the cloud instance. */
public final class OPtoODConstants {

	private OPtoODConstants() {
	}

	/** Records read per batch. */
	public static final int BATCH_SIZE = 10;

	/** The state of a migration run; RE_RUNNING re-sends only the records that failed. */
	public enum MigrationStatus {
		/**
		 * CoreConfig compares and keeps these int codes, so each value must stay unique.
		 */
		NOT_STARTED(0), RUNNING(1), COMPLETED(2), RE_RUNNING(3);

		private final int value;

		MigrationStatus(int value) {
			this.value = value;
		}

		public int intValue() {
			return value;
		}
	}
}
