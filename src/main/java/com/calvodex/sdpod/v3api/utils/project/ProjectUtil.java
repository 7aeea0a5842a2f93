/*
 * Provides singleton helpers for project and task code. isEntityMadeInactive compares is_active
 * between two beans. getTags joins the entity's tag mapping table with Tags and groups the tags by
 * record id. On list requests, getTags keeps that grouping on the request, so later ids of the
 * same page run no query.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Helpers shared by the project and task entities. */
public class ProjectUtil {

	private static final ProjectUtil INSTANCE = new ProjectUtil();

	public static ProjectUtil getInstance() {
		return INSTANCE;
	}

	/** Whether the edit turns an active record (is_active true or unset) inactive. */
	public boolean isEntityMadeInactive(EntityBeanObject oldBean, EntityBeanObject newBean) {
		// Both beans must be present. A missing is_active counts as active, so old unset and new
		// false gives true, while old false gives false.
		return oldBean != null && newBean != null && oldBean.optBoolean("is_active", true) && !newBean.optBoolean("is_active", true);
	}

	/**
	 * The tags [{id, name, color}] of the record id (null when none), from the entity's tag mapping
	 * table "<entity table>_Tags" (idColumn, TAGID) and Tags. In a list, the tags of all ids of the
	 * page are read once per request.
	 */
	@SuppressWarnings("unchecked")
	public JSONArray getTags(String entityName, String idColumn, List ids, Long id, APIRequest req) throws Exception {
		String key = "tags:" + entityName;
		// The per-request cache is consulted only when ids are given. A single-record call (ids
		// null) always queries and never caches. The key includes the entity name, so entities do
		// not share tags.
		Map<Long, JSONArray> byId = ids == null ? null : (Map<Long, JSONArray>) req.getTransientValue(key);
		if (byId == null) {
			String mapping = Entity.getByName(entityName).getTableName() + "_Tags";
			SelectQuery sq = new SelectQueryImpl(Table.getTable(mapping));
			sq.addJoin(new Join(mapping, "Tags", new String[] { "TAGID" }, new String[] { "TAGID" }, Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn(mapping, "*"));
			sq.addSelectColumn(Column.getColumn("Tags", "*"));
			// The IN criteria covers the whole page's ids, or just the one id.
			sq.setCriteria(new Criteria(Column.getColumn(mapping, idColumn), ids == null ? List.of(id) : ids, QueryConstants.IN));
			DataObject tags = DataAccess.get(sq);
			byId = new HashMap<>();
			for (Iterator<Row> it = tags.getRows(mapping); it.hasNext();) {
				Row map = it.next();
				// Each mapping row finds its Tags row in the same DataObject by TAGID. The inner
				// join means such a row was fetched.
				Row tag = tags.getRow("Tags", new Criteria(Column.getColumn("Tags", "TAGID"), map.get("TAGID"), QueryConstants.EQUAL));
				// An id with no tags gets no entry, so the result for it is null rather than an
				// empty array.
				byId.computeIfAbsent(map.getLong(idColumn), k -> new JSONArray())
						.put(new JSONObject().put("id", tag.getLong("TAGID")).put("name", tag.getString("NAME")).put("color", tag.get("COLOR") == null ? JSONObject.NULL : tag.get("COLOR")));
			}
			if (ids != null) {
				// The cached map covers every id of the page, so calls for the page's other ids
				// read it.
				req.setTransientValue(key, byId);
			}
		}
		return byId.get(id);
	}
}
