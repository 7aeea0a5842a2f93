/*
 * Mixes lookups of TaskDetails with formatting of task values, behind a shared singleton and some
 * static helpers. The reference-data path first uses the bean the request already holds and reads
 * the database only when that bean has nothing but an id.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Helpers of the task entities (TaskDetails). */
public class TaskUtil {

	private static final TaskUtil INSTANCE = new TaskUtil();

	public static TaskUtil getInstance() {
		return INSTANCE;
	}

	/** The record ids of a list page, in order. */
	public static List<Long> getIDListFromResultObject(Entity entity, Map<Long, Object[]> resultObj) {
		// The order is the map's own key order, so it follows the page only for an ordered map;
		// the entity is not read.
		return new ArrayList<>(resultObj.keySet());
	}

	/** The id of the custom-module record that a task of that module belongs to (TaskDetails.CMRECORDID), or null. */
	public Long getParentIdForCMTask(String module, Long taskId) throws Exception {
		// Both TASKID and MODULE must match, so a task of another module gives null.
		Object id = DBUtilities.getInstance().getResultObject("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("TaskDetails", "MODULE"), module, QueryConstants.EQUAL)), "CMRECORDID");
		return id == null ? null : ((Number) id).longValue();
	}

	/** The effort as text, e.g. "1 day 2 hours 30 minutes" ("0 minutes" for none). */
	public String getEstimatedEffortDisplayValue(Long days, Long hours, Long minutes) {
		StringBuilder sb = new StringBuilder();
		// Null parts count as 0, and parts are not carried over, so 90 minutes stays 90 minutes.
		long[] parts = { days == null ? 0 : days, hours == null ? 0 : hours, minutes == null ? 0 : minutes };
		String[] units = { "day", "hour", "minute" };
		for (int i = 0; i < 3; i++) {
			// Zero parts are skipped and a unit gets an s unless its part is exactly 1. Example:
			// (1, 0, 30) gives 1 day 30 minutes.
			if (parts[i] != 0) {
				sb.append(sb.length() == 0 ? "" : " ").append(parts[i]).append(' ').append(units[i]).append(parts[i] == 1 ? "" : "s");
			}
		}
		return sb.length() == 0 ? "0 minutes" : sb.toString();
	}

	/** The API path of the record whose tasks are listed, e.g. "requests/5", or "projects/2/milestones/7" under a project. */
	public String getTaskListUrl(String module, Long associatedEntityId, Long grandParentId) {
		Entity entity = Entity.getByName(module);
		// An unknown module falls back to the module name plus s. Example: a request entity whose
		// plural name is requests, with id 5, gives requests/5.
		String path = (entity != null ? entity.getPluralName() : module + "s") + "/" + associatedEntityId;
		return grandParentId == null ? path : "projects/" + grandParentId + "/" + path;
	}

	/** Puts "summary": the description as plain text, cut to 100 characters. */
	public void addSummary(EntityBeanObject task) {
		// Tags become spaces, then runs of whitespace collapse to one space and the text is
		// trimmed, so <p>a</p><p>b</p> gives a b; entities such as &amp; stay as written.
		String text = task.optString("description").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		// Longer text keeps 97 characters plus three dots, 100 in all.
		task.put("summary", text.length() > 100 ? text.substring(0, 97) + "..." : text);
	}

	/**
	 * The reference data (id and name) of the parent (or grandparent) record of a nested request, from
	 * the bean the request already holds; read from the database when that bean holds only the id.
	 */
	public Object getPartialDataFromEntityJSON(Entity refEntity, EntityBeanObject bean, NavigationInfo nav, boolean isGrandParent) throws Exception {
		// A bean with at most one key is taken to hold only the id, so the record is read;
		// JSONObject.NULL counts as no bean.
		if (bean == null || JSONObject.NULL.equals(bean) || bean.length() <= 1) {
			// The bean's id comes first; without it, the navigation's parent id is used, or the
			// grandparent's parent id when isGrandParent.
			Long id = bean != null && !JSONObject.NULL.equals(bean) && bean.getId() != null ? bean.getId()
					: isGrandParent ? nav.getGrandParentInfo().getParentId() : nav.getParentId();
			return SDPAPIUtil.getRefEntityPartialData(refEntity, id);
		}
		// Otherwise built from the bean alone: its id and the value of the entity's name field,
		// which put drops when opt gives null.
		JSONObject partial = new JSONObject().put("id", bean.getId());
		if (refEntity.getNameField() != null) {
			partial.put(refEntity.getNameField().getName(), bean.opt(refEntity.getNameField().getName()));
		}
		return partial;
	}
}
