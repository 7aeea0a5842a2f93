/*
 * Tracks which user is signed in on each live HTTP session by watching session attributes. Storing
 * a Credential records its user id, and removing it or destroying the session forgets it. The map
 * is static and concurrent because the servlet container calls these listeners from many request
 * threads at once. getLoggedTechnicians reads a snapshot of the map and keeps only users who are
 * technicians.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Who is logged in: the users of the live sessions that sign-in put a credential in. Registered in web.xml as a
 * session listener.
 */
public class SDPSessionUtil implements HttpSessionListener, HttpSessionAttributeListener {

	private static final SDPSessionUtil INSTANCE = new SDPSessionUtil();
	/** Session id to the user signed in on it. */
	private static final Map<String, Long> SESSION_USERS = new ConcurrentHashMap<>();

	public static SDPSessionUtil getInstance() {
		return INSTANCE;
	}

	@Override
	public void attributeAdded(HttpSessionBindingEvent event) {
		// Reads the value from the session rather than from the event, because on a replace the
		// event carries the old value and the session the new one.
		Object value = event.getSession().getAttribute(event.getName());
		if (value instanceof Credential) {
			SESSION_USERS.put(event.getSession().getId(), ((Credential) value).getUserId());
		}
	}

	@Override
	public void attributeReplaced(HttpSessionBindingEvent event) {
		attributeAdded(event);
	}

	@Override
	public void attributeRemoved(HttpSessionBindingEvent event) {
		// Here the event's value is the removed one, so only removing a Credential forgets the
		// user.
		if (event.getValue() instanceof Credential) {
			SESSION_USERS.remove(event.getSession().getId());
		}
	}

	@Override
	public void sessionCreated(HttpSessionEvent event) {
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent event) {
		SESSION_USERS.remove(event.getSession().getId());
	}

	/** The logged-in technicians: user id to first name. */
	public HashMap<Long, String> getLoggedTechnicians() throws Exception {
		HashMap<Long, String> technicians = new HashMap<>();
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		// The set drops duplicates, so a user signed in on two sessions is looked up once.
		for (Long userId : new HashSet<>(SESSION_USERS.values())) {
			if (util.isTechnicianCheck(userId)) {
				technicians.put(userId, util.getUserName(userId));
			}
		}
		return technicians;
	}
}
