/*
 * Writes release audit entries through UserAuditUtil and works out a release's configuration item
 * ids and how two id sets differ.
 */
package com.calvodex.servicedesk.release.utils;

import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Releases: audit entries and configuration items. */
public class ReleaseUtil {

	private static final ReleaseUtil INSTANCE = new ReleaseUtil();

	public static ReleaseUtil getInstance() {
		return INSTANCE;
	}

	/** A user audit entry of the release (module "release"), about a sub-module record when subModule is given. */
	public void addUserAuditLogs(Long releaseId, String subModule, Long entityId, String operation, String name, Object extra) throws Exception {
		// Every entry carries module "release", the release id, the operation and the name. The
		// extra argument is not used in the entry.
		JSONObject audit = new JSONObject().put("module", "release").put("module_id", releaseId).put("action", operation).put("name", name);
		if (subModule != null) {
			// The sub-module pair is added only when subModule is non-null, and entityId is then
			// stored even if null.
			audit.put("sub_module", subModule).put("sub_module_id", entityId);
		}
		UserAuditUtil.getInstance().addUserAuditLogs(audit, null);
	}

	/** The ids of the release's configuration items (configuration_items: ids or {"id"} objects). */
	public HashSet<Long> getAssociatedCIIds(JSONObject release) {
		HashSet<Long> ids = new HashSet<>();
		JSONArray cis = release == null ? null : release.optJSONArray("configuration_items");
		for (int i = 0; cis != null && i < cis.length(); i++) {
			// Entries may be mixed: [5, {"id": 6}] gives {5, 6}. Repeated ids collapse into one,
			// and a null release or a missing array gives an empty set.
			ids.add(cis.optJSONObject(i) != null ? cis.getJSONObject(i).getLong("id") : cis.getLong(i));
		}
		return ids;
	}

	/** {"addedCIs": ids in newIds only, "removedCIs": ids in oldIds only}, each a HashSet. */
	public JSONObject getCIDiff(HashSet<Long> oldIds, HashSet<Long> newIds) {
		// Both inputs are copied and left unchanged, and neither may be null. Example: old {1, 2}
		// and new {2, 3} give added {3} and removed {1}.
		HashSet<Long> added = new HashSet<>(newIds);
		added.removeAll(oldIds);
		HashSet<Long> removed = new HashSet<>(oldIds);
		removed.removeAll(newIds);
		// The cast selects put(String, Object), so each value stays a HashSet and is not turned
		// into a JSONArray.
		return new JSONObject().put("addedCIs", (Object) added).put("removedCIs", (Object) removed);
	}
}
