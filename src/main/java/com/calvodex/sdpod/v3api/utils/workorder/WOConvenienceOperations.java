/*
 * Each constant carries its lowercase path segment, which toString returns instead of the
 * constant's name. For example, CLOSE gives "close".
 */
package com.calvodex.sdpod.v3api.utils.workorder;

/** The request operations reached at /requests/<id>/<operation>. */
public enum WOConvenienceOperations {
	PICKUP("pickup"), CLOSE("close"), CANCEL("cancel");

	private final String operation;

	WOConvenienceOperations(String operation) {
		this.operation = operation;
	}

	@Override
	public String toString() {
		return operation;
	}
}
