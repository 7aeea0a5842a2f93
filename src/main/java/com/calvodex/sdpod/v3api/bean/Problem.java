/*
 * Wraps a problem record held as JSON and exposes typed getters and setters over its attributes.
 * Reads go through getValue, which treats a missing key and an explicit JSON null alike as null;
 * getLongValue and getStringValue convert on top of that. Related records such as status,
 * technician or template are stored as nested objects: setReferEntityID builds them through
 * EntityBeanUtil, and getReferEntityID reads their "id" back, mapping a zero id to null.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Problem extends DynamicEntityBean {
	private static Logger logger = Logger.getLogger(Problem.class.getName());

	public static final String ID = "id";

	public Problem(){
	}

	/**
	 * Reads the top-level "id" as a plain number, not as a nested reference.
	 */
	public Long getProbelmID() {
		return getLongValue(ID);
	}

	public void setProblemID(Long problemID){
		put(ID, problemID);
	}

	/**
	 * Returns null both when the key is absent and when it holds JSON null, so callers never see
	 * the NULL sentinel.
	 */
	private Object getValue(String attributeName) {
		if (has(attributeName) && !get(attributeName).equals(JSONObject.NULL)) {
			return opt(attributeName);
		}
		return null;
	}

	public Long getCategoryID(){
		return getReferEntityID("category");
	}

	/**
	 * Unlike most getters here, resolution and workaround are read as plain numeric values, not as
	 * the id of a nested object.
	 */
	public Long getResolutionID(){
		return getLongValue("resolution");
	}

	public Long getWorkaroundID(){
		return getLongValue("workaround");
	}

	public Long getRootCauseID(){
		return getReferEntityID("root_cause");
	}

	public Long getUrgencyID(){
		return getReferEntityID("urgency");
	}

	public Long getPriorityID(){
		return getReferEntityID("priority");
	}
	
	public Long getImpactID(){
		return getReferEntityID("impact");
	}

	public Long getWorklogID(){
		return getReferEntityID("worklog");
	}

	/**
	 * Gives null when the attribute is missing or JSON null; otherwise the stored value is cast to
	 * JSONArray.
	 */
	public JSONArray getServices(){
		return (JSONArray) getValue("affected_service");
	}

	public JSONArray getAsset(){
		return (JSONArray) getValue("associated_asset");
	}

	public JSONArray getCI(){
		return (JSONArray) getValue("configuration_items");
	}

	public Long getTechnicianID(){
		return getReferEntityID("technician");
	}

	public Long getReportedByID(){
		return getReferEntityID("reported_by");
	}

	public Long getSiteID(){
		return getReferEntityID("site");
	}

	public Long getGroupID() {
		return getReferEntityID("group");
	}

	/**
	 * Finds the nested object for the attribute and reads its "id". A zero id counts as no
	 * reference, so {"id":0} gives null, the same as a missing object.
	 */
	public Long getReferEntityID(String attributeName){
		EntityBeanObject beanObject = getEntityBeanObject(attributeName);
		if(beanObject == null) {
			return null;
		}
		Long returnLong = beanObject.optLong("id");
		if(returnLong != null && new Long(0l).equals(returnLong)) {
			returnLong = null;
		}
		return returnLong;
	}

	public void setClosedTime(Long time){
		setValue("closed_time", time);
	}

	public String getDescription() {
		return getStringValue("description");
	}

	public void setDescription(String description) {
		setValue("description", description);
	}

	/**
	 * Stores the value as given, with no conversion; any earlier value under the key is replaced.
	 */
	public void setValue(String attributeName, Object value) {
		put(attributeName, value);
	}

	private String getStringValue(String attributeName) {
		Object returnVal = getValue(attributeName);
		return (returnVal != null ? returnVal.toString() : null);
	}

	/**
	 * Parses through toString, so both 42 and "42" give 42L; text that is not a whole number, such
	 * as "4.5", makes the Long constructor throw NumberFormatException.
	 */
	private Long getLongValue(String attributeName) {
		Object value = getValue(attributeName);
		return value != null ? new Long(value.toString()) : null;
	}

	public Long getStatusID() {
		return getReferEntityID("status");
	}



	public void setStatusID(Long statusID) {
		setReferEntityID("status", "status", statusID);
	}

	public void setTechnicianID(Long technicianid) {
		setReferEntityID("technician", "technician", technicianid);
	}

	public Long getSubCategoryID(){
		return getReferEntityID("subcategory");
	}

	public Long getItemID() {
		return getReferEntityID("item");
	}
	/**
	 * A null id writes an explicit JSON null, so the attribute is sent as cleared rather than left
	 * out. If building the nested object fails, the error is logged and the attribute keeps its
	 * earlier value. The entity name picks which kind of object is built and may differ from the
	 * attribute key.
	 */
	private void setReferEntityID(String attributeName, String entity, Long referID) {
		if(referID==null) {
			put(attributeName, NULL);
		}
		else {
			try {
				put(attributeName, EntityBeanUtil.getTempObject(entity, referID));
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Error while setting refer Entity in Problem Bean", ex);
			}
		}
	}

	public void setItemID(Long itemID) {
		setReferEntityID("item", "item", itemID);
	}

	public void setGroupID(Long groupID) {
		setReferEntityID("group", "group", groupID);
	}

	public void setSubCategoryID(Long subCategoryID) {
		setReferEntityID("subcategory", "subcategory", subCategoryID);
	}

	public Long getTemplateID() {
		
		return getReferEntityID("template");
	}

	public void setTemplateID(Long templateID) {
		// The attribute key is "template", but the nested object is built as a "problem_template"
		// entity.
		setReferEntityID("template", "problem_template", templateID);
		
	}

	public TemplateBean getTemplate()
	{
		return (TemplateBean) getEntityBeanObject("template");
	}

	public void setProblemTemplateTaskIds(JSONArray problemTemplateTaskIds) {
		setValue("problem_template_task_ids", problemTemplateTaskIds);
	}
	
	
	public JSONArray getProblemTemplateTaskIds() {
		return (JSONArray) getValue("problem_template_task_ids");
	}
}
