/*
 * Serves the timesheet settings over the v2 API. An "update" stores the posted configuration and a
 * "GET_ALL" returns the current one, and each answer goes into the form with a success or
 * authorization-error status. performOperation does any work only when the deployment is MSP/SCP
 * and timesheets are enabled, and each successful operation also writes a user audit entry for the
 * timesheet_settings module. The field type map, the mandatory field list and the allowed values
 * describe the accepted input, where the part of each type name after "AllowedValues_" matches a
 * key that getAllowedValues handles.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.timesheet;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimesheetConfigExecutor extends SDPAPIV2ModuleExecutor {

    private static final Logger LOGGER = Logger.getLogger(TimesheetConfigExecutor.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    public TimesheetConfigExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    /**
     * Results and errors are reported only through apiForm as output and status entries, so the
     * return value is always null.
     */
    public Object performOperation() throws SDPAPIException, Exception {

        if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED) {

            // The first entity's input is wrapped here before the operation is inspected, so this
            // runs for both update and GET_ALL.
            SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
            List paramsList = new LinkedList();
            // The localized configurations label is the single parameter substituted into both
            // success messages below.
            SDResourceBundle bnd = new SDResourceBundle(apiForm.getTechnicianID());
            paramsList.add(bnd.getString("sdp.msp.timesheet.configurations"));
            JSONObject configurationsJson = new JSONObject();
            JSONObject userAuditObject = new JSONObject();
            userAuditObject.put("module", "timesheet_settings");

            // Only "update" and "GET_ALL" are handled, matched exactly, and any other operation
            // name falls through with nothing added to the form.
            if ("update".equals(apiForm.getOperationName())) {
                // Writing settings requires the SD admin role, while reading them below needs only
                // the technician role.
                if (HdServiceDeskUtil.getInstance().isSDAdmin()) {

                    JSONArray inputData = apiForm.getEntityInputArray();

                    // The whole entity input array is passed on, and the object this call returns
                    // is what the caller receives as output.
                    configurationsJson = TimesheetUtil.getInstance().updateTimesheetConfigs(inputData);
                    apiForm.addOutput(apiForm.getEntity(), configurationsJson);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
                    userAuditObject.put("action", EntityOperation.UPDATE);
                    // The audit entry is written last, so if updateTimesheetConfigs throws,
                    // neither the status nor the audit entry is recorded.
                    UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
                } else {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                }
            } else if ("GET_ALL".equals(apiForm.getOperationName())) {
                if (HdServiceDeskUtil.getInstance().isTechnician()) {

                    // GET_ALL returns a single settings object rather than a list, so list paging
                    // info is switched off.
                    apiForm.setListInfoRequired(false);

                    configurationsJson = TimesheetUtil.getInstance().getTimesheetConfiguration();
                    apiForm.addOutput(apiForm.getEntity(), configurationsJson);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));
                    userAuditObject.put("action", EntityOperation.GET);
                    UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
                } else {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                }
            }
        } else {
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
        }
        return null;

    }

    /**
     * Maps each input attribute to a type name, and exclude_technicians is the only array-typed
     * field.
     */
    @Override
    public Map getFieldTypeMap() throws Exception {
        Map attributeToType = new HashMap();
        attributeToType.put("is_enabled", "AllowedValues_IsEnabled");
        attributeToType.put("add_worklog_after_timesheet_approval", "AllowedValues_Add_Worklog_After_Timesheet_Approval");
        attributeToType.put("total_hours_per_period", "String");
        attributeToType.put("period", "AllowedValues_Period");
        attributeToType.put("total_hours_per_day", "String");
        attributeToType.put("exclude_technicians", "String_Array");
        attributeToType.put("multiday_worklog_addition", "AllowedValues_Multiday_Worklog_Addition");
        attributeToType.put("start_of_period", "AllowedValues_Start_Of_Period");
        attributeToType.put("timezone", "AllowedValues_timezone");
        return attributeToType;
    }

    /**
     * An update must carry all nine attributes from the type map, and every other operation gets
     * an empty list.
     */
    public List getMandatoryInputFields() throws Exception {
        List mandatoryFields = new ArrayList();
        if ("update".equals(apiForm.getOperationName())) {
            mandatoryFields.add("is_enabled");
            mandatoryFields.add("add_worklog_after_timesheet_approval");
            mandatoryFields.add("total_hours_per_period");
            mandatoryFields.add("period");
            mandatoryFields.add("total_hours_per_day");
            mandatoryFields.add("exclude_technicians");
            mandatoryFields.add("multiday_worklog_addition");
            mandatoryFields.add("start_of_period");
            mandatoryFields.add("timezone");
        }
        return mandatoryFields;
    }

    public String[] getDefaultFields() throws Exception {
        return new String[0];
    }

    /**
     * The attribute is the suffix of an AllowedValues_ type name, for example
     * "AllowedValues_Start_Of_Period" gives "Start_Of_Period" and its seven weekday names.
     * Matching is case-sensitive, and any other key returns an empty array.
     */
    public JSONArray getAllowedValues(String attribute) throws Exception {
        JSONArray allowedValues = new JSONArray();
        // boolean-style attributes accept only "true" / "false"
        if (attribute.equals("Multiday_Worklog_Addition") || attribute.equals("Add_Worklog_After_Timesheet_Approval") || attribute.equals("IsEnabled") || attribute.equals("timezone")) {
            allowedValues.put("true");
            allowedValues.put("false");
        } else if (attribute.equals("Period")) {
            // The period values are matched as these exact strings, including the space in "2
            // Weeks".
            allowedValues.put("Daily");
            allowedValues.put("Week");
            allowedValues.put("2 Weeks");
        } else if (attribute.equals("Start_Of_Period")) {
            allowedValues.put("Sunday");
            allowedValues.put("Monday");
            allowedValues.put("Tuesday");
            allowedValues.put("Wednesday");
            allowedValues.put("Thursday");
            allowedValues.put("Friday");
            allowedValues.put("Saturday");
        }
        return allowedValues;
    }
}
