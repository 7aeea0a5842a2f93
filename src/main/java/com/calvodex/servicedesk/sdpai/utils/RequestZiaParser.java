/*
 * Adapts the generic ZiaParser to the request module. It builds the vocabulary and the known
 * name-to-id values the parser is trained on, then turns parsed mail commands into a WorkOrder
 * bean that is added or edited through the request APIs. It also runs follow-up actions on the
 * request, such as notes, tasks, worklogs, reminders, resolution, share, pickup, close and cancel.
 * editEntityForMail and performAction read the request id that authorizeAndSetEntityId writes into
 * the email commands and the parser bean. The supported actions and supported fields are kept in
 * CacheUtil and reused across calls. getExplanation renders the predicted, unapplied and performed
 * commands as an HTML-encoded summary.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.ReminderAPIUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.mail.bean.MailThreadedReason;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.RequestMailHandler;
import com.calvodex.servicedesk.mailutils.RequestMailUtil;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestZiaParser extends ZiaParser {

    /**
     * Maps each internal field, entity or sub-entity name to the lowercase phrases that can refer
     * to it in a mail, for example "technician" to "technician", "sysadmin" and "owner". It is
     * filled only in the static block and read only through the copy made in
     * getkeysJsonForRequest, so per-call UDF additions never reach this shared object.
     */
    private static final JSONObject KEYS = new JSONObject();
    /**
     * Maps each operation name to the verb forms that signal it; "pickup" is matched only by the
     * two-word phrases. Like KEYS, it is read only through the copy returned by
     * getOperationsForRequest.
     */
    private static final JSONObject OPERATIONS = new JSONObject();
    /**
     * Lists the system request fields that supportedFields and constructModuleDataJson consider. A
     * field is used only when the request metainfo actually contains it. Sub-entities such as
     * notes, task, worklog and reminder are absent here because they are handled as actions, not
     * properties.
     */
    private static final String[] DEFAULT_FIELDS = new String[]{"subject","description","priority","urgency","mode","level","impact","status","category","subcategory","item","requester","department","technician","editor","group","site","template","request_type","assets","service_category"};
    private static final RequestZiaParser REQUEST_ZIA_PARSER = new RequestZiaParser();
    private static Logger logger = Logger.getLogger(RequestZiaParser.class.getName());

    static {
        // "request" collects the nouns that name the module itself; modifyZiaCommands turns a
        // parsed "request" property into the subject.
        KEYS.put("request", new JSONArray().put("request").put("ticket").put("issue").put("incident").put("bug"));
        KEYS.put("subject", new JSONArray().put("subject"));
        KEYS.put("description", new JSONArray().put("description").put("request description"));
        KEYS.put("priority", new JSONArray().put("priority"));
        KEYS.put("urgency", new JSONArray().put("urgency"));
        KEYS.put("mode", new JSONArray().put("mode"));
        KEYS.put("level", new JSONArray().put("level").put("request level"));
        KEYS.put("impact", new JSONArray().put("impact"));
        KEYS.put("status", new JSONArray().put("status").put("request status").put("incident status"));
        KEYS.put("category", new JSONArray().put("category"));
        KEYS.put("subcategory", new JSONArray().put("subcategory").put("sub-category"));
        KEYS.put("item", new JSONArray().put("item").put("request item"));
        KEYS.put("requester", new JSONArray().put("requester").put("user"));
        KEYS.put("technician", new JSONArray().put("technician").put("sysadmin").put("owner"));
        KEYS.put("editor", new JSONArray().put("editor"));
        KEYS.put("group", new JSONArray().put("group").put("support group"));
        KEYS.put("site", new JSONArray().put("site"));
        KEYS.put("department", new JSONArray().put("department"));
        KEYS.put("template", new JSONArray().put("template").put("incident template").put("service catalog"));
        KEYS.put("request_type", new JSONArray().put("request type").put("incident type"));
        KEYS.put("assets", new JSONArray().put("asset"));
        KEYS.put("service_category", new JSONArray().put("service category"));
        // The last five keys are sub-entities or actions rather than request fields; performAction
        // handles them under the same names.
        KEYS.put("notes", new JSONArray().put("note").put("memo").put("info"));
        KEYS.put("task", new JSONArray().put("task").put("task item"));
        KEYS.put("worklog", new JSONArray().put("work log").put("work activity"));
        KEYS.put("reminder", new JSONArray().put("reminder").put("remind"));
        KEYS.put("resolution", new JSONArray().put("resolution").put("solution"));
        OPERATIONS.put("add", new JSONArray().put("add").put("create").put("added").put("adding").put("creating").put("created").put("raise").put("include").put("new"));
        OPERATIONS.put("edit", new JSONArray().put("edit").put("update").put("updated").put("edited").put("modify").put("change"));
        OPERATIONS.put("assign", new JSONArray().put("assign").put("move").put("set").put("apply"));
        OPERATIONS.put("mention", new JSONArray().put("mention"));
        OPERATIONS.put("share", new JSONArray().put("share"));
        OPERATIONS.put("pickup", new JSONArray().put("picked up").put("pick up"));
        OPERATIONS.put("cancel", new JSONArray().put("cancel"));
        OPERATIONS.put("close", new JSONArray().put("close").put("closing").put("closed"));
    }

    /**
     * Private so that getInstance is the only way to obtain the parser.
     */
    private RequestZiaParser() {}

    public static RequestZiaParser getInstance() {
        return REQUEST_ZIA_PARSER;
    }

    @Override
    protected String getModule() {
        return "request";
    }

    @Override
    public Map<String,Map<String,Object>> supportedActions() {

        // The entry is cached for the current helpdesk, and it is tied to
        // ZIA_PARSER_ACTION. It is only stored when rows exist, so an empty result is rebuilt on
        // every call.
        Map<String,Map<String,Object>> actionsMap = (HashMap<String,Map<String,Object>>) CacheUtil.getFromCache("REQUEST_PARSER_ACTIONS");
        if(actionsMap == null) {
            actionsMap = new LinkedHashMap<>();
            // The rows are filtered by this id, so each configured parser sees only its own
            // actions.
            Long parserId = EmailCommandConfig.getEmailCommandConfig().getZiaParserId();
            try {
                DataObject actionDO = DataAccessUtil.getInstance().get("ZIA_PARSER_ACTION", new Criteria(Column.getColumn("ZIA_PARSER_ACTION", "PARSERID"), parserId, QueryConstants.EQUAL));
                if(!actionDO.isEmpty()) {
                    Iterator<Row> actionIterator = actionDO.getRows("ZIA_PARSER_ACTION");
                    // Sorting happens through the TreeMap key. Rows with ORDERINGID 3 for "close"
                    // and 1 for "notes" come out as notes then close. Two rows sharing an
                    // ORDERINGID overwrite each other, so only the later one survives.
                    Map<Long,Map<String, Object>> sortedActionMap = new TreeMap<>();
                    while(actionIterator.hasNext()) {
                        Row actionRow = actionIterator.next();
                        Long actionId = actionRow.getLong("ID");
                        String internalName = actionRow.getString("ACTIONNAME");
                        String displayKey = actionRow.getString("ACTIONKEY");
                        String notificationKey = actionRow.getString("ACTION_NOTIFICATION_KEY");
                        Boolean allowMoreThanOnce = actionRow.getBoolean("ALLOWS_MORE_THAN_ONE");
                        Long orderingId = actionRow.getLong("ORDERINGID");

                        Map<String, Object> actionMap = new HashMap<>();
                        actionMap.put("ACTION_ID", actionId);
                        actionMap.put("ACTION_NAME", internalName);
                        actionMap.put("ACTION_DISPLAY_KEY", displayKey);
                        actionMap.put("ACTION_FEEDBACK_KEY", notificationKey);
                        actionMap.put("ACTION_MULTIPLE_SUPPORTED", allowMoreThanOnce);
                        sortedActionMap.put(orderingId,actionMap);
                    }
                    // Copying into the LinkedHashMap keeps the ORDERINGID order while switching
                    // the key to the action name. A duplicate ACTIONNAME keeps its first position
                    // but takes the later details.
                    for(Map.Entry<Long,Map<String, Object>> entry : sortedActionMap.entrySet()){
                        actionsMap.put(((String) entry.getValue().get("ACTION_NAME")),entry.getValue());
                    }
                    // The ZIA_PARSER_ACTION table is passed as the cache dependency, tying this
                    // entry to changes in that table.
                    CacheUtil.addToCache("REQUEST_PARSER_ACTIONS",actionsMap, Arrays.asList("ZIA_PARSER_ACTION"));
                }
            } catch (Exception ex) { logger.log(Level.INFO, "Failure in constructing the supported Actions map",ex); }
        }
        return actionsMap;
    }
    
    @Override
    public HashMap<String,String> supportedFields(boolean getFromCache) {
        HashMap<String,String> fields = null;
        // The key is scoped by module and helpdesk, for example SUPPORTED_FIELDS-REQUEST-<helpdesk
        // id>, so helpdesks never share an entry.
        String cacheKey = "SUPPORTED_FIELDS-"+getModule().toUpperCase()+"-"+MDHThreadLocal.getHelpdesk();
        if(getFromCache) {
            fields = (HashMap<String,String>) CacheUtil.getFromCache(cacheKey);
        }
        if(fields == null) {
            fields = new HashMap<>();
            JSONObject fieldsJson = getFieldsFromMetaInfo();
            // Empty metainfo means the metainfo API call failed (see getFieldsFromMetaInfo). In
            // that case the empty map is still cached below.
            if(!fieldsJson.isEmpty()) {
                for(String defaultField : DEFAULT_FIELDS) {
                    if(fieldsJson.has(defaultField)) {
                        JSONObject fieldJson = fieldsJson.optJSONObject(defaultField);
                        fields.put(defaultField,fieldJson.optString("display_key"));
                    }

                }
                // UDFs are added after the defaults, so a UDF key equal to a default field name
                // would replace the default display key.
                fields.putAll(getUdfFields(fieldsJson));
            }
            try {
                // An empty dependency list is passed, so unlike the actions map this entry is not
                // tied to a table.
                CacheUtil.addToCache(cacheKey, fields, new ArrayList());
            } catch (Exception ex) { ex.printStackTrace(); }
        }
        return fields;
    }

    @Override
    public Map<String, Object> getActionMapDetailsFromString(String actionInternalName) {
        // Returns null when the name is not a configured action for this parser.
        return supportedActions().get(actionInternalName);
    }

    /**
     * Declares task, notes, reminder and worklog as the sub-entities that can follow a request in
     * a sentence; it is stored under "subentity" in the module JSON.
     */
    private JSONObject getSubEntityForRequest() {
        JSONObject subentityJson = new JSONObject();
        JSONArray subentities = new JSONArray();
        subentities.put("task").put("notes").put("reminder").put("worklog");
        subentityJson.put("request", subentities);
        return subentityJson;
    }

    /**
     * Starts from a fresh copy of KEYS and adds every accepted UDF with its display key as its
     * only phrase. A UDF display key "Cost Center" therefore becomes a single-phrase key. A null
     * metainfoJson makes getUdfFields fetch the metainfo again.
     */
    private JSONObject getkeysJsonForRequest(JSONObject metainfoJson, JSONObject fieldsJson) {
        HashMap<String,String> udfFields = getUdfFields(metainfoJson);
        JSONObject keysJson = new JSONObject(KEYS.toMap());
        udfFields.forEach((key,displayValue) -> keysJson.put(key, new JSONArray().put(displayValue)));
        return keysJson;
    }

    /**
     * Returns a copy so that callers can change the result without touching the shared OPERATIONS
     * table.
     */
    private JSONObject getOperationsForRequest() {
        return new JSONObject(OPERATIONS.toMap());
    }
    
    /**
     * Calls the internal GET API for the request entity with the "metainfo" convenience operation
     * and returns its metainfo.fields object. On a failed call the response is logged and an empty
     * object is returned, which every caller here treats as "no fields".
     */
    public JSONObject getFieldsFromMetaInfo() {
        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"),null).setConvenienceOperation("metainfo")).buildAndInvoke();
        if(internalAPICallResult.isAPICallSuccessfull()) {
            APIResult apiResult = internalAPICallResult.getApiResult();
            return apiResult.getResultJSON(EntityOperation.GET).optJSONObject("metainfo").optJSONObject("fields");
        } 
        logger.log(Level.SEVERE, "Failed to get supported fields ::{0}", internalAPICallResult.getApiResult().getResultJSON(EntityOperation.GET));
        return new JSONObject();
    }
    
    /**
     * Returns UDF key to display key for the request UDFs, fetching the metainfo when the argument
     * is null. Picklist and radio UDFs that are not reference fields are kept only if their table
     * is in the list-view allowed tables. Every other UDF type is always kept.
     */
    private HashMap<String,String> getUdfFields(JSONObject metainfoJson) {
        HashMap<String,String> udfFieldsMap = new HashMap<>();
        if (metainfoJson == null) {
            metainfoJson = getFieldsFromMetaInfo();
        }
        if(!metainfoJson.isEmpty()) {
            JSONObject udfFieldsJson =  metainfoJson.has("udf_fields") ? metainfoJson.optJSONObject("udf_fields") : null;
            if(udfFieldsJson != null) {
                udfFieldsJson = udfFieldsJson.optJSONObject("fields");
                if(udfFieldsJson != null && !udfFieldsJson.isEmpty()) {
                    ArrayList<String> allowedUDFTables = new ArrayList<>();
                    try {
                        // If this lookup throws, allowedUDFTables stays empty and every
                        // non-reference picklist or radio UDF is then skipped.
                        allowedUDFTables = RequestUDFUtil.getInstance().getTablesallowedForListView();
                    } catch (Exception ex) { logger.log(Level.SEVERE, "Failed to get allowedTables for UDF fields", ex); }
                    Iterator<String> udfKeys = udfFieldsJson.keys();
                    while(udfKeys.hasNext()) {
                        String key = udfKeys.next();
                        JSONObject udfFieldJson = udfFieldsJson.getJSONObject(key);
                        String displayType = udfFieldJson.optString("display_type");
                        // getFieldDetails comes from ZiaParser. The keys read from its map in this
                        // class are "field", "isRefer", "isUDF" and "fieldType", with defaults of
                        // false where a flag is missing.
                        Map<String,Object> fieldDetailsMap = getFieldDetails(key);
                        Field udfFieldObj = (Field)fieldDetailsMap.get("field");
                        boolean isReferField = (Boolean)fieldDetailsMap.getOrDefault("isRefer",false);
                        // Reference UDFs are excluded before the display-type test, so they pass
                        // through regardless of their table.
                        boolean isPickList = (!isReferField && (CustomModuleConstants.CustomFieldType.PICK_LIST.getFieldName().equals(displayType) || CustomModuleConstants.CustomFieldType.RADIO.getFieldName().equals(displayType)));
                        if(isPickList && !allowedUDFTables.contains(udfFieldObj.getTableName())) {
                            continue;
                        }
                        udfFieldsMap.put(key, udfFieldJson.getString("display_key"));
                    }
                }
            }
        }
        return udfFieldsMap;
    }

    /**
     * Returns only the UDFs that look up another entity, meaning lookup_entity is set and is not a
     * descendant of "option". A UDF whose lookup_entity is "option" or one of its descendants, or
     * which has no lookup_entity, is left out.
     */
    private Map<String,String> getUdfReferFields(JSONObject metainfoJson){
        HashMap<String,String> udfFieldsMap = new HashMap<>();
        if (metainfoJson == null) {
            metainfoJson = getFieldsFromMetaInfo();
        }
        if(!metainfoJson.isEmpty()) {
            JSONObject udfFieldsJson =  metainfoJson.has("udf_fields") ? metainfoJson.optJSONObject("udf_fields") : null;
            if(udfFieldsJson != null) {
                udfFieldsJson = udfFieldsJson.optJSONObject("fields");
                if(udfFieldsJson != null && !udfFieldsJson.isEmpty()) {
                    Iterator<String> udfKeys = udfFieldsJson.keys();
                    while(udfKeys.hasNext()) {
                        String key = udfKeys.next();
                        JSONObject udfJson =  udfFieldsJson.optJSONObject(key);
                        String lookupEntity  = udfJson.optString("lookup_entity");
                        boolean isReferField = false;
                        if(!lookupEntity.isEmpty()) {
                            isReferField = !Entity.getByName(lookupEntity).isDescendantOf(Entity.getByName("option"));
                        }
                        if(isReferField){
                            udfFieldsMap.put(key, udfJson.getString("display_key"));
                        }
                    }
                }
            }
        }
        return udfFieldsMap;
    }
    
    @Override
    public String getPredictedJsonAsString(ParserBean bean) {

        StringBuilder sb = new StringBuilder();
        if(bean == null) {return "";}
        JSONObject predictedJson = bean.getPredictedJson();
        try {
            // optLong returns 0 when "entity" is absent, which the heading test below treats as no
            // existing request.
            Long requestId = predictedJson.optLong("entity");
            JSONObject propertiesJson  = predictedJson.optJSONObject("properties");
            JSONArray actionsJson = predictedJson.optJSONArray("operations");
            boolean isEmptyCommands = (propertiesJson == null || propertiesJson.isEmpty()) && (actionsJson == null || actionsJson.isEmpty());
            if(isEmptyCommands) {
                sb.append(SDResourceBundle.getI18nMsg("zia.parser.result.empty"));
            } else {
                // The request-id heading needs both a non-zero id and an explicit false create
                // flag. Any other case, including id 0, falls back to the generic heading.
                if (requestId != 0 && Boolean.FALSE.equals(bean.isEntityCreateOperation())){
                    sb.append(SDResourceBundle.getI18nMsg("zia.parser.result.requestid", new String[]{requestId.toString()}));
                } else {
                    sb.append(SDResourceBundle.getI18nMsg("sdp.admin.srequest.executesrequest.tooltip"));
                }
                sb.append("\n\n").append(getExplanation(propertiesJson, actionsJson));
            }
        } catch (Exception ex) { logger.log(Level.SEVERE, "Exception in getPredictedJsonAsString", ex); }
        return sb.toString();
    }

    @Override
    public String getUnappliedJsonAsString(JSONObject predictedJson) {
        StringBuilder sb = new StringBuilder();
        try {
            JSONObject propertiesJson = predictedJson.optJSONObject("failure_properties");
            JSONArray actionsArray = predictedJson.optJSONArray("failure_operations");
            if((propertiesJson == null || propertiesJson.isEmpty()) && (actionsArray == null || actionsArray.isEmpty())) {return "";}
            sb.append(getExplanation(propertiesJson, actionsArray));
        } catch (Exception ex) { logger.log(Level.SEVERE, "Exception in getting unapplied json as string", ex); }
        return sb.toString();
    }

    @Override
    public String getPerformedJsonAsString(ParserBean parserBean) {

        StringBuilder sb = new StringBuilder();
        if(parserBean == null) {return "";}
        try {
            JSONObject propertiesJson = new JSONObject();
            JSONArray actionsArray = new JSONArray();

            if(!parserBean.propsMap.isEmpty()){
                parserBean.propsMap.forEach(propertiesJson::put);
            }
            if(!parserBean.actionsMap.isEmpty()) {
                parserBean.actionsMap.forEach((action, array) -> {
                    for (Object actionValue : array) {
                        actionsArray.put(new JSONObject().put(action, actionValue));
                    }
                });
            }

            // Nothing applied means no message at all, not a heading without content.
            if(propertiesJson.isEmpty() && actionsArray.isEmpty()) {return "";}
            if(parserBean.isEntityCreateOperation()) {
                sb.append(SDResourceBundle.getI18nMsg("zia.parser.result.requestid.create", new String[]{parserBean.entityId.toString()}));
            } else {
                sb.append(SDResourceBundle.getI18nMsg("zia.parser.result.requestid", new String[]{parserBean.entityId.toString()}));
            }
            sb.append("\n\n").append(getExplanation(propertiesJson, actionsArray));
        } catch (Exception ex) { logger.log(Level.SEVERE, "Exception in getting unapplied json as string", ex); }
        return sb.toString();
    }

    /**
     * Produces an HTML fragment with a bold "properties" section listing "label - value" lines,
     * then a bold "action" section with one line per action from explainAction. Labels, values and
     * action texts pass through the XSS encoder. Each property and action has its own try, so one
     * bad entry is logged and skipped without losing the rest. The final trim removes the leading
     * blank lines.
     */
    private String getExplanation(JSONObject propertiesJson, JSONArray actionsArray) {

        XSSEncoder encoder = XSSEncoder.getInstance();
        StringBuilder sb = new StringBuilder();
        try {
            if (propertiesJson != null && !propertiesJson.isEmpty()) {
                sb.append("\n\n").append("<strong>").append(SDResourceBundle.getI18nMsg("change.stage.additionalfields.properties")).append("</strong>").append(" \n");
                // The cached field map is used here, so newly added UDFs appear with their labels
                // only after the cache is rebuilt.
                HashMap<String, String> fields = supportedFields(true);
                propertiesJson.keySet().stream().forEach( property -> {
                    try {
                        Map<String, Object> fieldDetailsMap = getFieldDetails(property);
                        boolean isUDF = (Boolean) fieldDetailsMap.getOrDefault("isUDF", false);
                        CustomModuleConstants.CustomFieldType fieldType = (CustomModuleConstants.CustomFieldType) fieldDetailsMap.get("fieldType");
                        // System field labels are resource keys and are localized. UDF labels are
                        // already display text and are used as they are. A property missing from
                        // the field map gives a null label.
                        String prop = isUDF ? fields.get(property) : SDResourceBundle.getI18nMsg(fields.get(property));
                        String value = "";
                        // Because && binds tighter than ||, "assets" takes this branch even though
                        // it is not a UDF. Array values are joined with " , ", so ["Laptop",
                        // "Monitor"] shows as "Laptop , Monitor". toArray(new String[0]) needs
                        // every element to be a String.
                        if (isUDF && ((fieldType == CustomModuleConstants.CustomFieldType.MULTI_SELECT) || (fieldType == CustomModuleConstants.CustomFieldType.CHECK_BOX)) || "assets".equals(property)) {
                            JSONObject propertyJson = propertiesJson.optJSONObject(property);
                            if(propertyJson.has("value") && propertyJson.opt("value") instanceof JSONArray) {
                                JSONArray valueArr = propertyJson.optJSONArray("value");
                                value = String.join(" , ", valueArr.toList().toArray(new String[0]));
                            }
                        } else if(isUDF && ((fieldType == CustomModuleConstants.CustomFieldType.DATE) || (fieldType == CustomModuleConstants.CustomFieldType.DATE_TIME))) {
                            value = propertiesJson.optJSONObject(property).optString("value");
                            try{
                                SimpleDateFormat sdf = new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
                                value = sdf.format(Long.valueOf(Long.parseLong(value)));
                            }
                            catch(Exception ex){
                                logger.log(Level.SEVERE, "Exception in getting user date format for udf date fields",ex);
                            }
                        }
                        else {
                            value = propertiesJson.optJSONObject(property).optString("value");
                        }
                        sb.append("\n").append(encoder.encodeHTML(prop)).append(" - ").append(encoder.encodeHTML(value));
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception in getting the explanation for properties", ex);
                    }
                });
            }

            if (actionsArray != null && !actionsArray.isEmpty()) {
                sb.append("\n\n").append("<strong>").append(SDResourceBundle.getI18nMsg("common.action")).append("</strong>").append(" \n");
                // An action entry is either a single-key object such as {"task": {...}} or a bare
                // name such as "close". A bare name gets an empty JSON object as its details.
                for(Object o: actionsArray) {
                    try {
                        JSONObject actionJson = null;
                        String action = null;
                        if(o instanceof JSONObject) {
                            actionJson = (JSONObject) o;
                            action = actionJson.keys().next();
                        } else if(o instanceof String) {
                            actionJson = new JSONObject();
                            action = (String) o;
                        }
                        JSONObject object = actionJson.optJSONObject(action);
                        // When the single key maps to a non-object value, the whole entry is
                        // passed to explainAction instead.
                        if(object == null) {object = actionJson;}
                        sb.append("\n").append(encoder.encodeHTML(explainAction(action,object))).append("\n");
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception in getting the explanation for actions", ex);
                    }
                }
            }
        } catch (Exception ex) { logger.log(Level.SEVERE, "Exception in getting explanation", ex); }
        return sb.toString().trim();
    }

    @Override
    protected JSONObject constructModuleDataJson(JSONObject customData, boolean deltaConstruct, TrainingParameter trParams) throws Exception {
        StringBuilder timerBuilder = new StringBuilder();
        Long previousTime = System.currentTimeMillis();
        long startTime = previousTime;
        HashMap<String,HashMap<String,Long>> fieldValuesMap = new HashMap<>();
        JSONObject dataJson = new JSONObject();
        // The "fromZia" flag is passed with every list API call below as transient data.
        HashMap transientObj = new HashMap();
        transientObj.put("fromZia", true);
        JSONObject metainfo = getFieldsFromMetaInfo();
        JSONArray referFields = new JSONArray();
        List<String> udfMultiSelectFields = new ArrayList<>();
        List<String> udfReferMultiSelectFields = new ArrayList<>();
        JSONArray dateFields = new JSONArray();
        try {
            previousTime = addToTime("Got metainfo", timerBuilder, previousTime);
            List<String> excludedFields = EmailCommandConfig.getEmailCommandConfig().getZiaParserExcludedFields();
            List<String> fieldsRequired = new ArrayList<>();
            // Only system fields whose metainfo entry carries "href" (lookups with selectable
            // values) are collected. Excluded fields are dropped here, so their values never enter
            // the training data.
            if(metainfo != null) {
                for (String defaultField : DEFAULT_FIELDS) {
                    if(!excludedFields.contains(defaultField)  && metainfo.has(defaultField)) {
                        JSONObject fieldJson = metainfo.optJSONObject(defaultField);
                        if(fieldJson.has("href")) {
                            fieldsRequired.add(defaultField);
                        }
                    }
                }
                // Each non-excluded UDF is sorted by display type. Reference multi-select or
                // checkbox UDFs go to referFields and udfReferMultiSelectFields, and reference
                // picklist or radio UDFs go to referFields. Plain multi-select or checkbox UDFs
                // have their values read later from their tables. Plain picklist or radio UDFs are
                // requested through the list API only when their table is list-view allowed. Date
                // and date-time UDFs go to dateFields.
                JSONObject udfFieldsJson =  metainfo.optJSONObject("udf_fields").optJSONObject("fields");
                ArrayList<String> listViewTables = RequestUDFUtil.getInstance().getTablesallowedForListView();
                Iterator<String> iter  = udfFieldsJson.keys();
                while(iter.hasNext()) {
                    String udfKey = iter.next();
                    if(excludedFields.contains(udfKey)) {continue;}
                    JSONObject udfFieldJson = udfFieldsJson.optJSONObject(udfKey);
                    boolean isReferField = isReferField(udfFieldJson.optString("lookup_entity"));
                    String displayType = udfFieldJson.optString("display_type");
                    if(isReferField) {
                        if((displayType.equals(CustomModuleConstants.CustomFieldType.MULTI_SELECT.getFieldName())) || (displayType.equals(CustomModuleConstants.CustomFieldType.CHECK_BOX.getFieldName()))) {
                            referFields.put(udfKey);
                            udfReferMultiSelectFields.add(udfKey);
                        }
                        else if(displayType.equals(CustomModuleConstants.CustomFieldType.PICK_LIST.getFieldName()) || (displayType.equals(CustomModuleConstants.CustomFieldType.RADIO.getFieldName()))) {
                            referFields.put(udfKey);
                        }
                    } else if((displayType.equals(CustomModuleConstants.CustomFieldType.MULTI_SELECT.getFieldName())) || (displayType.equals(CustomModuleConstants.CustomFieldType.CHECK_BOX.getFieldName()))) {
                        udfMultiSelectFields.add(udfKey);
                    } else if(displayType.equals(CustomModuleConstants.CustomFieldType.PICK_LIST.getFieldName()) || (displayType.equals(CustomModuleConstants.CustomFieldType.RADIO.getFieldName()))) {
                        Map<String,Object> fieldDetailsMap = getFieldDetails(udfKey);
                        Field fieldObject = (Field) fieldDetailsMap.get("field");
                        if(fieldObject != null && listViewTables.contains(fieldObject.getTableName())) {
                            // The "udf_fields." prefix tells the paging loop to read the value
                            // from the request's udf_fields object rather than from the top level.
                            fieldsRequired.add("udf_fields."+udfKey);
                        }
                    } else if((displayType.equals(CustomModuleConstants.CustomFieldType.DATE.getFieldName())) || (displayType.equals(CustomModuleConstants.CustomFieldType.DATE_TIME.getFieldName()))) {
                        dateFields.put(udfKey);
                    }
                }
                // The default upper bound on requests read is 50000. In delta mode it becomes
                // min(new records, max_limit_update), so 120 new requests with a limit of 1000
                // gives 120. A last record id of 0, or a null count from
                // getNewlyAddedRecordsCount, keeps the full 50000.
                Long count = 50000l;
                if(deltaConstruct) {
                    Long lastRecordId = getLastTrainedRecord(trParams);
                    Long newRecords = getNewlyAddedRecordsCount(lastRecordId);
                    logger.log(Level.INFO,"Last trained record id :: {0} and newly added records :: {1}",new Object[]{lastRecordId, newRecords});
                    if(lastRecordId != 0l && newRecords != null) {
                        count = Math.min(newRecords, Long.parseLong(AIUtil.getAIProperty("max_limit_update")));
                        // With no new requests the previous id is recorded as both ends with zero
                        // rows, and an empty JSON signals that nothing is to be trained.
                        if(count == 0) {
                            logger.log(Level.INFO, "No new records found. So, training will not happen!");
                            trParams.setFirstRecord(lastRecordId);
                            trParams.setLastRecord(lastRecordId);
                            trParams.setRowCount(0l);
                            return new JSONObject();
                        }
                        logger.log(Level.INFO,"Going to train the latest {0} records",count);
                    }
                }
                HashMap<String, Long> workorderMap = new HashMap<>();
                // The global config caps how many fields one list call may request. Seven fields
                // with a cap of 3 are fetched in batches of 3, 3 and 1, and each batch pages
                // through the same requests again.
                String max_count_fields_required = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_fields_required","request_max_limit");
                int fields_max_count=Integer.parseInt(max_count_fields_required);
                while (!fieldsRequired.isEmpty()) {
                    JSONArray fieldsRequiredLimit = new JSONArray();
                    int loopcount=Math.min(fieldsRequired.size(),fields_max_count);
                    for(int i=0;i<loopcount;i++){
                        fieldsRequiredLimit.put(fieldsRequired.remove(0));
                    }
                    int startIndex = 1;
                    // The page size is at most 1000. With count 2500 the pages start at 1, 1001
                    // and 2001, and the last page still asks for a full 1000 rows. Paging also
                    // stops as soon as has_more_rows is false or a call fails.
                    int rowCount = (int) Math.min(count, 1000l);
                    int counter = 0;
                    boolean hasMoreRows = true;
                    while (startIndex <= count && hasMoreRows) {
                        previousTime = System.currentTimeMillis();
                        JSONObject listInfo = new JSONObject();
                        listInfo.put("start_index", startIndex);
                        listInfo.put("row_count", rowCount);
                        // Sorting by descending id makes the newest request come first. That order
                        // is what lets the first and last markers below come out right.
                        listInfo.put("sort_field", "id");
                        listInfo.put("sort_order", "desc");
                        listInfo.put("fields_required", fieldsRequiredLimit);
                        Entity entity = Entity.getByName("request");
                        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(entity.getName(), new JSONObject().put("list_info", listInfo), null, entity.getPath(), entity.getPluralName(), getUserIdForAPI(), Boolean.FALSE, Boolean.FALSE, null,null, transientObj, Boolean.FALSE, Boolean.FALSE);
                        counter++;
                        previousTime = addToTime("GetAll " + counter, timerBuilder, previousTime);
                        if (MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())) {
                            if (apiRequest.er != null) {
                                JSONObject resultJson = apiRequest.er.getResultJSON(EntityOperation.GET);
                                JSONArray requests = resultJson.optJSONArray("requests");
                                try {
                                    for (Object requestObject : requests) {
                                        JSONObject request = (JSONObject) requestObject;
                                        // putIfAbsent keeps the first, highest id as
                                        // last_workorder, and put keeps overwriting
                                        // first_workorder until it holds the lowest id. Pages with
                                        // ids 900, 850 and 700 give last 900 and first 700. Later
                                        // field batches read the same range, so both values stay
                                        // stable.
                                        workorderMap.putIfAbsent("last_workorder", request.optLong("id"));
                                        workorderMap.put("first_workorder", request.optLong("id"));
                                        JSONObject udfFields = request.optJSONObject("udf_fields");
                                        for (Object fieldRequired : fieldsRequiredLimit) {
                                            String field = (String) fieldRequired;
                                            if (field.startsWith("udf_fields.")) {
                                                field = StringUtils.replace(field, "udf_fields.", "");
                                                JSONObject udfJson = udfFields.optJSONObject(field);
                                                if (udfJson != null) {
                                                    // Only the name and id of the lookup are kept;
                                                    // addToFieldValuesMap drops blank names and zero
                                                    // ids.
                                                    addToFieldValuesMap(fieldValuesMap, field, udfJson.optString("name"), udfJson.optLong("id"));
                                                }
                                            } else {
                                                // A field that is missing or JSON null on this
                                                // request is skipped, and so is one whose value is
                                                // not an object.
                                                if (request.has(field) && request.opt(field) != JSONObject.NULL) {
                                                    JSONObject fieldJson = request.optJSONObject(field);
                                                    if (fieldJson != null) {
                                                        addToFieldValuesMap(fieldValuesMap, field, fieldJson.optString("name"), fieldJson.optLong("id"));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    logger.log(Level.SEVERE, "Exception in getting request details", ex);
                                }
                                previousTime = addToTime("Processed " + counter + " iteration", timerBuilder, previousTime);
                                // has_more_rows from the API, together with startIndex <= count,
                                // ends the paging loop.
                                hasMoreRows = resultJson.optJSONObject("list_info").optBoolean("has_more_rows");
                            } else {
                                hasMoreRows = false;
                            }
                        } else {
                            hasMoreRows = false;
                        }
                        if (hasMoreRows) {
                            startIndex += rowCount;
                        }
                    }
                }
                Entity requestEntity = Entity.getByName("request");
                Long firstRecord = workorderMap.get("first_workorder");
                Long lastRecord = workorderMap.get("last_workorder");
                // The trained range is the lowest and highest request id seen. The row count is
                // their span, so ids 700 to 900 record 201 regardless of how many requests were
                // actually listed.
                trParams.setFirstRecord(firstRecord);
                trParams.setLastRecord(lastRecord);
                trParams.setRowCount(lastRecord-firstRecord+1);
                try{
                    // Multi-select UDF values are stored per request in separate UDF tables. The
                    // columns are grouped by table so that each table is queried once, page by
                    // page, for rows whose WORKORDERID lies in the trained range.
                    Map<String,List<String>> udfMultiSelectTableColumnsMap = new HashMap<>();
                    Map<String,String> udfColumnVsudfAPIMap = new HashMap<>();
                    Map<String,Set<Long>> udfAPIVsIdMap = new HashMap<>();
                    udfMultiSelectFields.forEach(key -> {
                        Field udfField = EntityFields.getFieldByName(requestEntity,key);
                        String tableName = udfField.getTableName();
                        String columnName = udfField.getColumnName();
                        udfColumnVsudfAPIMap.put(columnName,key);
                        udfMultiSelectTableColumnsMap.putIfAbsent(tableName,new ArrayList<>());
                        udfMultiSelectTableColumnsMap.get(tableName).add(columnName);
                    });
                    int size = udfMultiSelectTableColumnsMap.size();
                    if(size > 0) {
                        List<String> tables = new ArrayList<>(udfMultiSelectTableColumnsMap.keySet());
                        for(int i =0; i < size; i++) {
                            String tableName = tables.get(i);
                            int fetchLimit = 5000;
                            int startIndex = 1;
                            List<String> columns = udfMultiSelectTableColumnsMap.get(tableName);
                            boolean hasMoreRows = false;
                            do{
                                hasMoreRows = false;
                                SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                                sq.addSelectColumn(Column.getColumn(tableName,"ID"));
                                sq.addSelectColumn(Column.getColumn(tableName,"WORKORDERID"));
                                for(String column : columns) {
                                    sq.addSelectColumn(Column.getColumn(tableName,column));
                                }
                                sq.setCriteria(new Criteria(Column.getColumn(tableName, "WORKORDERID"), new Long[]{workorderMap.get("first_workorder"), workorderMap.get("last_workorder")}, QueryConstants.BETWEEN));
                                // One row more than the page size is fetched to find out whether another page exists
                                sq.setRange(new Range(startIndex , fetchLimit + 1));
                                DataObject dataObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
                                DataObject udfDataObject = dataObject.getDataObject(tableName, null);
                                Iterator<Row> rowIterator = udfDataObject.getRows(tableName);
                                int index = 1;
                                while(rowIterator.hasNext()) {
                                    Row udfRow = rowIterator.next();
                                    // Only the extra row beyond fetchLimit reaches this branch. It
                                    // marks another page and moves startIndex forward by 5000, so
                                    // with 5001 rows the next query starts at row 5001 and that
                                    // row is processed there.
                                    if(index == fetchLimit + 1) {
                                        hasMoreRows = true;
                                        startIndex += fetchLimit;
                                        continue;
                                    }
                                    // Each selected column holds one option id, and
                                    // udfColumnVsudfAPIMap turns the column back into its UDF key.
                                    // Ids are collected into a set, so repeated options are
                                    // resolved only once.
                                    List<String> udfRowColumns = udfMultiSelectTableColumnsMap.get(tableName);
                                    for(String udfRowColumn : udfRowColumns) {
                                        String udfField = udfColumnVsudfAPIMap.get(udfRowColumn);
                                        udfAPIVsIdMap.putIfAbsent(udfField, new HashSet<>());
                                        Long id = udfRow.getLong(udfRowColumn);
                                        if(id != null) {
                                            udfAPIVsIdMap.get(udfField).add(id);
                                        }
                                    }
                                    index++;
                                }
                                previousTime = addToTime("Processed - TableName "+ tableName + " - startIndex "+startIndex,timerBuilder, previousTime);
                            }while(hasMoreRows);
                        }
                    }
                    // Each collected option id is looked up as a request_option. Options that no
                    // longer exist or are flagged deleted contribute no name. A failure on one id
                    // is printed and the rest continue.
                    udfAPIVsIdMap.forEach((udfAPIName, pickListIds) -> {
                        for(Long plId : pickListIds) {
                            try {
                                EntityBeanObject optionBean = AdditionalFieldUtil.getOptionsData(Entity.getByName("request_option"),plId);
                                if(optionBean != null && !optionBean.getBoolean("deleted")) {
                                    addToFieldValuesMap(fieldValuesMap, udfAPIName, optionBean.optString("name"),plId);
                                }
                            }
                            catch (Exception e){ e.printStackTrace(); }
                        }
                    });
                } catch (Exception ex){ ex.printStackTrace(); }
                try {
                    // Assets are read only when the request loop ran with a positive bound and
                    // "assets" is not excluded. The link rows are counted first, and that count
                    // then bounds paging in steps of 250.
                    if(count > 0 && !excludedFields.contains("assets")) {
                        SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrderToAsset"));
                        Column woToAssetIdCol = Column.getColumn("WorkOrderToAsset", "WOTOASSETID").count();
                        woToAssetIdCol.setType(Types.BIGINT);
                        woToAssetIdCol.setColumnName("WOTOASSETID");
                        woToAssetIdCol.setTableAlias("WorkOrderToAsset");
                        sq.addSelectColumn(woToAssetIdCol);
                        sq.setCriteria(new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), new Long[]{workorderMap.get("first_workorder"), workorderMap.get("last_workorder")}, QueryConstants.BETWEEN));
                        DataObject assetDO = DataAccessUtil.getInstance().get(sq);
                        // count now holds the number of asset links in the range. If the count
                        // query gives no value, the request bound is used as the asset bound
                        // instead.
                        Object assetCount = assetDO.getFirstValue("WorkOrderToAsset", "WOTOASSETID");
                        if (assetCount != null) {
                            count = (Long)assetCount;
                        }
                        int rowCount = 250;
                        for (int startIndex = 1; startIndex <= count; startIndex += rowCount) {
                            sq = new SelectQueryImpl(Table.getTable("WorkOrderToAsset"));
                            sq.addSelectColumn(Column.getColumn("WorkOrderToAsset", "WOTOASSETID"));
                            sq.addSelectColumn(Column.getColumn("WorkOrderToAsset", "ASSETID"));
                            sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
                            sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
                            sq.setCriteria(new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), new Long[]{workorderMap.get("first_workorder"), workorderMap.get("last_workorder")}, QueryConstants.BETWEEN));
                            // The inner join to Resources supplies the asset name for each linked
                            // ASSETID.
                            sq.addJoin(new Join("WorkOrderToAsset", "Resources", new String[]{"ASSETID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
                            sq.setRange(new Range(startIndex, rowCount));
                            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
                            if (!dataObject.isEmpty()) {
                                Iterator<Row> resourcesRow = dataObject.getRows("Resources");
                                while (resourcesRow.hasNext()) {
                                    Row resourceRow = resourcesRow.next();
                                    Long assetId = resourceRow.getLong("RESOURCEID");
                                    String assetName = resourceRow.getString("RESOURCENAME");
                                    addToFieldValuesMap(fieldValuesMap, "assets", assetName, assetId);
                                }
                            }
                        }
                    }
                } catch (Exception ex) { logger.log(Level.SEVERE, "Exception in getting the asset field values", ex); }
            }
        } catch (Exception ex) { logger.log(Level.SEVERE, "Exception in getting module data", ex); }

        previousTime = System.currentTimeMillis();
        // Converts the collected values into {field: {name: id}}, for example {"priority":
        // {"High": 3}}. Fields without any value are left out of the JSON entirely.
        if(!fieldValuesMap.isEmpty()) {
            fieldValuesMap.forEach((field,map) -> {
                if(!map.isEmpty()) {
                    if(!dataJson.has(field)) {
                        dataJson.put(field, new JSONObject());
                    }
                    JSONObject fieldJson = dataJson.optJSONObject(field);
                    map.forEach((name,id) -> {
                        if(!fieldJson.has(name)) {
                            fieldJson.put(name,id);
                        }
                    });
                }
            });
        }
        previousTime = addToTime("Generated dataJson",timerBuilder,previousTime);

        // "reminder" and "worklog" are listed under datekeys together with the date UDFs.
        dateFields.put("reminder").put("worklog");
        JSONObject moduleJson = new JSONObject();
        moduleJson.put("request", dataJson);
        moduleJson.put("subentity", getSubEntityForRequest());
        // getSplKeys and getHalfWords receive moduleJson as filled so far, which at that point
        // holds request, subentity and keys, so those three puts must stay ahead of them.
        moduleJson.put("keys", getkeysJsonForRequest(metainfo, dataJson));
        moduleJson.put("splkeys", getSplKeys(moduleJson, customData));
        moduleJson.put("halfwords", getHalfWords(moduleJson, customData));
        moduleJson.put("datekeys", dateFields);
        moduleJson.put("operations", getOperationsForRequest());
        moduleJson.put("refer_fields", referFields);
        // udf_multiselect_fields lists plain and reference multi-select UDFs together;
        // refer_fields was stored before this merge.
        udfMultiSelectFields.addAll(udfReferMultiSelectFields);
        moduleJson.put("udf_multiselect_fields",udfMultiSelectFields);
        timerBuilder.append("Total time - ").append(System.currentTimeMillis() - startTime).append(" ms\n");
        // The step-by-step timing built by addToTime is logged only when the mail debug property
        // is on.
        if((boolean)MailUtilities.getInstance().getCommonMailProperty("maildebug")) {
            logger.log(Level.INFO, "__debug__ : Time taken to construct the data json - {0}", timerBuilder.toString());
        }
        return moduleJson;
    }

    @Override
    protected void excludeFields(JSONObject emailProperties) {
        List<String> excludedFields = new ArrayList<>(EmailCommandConfig.getEmailCommandConfig().getZiaParserExcludedFields());
        excludedFields.add("department");
        JSONObject properties = emailProperties.optJSONObject("properties");
        if(properties != null) {
            StringBuilder sb = new StringBuilder();
            excludedFields.forEach(field -> {
                if(properties.remove(field) != null) { sb.append(",").append(field); }
            });
            if(sb.length() > 0) {
                logger.log(Level.INFO,"Excluded fields::{0}",sb.substring(1));
            }
        }
    }

    @Override
    protected void excludeActions(JSONObject emailProperties) {
        List<String> excludedActions = EmailCommandConfig.getEmailCommandConfig().getZiaParserExcludedActions();
        JSONArray operations = emailProperties.optJSONArray("operations");
        JSONArray newActionsArray = new JSONArray();
        StringBuilder sb = new StringBuilder();
        if(operations != null && !operations.isEmpty()) {
            for(Object operation : operations) {
                String operationName = null;
                if(operation instanceof JSONObject) {
                    operationName = ((JSONObject)operation).keys().next();
                } else if(operation instanceof String) {
                    operationName = (String) operation;
                }
                if(!excludedActions.contains(operationName)) {
                    newActionsArray.put(operation); 
                } else {
                    sb.append(",").append(operationName);
                }

            }
        }
        if(!newActionsArray.isEmpty()) {
            emailProperties.put("operations", newActionsArray);
        } else {
            emailProperties.remove("operations");
        }
        if(sb.length() > 0) {
            logger.log(Level.INFO,"Excluded actions::{0}",sb.substring(1));
        }
    }

    @Override
    protected void modifyZiaCommands(JSONObject parsedProperties) {
        super.modifyZiaCommands(parsedProperties);
        if(parsedProperties != null && "request".equals(parsedProperties.optString("module")) && parsedProperties.has("properties")) {
            JSONObject propertiesJson = parsedProperties.getJSONObject("properties");
            if (propertiesJson.has("resolution")) {
                JSONArray operations = parsedProperties.has("operations") ? parsedProperties.getJSONArray("operations"): new JSONArray();
                // getString throws when the resolution value is not a string.
                JSONObject resolutionOperation = new JSONObject().put("resolution", new JSONObject().put("value", propertiesJson.getString("resolution")));
                operations.put(resolutionOperation);
                parsedProperties.put("operations",operations);
                propertiesJson.remove("resolution");
            }
            if (propertiesJson.has("request")) {
                String subject = (String) propertiesJson.remove("request");
                if(!propertiesJson.has("subject")){
                    propertiesJson.put("subject", subject);
                }
            }
        }
    }

    /**
     * Records one name-to-id pair per field, ignoring blank names, null ids and id 0. When the
     * same name appears again, the first id is kept. Because the list API pages newest first, a
     * category named "Hardware" seen with ids 12 and then 7 keeps 12.
     */
    protected void addToFieldValuesMap(HashMap<String,HashMap<String,Long>> fieldValuesMap, String fieldName, String fieldValue, Long fieldId) {

        if(MailUtilities.isNullOrEmptyString(fieldName) || MailUtilities.isNullOrEmptyString(fieldValue) || fieldId == null || fieldId == 0) {return;}
        if(!fieldValuesMap.containsKey(fieldName)) {
            fieldValuesMap.put(fieldName, new HashMap<>());
        }
        HashMap<String,Long> fieldValueMap = fieldValuesMap.get(fieldName);
        if(!fieldValueMap.containsKey(fieldValue)) {
            fieldValueMap.put(fieldValue, fieldId);
        }

    }

    /**
     * Appends "operation - elapsed ms" for the step since previousTime and returns the current
     * time, which the caller uses as the start of the next step.
     */
    private Long addToTime(String operation, StringBuilder timerBuilder, Long previousTime) {
        timerBuilder.append(operation).append(" - ").append((System.currentTimeMillis() - previousTime)).append("\n");
        return System.currentTimeMillis();
    }

    @Override
    protected void addConversation(IncomingMail incomingMail) throws Exception {
        RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
        requestMail.parsingMethod = "";
        requestMail.threadedReason = MailThreadedReason.ZIA_PARSER;
        requestMail.setCanIncludeAttachmentsForProcessing(true);
        requestMail.setCanIncludeInlineImgsForProcessing(true);
        if(MailUtilities.isNullOrEmptyString(incomingMail.subject)) {
            incomingMail.subject = "Not provided";
        }
        RequestMailUtil.getInstance().addConversationViaAPI(incomingMail);
    }

    @Override
    protected void handleParserCommandFailure(IncomingMail incomingMail) {
        RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
        requestMail.parsingMethod = "";
    }

    @Override
    protected void authorizeAndSetEntityId(IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject) throws FetcherException {
        WorkOrder woBean = (WorkOrder) entityBeanObject;
        RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
        requestMail.parsingMethod = incomingMail.parsingMethod;
        JSONObject emailCommands = incomingMail.getEmailCommands();
        Long requestId = emailCommands.optLong("entity");
        // optLong gives 0 for a missing or unparseable entity, and 0 is treated here as "no
        // request given".
        requestId = requestId == 0 ? null : requestId;
        if(requestId == null) {
            //Pickup parent id from email
            requestId = requestMail.parentId;
        }
        if(requestId != null) {
            Long newRequestId = null;
            try {
                // checkParentRequest returns the id to act on, which is the parent for a child
                // request. A null result, or an exception, rejects the mail.
                newRequestId = WorkOrderUtil.getInstance().checkParentRequest(requestId);
            } catch (Exception ex) { logger.log(Level.SEVERE, "Failed to check parent request", ex); }
            if(newRequestId == null) {
                throw new FetcherException("Seems the request id : "+requestId+" or its parent request does not exist in the application. So, going to proceed the normal request flow",null,424);
            }
            if(!requestId.equals(newRequestId)) {
                logger.log(Level.INFO,"Going to do operations on parent request id "+newRequestId+" instead of "+requestId+" since it is a child request");
                requestId = newRequestId;
            }
        }
        if(requestId != null) {
            //Check whether the request is alive or not
            boolean activeRequest = false;
            // An exception from checkTrash leaves activeRequest false, so the request is then
            // treated as not alive.
            try { activeRequest = WorkOrderUtil.getInstance().checkTrash(requestId); }
            catch (Exception e) {}
            if(activeRequest == false) {
                throw new FetcherException("The request id "+requestId+" is either trashed or not alive",null,424);
            }

            boolean userHasAccessPermission = false;
            try {
                userHasAccessPermission =  WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId);
            } catch (Exception ex) {
                throw new FetcherException("Failure in checking user access permission to the request "+requestId,ex,424);
            }
            if (!userHasAccessPermission) {
                throw new FetcherException("User doesn't have access permission to the request "+requestId,null,424);
            }

            // Stored as a string. Later optLong("entity") calls in editEntityForMail and
            // validateFieldsForEditRequest read it back as a number.
            emailCommands.put("entity", requestId.toString());
            requestMail.parentId = requestId;
            incomingMail.getParserBean().setEntityId(requestId);
        }
        boolean hasRequestId = requestId != null;

        // These two checks also apply when no request id was found. A mail must carry properties
        // or operations, and without an id a new request is refused when restrictNewRequest is
        // set.
        if(!(incomingMail.hasZiaParserProperties()) && !incomingMail.hasZiaParserOperations()) {
            throw new FetcherException("Neither properties nor actions found in Zia parser : "+emailCommands,null,424);
        } else if(!hasRequestId && ((RequestMail) incomingMail.moduleBean).restrictNewRequest) {
            throw new FetcherException("Since restrictNewRequest is true, new request via zia parser cannot be added. Proceeding to the normal email flow",null,424);
        }
    }

    @Override
    protected JSONObject addEntityForMail(IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject) throws FetcherException {
        JSONObject resultJson = null;
        try{
            WorkOrder woBean = (WorkOrder) entityBeanObject;
            RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
            if (ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")) {
                String mailSubject = incomingMail.subject;
                mailSubject =  MailUtilities.isNullOrEmptyString(mailSubject) ? "Not Provided" : mailSubject;
                woBean.setSubject(mailSubject.trim());
                loadZiaParserPropertiesIntoBean(incomingMail,transientMap, woBean);
                RequestMailUtil.getInstance().removeExtraFieldsInBean(woBean, "AddRequest", incomingMail);

                // A requester not set by the parsed properties defaults to the mail's user.
                Long requesterID = woBean.getRequesterID();
                if(requesterID == null) {
                    requesterID = incomingMail.userId;
                    woBean.setRequesterID(requesterID);
                }
                // Default assets are attached only when the parsed properties set none.
                if(!woBean.has("assets")) {
                    RequestMailHandler.getInstance().setAssetForRequestAdd(woBean, requesterID);
                }

                if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime")) {
                    woBean.remove("due_by_time");
                    woBean.remove("first_response_due_by_time");
                }

                // A missing status is removed from the bean. Resolved needs ResolvingRequest and
                // Closed needs ClosingRequest, otherwise the status is dropped. Cancelled is
                // always dropped, so a new request never starts cancelled.
                Long statusId = woBean.getStatusID();
                if(statusId == null) {
                    woBean.remove("status");
                } else if((statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest")) || (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest"))) {
                    woBean.remove("status");
                } else if (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
                    logger.log(Level.INFO, "Request cant be created with cancelled status. Hence removing it from Mail-Workorder bean");
                    woBean.remove("status");
                }

                if(woBean.getModeID()==null) {
                    // Without a parsed mode, the mode whose internal name is "E-Mail" is used.
                    Long modeId = (Long) SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().modeDefinition(null, false, "internal_name"), "E-Mail");
                    woBean.setModeID(modeId);
                }
                WorkOrderTransientObject woTrans = (WorkOrderTransientObject) transientMap.get("WORKORDER_TRANSIENT_OBJECT");
                // The transient object is updated with template default tasks and RLC settings for
                // an add, then put back under the same key before the add call reads it.
                RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject(woBean, woTrans, "add", null);
                RequestMailUtil.getInstance().setRLCConfigurationsBasedOnOperation("AddRequest", woTrans);
                transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);

                resultJson = RequestMailHandler.getInstance().processInformationForRequestAdd(requestMail, incomingMail, woBean, incomingMail.userId, transientMap);

                if (resultJson == null || !resultJson.has("id")) {
                    String errorStr = "Error occurred while adding request via Zia parser. "+" Hence processing mail in normal mode." + "Reason : " + resultJson;
                    HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Adding Request via Zia parser failed", errorStr);
                    throw new FetcherException(errorStr, null,424);
                } else {
                    logger.log(Level.INFO, "Request Successfully created via Zia parser. Request Id - {0}", resultJson.get("id"));
                    // The new id is read from the first entry of addedRequestList on the request
                    // mail, not from resultJson.
                    Long requestId = requestMail.addedRequestList.get(0).get("requestId");
                    incomingMail.getParserBean().setEntityId(requestId);
                }
            } else {
                throw new FetcherException("User doesn't have permission to create new request. So going with the normal request flow",null,424);
            }
        } catch (FetcherException fe) {
            throw fe;
        } catch (Exception ex) {
            throw new FetcherException("Failed to add request for zia parser",ex,424);
        }
        return resultJson;
    }

    @Override
    protected JSONObject editEntityForMail(IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject) throws FetcherException {
        JSONObject resultJson = null;
        try{
            WorkOrder woBean = (WorkOrder) entityBeanObject;
            woBean.remove("mode");
            Long requestId = incomingMail.getEmailCommands().optLong("entity");
            WorkOrderTransientObject woTrans = (WorkOrderTransientObject) transientMap.get("WORKORDER_TRANSIENT_OBJECT");
            RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
            requestMail.setCanIncludeAttachmentsForProcessing(true);
            // Attachments are included with the update, but inline images are not.
            requestMail.setCanIncludeInlineImgsForProcessing(false);

            boolean userCanModifyRequest = HdServiceDeskUtil.getInstance().isUserCanModifyRequest(requestId);
            boolean userHasAccessPermission = WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId);

            logger.log(Level.INFO, "userCanModifyRequest::{0}::checkUserAccessPermission::{1}", new Object[]{userCanModifyRequest, userHasAccessPermission});
            if (userCanModifyRequest && userHasAccessPermission) {
                woBean.setWorkOrderID(requestId);
                woBean.put("workOrderID", requestId);
                woBean.put("operation", "EDITREQUEST");
                woBean.remove("subject");
                woBean.remove("description");
                loadZiaParserPropertiesIntoBean(incomingMail,transientMap, woBean);
                RequestMailUtil.getInstance().removeExtraFieldsInBean(woBean, "EditRequest", incomingMail);
                StringBuilder updatedMemo = new StringBuilder();
                updatedMemo.append("The request is updated through Zia parser reply");
                // The memo text, followed by two <br> tags, is appended directly after the fixed
                // update sentence with no separator.
                if (woBean.has("memo")) {
                    String memo = woBean.getString("memo") + "<br><br>";
                    updatedMemo.append(memo, 0, memo.length());
                }
                woBean.setUpdateReason(updatedMemo.toString());
                try {
                    // Validation exceptions are wrapped, so that a rejected edit can still be
                    // added as a conversation.
                    validateFieldsForEditRequest(incomingMail,transientMap,woBean);
                } catch (Exception ex) {
                    throw new FetcherException("Field validation failed - "+ex.getMessage()+". So, going to add mail as conversation", ex, 425);
                }
                WorkOrderAPIUtil.getInstance().validateSGT(woBean);
                RequestMailUtil.getInstance().appendDefaultTaskIdsFromTemplateInTransObject(woBean, woTrans, "edit", requestId);
                RequestMailUtil.getInstance().setRLCConfigurationsBasedOnOperation("EditRequest", woTrans);
                transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTrans);

                // The update runs through the mail handler as a "Request Edit" operation. A result
                // without "id" counts as failure, is written to the error log and is thrown.
                resultJson = RequestMailHandler.getInstance().handleAPICallForMailOperation(woBean, transientMap, EntityOperation.UPDATE, incomingMail.userId, "Request Edit", "e-mail", Boolean.TRUE, requestId, null, Boolean.FALSE, incomingMail, requestMail);
                if(resultJson == null || !resultJson.has("id")) {
                    String result = "Failed to update Request : " + requestId + " via Zia parser. Going for normal email processing." + "Reason : " + (resultJson != null ? resultJson.optString("message") : null);
                    ServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Request update operation through email failed.", result);
                    throw new FetcherException("Failed to update request : "+requestId+" via Zia parser. Reason: "+resultJson, null, 425);
                }
                logger.log(Level.INFO, "Request updated successfully using Zia parser.");
                String result = "Request : " + requestId + " is updated successfully via Zia parser";
                ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", "Request update operation through email success.", result, 2, 2);
            } else {
                throw new FetcherException("User does not have permission to perform the update operation over the request "+requestId+". So, going with the normal request flow",null,425);
            }

        } catch (FetcherException fe) {
            throw fe;
        } catch (Exception ex) {
            throw new FetcherException("Failed to update request for zia parser",ex,425);
        }
        return resultJson;
    }

    /**
     * Enforces status and due-time permissions for an edit by comparing the request's current
     * status with the parsed one. Editing a closed request without EditClosedRequest throws. A
     * disallowed status change does not fail the edit; only the status is removed from the bean.
     * Other exceptions are logged and rethrown as FetcherException with 425.
     */
    private void validateFieldsForEditRequest(IncomingMail incomingMail,HashMap transientMap ,WorkOrder woBean) throws FetcherException {

        try {
            Long requestId = incomingMail.getEmailCommands().optLong("entity");
            String oldStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(requestId.toString());
            // The current status comes back as a string id. A null stays null, and that null is
            // then passed to the getIsPending checks below.
            Long oldStatusId = oldStatus != null ? Long.parseLong(oldStatus) : null;

            if (HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(oldStatusId)) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest")) {
                    // Skip Editing the Closed request if user not have permission
                    throw new FetcherException("User doesn't have permission to edit closed request",null,425);
                }
            }
            Long statusId = woBean.getStatusID();
            if (statusId != null) {
                if ((statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && !ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest")) || (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))&& !ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest"))) {
                    // Skip Resolving/closing Request
                    woBean.remove("status");
                } else if (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
                    // A Cancelled status from a requester is kept only when the RequesterFeatures
                    // setting AllowToCancelDirectly is true. Other users need the CancelRequest
                    // role, and the current status must report getIsPending true.
                    if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
                        if(!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "AllowToCancelDirectly")) {
                            woBean.remove("status");
                        }
                    } else {
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("CancelRequest")) {
                            woBean.remove("status");
                        } else {
                            if (oldStatus != null && !HdServiceDeskUtil.getInstance().getIsPending(oldStatusId)) {
                                woBean.remove("status");
                            }
                        }
                    }
                } else if (HdServiceDeskUtil.getInstance().getIsPending(statusId) && HdServiceDeskUtil.getInstance().getStatusStopClock(statusId)) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("DisablingStopTimer")) {
                        woBean.remove("status");
                    }
                } else if (!HdServiceDeskUtil.getInstance().getIsPending(oldStatusId) && HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("ReOpeningRequest")) {
                        woBean.remove("status");
                    }
                }
            } else {
                // When no status is given, requester_ack_resolution is dropped from closure_info
                // so the edit does not carry it.
                if (oldStatus != null) {
                    if (woBean.has("closure_info") && !JSONObject.NULL.equals(woBean.optJSONObject("closure_info"))) {
                        JSONObject closureInfo = woBean.optJSONObject("closure_info");
                        if (closureInfo.has("requester_ack_resolution")) {
                            closureInfo.remove("requester_ack_resolution");
                        }
                    }
                }
            }

            // Can Modify Due Time
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyingDueTime")) {
                woBean.remove("due_by_time");
                woBean.remove("first_response_due_by_time");
            }
        } catch (FetcherException fe) {
            throw fe;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in validating fields for edit request", ex);
            throw new FetcherException("Failed in validateFieldsForEditRequest method",ex,425);
        }
    }

    @Override
    protected void loadZiaParserPropertiesIntoBean(IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject) throws Exception {
        WorkOrder woBean = (WorkOrder) entityBeanObject;
        JSONObject properties = incomingMail.getEmailCommands().optJSONObject("properties");
        EntityBeanObject editor = null;
        JSONObject additionalFields = new JSONObject();
        ArrayList<String> htmlFieldsName = new ArrayList<>(Arrays.asList("resolution","description"));
        Iterator keyIterator = properties.keys();
        while(keyIterator.hasNext()) {
            // Property names are lowercased before the switch and the lookups below, so a name
            // such as "Priority" reaches the "priority" case.
            String property = ((String) keyIterator.next()).toLowerCase();
            JSONObject valueJson = properties.optJSONObject(property);
            // The asset id is an array, so it is read separately in the assets case rather than as
            // a single long here.
            Long id = valueJson.has("id") && !"assets".equals(property) ? valueJson.optLong("id") : null;
            String value = valueJson.has("value") ? valueJson.optString("value") : "";
            if(value.isEmpty()) {continue;}
            Map<String,Object> fieldDetailsMap = getFieldDetails(property);
            boolean isUDF = (Boolean) fieldDetailsMap.getOrDefault("isUDF",false);
            CustomModuleConstants.CustomFieldType fieldType = (CustomModuleConstants.CustomFieldType) fieldDetailsMap.get("fieldType");
            // The pattern matches newline characters. "a\nb" becomes "a<br />b" for description
            // and resolution, and "ab" for every other property.
            if (htmlFieldsName.contains(property)){
                value = RegExUtils.replaceAll(value, "\\n", "<br />");
            } else {
                value = RegExUtils.replaceAll(value, "\\n","");
            }
            if(isUDF && ((fieldType == CustomModuleConstants.CustomFieldType.MULTI_LINE) || (fieldType == CustomModuleConstants.CustomFieldType.SINGLE_LINE))) {
                // Single-line and multi-line UDF text is capped at its first 3500 characters.
                value = value.substring(0,Math.min(value.length(),3500));
            }
            switch (property) {
                case "subject" :
                    // The subject is limited to its first 250 characters.
                    woBean.setSubject(value.substring(0, Math.min(250, value.length())));
                    break;
                case "description" :
                    if(!MailUtilities.isNullOrEmptyString(value)) {
                        // The description is cleaned through getCleanHTML. Once a description is
                        // supplied, inline images are no longer processed with the mail.
                        woBean.setDescription(StringUtil.getInstance().getCleanHTML(value));
                        RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
                        requestMail.setCanIncludeInlineImgsForProcessing(false);
                    }
                    break;
                case "category" :
                    if(id != null) {
                        EntityBeanObject category = EntityBeanObject.getNewBeanObject(Entity.getByName("category"));
                        category.put("id", id.toString());
                        category.put("name",value);
                        woBean.put("category", category);
                    }
                    break;
                case "subcategory" :
                    if(id != null) {
                        EntityBeanObject subcategory = EntityBeanObject.getNewBeanObject(Entity.getByName("subcategory"));
                        subcategory.put("id", id.toString());
                        subcategory.put("name",value);
                        woBean.put("subcategory", subcategory);
                    }
                    break;
                case "item" :
                    if(id != null) {
                        EntityBeanObject item = EntityBeanObject.getNewBeanObject(Entity.getByName("item"));
                        item.put("id", id.toString());
                        item.put("name",value);
                        woBean.put("item", item);
                    }
                    break;
                case "status" :
                    if(id != null) {
                        EntityBeanObject status = EntityBeanObject.getNewBeanObject(Entity.getByName("status"));
                        status.put("id", id.toString());
                        woBean.put("status", status);
                    }
                    break;
                case "level" :
                    if(id != null) {
                        EntityBeanObject level = EntityBeanObject.getNewBeanObject(Entity.getByName("level"));
                        level.put("id", id.toString());
                        woBean.put("level", level);
                    }
                    break;
                case "mode" :
                    if(id != null) {
                        EntityBeanObject modeJson = EntityBeanObject.getNewBeanObject(Entity.getByName("mode"));
                        modeJson.put("id", id.toString());
                        woBean.put("mode", modeJson);
                    }
                    break;
                case "urgency" :
                    if(id != null) {
                        EntityBeanObject urgency = EntityBeanObject.getNewBeanObject(Entity.getByName("urgency"));
                        urgency.put("id", id.toString());
                        woBean.put("urgency", urgency);
                    }
                    break;
                // Priority, impact, group, technician, requester, editor, template, request type
                // and service category are set through id setters. Category, status, site and the
                // others are set as nested beans carrying the id.
                case "priority" :
                    if(id != null) {
                        woBean.setPriorityID(id);
                    }
                    break;
                case "impact" :
                    if(id != null) {
                        woBean.setImpactID(id);
                    }
                    break;
                case "site" :
                    if(id != null) {
                        EntityBeanObject site = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
                        site.put("id", id.toString());
                        site.put("name",value);
                        woBean.put("site",site);
                        logger.log(Level.INFO, "Request Site details given in Mail: {0}",site);
                    }
                    break;
                case "group" :
                    if(id != null) {
                        woBean.setGroupID(id);
                    }
                    break;
                case "technician" :
                    if(id != null) {
                        woBean.setTechnicianID(id);
                    }
                    break;
                case "requester" :
                    if(id != null) {
                        woBean.setRequesterID(id);
                    }
                    break;
                case "editor" :
                    if(id != null) {
                        woBean.setEditorID(id);
                    }
                    break;
                case "template" :
                    if(id != null) {
                        woBean.setTemplateID(id);
                    }
                    break;
                case "request_type" :
                    if(id != null) {
                        woBean.setRequestTypeID(id);
                    }
                    break;
                case "service_category" :
                    if(id != null) {
                        woBean.setServiceCategoryID(id);
                    }
                    break;
                case "assets" :{
                    try {
                        ArrayList<Long> ids = new ArrayList<>();
                        if(valueJson.has("id")) {
                            JSONArray idsArr = valueJson.optJSONArray("id");
                            // Each asset id in the array must be a string; the whole case is
                            // wrapped, so a bad id is logged and no assets are set.
                            for(Object assetId : idsArr) {
                                ids.add(Long.valueOf((String)assetId));
                            }
                        }
                        // Assets are set only when the Assets module is enabled and at least one
                        // id was parsed.
                        if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && !ids.isEmpty()) {
                            JSONArray assetArray = new JSONArray();
                            for(Long assetId : ids) {
                                EntityBeanObject asset = EntityBeanObject.getNewBeanObject(Entity.getByName("asset"));
                                asset.put("id",assetId.toString());
                                assetArray.put(asset);
                            }
                            woBean.setAssets(assetArray);
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Error while setting assign in woBean", ex);
                    }
                    break;
                }
                // UDF values go under the lowercased udf_display_name. Date UDFs keep the whole
                // value object. Multi-select and checkbox values are trimmed, stripped of double
                // quotes and joined with commas, so ["A", " B\""] becomes "A,B". Other UDFs use
                // the cleaned text value.
                default : if(isUDF) {
                    String key = valueJson.optString("udf_display_name").toLowerCase();
                    if ((fieldType == CustomModuleConstants.CustomFieldType.DATE) || (fieldType == CustomModuleConstants.CustomFieldType.DATE_TIME)) {
                        additionalFields.put(key, valueJson);
                    } else if ((fieldType == CustomModuleConstants.CustomFieldType.MULTI_SELECT) || (fieldType == CustomModuleConstants.CustomFieldType.CHECK_BOX)) {
                        JSONArray valueArray = valueJson.optJSONArray("value");
                        StringBuilder sb = new StringBuilder();
                        for(Object udfValue : valueArray) {
                            sb.append(",").append(RegExUtils.replaceAll(((String) udfValue).trim(),"\"",""));
                        }
                        additionalFields.put(key,sb.length() > 0 ? sb.substring(1) : "");
                    } else {
                        additionalFields.put(key,value);
                    }
                }
            }
        }
        // udf_fields is written only when at least one UDF value was collected, so an edit without
        // UDFs does not send an empty object.
        if(!additionalFields.isEmpty()) {
            woBean.put("udf_fields", additionalFields);
        }
    }

    @Override
    public JSONArray getSampleSentences() {
        JSONArray sampleSentencesArray = new JSONArray();
        try {
            JSONObject dataJson = getParserJson();
            String newLine = "\n";
            if(dataJson.has("request")) {
                JSONObject moduleJson = dataJson.optJSONObject("request");
                JSONObject keysJson = dataJson.optJSONObject("keys");
                String sampleSentence = "Create request for \"machine slowness\"";
                sampleSentencesArray.put(sampleSentence);
                if(moduleJson.has("priority")) {
                    // The first key of an org.json object is not guaranteed to be the first value
                    // stored, so which priority name appears is not fixed.
                    sampleSentence = "Create a request with "+moduleJson.optJSONObject("priority").keys().next()+" priority";
                    sampleSentencesArray.put(sampleSentence);
                }
                if(moduleJson.has("technician")) {
                    JSONObject techJson = moduleJson.optJSONObject("technician");
                    Iterator<String> iterator = techJson.keys();
                    String technician = iterator.next();
                    // Only the first word of the technician's name is used in this sentence.
                    sampleSentence = "Assign the request id 10 to "+technician.split(" ")[0];
                    sampleSentencesArray.put(sampleSentence);
                    // Up to three different technician names are used. With fewer technicians the
                    // previous name is reused.
                    technician = iterator.hasNext() ? iterator.next() : technician;
                    sampleSentence = "Add notes as \"Machine slowness issue. Assigning to Hardware team.\" and mention "+technician+" in the notes";
                    sampleSentencesArray.put(sampleSentence);
                    sampleSentence = "Add task as \"Create PR\" to the request id 10";
                    sampleSentencesArray.put(sampleSentence);
                    sampleSentence = "For request id 10, Assign "+technician+" to all the tasks";
                    sampleSentencesArray.put(sampleSentence);
                    technician = iterator.hasNext() ? iterator.next() : technician;
                    sampleSentence = "Add task as \"Remove user data from machine\" to the request id 10 and assign the task to "+technician;
                    sampleSentencesArray.put(sampleSentence);

                }
                if(moduleJson.has("requester")) {
                    String requester = moduleJson.optJSONObject("requester").keys().next();
                    sampleSentence = "Create request with subject \"Request a new AD account\" and set requester as "+requester;
                    sampleSentencesArray.put(sampleSentence);
                }
                sampleSentence = "Add resolution to the request id 10 as \"Mapping the correct DNS resolved this issue.\"";
                sampleSentencesArray.put(sampleSentence);
                sampleSentence = "Add worklog as \"Maintenance work done\" to the request id 10 from 9AM yesterday to 6PM yesterday";
                sampleSentencesArray.put(sampleSentence);
                sampleSentence = "Remind me to \"Make broadcast announcement for scheduled downtime\" to the request id 10 at 5PM today";
                sampleSentencesArray.put(sampleSentence);
                if(moduleJson.has("template")) {
                    String template = moduleJson.optJSONObject("template").keys().next();
                    sampleSentence = "Create request for template "+template;
                    sampleSentencesArray.put(sampleSentence);
                }
                if(moduleJson.has("group")) {
                    String group = moduleJson.optJSONObject("group").keys().next();
                    sampleSentence = "Create request with subject \"For tracking purpose\" and set the group as "+group;
                    sampleSentencesArray.put(sampleSentence);
                }
                Map<String,String> udfSample = new HashMap<>();
                try {
                    for(String key : moduleJson.keySet()) {
                        Map<String,Object> fieldDetailsMap = getFieldDetails(key);
                        boolean isUDF = (Boolean) fieldDetailsMap.getOrDefault("isUDF",false);
                        if(isUDF) {
                            CustomModuleConstants.CustomFieldType fieldType = (CustomModuleConstants.CustomFieldType) fieldDetailsMap.get("fieldType");
                            // udfSample keeps at most one multi-select sentence and one picklist
                            // sentence. Its HashMap order decides which of the two is added first.
                            if (((fieldType == CustomModuleConstants.CustomFieldType.MULTI_SELECT) || (fieldType == CustomModuleConstants.CustomFieldType.CHECK_BOX)) && !udfSample.containsKey("multi")) {
                                // The display name is the first phrase under this UDF in keys,
                                // which getkeysJsonForRequest sets to its display key.
                                String displayName = (String) keysJson.optJSONArray(key).get(0);
                                JSONObject multiJson = moduleJson.optJSONObject(key);
                                StringBuilder sbb = new StringBuilder();
                                Set<String> mutliSet = multiJson.keySet();
                                for(String s : mutliSet) {
                                    sbb.append(",").append("\"").append(s).append("\"");
                                }
                                String value = sbb.length() > 0 ? sbb.substring(1) : sbb.toString();
                                if(!value.isEmpty()){
                                    udfSample.put("multi","Set "+displayName+" as ["+value+"]"+newLine);
                                }
                            }
                            if(((fieldType == CustomModuleConstants.CustomFieldType.PICK_LIST) || (fieldType == CustomModuleConstants.CustomFieldType.RADIO)) && !udfSample.containsKey("pick")) {
                                String displayName = (String) keysJson.optJSONArray(key).get(0);
                                String pickValue = moduleJson.optJSONObject(key).keys().next();
                                udfSample.put("pick","Set "+displayName+" as "+pickValue+newLine);
                            }
                        }
                    }
                    udfSample.forEach((key,value) -> {
                        sampleSentencesArray.put(value);
                    });
                } catch (Exception ex) { logger.log(Level.SEVERE, "Exception in getting the udf sample sentences", ex); }

                sampleSentence = "Close the request";
                sampleSentencesArray.put(sampleSentence);
                sampleSentence = "Pickup the request";
                sampleSentencesArray.put(sampleSentence);
            }
        } catch (Exception ex) { logger.log(Level.SEVERE, "Exception in getting the sample sentences", ex);}
        return sampleSentencesArray;
    }

    @Override
    public void performAction(ParserBean parserBean, String actionName, JSONObject actionJson) throws Exception {

        if(actionName != null) {
            switch (actionName) {
                case "notes" :
                    Long requestId = parserBean.entityId;
                    StringBuilder notesDescription = new StringBuilder(actionJson.optString("value"));
                    {
                        // Each mention is appended to the note as a user-mention span. If any
                        // mentioned user is of requester type, the fourth argument to addNotes
                        // becomes "on" instead of null.
                        JSONArray mentionArray = actionJson.optJSONArray("mention");
                        boolean isPublic = false;
                        if (mentionArray != null) {
                            for (Object mentionObj : mentionArray) {
                                JSONObject mentionJson = (JSONObject) mentionObj;
                                if (mentionJson != null) {
                                    StringBuilder mentionBuilder = new StringBuilder();
                                    try {
                                        Long id = mentionJson.optLong("id");
                                        if (!isPublic) {
                                            isPublic = "requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(id));
                                        }
                                        mentionBuilder.append(", <span contenteditable=\"false\" style=\"color: rgb(26, 110, 189)\" mention=\"").append(id).append("\" mention-type=\"user\">@").append(ServiceDeskUtil.getInstance().getUserName(id)).append("</span>");
                                    } catch (NumberFormatException ex) {
                                        logger.log(Level.SEVERE, "Exception in constructing the mention for notes", ex);
                                    }
                                    // Each mention builder begins with ", " and substring(1) drops
                                    // only the comma. "Check cable" with one mention therefore
                                    // becomes "Check cable <span ...>@Name</span>".
                                    notesDescription.append(mentionBuilder.substring(1));
                                }
                            }
                        }
                        try {
                            RequestNotesAPIUtil.getInstance().addNotes(requestId, notesDescription.toString(), ServiceDeskUtil.getInstance().getUserId(), !isPublic ? null : "on", "on");
                            logger.log(Level.INFO, "Notes added via Zia parser");
                        } catch (Exception ex) {
                            throw new Exception("Failed to add Notes via Zia parser - Reason: " + ex.getMessage(), ex);
                        }
                    }
                    break;

                // A task with a value is created under the request with that title, and with the
                // technician as owner when an id is given. Without a value but with a technician,
                // the technician is assigned to every existing task of the request. With neither,
                // nothing is done.
                case "task" :
                    requestId = parserBean.entityId;
                    boolean userHasAddTaskPermission = ServiceDeskUtil.getInstance().isUserContainsRole("AddingRequestTasks");
                    if(!userHasAddTaskPermission) {
                        throw new Exception("User doesn't have permission to add tasks to the request id "+requestId);
                    }
                    TaskBean taskBean = (TaskBean) EntityBeanObject.getNewBeanObject(Entity.getByName("task"));
                    if(actionJson.has("technician")) {
                        long ownerId = actionJson.optJSONObject("technician").optLong("id");
                        // optLong gives 0 when the technician has no id; no owner is set in that
                        // case.
                        if(ownerId != 0) {
                            taskBean.setOwnerId(ownerId,"owner");
                        }
                    }
                    if(actionJson.has("value")) {
                        taskBean.put("title",actionJson.optString("value"));
                        InternalAPICallDetail.InternalAPICallResult apiCallResult = ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("task"),taskBean).setAPIURL("/requests/"+requestId+"/tasks")).buildAndInvoke();
                        if (apiCallResult.isAPICallSuccessfull()) {
                            logger.log(Level.INFO, "Task added successfully via Zia parser");
                        } else {
                            APIResult result = apiCallResult.getApiResult();
                            throw new Exception("Failed to add task - Reason: " + result.getResultJSON(EntityOperation.ADD));
                        }
                    } else {

                        if(taskBean.getOwnerId() != null) {
                            JSONObject listinfo = new JSONObject();
                            listinfo.put("fields_required",new JSONArray().put("id"));
                            // Only task ids are requested. Tasks with id 0 are skipped, and a
                            // request without tasks makes no assign call.
                            InternalAPICallDetail.InternalAPICallResult apiCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI("/requests/"+requestId+"/tasks").setListInfo(listinfo).buildAndInvoke();
                            if (apiCallResult.isAPICallSuccessfull()) {
                                JSONArray tasks = new JSONArray(apiCallResult.getOutputData());
                                List<Long> taskIds = new ArrayList<>();
                                for(Object t : tasks) {
                                    JSONObject task = (JSONObject) t;
                                    Long taskId = task.optLong("id");
                                    if(taskId != 0) {
                                        taskIds.add(taskId);
                                    }
                                }
                                if(!taskIds.isEmpty()) {
                                    Long[] task_ids = taskIds.toArray(new Long[0]);
                                    APIRequest apiRequest = SDPAPIUtil.invokeBulkUpdateAPI("request_task", task_ids, "/requests/"+requestId+"/tasks/_assign", taskBean, ServiceDeskUtil.getInstance().getUserId(), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null,Boolean.FALSE, Boolean.FALSE);
                                    if (MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())) {
                                        logger.log(Level.INFO, "Task added successfully via Zia parser");
                                    } else {
                                        JSONObject result = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
                                        throw new Exception("Failed to add task - Reason: "+result);
                                    }
                                }
                            } else {
                                APIResult result = apiCallResult.getApiResult();
                                throw new Exception("Failed to get existing tasks for the request id :: "+requestId+". Reason: "+result.getResultJSON(EntityOperation.GET));
                            }
                        }
                    }
                    break;

                case "resolution":
                    requestId = parserBean.entityId;
                    // The update carries only the resolution content, so no other request field is
                    // sent.
                    boolean userHasModifyResolutionPermission = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyResolution");
                    if(!userHasModifyResolutionPermission) {
                        throw new Exception("User doesn't have permission to modify the resolution of request id "+requestId);
                    }
                    String resolution = actionJson.optString("value");
                    Entity request = Entity.getByName("request");
                    WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(request);
                    woBean.setResolutionContent(resolution);
                    InternalAPICallDetail.InternalAPICallResult apiCallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(request,requestId,woBean).buildAndInvoke();
                    if (apiCallResult.isAPICallSuccessfull()) {
                        logger.log(Level.INFO, "Resolution added successfully via Zia parser");
                    } else {
                        APIResult result = apiCallResult.getApiResult();
                        throw new Exception("Failed to add resolution - Reason: " + result.getResultJSON(EntityOperation.UPDATE));
                    }
                    break;

                // Writes a reminder straight to the database. A TaskTable row holds the date,
                // text, current user, Open status and module, and a WorkOrderToTaskTable row links
                // it to the request. The mapping's TASKID is copied from the task row before both
                // rows are added in one call. The date is taken from time.timestamp.from only when
                // "time" is present.
                case "reminder" :
                    requestId = parserBean.entityId;
                    try{
                        DataObject reminderDO = new WritableDataObject();
                        Row taskRow = new Row("TaskTable");
                        if(actionJson.has("time")) {
                            taskRow.set("TASKDATE", Long.valueOf(DateTime.dateInLong(actionJson.optJSONObject("time").optJSONObject("timestamp").optString("from"))));
                        }
                        taskRow.set("TASKTEXT", actionJson.optString("value"));
                        taskRow.set("USERID", ServiceDeskUtil.getInstance().getUserId());
                        taskRow.set("STATUSID", ReminderAPIUtil.getInstance().getStatusId("Open"));
                        taskRow.set("MODULE", "Request");

                        Row mappingRow = new Row("WorkOrderToTaskTable");
                        mappingRow.set("TASKID", taskRow.get("TASKID"));
                        mappingRow.set("WORKORDERID", requestId);

                        reminderDO.addRow(taskRow);
                        reminderDO.addRow(mappingRow);
                        DataAccessUtil.getInstance().add(reminderDO);

                        logger.log(Level.INFO, "Reminder added successfully via Zia parser - RequestId: {0}", requestId);
                    } catch (Exception ex) {
                        throw new Exception("Failed to add reminder to request: " + requestId + " - Reason: " + ex.getMessage(), ex);
                    }
                    break;
                // Needs ModifyRequests. The worklog owner is the current user unless a technician
                // id is given. Start and end times are sent only when the timestamp is a range
                // (isDiff true).
                case "worklog" :
                    long woId = parserBean.entityId;
                    boolean userHasWorkLogAddPermission = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests");
                    if(!userHasWorkLogAddPermission) {
                        throw new Exception("User doesn't have permission to add worklog to the request id "+woId);
                    }
                    JSONObject worklog = new JSONObject();
                    worklog.put("description",actionJson.optString("value"));
                    Long ownerId = AuthUtil.getUserCredential().getUserId();
                    if(actionJson.has("technician") && actionJson.optJSONObject("technician").has("id")) {
                        ownerId = actionJson.optJSONObject("technician").optLong("id");
                    }
                    worklog.put("owner", new JSONObject().put("id",ownerId));
                    if(actionJson.has("time")) {
                        JSONObject timestamp = actionJson.optJSONObject("time").optJSONObject("timestamp");
                        if (timestamp != null && timestamp.optBoolean("isDiff")) {
                            worklog.put("start_time", new JSONObject().put("value", timestamp.optString("from")));
                            worklog.put("end_time", new JSONObject().put("value", timestamp.optString("to")));
                        }
                    }
                    InternalAPICallDetail.InternalAPICallResult internalAPICallResult = ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("base_worklog"),worklog).setAPIURL("/requests/"+woId+"/worklogs")).buildAndInvoke();
                    if (internalAPICallResult.isAPICallSuccessfull()) {
                        logger.log(Level.INFO, "WorkLog added successfully via Zia parser");
                    } else {
                        APIResult result = internalAPICallResult.getApiResult();
                        throw new Exception("Failed to add worklog - Reason: " + result.getResultJSON(EntityOperation.ADD));
                    }
                    break;

                case "share" :{

                    // Each entry reads as parsed key, share API key and label key; only the first
                    // two parts are used here.
                    String[] fields = new String[]{"technician:technicians:sdp.common.technician", "requester:users:sdp.header.requester", "site:sites:sdp.requests.common.site", "department:departments:sdp.requests.common.dept", "group:groups:sdp.common.queue"};
                    Long sharedRequestId = parserBean.entityId;
                    boolean shareRequestPermission = ServiceDeskUtil.getInstance().isUserContainsRole("ShareRequest");
                    logger.log(Level.INFO, "shareRequestPermission::{0}", shareRequestPermission);
                    if(shareRequestPermission) {
                        JSONObject inputData = new JSONObject();
                        JSONArray technicians =  new JSONArray();
                        for(String field : fields) {
                            String tokens[] = field.split(":");
                            String apiField = tokens[1];
                            String ziaField = tokens[0];
                            JSONArray ziaArray = actionJson.optJSONArray(ziaField);
                            JSONArray valueArray = new JSONArray();
                            if(ziaArray != null && !ziaArray.isEmpty()) {
                                for(Object o : ziaArray) {
                                    JSONObject ziaArrayObject = (JSONObject)o;
                                    // Group ids are kept as strings and all other ids as longs.
                                    valueArray.put(new JSONObject().put("id","groups".equals(apiField) ? ziaArrayObject.optString("id") : ziaArrayObject.optLong("id")));
                                }
                            }
                            if(!valueArray.isEmpty()) {
                                inputData.put(apiField, valueArray);
                            }
                        }
                        // The share update is built from the new recipients plus the request's
                        // existing share, so that current recipients and comments are carried into
                        // the update.
                        appendExistingShare(sharedRequestId,inputData);
                        JSONObject input_data = new JSONObject().put("share", inputData);
                        LinkedList<HashMap<String, Object>> list = new LinkedList<>();
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("entity", "requests");
                        map.put("id", sharedRequestId);
                        list.add(map);
                        map = new HashMap<>();
                        map.put("entity", "share");
                        list.add(map);
                        JSONObject result = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("update",list,input_data);
                        JSONObject responseStatus = result.optJSONObject("response_status");
                        // A missing response status counts as failure. The reason is the first
                        // message, or "Unknown" when none is given.
                        if(responseStatus == null || "failed".equals(responseStatus.optString("status"))) {
                            String message = "Unknown";
                            if(responseStatus != null && responseStatus.has("messages")) {
                                JSONArray messages = responseStatus.optJSONArray("messages");
                                if(!messages.isEmpty()) {
                                    message = String.valueOf(((JSONObject) responseStatus.optJSONArray("messages").get(0)).optString("message"));
                                }
                            }
                            throw new Exception("Failed to share request - Reason: "+message);
                        } else {
                            logger.log(Level.INFO,"Request has been shared via zia parser");
                        }
                    } else {
                        throw new Exception("User does not have permission to share the request "+sharedRequestId);
                    }
                    break;
                }

                // Pickup, close and cancel call the matching convenience operation on
                // requests/{id} as the current user. Each needs its permission:
                // AssigningTechnician, ClosingRequest, or the cancel role check. A non-success
                // status throws with the API result.
                case "pickup" :{
                    WorkOrder requestBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                    Long workOrderId = parserBean.entityId;
                    requestBean.put("workOrderID",workOrderId);
                    boolean pickupRequestPermission = ServiceDeskUtil.getInstance().isUserContainsRole("AssigningTechnician");
                    logger.log(Level.INFO, "pickupRequestPermission::{0}", new Object[]{pickupRequestPermission});
                    if(pickupRequestPermission) {
                        APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("request", workOrderId, "requests/" + workOrderId + "/pickup", EntityOperation.UPDATE, null, MDHUsers.getInstance().getUserId(), WOConvenienceOperations.PICKUP.toString(), null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE);
                        if (MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())) {
                            logger.log(Level.INFO, "Request #{0} picked up successfully", workOrderId);
                        } else {
                            throw new Exception("Failed to pickup request using API - Reason: " + apiRequest.er.getResultJSON(EntityOperation.UPDATE));
                        }
                    } else {
                        throw new Exception("User does not have permission to pickup the request "+workOrderId);
                    }
                    break;
                }

                case "close" :{
                    WorkOrder requestBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                    Long workOrderId = parserBean.entityId;
                    requestBean.put("workOrderID",workOrderId);
                    boolean closeRequestPermission = ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest");
                    logger.log(Level.INFO, "closeRequestPermission::{0}", new Object[]{closeRequestPermission});
                    if(closeRequestPermission) {
                        APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("request", workOrderId, "requests/" + workOrderId + "/close", EntityOperation.UPDATE, null, MDHUsers.getInstance().getUserId(), WOConvenienceOperations.CLOSE.toString(), null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE);
                        if (MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())) {
                            logger.log(Level.INFO, "Request #{0} closed successfully", workOrderId);
                        } else {
                            throw new Exception("Failed to close request using API - Reason: " + apiRequest.er.getResultJSON(EntityOperation.UPDATE));
                        }
                    } else {
                        throw new Exception("User does not have permission to close the request "+workOrderId);
                    }
                    break;
                }

                case "cancel" :{
                    WorkOrder requestBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                    Long workOrderId = parserBean.entityId;
                    requestBean.put("workOrderID",workOrderId);
                    boolean cancelRequestPermission = WorkOrderValidationUtil.getInstance().hasCancelRequestRole(MDHUsers.getInstance().getUserId());
                    logger.log(Level.INFO, "cancelRequestPermission::{0}", cancelRequestPermission);
                    if(cancelRequestPermission) {
                        APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("request", workOrderId, "requests/" + workOrderId + "/cancel", EntityOperation.UPDATE, null, MDHUsers.getInstance().getUserId(), WOConvenienceOperations.CANCEL.toString(), null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE);
                        if (MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())) {
                            logger.log(Level.INFO, "Request #{0} cancelled successfully", workOrderId);
                        } else {
                            throw new Exception("Failed to cancel request using API - Reason: " + apiRequest.er.getResultJSON(EntityOperation.UPDATE));
                        }
                    } else {
                        throw new Exception("User does not have permission to cancel the request "+workOrderId);
                    }
                    break;
                }
                default :logger.log(Level.SEVERE, "action :: {0} is not supported", actionName);
            }
        }
    }

    @Override
    public void postSuccess(ParserBean parserBean, String actionName, JSONObject actionJson) {
        actionJson = getActionJsonForPostSuccessFailure(parserBean, actionName, actionJson);
        super.postSuccess(parserBean, actionName, actionJson);
    }

    @Override
    public void postFailure(ParserBean parserBean, String actionName, JSONObject actionJson) {
        actionJson = getActionJsonForPostSuccessFailure(parserBean, actionName, actionJson);
        super.postFailure(parserBean, actionName, actionJson);
    }

    /**
     * Returns getActionPerformedByAsJson() for close, cancel and pickup, and the given JSON
     * unchanged for every other action.
     */
    private JSONObject getActionJsonForPostSuccessFailure(ParserBean parserBean, String actionName, JSONObject actionJson) {
        switch(actionName) {
            case "close" :
            case "cancel" :
            case "pickup" : return getActionPerformedByAsJson();
            default : return actionJson;
        }
    }

    @Override
    public String getShortContent(String actionName, JSONObject actionJson) {

        String shortContent = "";
        String value;
        if(actionName != null) {
            switch (actionName) {
                case "task": value = actionJson.optString("value");
                    if(!value.isEmpty()) {
                        shortContent = value;
                    } else {
                        shortContent = explainAction(actionName,actionJson);
                    }
                    break;
                case "share" : shortContent = explainAction(actionName, actionJson);
                    break;
                case "pickup" :
                    try {
                        value = getFullName(actionJson.optLong("id"));
                        shortContent = SDResourceBundle.getI18nMsg("request.pickup-request", new Object[]{value});
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception in getting short content",ex);
                        shortContent = super.getShortContent(actionName, actionJson);
                    }
                    break;

                case "close" :
                    try {
                        value = getFullName(actionJson.optLong("id"));
                        shortContent = SDResourceBundle.getI18nMsg("request.closed_by", new Object[]{value});
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception in getting short content",ex);
                        shortContent = super.getShortContent(actionName, actionJson);
                    }
                    break;

                case "cancel" :
                    try {
                        value = getFullName(actionJson.optLong("id"));
                        shortContent = SDResourceBundle.getI18nMsg("request.cancel-request", new Object[]{value});
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception in getting short content",ex);
                        shortContent = super.getShortContent(actionName, actionJson);
                    }
                    break;

                default: shortContent = super.getShortContent(actionName, actionJson);
            }
        }
        return shortContent;
    }

    /**
     * Merges the request's current share settings into shareJsn. The existing comments and
     * user_scope are copied over. For each SHARE_REQUEST_FIELDS entry, existing ids missing from
     * the input are appended. Input technicians [{id: 5}] with existing [{id: 5}, {id: 8}] become
     * [{id: 5}, {id: 8}]. Errors are logged and leave shareJsn as far as it was merged.
     */
    public void appendExistingShare(Long requestId, JSONObject shareJsn) {
        try {
            LinkedList<HashMap<String, Object>> list = new LinkedList<>();
            HashMap<String, Object> map = new HashMap<>();
            map.put("entity", "requests");
            map.put("id", requestId);
            list.add(map);
            map = new HashMap<>();
            map.put("entity", "share");
            list.add(map);
            JSONObject result = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL",list,null);
            JSONObject responseStatus = result.optJSONObject("response_status");
            if("success".equals(responseStatus.optString("status"))) {
                JSONObject existingShareJson = result.optJSONObject("share");
                if(existingShareJson != null) {
                    shareJsn.put("technician_comments",existingShareJson.optString("technician_comments"));
                    shareJsn.put("user_comments", existingShareJson.optString("user_comments"));
                    shareJsn.put("user_scope", existingShareJson.opt("user_scope"));
                    for (String field : SHARE_REQUEST_FIELDS) {
                        String tokens[] = field.split(":");
                        String apiField = tokens[1];
                        JSONArray fieldArray = existingShareJson.optJSONArray(apiField);
                        if(fieldArray != null && !fieldArray.isEmpty()) {
                            JSONArray inputArray = shareJsn.optJSONArray(apiField);
                            if(inputArray == null) {
                                inputArray = new JSONArray();
                                shareJsn.put(apiField,inputArray);
                            }
                            for(Object fieldObj : fieldArray) {
                                JSONObject fieldJson = (JSONObject) fieldObj;
                                Long id = fieldJson.optLong("id");
                                boolean existsAlready = false;
                                for(Object inputObj : inputArray) {
                                    JSONObject inputJson = (JSONObject) inputObj;
                                    // Ids are compared as longs even for groups; optLong parses a
                                    // numeric string id.
                                    if(id.equals(inputJson.optLong("id"))){
                                        existsAlready = true;
                                        break;
                                    }
                                }
                                if(!existsAlready) {
                                    // As in the share action, group ids are stored as strings and
                                    // all others as longs.
                                    inputArray.put(new JSONObject().put("id","groups".equals(apiField) ? fieldJson.optString("id") : fieldJson.optLong("id")));
                                }
                            }

                        }
                    }
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in using existing share properties",ex);
        }
    }

    /**
     * Counts WorkOrder rows with an id greater than the last trained id. It returns 0 when the
     * query yields nothing and null on error. constructModuleDataJson treats null like a first run
     * and keeps the full bound.
     */
    public Long getNewlyAddedRecordsCount(Long lastTrainedRecord) {
        try{
            SelectQuery sq = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(Arrays.asList("WorkOrder"));
            Column workOrderId = Column.getColumn("WorkOrder", "WORKORDERID").count();
            workOrderId.setType(Types.BIGINT);
            sq.addSelectColumn(workOrderId);
            sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), lastTrainedRecord, QueryConstants.GREATER_THAN));
            List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sq,false);
            if(resultObj != null && !resultObj.isEmpty()) {
                return (Long) resultObj.get(0)[0];
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting the newly added records",ex);
            return null;
        }
        return 0l;
    }
}
