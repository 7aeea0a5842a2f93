/*
 * Wraps a request's input_data JSON together with the entity it is for. It hands out the entity's
 * own object as a cached bean, the list_info settings, the "include" list and the query parameters
 * and context parameter that APIServlet copies from the HTTP request.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The input_data of a request: the whole JSON, and the entity's own object in it as a bean. */
public class InputData {

	private final JSONObject input;
	private final Entity entity;
	private final ListInfo listInfo;
	private EntityBeanObject currentBean;
	private String contextParam;

	public InputData(JSONObject input, Entity entity, ListInfo listInfo) {
		// A null input becomes an empty object, so the lookups below never have to check for null.
		this.input = input == null ? new JSONObject() : input;
		this.entity = entity;
		// With no list info given, it is read from the input's "list_info"; when that is absent
		// too, ListInfo falls back to its defaults.
		this.listInfo = listInfo != null ? listInfo : new ListInfo(this.input.optJSONObject("list_info"));
	}

	/** The whole input_data, e.g. {"survey_radio": {...}}. */
	public JSONObject getInputJSON() {
		return input;
	}

	public ListInfo getListInfo() {
		return listInfo;
	}

	/**
	 * The record being written: for an add the entity's input object, for an update the stored
	 * record with the input applied. It is live: changes to it are written. Null when the input has
	 * no object under the entity's name.
	 */
	public EntityBeanObject getCurrentBeanObject() throws Exception {
		// Built only on the first call and cached, so later calls return the same object and
		// changes made to it persist. A bean already set through setCurrentBeanObject is returned
		// as it is.
		if (currentBean == null && entity != null && input.optJSONObject(entity.getName()) != null) {
			JSONObject in = input.getJSONObject(entity.getName());
			currentBean = EntityBeanObject.getNewBeanObject(entity);
			for (String k : in.keySet()) {
				// Copies the input's keys into a new bean of the entity's class; nested values are
				// shared with the input, not copied.
				currentBean.put(k, in.get(k));
			}
		}
		return currentBean;
	}

	public void setCurrentBeanObject(EntityBeanObject bean) {
		this.currentBean = bean;
	}

	/** The extra details the caller asks for (input_data "include", e.g. ["dependencies", "tags"]), or null. */
	public List<String> getInclude() {
		JSONArray include = input.optJSONArray("include");
		// Each element is turned into text, so a numeric entry 1 comes back as "1".
		return include == null ? null : include.toList().stream().map(String::valueOf).collect(Collectors.toList());
	}

	public boolean isKeyInInclude(String key) {
		// A missing "include" gives false.
		return getInclude() != null && getInclude().contains(key);
	}

	/** Where the caller shows the records (the "for" parameter of the request, e.g. "home"), or null. */
	public String getContextParam() {
		return contextParam;
	}

	public void setContextParam(String contextParam) {
		this.contextParam = contextParam;
	}

	/**
	 * An empty map until setParams; APIServlet sets it to the HTTP request's parameter map.
	 */
	private java.util.Map<String, String[]> params = new java.util.HashMap<>();

	/** The request's query parameters (name to values). */
	public java.util.Map<String, String[]> getParams() {
		return params;
	}

	public void setParams(java.util.Map<String, String[]> params) {
		this.params = params;
	}
}
