/*
 * Small helpers for query criteria and reference data: mergeCriteria joins two criteria, and the
 * reference-data methods hand the work to the entity's transformer, the array form calling the
 * single form once per id.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class APIFrameworkUtil {

	/** a AND b, or a OR b when isOr; either may be null. */
	public static Criteria mergeCriteria(Criteria a, Criteria b, boolean isOr) {
		// With no first criteria the second is returned as it is, so two nulls give null.
		if (a == null) {
			return b;
		}
		return isOr ? a.or(b) : a.and(b);
	}

	/** The partial data of a record of the entity ({"id", identifier, name field}), as its transformer gives it. */
	public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
		return entity.getTransformer().getRefEntityPartialData(entity, id);
	}

	/** The partial data of each record of the entity. */
	public static org.json.JSONArray getRefEntityPartialData(Entity entity, Long[] ids) throws Exception {
		org.json.JSONArray partials = new org.json.JSONArray();
		// The output keeps the order of ids, one entry per id, duplicates included.
		for (Long id : ids) {
			partials.put(getRefEntityPartialData(entity, id));
		}
		return partials;
	}
}
