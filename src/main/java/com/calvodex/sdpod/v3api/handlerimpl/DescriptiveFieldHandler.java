/*
 * Handles descriptive-field entities, which are saved together with a mapping row linking each
 * field to its parent entity. Authorization refinements and child-entity history go to a
 * per-entity DescriptiveFieldsUtil looked up by entity name. On ADD, convertToDO fills in or
 * creates that mapping row from the new field's identifier. History diffs skip updated_on and
 * updated_by changes, and edits under a release parent also write a release audit log.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.util.DescriptiveFieldsUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class DescriptiveFieldHandler extends DefaultEntityHandler {
    /**
     * Static, so every instance shares it, and reassigned by each constructor. It is keyed by
     * entity name and looked up with entity.getName() in isAuthorized and
     * addHistoryForChildOperation.
     */
    private static HashMap<String, DescriptiveFieldsUtil> descriptiveFieldsMap;

    public DescriptiveFieldHandler(Entity entity) throws Exception {
        super(entity);
        descriptiveFieldsMap = DescriptiveFieldsUtil.getDescriptiveFieldsUtils();
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // The parent's checks run first; the per-entity util can only narrow a request the parent
        // already allows.
        boolean parentIsAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (!parentIsAuth) {
            return false;
        }
        return descriptiveFieldsMap.get(entity.getName()).isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject descriptiveFieldDO = super.convertToDO(apiRequest);
        // Only ADD links the new field to its parent: the mapping column is set from the
        // identifier column of the descriptive-field row.
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            String mappingTable = apiRequest.navigationInfo.getRefField().getTableName();
            String descFieldTable = apiRequest.entity.getIdentifierField().getTableName();
            String mappingColumn = apiRequest.navigationInfo.getRefField().getColumnName();
            Row mappingRow = null;
            Row descFieldRow = descriptiveFieldDO.getRow(descFieldTable);
            // If conversion already produced a mapping row, only its reference column is filled
            // in. Otherwise a new row gets both the field id and the parent id, the latter copied
            // from the same-named column of the field row.
            if (descriptiveFieldDO.containsTable(mappingTable)) {
                mappingRow = descriptiveFieldDO.getRow(mappingTable);
                mappingRow.set(mappingColumn, descFieldRow.get(apiRequest.entity.getIdentifierField().getColumnName()));
                descriptiveFieldDO.updateRow(mappingRow);
            } else {
                mappingRow = new Row(mappingTable);
                mappingRow.set(mappingColumn, descFieldRow.get(apiRequest.entity.getIdentifierField().getColumnName()));
                String parentIdCol = apiRequest.navigationInfo.getParentEntity().getIdentifierField().getColumnName();
                mappingRow.set(parentIdCol, descFieldRow.get(parentIdCol));
                descriptiveFieldDO.addRow(mappingRow);
            }
        }
        return descriptiveFieldDO;
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,
            EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> historyDiffValues = null;
        // Diffs are built for every operation except delete, and only when this entity or its
        // parent keeps history; otherwise null is returned.
        if (!operation.equals("delete") && (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded()))) {
            historyDiffValues = getDiff(olddo, newdo);
            getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
        }
        // Editing a field under a release also writes a release audit entry carrying the field's
        // name.
        if (operation.equals("edit") && info != null && info.getParentBean() != null && "release".equals(info.getParentEntity().getName())) {
            ReleaseUtil.getInstance().addUserAuditLogs(info.getParentBean().getId(), "release_descriptive_field", (Long) id, "update", newBean.getString("name"),
                    null);
        }
        return historyDiffValues;
    }

    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO,
            Map<String, Long> entityIDMap) throws Exception {
        // Child history is handed to the util registered for this entity's name.
        descriptiveFieldsMap.get(entity.getName()).handleHistoryForSubEntity(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diffs = super.getDiff(olddo, newdo);
        List<FieldDiff> toRemove = new ArrayList<>();
        for (FieldDiff diff : diffs) {
            String fieldName = diff.getFieldOrColName();
            // Matching by suffix drops any field ending in updated_on or updated_by, so a save
            // that only changes those leaves an empty diff list.
            if(fieldName.endsWith("updated_on") || fieldName.endsWith("updated_by")){
                toRemove.add(diff);
            }
        }
        // Removing after the loop rather than inside it avoids changing the list while it is being
        // iterated.
        diffs.removeAll(toRemove);
        return diffs;
    }
}
