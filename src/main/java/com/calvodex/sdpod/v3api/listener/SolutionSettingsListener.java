/*
 * Records a user audit entry for solution settings changes made through non-internal requests. The
 * sub-module id comes from the new bean, or from the old bean when there is no new one.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import org.json.JSONObject;

public class SolutionSettingsListener implements EntityListener {

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EntityBeanObject entityObj = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
        APIRequest request = event.request;
        if(!request.isInternalCall()) {
           // The audit action is derived from the request's HTTP method rather than from the event
           // type.
           EntityOperation action = EntityOperation.getOperationForMethod(request.operation.getHttpMethod());

           JSONObject data = new JSONObject();
           data.put("module","solution");
           data.put("sub_module",event.getEntity().getName());
           data.put("sub_module_id",entityObj.getId());
           data.put("action",action);
           UserAuditUtil.getInstance().addUserAuditLogs(data,null);
       }
    }
}
