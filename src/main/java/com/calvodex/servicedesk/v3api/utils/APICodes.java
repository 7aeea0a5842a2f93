/*
 * Holds numeric codes for v3 API failures; the class only hosts the enum.
 */
package com.calvodex.servicedesk.v3api.utils;

/** Status codes of v3 API failures with their own meaning. */
public final class APICodes {

	private APICodes() {
	}

	public enum CodeEnum {
		/** A service category still used by active templates cannot be deleted. */
		SERVICE_CATEGORY_DELETE_RESTRICTED(4016);

		private final int code;

		CodeEnum(int code) {
			this.code = code;
		}

		/**
		 * The number sent with the failure, fixed for each constant.
		 */
		public int getCode() {
			return code;
		}
	}
}
