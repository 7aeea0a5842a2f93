/*
 * A checked exception with a fallback code fixed at construction and two flags the fetcher can set
 * later, so one exception can report both a failed delete and a request to stop the run.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * A failure while fetching or processing a mail. The code tells callers how to fall back (0 when
 * none); the flags tell the fetcher that the delete step failed, or that the whole run must stop.
 */
public class FetcherException extends Exception {

	private final int errorCode;
	private boolean deleteFlagException;
	private boolean stopMailFetching;

	public FetcherException(String message, Throwable cause) {
		// This form leaves the code at 0, which getErrorCode callers read as no fallback.
		this(message, cause, 0);
	}

	public FetcherException(String message, Throwable cause, int errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean isDeleteFlagException() {
		return deleteFlagException;
	}

	public void setDeleteFlagException(boolean deleteFlagException) {
		this.deleteFlagException = deleteFlagException;
	}

	public boolean isStopMailFetching() {
		return stopMailFetching;
	}

	public void setStopMailFetching(boolean stopMailFetching) {
		this.stopMailFetching = stopMailFetching;
	}
}
