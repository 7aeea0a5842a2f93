/*
 * Writes a user audit log for template changes that come from outside, skipping internal calls,
 * soft-delete events and convenience operations. The entry holds the action taken from the HTTP
 * method, the template's name, id and module, whether the entity's handler is an
 * AdminEntityHandler, and a history id kept as a transient value on the request. The audit table
 * is created when its definition is missing. Any exception is caught and printed, so auditing does
 * not fail the caller.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.handlerimpl.AdminEntityHandler;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import org.json.JSONObject;

public class SpaceTemplateListener implements EntityListener {

    @Override
    public void afterDBEvent(EntityEvent event) {
        try {
            EntityBeanObject entityObj = event.new_beanobj;
            APIRequest request = event.request;
            if (!request.isInternalCall() && !event.isMarkedAsDeleted() && request.convenienceOperationName == null) {
                EntityOperation action = EntityOperation.getOperationForMethod(request.operation.getHttpMethod());

                // A delete has no new bean, so the id and name come from the old read-only bean.
                if (action != null && action.equals(EntityOperation.DELETE)) {
                    entityObj = event.old_ro_beanobj;
                }
                long templateId = entityObj.getLong("id");
                String name = UserAuditUtil.getInstance().getEntityName(entityObj);

                boolean isAdminEntity = request.entity.getHandlerInstance() instanceof AdminEntityHandler;

                String tableName = UserAuditUtil.getInstance().getUserAuditTableName();
                TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                String entityName = request.entity.getName();

                JSONObject userAudit = new JSONObject();
                userAudit.put("action", action);
                userAudit.put("name", name);
                userAudit.put("module", entityName);
                // The bean is cast to TemplateBean to read its module name, so entities bound to
                // this listener must carry template beans.
                userAudit.put("sub_module",((TemplateBean) entityObj).getModuleName());
                userAudit.put("module_id", templateId);
                userAudit.put("isAdminEntity", isAdminEntity);
                // historyId is added only when an earlier step stored a UniqueValueHolder under
                // history_UVH.
                UniqueValueHolder historyIdUVHval = (UniqueValueHolder) request.getTransientValue("history_UVH");
                if (historyIdUVHval != null) {
                    userAudit.put("historyId", historyIdUVHval.getValue());
                }
                // Creates the audit table before writing when the metadata has no definition for
                // it.
                if (refTableDef == null) {
                    UserAuditUtil.getInstance().createUserAuditDynamicTable(tableName);
                }
                UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
