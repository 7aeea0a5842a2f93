/*
 * Singleton that reports the id of the user signed in on the current thread, read from the
 * authentication credential; it returns null when the thread carries no credential.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

/** The users of the portals. */
public class MDHUsers {

	private static final MDHUsers INSTANCE = new MDHUsers();

	public static MDHUsers getInstance() {
		return INSTANCE;
	}

	/** The user signed in on this thread, or null. */
	public Long getUserId() {
		Credential credential = AuthUtil.getUserCredential();
		return credential == null ? null : credential.getUserId();
	}
}
