/*
 * Holds one mail's predicted commands together with what the parser made of them. The caller
 * writes the result fields directly.
 */
package com.calvodex.servicedesk.sdpai.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * What the parser made of one mail: the predicted commands ({module, entity, properties,
 * operations}), the record they apply to, the properties applied, the actions done (action to
 * their payloads) and what failed (failure_properties, failure_operations).
 */
public class ParserBean {

	private final JSONObject predictedJson;
	private Boolean entityCreateOperation;
	/**
	 * Public so the parser can set it directly; setEntityId writes the same field.
	 */
	public Long entityId;
	public Map<String, Object> propsMap = new LinkedHashMap<>();
	public Map<String, List<Object>> actionsMap = new LinkedHashMap<>();
	/**
	 * Starts empty; failures are put into it as they occur.
	 */
	public JSONObject failureJson = new JSONObject();

	public ParserBean(JSONObject predictedJson) {
		this.predictedJson = predictedJson;
	}

	public JSONObject getPredictedJson() {
		return predictedJson;
	}

	/** Whether the commands made a new record; null until known. */
	public Boolean isEntityCreateOperation() {
		// Three states: TRUE means a new record was made, FALSE means an existing one was changed,
		// and null means not yet known.
		return entityCreateOperation;
	}

	public void setEntityCreateOperation(Boolean entityCreateOperation) {
		this.entityCreateOperation = entityCreateOperation;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	void addAction(String action, Object payload) {
		// Repeated actions are appended in order under one key. Only code in this package can add
		// actions.
		actionsMap.computeIfAbsent(action, k -> new ArrayList<>()).add(payload);
	}
}
