/*
 * Describes a prediction module as JSON with three nested objects: "module" holds the name,
 * "prediction" holds the action, display and id, and "portalid" holds the portal id. The getters
 * return null when their nested object is missing. setName and setPortalId replace their whole
 * nested object, while setAction, setDisplay and setPredictionID merge into the existing
 * "prediction" object, so these three can be called in any order without losing each other's keys.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class ZiaPredictionModule extends EntityBeanObject{

    public Long getId() {
        return getLongValue("id");
    }
    public void setId(Long id) {
        put("id", id);
    }
    /**
     * Returns null when "module" is missing; otherwise the name is read from inside the nested
     * object.
     */
    public String getName() {
        JSONObject obj = optJSONObject("module");
        if (obj == NULL || obj==null) {
            return null;
        }
        return obj.optString("name");
    }
    public void setName(String name) {
        // Builds a new "module" object each time, so any other keys in an earlier one are dropped.
        JSONObject obj = new JSONObject();
        obj.put("name", name);
        put("module", obj);
    }
    public String getAction() {
        JSONObject obj = optJSONObject("prediction");
        if (obj == NULL || obj==null) {
            return null;
        }
        return obj.optString("action");
    }
    public void setAction(String action) {
        // Reuses the existing "prediction" object so that the display and id already set there are
        // kept; the object is then put back to attach a newly created one.
        JSONObject obj = optJSONObject("prediction");
        if(obj==NULL || obj==null) {
            obj = new JSONObject();
        }
        obj.put("action", action);
        put("prediction", obj);
    }
    public String getDisplay() {
        JSONObject obj = optJSONObject("prediction");
        if (obj == NULL || obj==null) {
            return null;
        }
        return obj.optString("display");
    }
    public void setDisplay(String display) {
        JSONObject obj = optJSONObject("prediction");
        if(obj==NULL || obj==null) {
            obj = new JSONObject();
        }
        obj.put("display", display);
        put("prediction", obj);
    }
    public Boolean getActionEnabled() {
        return getBooleanValue("is_enabled");
    }
    public void setActionEnabled(Boolean enabled) {
        put("is_enabled", enabled);
    }
    public Long getPortalId(){
        // Returns null when "portalid" is missing; otherwise the id is read from the nested object
        // with optLong.
        JSONObject portalobj = optJSONObject("portalid");
        if(portalobj == NULL || portalobj==null){
            return null;
        }
        return portalobj.optLong("id");
    }
    public void setPortalId(Long id){
        JSONObject obj = new JSONObject();
        obj.put("id",id);
        put("portalid",obj);
    }
    public Long getPredictionID(){
        // Reads the id through the nested prediction entity object rather than through
        // optJSONObject, unlike the other prediction getters.
        return getIDForRefEntity(getEntityBeanObject("prediction"));
    }
    public void setPredictionID(Long id){
        JSONObject obj = optJSONObject("prediction");
        if(obj==NULL || obj==null){
            obj = new JSONObject();
        }
        obj.put("id",id);
        put("prediction",obj);
    }
	private Long getLongValue(String attributeName) {
		Object value = getValue(attributeName);
		if (value == null) {
			return null;
		}
		return new Long(value.toString());
	}
	private Object getValue(String attributeName) {
		if (has(attributeName) && !get(attributeName).equals(NULL)) {
			return opt(attributeName);
		}
		return null;
	}
	/**
	 * A missing key gives false rather than null; a key that is present is read with optBoolean.
	 */
	private Boolean getBooleanValue(String attributeName) {
		if (!has(attributeName)) {
			return false;
		}
		return optBoolean(attributeName);
	}
}
