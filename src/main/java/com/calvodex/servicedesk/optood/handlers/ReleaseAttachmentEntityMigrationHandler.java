/*
 * Fetches attachments for release-related parent entities through AttachmentMigrationHandler, then
 * tags each attachment and builds the target URL metadata. getData rewrites the parent's
 * entity_url_path before fetching, tags each attachment with entity and module values, and maps
 * module display names to target keys. It also stores the parent's RELEASE_ID in a field that
 * getMetaDataJSON later uses to build release URLs, so for a given record getData must run first.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseAttachmentEntityMigrationHandler extends AttachmentMigrationHandler {

    /**
     * Set by getData and read by getMetaDataJSON; it stays null until getData has run.
     */
    private Long releaseID;

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        // The entity name in the URL path is replaced with the path segment used for the fetch,
        // for example "…/release_descriptive_field" becomes "…/descriptive_fields". String.replace
        // changes every occurrence, and this is done before super.getData runs.
        if (parentEntityDetails.getEntityName().equals("release_descriptive_field")) {//No I18N
            parentEntityDetails.setTransientValue("entity_url_path", ((String) parentEntityDetails.getTransientValue("entity_url_path")).replace("release_descriptive_field", "descriptive_fields"));//No I18N
        }
        if (parentEntityDetails.getEntityName().equals("release_attachment_field")) {//No I18N
            parentEntityDetails.setTransientValue("entity_url_path", ((String) parentEntityDetails.getTransientValue("entity_url_path")).replace("release_attachment_field", "attachments"));//No I18N
        }
        JSONObject allAttachments = super.getData(parentEntityDetails);

        releaseID = (Long) parentEntityDetails.getTransientValue("RELEASE_ID");

        // optJSONArray returns null when the key is missing, and both loops check for that.
        JSONArray attachArray = allAttachments.optJSONArray("attachment");//No I18N
        if (attachArray != null && !attachArray.isEmpty()) {
            String modName = (String) parentEntityDetails.getTransientValue("ATT_MODULE");    //Flawfinder:ignore
            for (int i = 0; i < attachArray.length(); i++) {
                JSONObject attachJSON = attachArray.getJSONObject(i);
                // Descriptive and attachment-field parents get the ATT_MODULE value as their
                // module and the entity "release". Notification parents only get the entity
                // "notification", and other parents are not changed.
                if (parentEntityDetails.getEntityName().equals("release_descriptive_field") || parentEntityDetails.getEntityName().equals("release_attachment_field")) {//No I18N
                    attachJSON.put("module", modName);  //No I18N
                    attachJSON.put("entity", "release");//No I18N 
                } else if (parentEntityDetails.getEntityName().equals("release_notification")) {
                    attachJSON.put("entity", "notification");//No I18N
                }
            }
        }
        // The second pass maps display names to target module keys, for example "Rollout Plan"
        // becomes "roll_out_plan". getString needs each attachment to carry a module string.
        for (int i = 0; attachArray != null && i < attachArray.length(); i++) {
            JSONObject attachment = attachArray.getJSONObject(i);
            String module = attachment.getString("module");
            switch (module) {
                case "Close Details" -> {
                    attachment.put("module", "close");
                }
                case "Impact Details" -> {
                    attachment.put("module", "impact_details");
                }
                case "Rollout Plan" -> {
                    attachment.put("module", "roll_out_plan");
                }
                case "Backout Plan" -> {
                    attachment.put("module", "back_out_plan");
                }
                case "CheckList" -> {
                    attachment.put("module", "checklist");
                }
                case "Development Plan" -> {
                    attachment.put("module", "development");
                }
                case "Test Plan" -> {
                    attachment.put("module", "test_plan");
                }
                case "Test Issues" -> {
                    attachment.put("module", "test_issues");
                }
                case "UAT Issues" -> {
                    attachment.put("module", "uat_issues");
                }
                case "UAT Test Plan" -> {
                    attachment.put("module", "uat_plan");
                }
                case "Deployment Issues" -> {
                    attachment.put("module", "deployment");
                }
                case "Training Plan" -> {
                    attachment.put("module", "training");
                }
                case "Review Plan" -> {
                    attachment.put("module", "review");
                }
                // Any module value not listed above, including one that was already mapped,
                // becomes "GENERAL".
                default -> attachment.put("module", "GENERAL");
            }
        }
        
        return allAttachments;
    }

    @Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		JSONObject meta = super.getMetaDataJSON(url, entityName);
        // The parent name is compared with equals, so it must not be null.
        String parentEntityName = entityDetails.getParentEntityName();
        if (parentEntityName.equals("release_descriptive_field") || parentEntityName.equals("release_attachment_field")) {//No I18N
            // With releaseID 42 the URL becomes "releases/42/attachments", and the record is
            // flagged as partially added.
            meta.put("url", "releases/"+releaseID+"/attachments");//No I18N
            meta.put("isPartiallyAdded", true);//No I18N
        } else if (parentEntityName.equals("release_notification")) {//No I18N
            // For notifications the URL from the parent class is prefixed with the release path,
            // so "x" becomes "releases/42/x". Other parents keep the parent class metadata as it
            // is.
            String notificationUrl = meta.getString("url");
            meta.put("url", "releases/"+releaseID+"/"+notificationUrl); //No I18N
        }
		return meta;
	}
}
