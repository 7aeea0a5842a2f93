/*
 * Builds a tree of entity settings from one configuration object, creating each "sub_entities"
 * element recursively with its parent's name. The configuration is read on demand and never
 * changed here. The primary key value, last processed id, failed ids and transient values are
 * mutable run state that migration handlers set and read while they page through records.
 */
package com.calvodex.servicedesk.optood.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of a migration run: its configuration (optood-entities.json: name, handler, primary key "Table:Column",
 * sub-entities...), the record being migrated, the run's progress (last processed id, failed ids) and the transient
 * values handlers pass on (e.g. a parent's entity_url_path).
 */
public class EntityDetailsForm {

	private final JSONObject config;
	private final String parentEntityName;
	private final List<EntityDetailsForm> subEntities = new ArrayList<>();
	private final Map<String, Object> transientValues = new HashMap<>();
	private Long primaryKeyValue;
	private Long lastProcessedID;
	private List<Long> failedIDs = new ArrayList<>();

	public EntityDetailsForm(JSONObject config, String parentEntityName) {
		this.config = config;
		this.parentEntityName = parentEntityName;
		// sub_entities is optional, and the recursion goes as deep as the configuration nests.
		JSONArray subs = config.optJSONArray("sub_entities", new JSONArray());
		for (int i = 0; i < subs.length(); i++) {
			subEntities.add(new EntityDetailsForm(subs.getJSONObject(i), getEntityName()));
		}
	}

	public JSONObject getConfig() {
		return config;
	}

	public String getEntityName() {
		// "name" is required: getString throws when it is missing, including in the constructor
		// for sub-entities.
		return config.getString("name");
	}

	/** The entity this one is a sub-entity of, or null. */
	public String getParentEntityName() {
		return parentEntityName;
	}

	public List<EntityDetailsForm> getSubEntities() {
		return subEntities;
	}

	/** "Table:Column" of the records' ids. */
	public String getPrimaryKeyDefinition() {
		return config.optString("pk", null);
	}

	/** The API of this instance the records are read through ("v3"). */
	public String getApiFramework() {
		return config.optString("api_framework", "v3");
	}

	/** What the ids of task templates under this (template) entity are shifted by, or null. */
	public Long getTaskTempKeyValue() {
		// A non-numeric task_temp_key makes getLong throw.
		return config.has("task_temp_key") ? config.getLong("task_temp_key") : null;
	}

	public Long getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public void setPrimaryKeyValue(Long primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	/** The last id of the batch sent last in this run, or null before the first. */
	public Long getLastProcessedID() {
		return lastProcessedID;
	}

	public void setLastProcessedID(Long lastProcessedID) {
		this.lastProcessedID = lastProcessedID;
	}

	public List<Long> getFailedIDs() {
		return failedIDs;
	}

	/**
	 * The list passed in replaces the current one and must not be null, because getFailureCount
	 * reads its size.
	 */
	public void setFailedIDs(List<Long> failedIDs) {
		this.failedIDs = failedIDs;
	}

	public Long getFailureCount() {
		return (long) failedIDs.size();
	}

	/**
	 * Returns null for a key that was never set.
	 */
	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}
}
