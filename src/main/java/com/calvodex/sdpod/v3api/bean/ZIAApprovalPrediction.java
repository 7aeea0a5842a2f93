/*
 * Holds one approval prediction record as JSON: the entity and approval ids, the mail content, the
 * predicted outcome, verification data, and the zid and module id. Only getId, getMailContent and
 * getPrediction go through getValue, which turns a missing key or JSON null into null. The other
 * numeric getters call optLong directly, and getIsValid uses getBooleanValue.
 */
package com.calvodex.sdpod.v3api.bean;

public class ZIAApprovalPrediction extends EntityBeanObject {
	public Long getId() {
		// Reads the id through getLongValue, so a missing id gives null and both 5 and "5" give
		// 5L.
		return getLongValue("id");
	}
	public void setId(Long id){
		put("id",id);
	}
        public Long getEntityId() {
		return optLong("entity_id");
	}
        public void setEntityId(Long id){
		put("entity_id",id);
	}
	public Long getApprovalId() {
		return optLong("approval_id");
	}
	public void setApprovalId(Long approvalId){
		put("approval_id",approvalId);
	}
	public Long getPoApprovalId() {
		return optLong("po_approval_id");
	}
	public void setPoApprovalId(Long poapprovalId){
		put("po_approval_id",poapprovalId);
	}
	public String getMailContent() {
		// A value that is present is cast to String, so a non-string value here makes the cast
		// fail.
		return (String) getValue("mail_content");
	}
	public void setMailContent(String mailcontent)
	{
		put("mail_content", mailcontent);
	}
	public String getPrediction() {
		return (String) getValue("prediction");
	}
	public void setPrediction(String prediction){
		put("prediction",prediction);
	}
	public Long getActionDate() {
		return optLong("action_date");
	}
	public void setActionDate(Long actiondate){
		put("action_date",actiondate);
	}
	public Boolean getIsValid() {
		return getBooleanValue("isvalid");
	}
	public void setIsValid(Boolean isvalid){
		put("isvalid",isvalid);
	}
	public Long getVerifiedBy() {
		return optLong("verified_by");
	}
	public void setVerifiedBy(Long verifiedby){
		put("verified_by",verifiedby);
	}
	public Long getVerifiedOn() {
		return optLong("verified_on");
	}
	public void setVerifiedOn(Long verifiedon){
		put("verified_on",verifiedon);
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

	public void setZid(long zid){
		put("zid",zid);
	}

	/**
	 * Returns a primitive long, so no value can come back as null here.
	 */
	public long getZid(){
		return optLong("zid");
	}
	public void setModuleId(long moduleID){
		put("moduleid",moduleID);
	}
	public long getModuleId(){
		return optLong("moduleid");
	}
}
