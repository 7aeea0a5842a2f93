// Stand-in for the web client framework's service lookup (com.adventnet.client.util): gives the persistence service.
package com.adventnet.client.util;

import com.adventnet.persistence.Persistence;

public final class LookUpUtil {

	private static final Persistence PERSISTENCE = new Persistence() {
	};

	private LookUpUtil() {
	}

	public static Persistence getPersistence() {
		return PERSISTENCE;
	}
}
