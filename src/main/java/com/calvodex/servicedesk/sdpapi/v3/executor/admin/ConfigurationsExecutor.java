/*
 * Answers GET_ALL requests for configuration settings with one JSON object, and any other
 * operation gets an invalid-operation error. The module is read from search_fields, first in the
 * raw input and then in the form's list info, and defaults to "request". For
 * "request_template_udf" only the UDF configuration is returned. Otherwise the object gets the
 * request configuration when the user has a qualifying role, plus approval, chat, security, FAFR,
 * purchase-comment and change-access flags. isValidationNeeded turns validation off for GET_ALL.
 */
package com.calvodex.servicedesk.sdpapi.v3.executor.admin;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v3.util.admin.ConfigurationsUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.MobileAppConfigUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationsExecutor extends SDPAPIV2ModuleExecutor {

    private static MessageUtil messageUtil = null;

    public static final String REQUEST = "request";
    public static final String MODULE = "module";

    private static Logger logger = Logger.getLogger(ConfigurationsExecutor.class.getName());

    public ConfigurationsExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    public Object performOperation() throws SDPAPIException, Exception {
        String operationName = apiForm.getOperationName();
        // The shared static messageUtil is assigned on every call, before any status message is
        // built.
        messageUtil = MessageUtil.getInstance();
        apiForm.setListInfoRequired(false);
        JSONObject inputJson = apiForm.getAPIInputData();
        Iterator configIterator = null;
        Long userId = apiForm.getTechnicianID();
        String userType = ServiceDeskUtil.getInstance().getUserType(userId);
        if ("GET_ALL".equalsIgnoreCase(operationName)) {

            // The form's input is replaced with a default list-info version, but the lookup below
            // still reads inputJson, the object fetched before this call.
            apiForm.setAPIInputData(WorkOrderAPIUtil.getInstance().defaultListInfo(inputJson));
            String module = REQUEST;
            JSONObject configurationsJson = new JSONObject();

            // When fields_required is absent, optJSONArray gives null, and that null is passed on
            // to getRequestConfigJson.
            JSONArray fieldsRequired = inputJson.optJSONArray("fields_required");

            //get module from search field in the input
            if (inputJson.has("list_info")) {
                JSONObject listInfo = inputJson.getJSONObject("list_info");
                if (listInfo.has("search_fields")) {
                    JSONObject searchFields = listInfo.getJSONObject("search_fields");
                    if (searchFields.has(MODULE)) {
                        module = searchFields.get(MODULE).toString();
                    }
                }
            }

            // The form's list info is checked after the raw input, so a module found here
            // overrides the one found above.
            JSONObject listInfo = apiForm.getListInfoJson();

            if (!JSONObject.NULL.equals(listInfo) && listInfo.has("search_fields")) {
                JSONObject searchFields = listInfo.getJSONObject("search_fields");
                if (searchFields.has(MODULE)) {
                    module = searchFields.get(MODULE).toString();
                }
            }

            // Request configuration is added only for module "request", in any case, when the user
            // has one of three roles. Otherwise the object starts empty, so module "problem" would
            // get only the general flags added below.
            if (REQUEST.equalsIgnoreCase(module)
                    && (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")
                    || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")
                    || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestMaintenances"))) {
                configurationsJson = ConfigurationsUtil.getInstance().getRequestConfigJson(fieldsRequired);
            }

            // The UDF module returns early with only its own configuration, skipping the chat,
            // security and approval flags.
            if ("request_template_udf".equalsIgnoreCase(module)) {
                configurationsJson = ConfigurationsUtil.getInstance().getRequestUDFConfig();
                apiForm.addOutput(apiForm.getEntity(), configurationsJson);
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched"));
                return null;
            }
            // Config values come back as strings, and Boolean.valueOf turns anything but "true"
            // (ignoring case), including null, into false.
            configurationsJson.put("enable_resolve_for_clarification_reply", Boolean.valueOf(ApprovalConfigUtil.getInstance().getApprovalConfigValue("Enable_Resolved", "Approval_Clarification")));
            JSONObject chatObj = ChatUtil.getInstance().getChatConfigJsonForMobileApp(userId, userType);
            configurationsJson.put("chat", chatObj);
            configurationsJson.put("security_props", MobileAppConfigUtil.getSecurityPropsForMobileApp());
            // The FAFR flag is always added outside MSP/SCP, but within MSP/SCP only when the
            // mobile FAFR feature is on, and otherwise the key is absent.
            if (!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_FAFR_API_FOR_MOBILE_ENABLED) {
                configurationsJson.put("ffr_mobile_enabled", Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("ISFAFRENABLED", "FAFR")));
            }

            configurationsJson.put("mandate_purchase_approval_comment", Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("MandatePurchaseApprovalComments", "ApprovalAction")));
            // is_change_module_accessible is always present and is false whenever the change
            // module is disabled.
            if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                configurationsJson.put("is_change_module_accessible", AccessTheChange.getInstance().toAccessChangeModule());
            } else {
                configurationsJson.put("is_change_module_accessible", false);
            }

            apiForm.addOutput(apiForm.getEntity(), configurationsJson);
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched"));
        } else {
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.errormessage.invalid.operation"));
        }
        return null;

    }

    public String[] getDefaultFields() throws Exception {
        return new String[0];
    }

    /**
     * Validation is skipped only for the exact name "GET_ALL", while performOperation accepts that
     * name in any case.
     */
    public Boolean isValidationNeeded() throws Exception {
        if ("GET_ALL".equals(apiForm.getOperationName())) {
            return false;
        } else {
            return true;
        }
    }

}
