/*
 * Hooks the release entity's save events. Before the write, new releases from non-client requests,
 * requests without a referer or the API documentation page get submission-stage template defaults
 * and have category, subcategory and item values that fail validation dropped; a short description
 * is then derived from the description. After the write, it moves task scope when the site
 * changes, keeps per-configuration-item counters under "Release" or "EmergencyRelease" in step
 * with the release's items, and audits trash and restore. fillDefaultValues reads the template
 * properties the request carries for adds.
 */
package com.calvodex.servicedesk.release.listener;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseSubmissionListener extends ReleaseBaseListener {
	private static Logger logger = Logger.getLogger(ReleaseSubmissionListener.class.getName());

	public static ReleaseSubmissionListener releaseSubmissionListener = null;

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static ReleaseSubmissionListener getInstance() {
		if(releaseSubmissionListener == null) {
			releaseSubmissionListener = new ReleaseSubmissionListener();
		}
		return releaseSubmissionListener;
	}

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception{
		EventType eventType = event.getType();
		APIRequest apiRequest = event.request;

		if (eventType.equals(EventType.ADD)) {
			// Expected to hold LAYOUT_WISE_FIELDS and DEFAULT_TEMPLATE_VALUES_FIELDS;
			// fillDefaultValues casts and dereferences both without null checks.
			HashMap templatePropertiesMap = (HashMap)apiRequest.getTransientValue("RELEASE_TEMPLATE_PROPERTIES");

			boolean isRequestFromAdminUI = !apiRequest.requestPolicy.fromClient || apiRequest.getTransientValue("Referer") == null || apiRequest.getTransientValue("Referer").toString().contains("/ui/api_documentation");
			//Fill template defaults for non-client requests, requests without a referer or requests from the API documentation page
			if (isRequestFromAdminUI) {
				fillDefaultValues(event.new_beanobj, templatePropertiesMap, apiRequest);
				// Runs after defaults are filled so that a category, subcategory or item supplied
				// by the template is validated just like one sent by the caller.
				ValidateDefaultCSIandRemove(event.new_beanobj);
			}
		}
		// Called for every event type; setShortDescrition itself decides whether anything changes.
		setShortDescrition(eventType, event.differingValues, event.new_beanobj);
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		String convOperationName = event.request.convenienceOperationName;
		long releaseId = event.new_beanobj.getId();
		//Change task scope on site change
		if(EventType.UPDATE.equals(eventType) && event.differingValues != null && event.differingValues.containsKey("site")) {
			// A cleared site is passed on as null rather than skipped.
			Long site = event.new_beanobj.isNull("site") ? null : event.new_beanobj.getEntityBeanObject("site").getId();
			TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(site, releaseId, "release");
		}
		// Updates reach handleAssetCIRelationship even when neither emergency nor configuration
		// items changed; it then does nothing.
		if(EventType.ADD.equals(eventType) || EventType.UPDATE.equals(eventType) || "move_to_trash".equals(convOperationName) || "restore_from_trash".equals(convOperationName)){
			handleAssetCIRelationship(event);
		}

		if("move_to_trash".equals(convOperationName) || "restore_from_trash".equals(convOperationName)){
		    // The audit action is "Trash" for a move to trash and "Restore" otherwise.
		    ReleaseUtil.getInstance().addUserAuditLogs(releaseId, null, null, "move_to_trash".equals(convOperationName) ? "Trash" : "Restore", event.new_beanobj.getString("title"), null);
		}

	}

	/**
	 * Counters are kept per module name: the new bean's emergency flag picks the current module
	 * and the other name is the module the counts may need to leave. An absent flag reads as
	 * false, giving "Release".
	 */
	private void handleAssetCIRelationship(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		String convOperName = event.request.convenienceOperationName;
		Boolean isEmergency = event.new_beanobj.optBoolean("emergency");
		String moduleName = "Release";
		String oldModuleName = "EmergencyRelease";
		if(isEmergency) {
			moduleName = "EmergencyRelease";
			oldModuleName = "Release";
		}
		// Restoring counts the items back exactly as a fresh add does.
		if(EventType.ADD.equals(eventType) || "restore_from_trash".equals(convOperName)) {
			HashSet ciIds = ReleaseUtil.getInstance().getAssociatedCIIds(event.new_beanobj);
			if(!ciIds.isEmpty()) {
				HdCMDBUtil.getInstance().incrementCount((Long[]) ciIds.toArray(new Long[ciIds.size()]), moduleName);
			}
		} else if(EventType.UPDATE.equals(eventType)) {
			Boolean isEmergencyChanged = event.differingValues.containsKey("emergency");
			Boolean isCIChanged = event.differingValues.containsKey("configuration_items");
			// Only the emergency flag flipped: every old item moves between modules. Example:
			// items {1,2}, flag false to true gives Release minus one for 1 and 2, then
			// EmergencyRelease plus one for both.
			if(isEmergencyChanged && !isCIChanged) {
				HashSet oldCIIds = ReleaseUtil.getInstance().getAssociatedCIIds(event.old_ro_beanobj);
				if(!oldCIIds.isEmpty()) {
					HdCMDBUtil.getInstance().decrementCount((Long[]) oldCIIds.toArray(new Long[oldCIIds.size()]), oldModuleName);
					HdCMDBUtil.getInstance().incrementCount((Long[]) oldCIIds.toArray(new Long[oldCIIds.size()]), moduleName);
				}
			}
			else if(!isEmergencyChanged && isCIChanged){
				JSONObject ciObj = ReleaseUtil.getInstance().getCIDiff(ReleaseUtil.getInstance().getAssociatedCIIds(event.old_ro_beanobj),ReleaseUtil.getInstance().getAssociatedCIIds(event.new_beanobj));
				HashSet addedCIs = (HashSet)ciObj.opt("addedCIs");
				if(!addedCIs.isEmpty()) {
					HdCMDBUtil.getInstance().incrementCount((Long[]) addedCIs.toArray(new Long[addedCIs.size()]), moduleName);
				}
				HashSet removedCIs = (HashSet)ciObj.opt("removedCIs");
				if(!removedCIs.isEmpty()){
					HdCMDBUtil.getInstance().decrementCount((Long[]) removedCIs.toArray(new Long[removedCIs.size()]), moduleName);
				}
			} else if(isEmergencyChanged && isCIChanged) {
				JSONObject ciObj = ReleaseUtil.getInstance().getCIDiff(ReleaseUtil.getInstance().getAssociatedCIIds(event.old_ro_beanobj),ReleaseUtil.getInstance().getAssociatedCIIds(event.new_beanobj));
				HashSet oldCIIds = ReleaseUtil.getInstance().getAssociatedCIIds(event.old_ro_beanobj);
				HashSet addedCIs = (HashSet)ciObj.opt("addedCIs");
				HashSet removedCIs = (HashSet)ciObj.opt("removedCIs");
				if(!oldCIIds.isEmpty()){
					HdCMDBUtil.getInstance().decrementCount((Long[]) oldCIIds.toArray(new Long[oldCIIds.size()]), oldModuleName);
					// Mutates oldCIIds in place, so it must follow the decrement that needs the
					// full old set.
					oldCIIds.removeAll(removedCIs);
					HdCMDBUtil.getInstance().incrementCount((Long[]) oldCIIds.toArray(new Long[oldCIIds.size()]), moduleName);
				}
				if(!addedCIs.isEmpty()) {
					HdCMDBUtil.getInstance().incrementCount((Long[]) addedCIs.toArray(new Long[addedCIs.size()]), moduleName);
				}
			}
		} else if("move_to_trash".equals(convOperName)){
			//Trash event
			HashSet ciIds = ReleaseUtil.getInstance().getAssociatedCIIds(event.new_beanobj);
			if(!ciIds.isEmpty()) {
				HdCMDBUtil.getInstance().decrementCount((Long[]) ciIds.toArray(new Long[ciIds.size()]), moduleName);
			}
		}
	}

	/**
	 * Drops subcategory and item values that CSIUtil does not confirm for the release's category,
	 * and drops both whenever no category is present.
	 */
	private void ValidateDefaultCSIandRemove(EntityBeanObject releaseBean) throws JSONException, Exception {
		JSONObject categoryJSON = releaseBean.optJSONObject("category");
		JSONObject subcategoryJSON = releaseBean.optJSONObject("subcategory");
		JSONObject itemJSON = releaseBean.optJSONObject("item");
		if(categoryJSON != null){ // Category will be present -> validate subcategory and item
			Long catId = categoryJSON.getLong("id");
			if(subcategoryJSON != null){ //Validate subcategory
				Long subcatId = CSIUtil.getInstance().validateAndGetSubCategoryIdForAPI(subcategoryJSON, catId, null);
				// A value counts as invalid when validation returns null or an id different from
				// the one submitted.
				if(subcatId == null || !subcatId.equals(subcategoryJSON.optLong("id"))){ //sub category is invalid then item might be invalid too. So, remove both
					releaseBean.remove("subcategory");
					releaseBean.remove("item");
				}
			}
			if(itemJSON != null){ //validate item.
				// The item is checked against the category id and the submitted subcategory id, or
				// null when no subcategory was sent.
				Long itemID = CSIUtil.getInstance().validateAndGetItemIdForAPI(itemJSON, catId, subcategoryJSON == null ? null : subcategoryJSON.optLong("id"), null);
				if(itemID == null || !itemID.equals(itemJSON.optLong("id"))){
					releaseBean.remove("item");
				}
			}
		}
		else{ // if category is not available, subcategory and item are removed
			releaseBean.remove("subcategory");
			releaseBean.remove("item");
		}
	}

	private void setShortDescrition(EventType eventType, Map<String, FieldDiff> diff, EntityBeanObject newBean) throws SDPAPIException {
		// Since && binds tighter than ||, adds always derive a short description while updates do
		// so only when description is in the diff and present in the bean.
		if(EventType.ADD.equals(eventType) || diff != null && diff.containsKey("description") && newBean.has("description")) {
			String desc = newBean.optString("description") == null ? "" : newBean.optString("description");
			// Uses the description with HTML stripped by getUnHTMLTrimmedString at a limit of 245;
			// a missing description becomes an empty string first.
			String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(desc, 245);
			newBean.merge(new JSONObject().put("short_description",trimmedDesc));
		}
	}

	/**
	 * Walks the submission-stage layout fields and fills each one the caller left out at both the
	 * top level and in udf_fields, taking its value from the template defaults.
	 */
	private void fillDefaultValues(EntityBeanObject newBean, HashMap templateProperties, APIRequest apiRequest) throws Exception{
		Entity templatingEntity = Entity.getByName("release");

		Map<String, Field> entityFields = EntityFields.getFieldMap(templatingEntity);
		Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(entityFields.get("udf_fields"));
		LinkedHashMap stageWiseFields = (LinkedHashMap)templateProperties.get("LAYOUT_WISE_FIELDS");
		JSONObject defaultValueJSON = (JSONObject)templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS");
		ArrayList submissionfields = (ArrayList)stageWiseFields.get(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName());

		Iterator fieldsIter = submissionfields.iterator();
		while(fieldsIter.hasNext()){
			String field = (String)fieldsIter.next();
			// A field already given, top-level or as a user-defined field, is never overwritten.
			if(!newBean.has(field) && (!newBean.has("udf_fields") || !newBean.optJSONObject("udf_fields").has(field))){
				// Standard entity fields are tried first; a null or absent default leaves the
				// field unset.
				if(entityFields.containsKey(field) && defaultValueJSON.has(field) && !defaultValueJSON.isNull(field)){
					JSONObject tempJSON = new JSONObject();
					tempJSON.put(field,defaultValueJSON.opt(field));
					newBean.merge(tempJSON);
				} else if(udfFields.containsKey(field) && defaultValueJSON.has("udf_fields") && defaultValueJSON.optJSONObject("udf_fields").has(field) && !defaultValueJSON.optJSONObject("udf_fields").isNull(field)){
					JSONObject tempJSON = new JSONObject();
					tempJSON.put(field,defaultValueJSON.optJSONObject("udf_fields").opt(field));
					// The value is wrapped under udf_fields, mirroring where its default was
					// stored.
					newBean.merge(new JSONObject().put("udf_fields",tempJSON));
				}

			}
		}
	}
}
