/*
 * Tracks which APIRequest is running on the current thread, so code deep inside a call can reach
 * it without being passed it. APIRequest.execute sets it and restores the previous value.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

/** The v3 request running on this thread. */
public final class APIContext {

	private static final ThreadLocal<APIRequest> CURRENT = new ThreadLocal<>();

	private APIContext() {
	}

	public static APIRequest getAPIRequest() {
		return CURRENT.get();
	}

	static void setAPIRequest(APIRequest request) {
		// Null removes the entry rather than storing null, so the thread drops its reference once
		// no request is running.
		if (request == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(request);
		}
	}

	/** The signed-in user; without one, the user of the running request (or null). */
	public static Long getLoggedInUserId() {
		Credential credential = AuthUtil.getUserCredential();
		if (credential != null) {
			return credential.getUserId();
		}
		// With no credential, the user recorded on the running request is used; with neither, the
		// result is null.
		return CURRENT.get() == null ? null : CURRENT.get().userId;
	}
}
