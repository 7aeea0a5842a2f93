/*
 * An immutable pair of a path and a redirect flag. The dispatcher adds the context path only when
 * the flag is set.
 */
package com.calvodex.servicedesk.mvc;

/**
 * Where the dispatcher sends a request after an action: a page to forward to, or a path to
 * redirect to.
 */
public class ActionForward {

	private final String path;
	private final boolean redirect;

	public ActionForward(String path, boolean redirect) {
		this.path = path;
		this.redirect = redirect;
	}

	public String getPath() {
		return path;
	}

	public boolean getRedirect() {
		return redirect;
	}
}
