/*
 * Holds the details of a training run as JSON: the job reference, the module section, record
 * bounds and count, status, accuracy, timing and operation. Numeric reads go through getValue and
 * getLongValue, which return null for missing or JSON-null keys and parse the stored value's text.
 * The job and module id are kept inside nested objects; getReferEntityID reads them back and
 * treats an id of 0 as absent.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class TrainingDetail extends EntityBeanObject {

	public Long getJob() {
		return getReferEntityID("job", "id");
	}

	/**
	 * Always replaces "job" with a new object {"id": id}, so any other keys in an earlier job
	 * object are dropped.
	 */
	public void setJob(Long id) {
		JSONObject obj = new JSONObject();
		obj.put("id", id);
		put("job", obj);
    }

	public void setModuleId(Long id) {
		// Merges into the "zia_module_prediction" section; setModuleId(7) on an empty bean gives
		// {"zia_module_prediction":{"id":7}}.
		setSectionValue("zia_module_prediction", "id", id);
	}

	public Long getFirstRecord() {
		return getLongValue("first_record");
	}

	public void setFirstRecord(Long firstRecord) {
		put("first_record", firstRecord);
	}

	public Long getLastRecord() {
		return getLongValue("last_record");
	}

	public void setLastRecord(Long lastRecord) {
		put("last_record", lastRecord);
	}

	public Long getRecordCount() {
		return getLongValue("record_count");
	}

	public void setRecordCount(Long recordCount) {
		put("record_count", recordCount);
	}

	public String getStatus() {
		return optString("status");
	}

	public void setStatus(String status) {
		put("status", status);
	}

	public Integer getAccuracy() {
		return getIntValue("accuracy");
	}

	public void setAccuracy(Integer accuracy) {
		put("accuracy", accuracy);
	}

	public void setStartTime(Long startTime) {
		put("start_time", startTime);
	}

	public void setEndTime(Long endTime) {
		put("end_time", endTime);
	}

	public Long getEndTime(){
		return optLong("end_time");
	}
	public String getOperation(){
		return optString("operation");
	}
	public void setOperation(String operation){
		put("operation", operation);
	}

	/**
	 * Narrows through Long.intValue, so a stored value outside the int range comes back truncated.
	 */
	private Integer getIntValue(String attributeName) {
		Integer intValue = null;
		Long longValue = getLongValue(attributeName);
		if (longValue != null) {
			intValue = longValue.intValue();
		}
		return intValue;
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
	 * Reads the given attribute from the nested entity object; a missing object gives null, and so
	 * does a value of 0.
	 */
	public Long getReferEntityID(String entity, String attributeName) {
		EntityBeanObject beanObject = getEntityBeanObject(entity);
		if (beanObject == null) {
			return null;
		}
		Long returnLong = beanObject.optLong(attributeName);
		if (returnLong != null && new Long(0l).equals(returnLong)) {
			returnLong = null;
		}
		return returnLong;
	}

	/**
	 * With no existing section and a null value, nothing is written, so clearing never creates an
	 * empty section. Otherwise a null or blank value is stored as JSON null inside the section,
	 * and the section is put back so that a newly created object is attached.
	 */
	private void setSectionValue(String sectionName, String attributeName, Object value) {
		JSONObject sectionObj = (JSONObject)getValue(sectionName);
		if (sectionObj == null) {
			if (value == null) {
				return;
			}
			sectionObj = new JSONObject();
		}
		if (value == null || "".equals(value.toString().trim())) {
			sectionObj.put(attributeName, NULL);
		}
		else {
			sectionObj.put(attributeName, value);
		}
		put(sectionName, sectionObj);
	}
}
