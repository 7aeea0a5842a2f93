/*
 * Holds shared Persistence instances as constants; the private constructor keeps the class from
 * being instantiated.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.Persistence;

/** Persistence services. */
public final class SDPersistenceBeanUtil {

	/** Writes as the query says, over every portal, and raises no change notifications. */
	public static final Persistence ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION = new Persistence() {
	};

	private SDPersistenceBeanUtil() {
	}
}
