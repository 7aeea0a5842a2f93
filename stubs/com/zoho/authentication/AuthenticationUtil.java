/*
 * Stand-in for the sign-in service's AuthenticationUtil: the account of the user signed in on this
 * thread, from the credential the sign-in filter stand-in (SignInFilter) set.
 */
package com.zoho.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

public class AuthenticationUtil {

	/** The signed-in user's account id (AaaAccount), or null when nobody is signed in. */
	public static Long getAccountID() {
		Credential credential = AuthUtil.getUserCredential();
		return credential == null ? null : credential.getAccountId();
	}
}
