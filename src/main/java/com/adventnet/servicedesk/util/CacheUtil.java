/*
 * Static pass-throughs to the persistence layer's cache repository, with no state of their own.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;

import java.util.List;

/** Values cached in memory for the current portal; an entry is dropped when one of its tables is written. */
public class CacheUtil {

	/** The cached value, or null; the tables are those given when it was cached, and the flag changes nothing. */
	public static Object getFromCache(String key, List tableNames, boolean flag) {
		return CacheManager.getCacheRepository().getFromCache(key);
	}

	/**
	 * Does the same lookup as the three-argument form.
	 */
	public static Object getFromCache(String key) {
		return CacheManager.getCacheRepository().getFromCache(key);
	}

	/**
	 * The table names are handed to the repository with the entry, so a later write to any of
	 * those tables drops the entry.
	 */
	public static void addToCache(String key, Object value, List tableNames) {
		CacheManager.getCacheRepository().addToCache(key, value, tableNames);
	}
}
