/*
 * Stand-in for the sign-in framework's credential (the real framework can't be had):
 * who is signed in on this thread, as the sign-in filter found them in AaaLogin.
 */
package com.adventnet.authentication;

public class Credential {

	private final Long userId;
	private final Long accountId;
	private final String loginName;

	public Credential(Long userId, Long accountId, String loginName) {
		this.userId = userId;
		this.accountId = accountId;
		this.loginName = loginName;
	}

	public Long getUserId() {
		return userId;
	}

	public Long getAccountId() {
		return accountId;
	}
}
