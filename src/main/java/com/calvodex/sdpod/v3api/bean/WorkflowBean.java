/*
 * Overrides put so that "statements" and "connectors" arrays are rebuilt, with each JSON object
 * element copied key by key into a new typed bean; non-object elements, non-array values and all
 * other keys pass through unchanged.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/** A workflow: its "statements" are kept as StatementBeans and its "connectors" as ConnectorBeans. */
public class WorkflowBean extends EntityBeanObject {

	@Override
	public JSONObject put(String key, Object value) {
		if (("statements".equals(key) || "connectors".equals(key)) && value instanceof JSONArray) {
			JSONArray typed = new JSONArray();
			// A JSON null element is not a JSONObject, so it is kept in the rebuilt array as it
			// is.
			for (Object element : (JSONArray) value) {
				if (element instanceof JSONObject) {
					JSONObject source = (JSONObject) element;
					EntityBeanObject bean = "statements".equals(key) ? new StatementBean() : new ConnectorBean();
					source.keySet().forEach(k -> bean.put(k, source.get(k)));
					element = bean;
				}
				typed.put(element);
			}
			value = typed;
		}
		return super.put(key, value);
	}
}
