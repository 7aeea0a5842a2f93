/*
 * Stand-in for the security framework's request wrapper: the sign-in filter stand-in wraps every
 * request in it; the validated path is the path within the application.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

	public SecurityRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	public String getValidatedRequestPath() {
		String pathInfo = getPathInfo();
		return getServletPath() + (pathInfo == null ? "" : pathInfo);
	}
}
