/*
 * Adds an admin-role gate on top of the default authorisation for every operation except GET.
 * History record names go through a hook that subclasses may override; by default the hook gives
 * the base name-field value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;

import org.json.JSONArray;

/**
 * Handler of admin (configuration) entities: adding, changing and deleting need the SDAdmin role,
 * and the record name in their history comes from getNameFieldValueForEntity.
 */
public class AdminEntityHandler extends DefaultEntityHandler {

	public AdminEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest request) throws Exception {
		if (!super.isAuthorized(info, definedRoles, bean, request)) {
			return false;
		}
		// The base check runs first. After it, reads, skip or import policies and calls with no
		// user pass, and everyone else needs SDAdmin. A call with no user only gets this far if
		// the base check found it to be internal.
		return request.operation == EntityOperation.GET || request.requestPolicy.skipAuthorization || request.requestPolicy.isImport
				|| request.userId == null || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", request.userId);
	}

	@Override
	protected String getHistoryRecordName(DataObject dobj, List<FieldDiff> diffs) throws Exception {
		return getNameFieldValueForEntity(entity, dobj, diffs);
	}

	/** The record name shown in admin history: by default the entity's name field; null for none. */
	protected String getNameFieldValueForEntity(Entity entityObject, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		// Delegates to the base implementation, which reads the name field's column from the data
		// object.
		return super.getHistoryRecordName(dataObject, historyDiffValues);
	}
}
