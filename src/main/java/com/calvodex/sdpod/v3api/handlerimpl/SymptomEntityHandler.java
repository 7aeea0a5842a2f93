/*
 * Adapts the default entity handling for problem symptoms so their history is written against the
 * parent problem and an audit log follows each operation. History is recorded under the parent id,
 * symptom operation names get a "symptoms_" prefix, and updated_on changes are dropped from the
 * diff. Attachment children use ProblemAPIUtil for their foreign-key mappings and history
 * operation names.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SymptomEntityHandler extends DefaultEntityHandler {

	private static Logger logger = Logger.getLogger(SymptomEntityHandler.class.getName());
	
	public SymptomEntityHandler(Entity entity) {
		super(entity);
	}
	
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception
	{
		// History is written with the parent id taken from the navigation info, not the symptom's
		// own id.
		List<FieldDiff> differingValues = super.addHistoryForOperation(info.getParentId(),operation,desc,newdo,olddo,info,oldBean,newBean);
		// After the parent builds history, ProblemHistory rows with operation symptoms_add or
		// symptoms_edit are removed from newdo before the diff list is returned.
		newdo.deleteRows("ProblemHistory", new Criteria(Column.getColumn("ProblemHistory", "OPERATION"), new String[] {"symptoms_add","symptoms_edit"},QueryConstants.IN));
		return differingValues;
	}

	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception 
	{
		List<FieldDiff> list = super.getDiff(olddo, newdo);
		for(int i = 0; i < list.size(); i++)
		{
			FieldDiff diff = list.get(i);
			// Drops updated_on from the diff so a timestamp change does not appear as a field
			// change in history.
			if(diff.getFieldOrColName().equals("updated_on"))
			{
				list.remove(diff);
			}
		}
		return list;
	}
	
	@Override
	protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap)
	{
		if(childEntityName.equals("attachment")) {
			return ProblemAPIUtil.getInstance().fillFKMappingsForProblemSubModuleAttachment(entityIDMap);
		}
		return super.fillFKMappingsForChildHistory(operation, childEntityName, entityIDMap);
	}
	
	@Override
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap)
	{
		String entityName = entityObj.getName();
		// For example, "add" on symptoms becomes "symptoms_add", the same name that
		// addHistoryForOperation deletes from ProblemHistory.
		if("symptoms".equals(entityName))
		{
			operation = "symptoms_" +operation;
		}
		if("attachment".equals(entityName)) {
			operation = ProblemAPIUtil.getInstance().getOperationNameForProblemSubModuleAttachmentHistory(operation, entityIDMap);
		}
		return operation;
	}
	
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception
	{
			// Child history is added only when a child bean exists; a null child bean does
			// nothing.
			if(childObj!=null) {		
				super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
			}
	} 
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		APIResult result = super.handleOperation(apiRequest);
		// The audit log is written only after the parent finishes; if the parent throws, no audit
		// log is added.
		ProblemAPIUtil.getInstance().addAuditLogsForProblemSubmoduleOperation(apiRequest);
		return result;
	}
	
}
