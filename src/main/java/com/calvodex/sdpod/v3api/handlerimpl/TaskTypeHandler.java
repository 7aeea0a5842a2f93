/*
 * Customizes cached task-type handling: authorization is limited to certain request kinds, task
 * templates lose their type link when that type is deleted or made inactive, and color is added to
 * the allowed-values fields. Both the delete and edit paths call updateTemplateType to set
 * TASKTYPEID to null in TaskTemplateDetails.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONArray;

public class TaskTypeHandler extends CachedEntityHandler {

	public TaskTypeHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
		// Import requests and requests that skip authorization pass without any role check.
		if (apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.skipAuthorization) {
			return true;
		} else if ("allowed_values".equals(apiRequest.convenienceOperationName) || SDPAPIUtil.fromWebClient(apiRequest) || apiRequest.isInternalCall()) {
			return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
		}
		return false;
	}
	
	@Override
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
		try {
			super.markAsDeleted(entity, ids, reqList);
			// Templates are unlinked only after the parent has marked the ids deleted; if the
			// parent throws, no template is changed.
			for (Long id : ids) {
				updateTemplateType(id);
			}
		} catch (SDPAPIException sdpex) {
			throw sdpex;
		} catch (Exception e) {
			// Any failure other than an SDPAPIException, including one from the template update,
			// is reported as error 4004; SDPAPIExceptions are rethrown unchanged.
			throw new SDPAPIException(4004);
		}
	}
	
	private void updateTemplateType(Long typeID) throws Exception {
		UpdateQueryImpl sql = new UpdateQueryImpl("TaskTemplateDetails");
		sql.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails", "TASKTYPEID"), typeID, QueryConstants.EQUAL));
		// Clears TASKTYPEID in every TaskTemplateDetails row that points to the given type.
		sql.setUpdateColumn("TASKTYPEID", null);
		ResourcesUtil.getInstance().update(sql);
	}

	@Override
	protected String[] getFieldsForAllowedValues() {
		String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
		String[] fieldsForAllowedValues = new String[parentAllowedFieldsArray.length + 1];
		int i = 0;
		for(i=0;i<parentAllowedFieldsArray.length;i++) {
			fieldsForAllowedValues[i] = parentAllowedFieldsArray[i];
		}
		// After the loop, i equals the parent array's length, so color fills the one extra slot;
		// for example, ["name","id"] becomes ["name","id","color"].
		fieldsForAllowedValues[i] = "color";
		return fieldsForAllowedValues;
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject curObj = apiRequest.inputData.getCurrentBeanObject();
		if(ProjectUtil.getInstance().isEntityMadeInactive(apiRequest.authInfo.oldBean, curObj))	{
			// The id is read from the current bean as a String and parsed; templates are unlinked
			// before the parent applies the edit.
			updateTemplateType(Long.valueOf((String) curObj.get("id")));
		}
		super.updateDOForEdit(apiRequest, dobj);
	}
}
