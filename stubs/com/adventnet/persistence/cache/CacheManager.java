// Stand-in for the persistence framework's cache (com.adventnet.persistence.cache): gives the one in-memory cache
// repository of the process.
package com.adventnet.persistence.cache;

public final class CacheManager {

	private static final CacheRepository REPOSITORY = new CacheRepository();

	private CacheManager() {
	}

	public static CacheRepository getCacheRepository() {
		return REPOSITORY;
	}
}
