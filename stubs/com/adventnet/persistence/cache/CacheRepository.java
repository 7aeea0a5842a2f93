// Stand-in for the persistence framework's cache (com.adventnet.persistence.cache): an in-memory map whose entries
// may be tied to tables; a write to such a table (through DataAccess) drops them.
package com.adventnet.persistence.cache;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheRepository {

	private final Map<String, Object> data = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> keysByTable = new ConcurrentHashMap<>();

	public Object getFromCache(String key) {
		return data.get(key);
	}

	/** Caches the value; tableNames (may be null) are the tables whose change drops it. */
	public void addToCache(String key, Object value, Collection<String> tableNames) {
		data.put(key, value);
		if (tableNames != null) {
			for (String t : tableNames) {
				keysByTable.computeIfAbsent(t.toUpperCase(), k -> ConcurrentHashMap.newKeySet()).add(key);
			}
		}
	}

	public void removeCachedData(String key) {
		data.remove(key);
	}

	/** Drops the entries tied to the table. */
	public void tableChanged(String tableName) {
		Set<String> keys = keysByTable.remove(tableName.toUpperCase());
		if (keys != null) {
			keys.forEach(data::remove);
		}
	}
}
