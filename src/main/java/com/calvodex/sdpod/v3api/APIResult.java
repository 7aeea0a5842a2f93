/*
 * Wraps an operation's response; building the reply JSON is delegated to that response.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/** The result of a v3 operation: its response. */
public class APIResult {

	public EntityOrRelationshipResponse er;

	public APIResult(EntityOrRelationshipResponse er) {
		this.er = er;
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		return er.getResultJSON(operation);
	}
}
