/*
 * Stand-in for the sign-in framework's AuthUtil: holds the credential of the user signed in on
 * the current thread (set by the sign-in filter stand-in, SignInFilter).
 */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

public class AuthUtil {

	private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

	public static Credential getUserCredential() {
		return CREDENTIAL.get();
	}

	public static void setUserCredential(Credential credential) {
		if (credential == null) {
			CREDENTIAL.remove();
		} else {
			CREDENTIAL.set(credential);
		}
	}
}
