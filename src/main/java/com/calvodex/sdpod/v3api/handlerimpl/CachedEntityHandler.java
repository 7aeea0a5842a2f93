/*
 * Caches rendered records by id in a concurrent map, one per handler instance, and the entity
 * keeps one handler. Every non-GET call clears the cache both before and after it runs. Only the
 * public get(id) uses the cache; the handler's own reads go through get(id, nav) and always hit
 * storage.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Handler of entities read far more than written: get(id) is served from a cache that every write clears. */
public class CachedEntityHandler extends DefaultEntityHandler {

	private final Map<Long, EntityBeanObject> cache = new ConcurrentHashMap<>();

	public CachedEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		boolean write = request.operation != EntityOperation.GET;
		if (write) {
			cache.clear();
		}
		try {
			super.handleAPICall(request);
		} finally {
			if (write) {
				// Clearing again afterwards drops any record that get(id) cached while the write
				// was running.
				cache.clear();
			}
		}
	}

	/** The record of that id (a copy of the cached bean), or null. */
	@Override
	public EntityBeanObject get(Long id) throws Exception {
		EntityBeanObject bean = cache.get(id);
		if (bean == null) {
			bean = super.get(id);
			if (bean == null) {
				return null;
			}
			cache.put(id, bean);
		}
		// Each caller receives its own clone of the cached bean; a missing record is not cached,
		// so it is looked up again on every call.
		return (EntityBeanObject) bean.clone();
	}
}
