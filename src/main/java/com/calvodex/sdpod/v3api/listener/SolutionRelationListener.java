/*
 * Writes a user audit log after a solution relation change made through a non-internal request.
 * The action is named Association for add, Dissociation for delete and the operation's own name
 * otherwise.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;

public class SolutionRelationListener implements EntityListener {

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        APIRequest request = event.request;
        EntityOperation action = request.operation;
        String actionName = action == EntityOperation.DELETE ? "Dissociation" : (action == EntityOperation.ADD) ? "Association" : action.name();
        if(!request.isInternalCall()) {
           SolutionUtil.getInstance().createUserAuditLogs(request, actionName);
        }
    }
}
