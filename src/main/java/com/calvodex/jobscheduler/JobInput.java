/*
 * Holds a job's JSON input and hands back the same JSONObject it was given.
 */
package com.calvodex.jobscheduler;

import org.json.JSONObject;

/** The JSON input of a queued job. */
public class JobInput {

	private final JSONObject input;

	public JobInput(JSONObject input) {
		this.input = input;
	}

	public JSONObject toJSONObject() {
		return input;
	}
}
