// Stand-in for the persistence framework's cache (com.adventnet.persistence.cache): an in-memory map per portal (the
// current one, MDHThreadLocal's) whose entries may be tied to tables; a write to such a table (through DataAccess)
// drops them in every portal.
package com.adventnet.persistence.cache;

import com.calvodex.mdh.MDHThreadLocal;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheRepository {

	private final Map<Long, Map<String, Object>> data = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> keysByTable = new ConcurrentHashMap<>();

	private Map<String, Object> portalData() {
		return data.computeIfAbsent(MDHThreadLocal.getHelpdesk(), k -> new ConcurrentHashMap<>());
	}

	public Object getFromCache(String key) {
		return portalData().get(key);
	}

	/** Caches the value; tableNames (may be null) are the tables whose change drops it. */
	public void addToCache(String key, Object value, Collection<String> tableNames) {
		portalData().put(key, value);
		if (tableNames != null) {
			for (String t : tableNames) {
				keysByTable.computeIfAbsent(t.toUpperCase(), k -> ConcurrentHashMap.newKeySet()).add(key);
			}
		}
	}

	public void removeCachedData(String key) {
		portalData().remove(key);
	}

	/** Drops the entries tied to the table. */
	public void tableChanged(String tableName) {
		Set<String> keys = keysByTable.remove(tableName.toUpperCase());
		if (keys != null) {
			data.values().forEach(portal -> keys.forEach(portal::remove));
		}
	}
}
