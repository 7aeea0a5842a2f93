/*
 * Reads a training job's module id, whether it is stored as a nested {"id": ...} object or as a
 * bare value; a missing key or JSON null gives null.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/** A Zia training job: the module (ZiaPredictionModule id) it trains. */
public class TrainingJob extends EntityBeanObject {

	public Long getModule() {
		Object module = opt("module");
		module = module instanceof JSONObject ? ((JSONObject) module).opt("id") : module;
		return module == null || NULL.equals(module) ? null : Long.valueOf(module.toString());
	}
}
