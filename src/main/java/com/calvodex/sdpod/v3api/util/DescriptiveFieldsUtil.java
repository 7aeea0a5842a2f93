/*
 * Holds the access and history rules of descriptive-field entities, one instance per entity name
 * with the role allowed to write it. isAuthorized lets technicians read and lets SDAdmin or the
 * manager role write, while requests that skip authorization, imports and user-less requests
 * always pass. handleHistoryForSubEntity stores one EntityHistory row per sub-record operation
 * under the descriptive field's entity name.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * The rules of one descriptive-field entity (the free fields of a module's records): technicians read them, the
 * module's manager role (or SDAdmin) writes them; what is done to their sub-records goes into their history.
 */
public class DescriptiveFieldsUtil {

	private final String entityName;
	private final String managerRole;

	private DescriptiveFieldsUtil(String entityName, String managerRole) {
		this.entityName = entityName;
		this.managerRole = managerRole;
	}

	/** The rules by descriptive-field entity name. */
	public static HashMap<String, DescriptiveFieldsUtil> getDescriptiveFieldsUtils() {
		// A new map is built on each call; the only entity known is release_descriptive_field,
		// written by SDReleaseManager.
		HashMap<String, DescriptiveFieldsUtil> utils = new HashMap<>();
		utils.put("release_descriptive_field", new DescriptiveFieldsUtil("release_descriptive_field", "SDReleaseManager"));
		return utils;
	}

	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		if (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.isImport || apiRequest.userId == null) {
			return true;
		}
		// A technician with neither role may only GET, and a call from a non-technician is denied
		// even with SDAdmin.
		return "Technician".equals(util.getUserType(apiRequest.userId)) && (apiRequest.operation == EntityOperation.GET
				|| util.isUserContainsRole("SDAdmin", apiRequest.userId) || util.isUserContainsRole(managerRole, apiRequest.userId));
	}

	/** An EntityHistory row of the descriptive field: "<sub-entity>_<operation>". */
	public void handleHistoryForSubEntity(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO,
			Map<String, Long> entityIDMap) throws Exception {
		Row row = new Row("EntityHistory");
		row.set("ENTITYNAME", entityName);
		row.set("ENTITYID", parentId);
		// A child entity named x with operation update gives x_update.
		row.set("OPERATION", childEntity.getName() + "_" + operation);
		row.set("DESCRIPTION", desc);
		row.set("USERID", APIContext.getLoggedInUserId());
		row.set("OPERATIONTIME", System.currentTimeMillis());
		// The row goes into its own DataObject and is added at once, apart from any DataObject of
		// the caller.
		DataObject history = DataAccess.constructDataObject();
		history.addRow(row);
		DataAccess.add(history);
	}
}
