/*
 * Builds and reads request JSON. Most references are written as {"id": n} objects through setRef
 * and read back through getRef, which also accepts a bare id. Subject, description, assets, the
 * record id and the update reason are stored as plain values.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/** A request: references are kept as {"id": ...} objects. */
public class WorkOrder extends EntityBeanObject {

	/**
	 * A null id removes the key instead of storing JSON null, so the reference is left out of the
	 * payload entirely.
	 */
	private void setRef(String key, Long id) {
		if (id == null) {
			remove(key);
		} else {
			put(key, new JSONObject().put("id", id));
		}
	}

	private Long getRef(String key) {
		Object value = opt(key);
		value = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
		// Long.valueOf works on the value's text, so a numeric string such as "42" also reads as
		// 42, while non-numeric text throws NumberFormatException.
		return value == null || NULL.equals(value) ? null : Long.valueOf(value.toString());
	}

	public void setSubject(String subject) {
		put("subject", subject);
	}

	public void setDescription(String description) {
		put("description", description);
	}

	public void setPriorityID(Long id) {
		setRef("priority", id);
	}

	public void setImpactID(Long id) {
		setRef("impact", id);
	}

	public void setGroupID(Long id) {
		setRef("group", id);
	}

	public void setTechnicianID(Long id) {
		setRef("technician", id);
	}

	public void setRequesterID(Long id) {
		setRef("requester", id);
	}

	public Long getRequesterID() {
		return getRef("requester");
	}

	public void setEditorID(Long id) {
		setRef("editor", id);
	}

	public void setTemplateID(Long id) {
		setRef("template", id);
	}

	public void setRequestTypeID(Long id) {
		setRef("request_type", id);
	}

	public void setServiceCategoryID(Long id) {
		setRef("service_category", id);
	}

	public void setAssets(JSONArray assets) {
		put("assets", assets);
	}

	public void setModeID(Long id) {
		setRef("mode", id);
	}

	public Long getModeID() {
		return getRef("mode");
	}

	public Long getStatusID() {
		return getRef("status");
	}

	public void setWorkOrderID(Long id) {
		put("id", id);
	}

	public void setUpdateReason(String reason) {
		put("update_reason", reason);
	}

	/**
	 * The resolution is nested as {"content": ...} and replaces any resolution object already on
	 * the record.
	 */
	public void setResolutionContent(String content) {
		put("resolution", new JSONObject().put("content", content));
	}
}
