/*
 * Prepares workflow records for API output. When a workflow has both statements and connectors,
 * the module-specific workflow helper rewrites each connector's source and target ports, using the
 * statement each end points to. Web-client GETs of workflows are also written to the user audit
 * log. An allowed-stages configuration passed in additionalInfo is copied onto the workflow.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowTransformer extends EntityTransformer {
    public WorkflowTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        WorkflowBean workflow = (WorkflowBean) entityJSON;
        String module = WorkflowUtil.getModule(workflow);
        if (workflow.has("statements") && workflow.has("connectors")) {
            // Any failure while resolving statements or ports, including a failed cast, is
            // reported as an SDPAPIException with code 4004 and the original message.
            try {
                List<StatementBean> statements = WorkflowUtil.getStatements(workflow);
                JSONArray connectors = workflow.getJSONArray("connectors");
                for (int i = 0; i < connectors.length(); i++) {
                    ConnectorBean connector = (ConnectorBean) connectors.getJSONObject(i);
                    // Each port is replaced in place inside the connectors array, so the response
                    // carries the transformed value.
                    connectors.getJSONObject(i).getJSONObject("source").put("source_port", WorkflowUtil.getInstance(module).getTransformedConnectorSourcePort(WorkflowUtil.getSourceStatement(connector, statements), WorkflowUtil.getSourcePort(connector)));
                    connectors.getJSONObject(i).getJSONObject("target").put("target_port", WorkflowUtil.getInstance(module).getTransformedConnectorTargetPort(WorkflowUtil.getTargetStatement(connector, statements), WorkflowUtil.getTargetPort(connector)));
                }
            } catch (Exception ex) {
                throw new SDPAPIException(ex.getMessage(), 4004);
            }
        }

        APIRequest apiReq = APIContext.getAPIRequest();

        // Audit entries are written only for plain web-client GETs of the workflow entity itself.
        // No entry is written once a list entry has already been written in this request.
        if (apiReq != null && apiReq.isFromWebClient() && EntityOperation.GET.equals(apiReq.operation) && apiReq.convenienceOperationName == null && ("workflow".equals(apiReq.entity.getName())) && (apiReq.getTransientValue("userAuditAdded") == null)) {

            // A missing entity id means a list request, which is logged without a module id. A
            // single get is logged with the workflow's id.
            if (apiReq.entityId == null) {
                addUserAuditLog("list", module, null);
                
                // Marks the list audit as added so it is not logged again for the same request
                apiReq.setTransientValue("userAuditAdded", true);
            } else {
                addUserAuditLog("get", module, WorkflowUtil.getWorkflowId(workflow));
            }
        }

        if (additionalInfo != null && !additionalInfo.isEmpty() && additionalInfo.containsKey("ALLOWED_STAGES_CONFIG")) {
            workflow.put("allowed_stages_config", additionalInfo.get("ALLOWED_STAGES_CONFIG"));
        }
    }

    /**
     * Builds one audit record. The module gets the suffix _workflow, so request becomes
     * request_workflow, and module_id is included only when it is given.
     */
    private void addUserAuditLog(String action, String module, Long moduleId) throws Exception {
        JSONObject userAudit = new JSONObject();
        userAudit.put("action", action);
        userAudit.put("module", module + "_workflow");
        if (moduleId != null) {
            userAudit.put("module_id", moduleId);
        }
        UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
    }
}
