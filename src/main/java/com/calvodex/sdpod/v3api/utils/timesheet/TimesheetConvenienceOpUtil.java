/*
 * Handles the timesheet actions approve, reject, recall, submit and refresh. Each public APIResult
 * method calls a handler and adds a success message. It then writes a user-audit entry, so no
 * audit is written when the handler throws. Any exception becomes a failure message in the same
 * response. Every handler loads the timesheet, checks the current user's rights and the current
 * status, and only then changes anything. handleTimesheetAction then updates the status and
 * notifies the other party. Submit and refresh read the timesheet back through a list API call so
 * they can return its current JSON. The single instance is built in the static initializer.
 */
package com.calvodex.sdpod.v3api.utils.timesheet;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimesheetConvenienceOpUtil {

    private static Logger logger = Logger.getLogger(TimesheetConvenienceOpUtil.class.getName());
    private static TimesheetConvenienceOpUtil timesheetConvenienceOpUtil = null;

    static {
        timesheetConvenienceOpUtil = new TimesheetConvenienceOpUtil();
    }

    public static TimesheetConvenienceOpUtil getInstance() throws Exception {
        return timesheetConvenienceOpUtil;
    }
    /**
     * Approve and reject are allowed for the assigned approver. They are also allowed for a user
     * holding the ApproveTimesheet role, unless that user is the timesheet's own technician. For
     * example, if user 7 is the technician and user 5 the approver, user 7 cannot approve even
     * with the role. Recall and submit are allowed only for the technician, and any other
     * operation string returns false.
     */
    private boolean isAllowedToPerformOperation(String operation, Long approverId, Long technicianId, Long loggedInUserId) throws Exception{
        if(("Approved".equals(operation) || "Rejected".equals(operation))){
            if(loggedInUserId.equals(approverId)){
                return true;
            }
            else if(ServiceDeskUtil.getInstance().isUserContainsRole("ApproveTimesheet") && !loggedInUserId.equals(technicianId)){
                return true;
            }
        }
        else if("Recalled".equals(operation) || "Submitted".equals(operation)){
            if(loggedInUserId.equals(technicianId)){
                return true;
            }
        }
        return false;
    }
    public APIResult rejectTimesheet(APIRequest apiRequest){
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("timesheet");
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        // Rejection needs timesheet.timesheet_reject_comments in the input. Without it, a FAILED
        // message is returned and no handler runs.
        if(inputData != null && inputData.has("timesheet") && inputData.getJSONObject("timesheet").has("timesheet_reject_comments")){
            String comment = inputData.getJSONObject("timesheet").getString("timesheet_reject_comments");
            try {
                // The comment is passed through to the status update. The technician is notified
                // because the operation is "Rejected".
                handleTimesheetOperation(apiRequest.entityId, "Rejected", "notifyTimesheetRejectionToTechnician", comment, "sdp.msp.api.v3.operation.failed", "sdp.msp.api.v3.authorization.failure");
                em.addLocalizedSuccessMessage("sdp.msp.api.v3.timesheet.reject.successmsg");
                //add user-audit
                JSONObject userAuditObject = new JSONObject();
                userAuditObject.put("module", "timesheet");
                userAuditObject.put("entityId", apiRequest.entityId);
                userAuditObject.put("action", "reject");
                UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
            }
            catch(Exception ex){
                em.addFailure(ex);
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }finally {
                // The messages are attached on both the success path and the failure path.
                er.addMessages(em);
            }
        }
        else{
            em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.errormessage.inputdata.entitykeynotfound");
            er.addMessages(em);
        }
        return new APIResult(er);
    }
    
    public APIResult approveTimesheet(APIRequest apiRequest){
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("timesheet");
        try {
            // Approval carries no comment. The approver who acts may be recorded as the new
            // approver inside handleTimesheetOperation.
            handleTimesheetOperation(apiRequest.entityId, "Approved", "notifyTimesheetApprovalToTechnician", null, "sdp.msp.api.v3.operation.failed", "sdp.msp.api.v3.authorization.failure");
            em.addLocalizedSuccessMessage("sdp.msp.api.v3.timesheet.approve.successmsg");
            //add user-audit
            JSONObject userAuditObject = new JSONObject();
            userAuditObject.put("module", "timesheet");
            userAuditObject.put("entityId", apiRequest.entityId);
            userAuditObject.put("action", "approve");
            UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
        }
        catch(Exception ex){
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }
    
    public APIResult recallTimesheet(APIRequest apiRequest){
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("timesheet");
        try {
            // Recall goes to the else branch of the notify choice in handleTimesheetOperation, so
            // the approver is notified.
            handleTimesheetOperation(apiRequest.entityId, "Recalled", "notifyTimesheetRecallToApprover", null, "sdp.msp.api.v3.operation.failed", "sdp.msp.api.v3.authorization.failure");
            em.addLocalizedSuccessMessage("sdp.msp.api.v3.timesheet.recall.successmsg");
            //add user-audit
            JSONObject userAuditObject = new JSONObject();
            userAuditObject.put("module", "timesheet");
            userAuditObject.put("entityId", apiRequest.entityId);
            userAuditObject.put("action", "recall");
            UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
        }
        catch(Exception ex){
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }
    
    public APIResult submitTimesheet(APIRequest apiRequest){
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("timesheet");
        try {
            // The response data is the timesheet JSON returned after submission, or null when the
            // id matched no timesheet.
            er.setData(handleSubmitTimesheet(apiRequest.entityId));
            em.addLocalizedSuccessMessage("sdp.msp.api.v3.timesheet.submit.successmsg");
            //add user-audit
            JSONObject userAuditObject = new JSONObject();
            userAuditObject.put("module", "timesheet");
            userAuditObject.put("entityId", apiRequest.entityId);
            userAuditObject.put("action", "submit");
            UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
        }
        catch(Exception ex){
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }
    
    /**
     * Runs approve, reject or recall, which all require SUBMITTED status. Permission is checked
     * before status, so an unauthorized user gets 4002 whatever the status. When no timesheet is
     * found it fails with 4007.
     */
    public void handleTimesheetOperation(Long timesheetId, String operation, String notifyType, String comment, String failureMessage, String unAuthMessage) throws Exception{

        DataObject timesheetDo = TimesheetUtil.getInstance().getTimeSheetDO(timesheetId);
        if(!timesheetDo.isEmpty()){
            Row timesheetRow = timesheetDo.getRow("Timesheet");
            Long approverId = (Long) timesheetRow.get("APPROVERID");
            Long technicianId = (Long) timesheetRow.get("TECHNICIANID");
            Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();

            if(!isAllowedToPerformOperation(operation, approverId, technicianId, loggedInUserId)){
                logger.log(Level.SEVERE, "User doesn't have permission to perform operation:"+ operation );
                throw new SDPAPIException(unAuthMessage, 4002);
            }
            Long statusId = TimesheetUtil.getInstance().getTimesheetStatus(timesheetId);
            // Any status other than SUBMITTED, for example an already approved timesheet, fails
            // with 4004 and nothing is changed.
            if(TimesheetUtil.SUBMITTED.equals(statusId)){
                Long notifyToUserId = null;
                if("Approved".equals(operation) || "Rejected".equals(operation)){
                    // When someone with the approve role acts in place of the assigned approver,
                    // the approver is first switched to that user, before the status changes.
                    if(!loggedInUserId.equals(approverId)){
                        TimesheetUtil.getInstance().updateApprover(timesheetId, loggedInUserId);
                    }
                    // Approve and reject notify the technician. Recall notifies the approver.
                    notifyToUserId = (Long) timesheetRow.get("TECHNICIANID");
                }
                else{
                    notifyToUserId = (Long) timesheetRow.get("APPROVERID");
                }
                handleTimesheetAction(timesheetId, timesheetDo, operation, notifyToUserId, notifyType, comment);
            }
            else {
                logger.log(Level.SEVERE, "Cannot perform operation"+ operation);
                throw new SDPAPIException(failureMessage, 4004);
            }
        }
        else {
            throw new SDPAPIException(4007, "id");
        }
    }
    /**
     * Submission is allowed from the UNSUBMITTED, REJECTED or RECALLED status, and only by the
     * technician. If no timesheet is found, it returns null without throwing, unlike
     * handleTimesheetOperation.
     */
    public JSONObject handleSubmitTimesheet(Long timesheetId) throws Exception{

        DataObject timesheetDo = TimesheetUtil.getInstance().getTimeSheetDO(timesheetId);
        if(!timesheetDo.isEmpty()){
            Row timesheetRow = timesheetDo.getRow("Timesheet");
            Long technicianId = (Long) timesheetRow.get("TECHNICIANID");
            Long approverId = (Long) timesheetRow.get("APPROVERID");
            Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();

            // Passing the approver id has no effect here, because "Submitted" checks only the
            // technician id.
            if(!isAllowedToPerformOperation("Submitted", approverId, technicianId, loggedInUserId)){
                logger.log(Level.SEVERE, "User doesn't have permission to submit this timesheet" );
                throw new SDPAPIException("sdp.msp.api.v3.authorization.failure", 4002);
            }
            Long statusId = TimesheetUtil.getInstance().getTimesheetStatus(timesheetId);
            if(TimesheetUtil.UNSUBMITTED.equals(statusId) || TimesheetUtil.REJECTED.equals(statusId) || TimesheetUtil.RECALLED.equals(statusId)){
                Long notifyToUserId = (Long) timesheetRow.get("APPROVERID");
                // The submit comment is always null, and the approver recorded on the row is
                // notified.
                handleTimesheetAction(timesheetId, timesheetDo, "Submitted", notifyToUserId, "notifyTimesheetSubmitToApprover", null);

                // After the status update, the timesheet is read back through the list API. It is
                // filtered as id eq timesheetId and asks for the approver field too, so the
                // returned JSON includes it.
                JSONObject searchRule = new JSONObject();
                searchRule.put("field", "id");
                searchRule.put("values", timesheetId);
                searchRule.put("condition", "eq");

                JSONArray fieldsReq = new JSONArray();
                fieldsReq.put("approver");

                JSONObject list_info = new JSONObject();
                list_info.put("search_criteria", searchRule);
                list_info.put("fields_required", fieldsReq);

                APIRequest newRequest = SDPAPIUtil.invokeListAPICall("timesheet", list_info, null, null, true, true);
                JSONObject[] result = (newRequest.er.getData() != null) ? (JSONObject[]) newRequest.er.getData() : new JSONObject[] {};
                // Only the first match is returned, since the id filter selects a single
                // timesheet.
                return result[0];
            }
            else {
                // Submitting an already SUBMITTED or APPROVED timesheet ends here with 4004.
                logger.log(Level.SEVERE, "Cannot submit timesheet. It might already Submitted or Approved");
                throw new SDPAPIException("sdp.msp.api.v3.operation.failed", 4004);
            }
        }
        return null;
    }
    /**
     * The response data is the recalculated timesheet JSON, or null when the id matched no
     * timesheet.
     */
    public APIResult refreshTimesheet(APIRequest apiRequest){
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("timesheet");
        try {
            er.setData(handleRefreshTimesheet(apiRequest.entityId));
            em.addLocalizedSuccessMessage("sdp.msp.api.v3.timesheet.refresh.successmsg");
            //add user-audit
            JSONObject userAuditObject = new JSONObject();
            userAuditObject.put("module", "timesheet");
            userAuditObject.put("entityId", apiRequest.entityId);
            userAuditObject.put("action", "refresh");
            UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
        }
        catch(Exception ex){
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    /**
     * The status is taken from the loaded row's STATUSID, not from getTimesheetStatus as in the
     * other handlers.
     */
    public JSONObject handleRefreshTimesheet(Long timesheetId) throws Exception{

        DataObject timesheetDo = TimesheetUtil.getInstance().getTimeSheetDO(timesheetId);
        if(!timesheetDo.isEmpty()){
            Row timesheetRow = timesheetDo.getRow("Timesheet");
            Long technicianId = (Long) timesheetRow.get("TECHNICIANID");
            Long statusId = (Long) timesheetRow.get("STATUSID");
            Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
            // Refresh needs all three conditions: the caller is the technician, the status is
            // RECALLED or REJECTED, and the add_worklog_after_timesheet_approval config value is
            // exactly "true". If any one fails, the result is 4002. For example, a technician
            // refreshing a SUBMITTED timesheet is refused.
            if(!loggedInUserId.equals(technicianId) || 
                    (!TimesheetUtil.RECALLED.equals(statusId) && !TimesheetUtil.REJECTED.equals(statusId))
                    || !"true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("add_worklog_after_timesheet_approval")))
            {
                logger.log(Level.SEVERE, "User doesn't have provision to refresh this timesheet" );
                throw new SDPAPIException("sdp.msp.api.v3.authorization.failure", 4002);
            }
            // The recalculation runs before the read-back, so the returned JSON reflects it. The
            // status is not changed and no one is notified.
            TimesheetUtil.getInstance().recalculateTimesheet(timesheetId);
            JSONObject searchRule = new JSONObject();
            searchRule.put("field", "id");
            searchRule.put("values", timesheetId);
            searchRule.put("condition", "eq");

            // No fields_required is sent, so only the list call's default fields are returned.
            JSONObject list_info = new JSONObject();
            list_info.put("search_criteria", searchRule);

            APIRequest newRequest = SDPAPIUtil.invokeListAPICall("timesheet", list_info, null, null, true, true);
            JSONObject[] result = (newRequest.er.getData() != null) ? (JSONObject[]) newRequest.er.getData() : new JSONObject[] {};
            return result[0];

        }
        return null;
    }
    /**
     * The status is updated before the notification is sent, so an exception from the update means
     * no notification is sent.
     */
    public void handleTimesheetAction(Long timesheetId, DataObject timesheeetDo, String action, Long notifyToUser, String notifyType, String comment) throws Exception{
        TimesheetUtil.getInstance().updateTimeSheetStatus(timesheeetDo, action, comment);
        TimesheetUtil.getInstance().notifyUser(timesheetId, notifyToUser, notifyType);
    }
}
