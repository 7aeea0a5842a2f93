/*
 * Handles survey responses in the v3 API. Deletes are written to the system log with a message
 * built from the deleted record, three convenience operations run here, and every other request
 * goes to AdminEntityHandler. Each convenience operation decrypts the surveyData token and loads
 * that portal's helpdesk details into the thread-local before calling SurveyUtil. It then returns
 * the output in an EntityOrRelationshipResponse. Filling a response reads the stored response,
 * updates it with a computed percentage result, sets the request's survey status and increments
 * the survey's valid-response count. getSurveyName serves the delete log from a cached id-to-name
 * map.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyResponseHandler extends AdminEntityHandler {
	private static Logger logger = Logger.getLogger(SurveyResponseHandler.class.getName());
	public SurveyResponseHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected String getNameFieldValueForEntity(Entity entityObject, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		return null;
	}

	/**
	 * Writes a system log entry only for deletes, only when syslog is enabled for the entity and
	 * only when a result object is present. Each part is appended only when the deleted record
	 * carries it. For example, survey name S, user U and request 7 give "Survey response for the
	 * survey 'S' from U for request ID: 7  has been removed".
	 */
	protected void populateSystemLog(EntityBeanObject resultJSON,EntityOperation operation,Map<String, FieldDiff> fieldDiff) {
		if (this.entity.isSysLogEnabled() && operation.equals(EntityOperation.DELETE) && resultJSON != null) {
			String message = "Survey response ";
			if (resultJSON.has("survey")) {
                JSONObject surveyJson = resultJSON.getJSONObject("survey");
                if(surveyJson != null && surveyJson.has("survey_id")) {
                try {
                // A failed name lookup is only logged, so the entry is still written without the
                // survey part. An empty name, which getSurveyName returns for unknown ids, also
                // leaves that part out.
                String surveyName = this.getSurveyName(surveyJson.getLong("survey_id"));
                if (surveyName != null && !(surveyName.isEmpty())){
                    message = message + "for the survey '"+ surveyName +"' ";
                }
                }
                catch(Exception ex) {
                    logger.log(Level.SEVERE, "Exception while getting survey name",ex);
                }
            }
            }
            // The user part is skipped when the key is missing, holds JSON null, or carries an
            // empty name.
            if (resultJSON.has("user") && !(resultJSON.isNull("user"))) {
                JSONObject userJson = resultJSON.getJSONObject("user");
                if(userJson != null && userJson.has("name")) {
                String userName = userJson.getString("name");
                message = (userName != null && !(userName.isEmpty()))?message + "from "+ userName: message;
                }
            }
            if (resultJSON.has("workorder") && !(resultJSON.isNull("workorder"))) {
                JSONObject workorderJson = resultJSON.getJSONObject("workorder");
                if(workorderJson.has("id")) {
                Long workorderId = workorderJson.getLong("id");
                message = (workorderId != null)?message +" for request ID: "+workorderId+" ": message;
                }
            }
            message += " has been removed";
            ErrorLogUtil.getInstance().populateSystemLog("Survey", "Survey Response", message, "Survey Response Deleted", 2, 3);
        }
    }
    @Override
     public APIResult handleOperation(APIRequest apiRequest) throws Exception{
        logger.log(Level.INFO, "handleoperation in SurveyResponseHandler");
        ArrayList convenienceOpList = new ArrayList();
        convenienceOpList.add("get_survey_questions_for_locale");
        convenienceOpList.add("get_configured_translations");
        convenienceOpList.add("fill_survey_response");
        EntityMessages entityMessage = new EntityMessages();
        String convenienceOperationName = apiRequest.convenienceOperationName;
        // The generic localized key used for every failure other than SDPAPIException codes 4001
        // and 4002.
        String errorMsgKey = "sdp.api.internalerror";
        JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        if (convenienceOpList.contains(convenienceOperationName)) {
            EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(apiRequest.getEntityOrRelationshipName());
            try {
                if ("get_survey_questions_for_locale".equals(convenienceOperationName)) {
                    // Without survey_response_config, the response is returned with neither data
                    // nor messages.
                    if (inputJSON.has("survey_response_config")){
                        JSONObject responseConfigJSON = inputJSON.getJSONObject("survey_response_config");
                        String encryptedSurveyData=responseConfigJSON.getString("surveyData");
                        String locale=responseConfigJSON.getString("locale");
                        if(encryptedSurveyData != null){
                            // The decrypted map supplies portalID, and for fill_survey_response
                            // also userID and responseID. A missing portalID only skips the
                            // thread-local load, while a non-numeric one throws from Long.valueOf
                            // into the generic failure branch.
                            Map surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
                            String pid = (String) surveyData.get("portalID");
                            Long portalID = pid == null ? null : Long.valueOf(pid);
                            if(portalID != null) {
                                // Loaded before the SurveyUtil call below, so that call runs after
                                // this portal's helpdesk details are on the thread.
                                MDHThreadLocal.loadHelpdeskDetails(portalID);
                            }
                            // SurveyUtil receives the still-encrypted token together with the
                            // requested locale, not the decrypted map.
                            response.setData(SurveyUtil.getInstance().getSurveyDetailsForLocale(encryptedSurveyData,locale));
                        }
                    }  
                } else if ("get_configured_translations".equals(convenienceOperationName)) {
                    JSONObject responseJSON = inputJSON.getJSONObject("survey_response_translation");
                    String encryptedSurveyData=responseJSON.getString("surveyData");
                    if(encryptedSurveyData != null){
                        Map surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
                        String pid = (String) surveyData.get("portalID");
                        Long portalID = pid == null ? null : Long.valueOf(pid);
                        if(portalID != null) {
                            MDHThreadLocal.loadHelpdeskDetails(portalID);
                        }
                        response.setData(SurveyUtil.getInstance().getTranslationListFromSurveyData(encryptedSurveyData));
                    }
                    // The shared entityMessage, which is empty here, is attached even on success.
                    // The other two operations attach it only from the catch block.
                    response.addMessages(entityMessage); 
               } else if ("fill_survey_response".equals(convenienceOperationName)) {
                    JSONObject responseJSON = inputJSON.getJSONObject("survey_response_main");
                    String encryptedSurveyData=responseJSON.getString("surveyData");
                    String locale=responseJSON.getString("locale");
                    // An empty locale is turned into null before the language id lookup below.
                    if("".equals(locale)){
                        locale = null;
                    }
                     boolean isSkipped = false;
                    if(encryptedSurveyData != null){
                        Map surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
                        String pid = (String) surveyData.get("portalID");
                        Long portalID = pid == null ? null : Long.valueOf(pid);
                        if(portalID != null) {
                            MDHThreadLocal.loadHelpdeskDetails(portalID);
                        }
                        // The user and response ids come from the decrypted token, not from the
                        // request body, so the update targets the response the token names.
                        // parseLong throws NumberFormatException when either is missing, which
                        // lands in the generic failure branch.
                        Long userId = Long.parseLong((String) surveyData.get("userID"));
                        Long responseId = Long.parseLong((String) surveyData.get("responseID"));
                        JSONObject resultJSON = new JSONObject();
                        Long matchLangID = SurveyUtil.getInstance().getLangIdFromLocale(locale);
                        // Reads the stored response first. Its type_id picks the success or
                        // failure text, and its workorder and survey ids drive the follow-up
                        // updates.
                        APIRequest getSurveyResponseMain = SDPAPIUtil.invokeGetAPI("survey_response_main", responseId, null, null, false, false, false, null);
                        JSONObject surveyResponseMainJSON = (JSONObject) getSurveyResponseMain.er.getData();
                        //A response time already set means the survey was answered before
                        if (surveyResponseMainJSON.has("response_time") && !(surveyResponseMainJSON.isNull("response_time")) && surveyResponseMainJSON.getJSONObject("response_time").getLong("value") > 0) {
                            // Returns before any update, so a second submission leaves the stored
                            // answers, result, request status and survey counter untouched. The
                            // text is HTML-encoded like the success text.
                            resultJSON.put("responseText", XSSEncoder.getInstance().encodeHTML(SurveyUtil.getInstance().showFailureMsg(surveyResponseMainJSON.getLong("type_id"),matchLangID)));
                            response.setData(resultJSON);
                            return new APIResult(response);
                        }
                        //building the update for the survey response
                        JSONObject userJSON = new JSONObject();
                        userJSON.put("id", userId);
                        // The update payload holds only user, response_type, response_comment,
                        // result and, when answers were given, the raw answer array as received.
                        JSONObject surveyResponseFinalJSON = new JSONObject();
                        surveyResponseFinalJSON.put("user", userJSON);
                        surveyResponseFinalJSON.put("response_type", responseJSON.getLong("response_type"));
                        surveyResponseFinalJSON.put("response_comment", responseJSON.getString("response_comment"));
                        Float surveyPercentageValue;
                        if (responseJSON.has("survey_response_answer") && !(responseJSON.isNull("survey_response_answer"))) {
                            JSONArray surveyAnswerJSONArray = (JSONArray) responseJSON.get("survey_response_answer");
                            // The result is the mean of value/max_val over all answers, as a
                            // percentage. For example, answers 3 of 5 and 4 of 4 give (0.6 + 1.0)
                            // * 100 / 2 = 80, stored after Math.round.
                            surveyPercentageValue=0f;
                            for (int iter = 0; iter < surveyAnswerJSONArray.length(); iter++) {
                                surveyPercentageValue = surveyPercentageValue + ((float) surveyAnswerJSONArray.getJSONObject(iter).getLong("value") / (float) surveyAnswerJSONArray.getJSONObject(iter).getLong("max_val"));
                            }
                            // An empty answer array divides 0 by 0, giving NaN, which Math.round
                            // turns into 0.
                            surveyPercentageValue = (surveyPercentageValue * 100) / (surveyAnswerJSONArray.length());
                            surveyResponseFinalJSON.put("result", Math.round(surveyPercentageValue));
                            surveyResponseFinalJSON.put("survey_response_answer", responseJSON.get("survey_response_answer"));
                        } else {
                            // A missing or null answer array counts as skipped: the result is 0
                            // and no answers are sent.
                            surveyResponseFinalJSON.put("result", 0);
                            isSkipped = true;
                        }
                        APIRequest updateSurveyResponse = SDPAPIUtil.invokeUpdateAPI("survey_response_main",responseId, null, surveyResponseFinalJSON, null,false ,true,true,false, null,false, true);
                        if (SDPAPIUtil.isAPICallSuccessfull(updateSurveyResponse)) {
                            resultJSON.put("responseText", XSSEncoder.getInstance().encodeHTML(SurveyUtil.getInstance().showSuccessMsg(surveyResponseMainJSON.getLong("type_id"),matchLangID)));
                            // Responses whose type_id is 4 leave the request's SURVEYSTATUS alone.
                            // Others get 3 when skipped and 2 when answered, on the workorder id
                            // read from the stored response.
                            if (surveyResponseMainJSON.getLong("type_id") != 4) {
                                if(isSkipped){
                                    WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 3, surveyResponseMainJSON.getJSONObject("workorder").getLong("id"));
                                }
                                else{
                                    WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 2,surveyResponseMainJSON.getJSONObject("workorder").getLong("id"));
                                }
                            }
                            // VALID_RESPONSES is read, incremented in Java and written back under
                            // the same SURVEYID criteria. Skipped responses are counted too, and
                            // nothing changes when the survey row is missing.
                            if (surveyResponseMainJSON.has("survey")) {
                                JSONObject surveyJSON = surveyResponseMainJSON.getJSONObject("survey");
                                Long surveyId = surveyJSON.getLong("survey_id");
                                SelectQuery surveyMainSelectQuery = new SelectQueryImpl(Table.getTable("Survey_Main"));
                                surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main", "SURVEYID"));
                                surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main", "VALID_RESPONSES"));
                                Criteria surveyCriteria =new  Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyId, QueryConstants.EQUAL);
                                surveyMainSelectQuery.setCriteria(surveyCriteria);
                                DataObject surveyMainDO = DataAccessUtil.getInstance().get(surveyMainSelectQuery);
                                if (surveyMainDO != null && !surveyMainDO.isEmpty()) {
                                    Integer validResponses = (Integer) surveyMainDO.getFirstValue("Survey_Main", "VALID_RESPONSES");
                                    validResponses = validResponses + 1;
                                    UpdateQuery surveyMainUpdate = new UpdateQueryImpl("Survey_Main");
                                    surveyMainUpdate.setCriteria(surveyCriteria);
                                    surveyMainUpdate.setUpdateColumn("VALID_RESPONSES", validResponses);
                                    DataAccessUtil.getInstance().update(surveyMainUpdate);
                                }
                            }
                        } else {
                            // On a failed update, the text of the first message in the update's
                            // first EntityMessages becomes responseText. The caller therefore gets
                            // data and no failure message on the response.
                            String message = ((EntityMessages) updateSurveyResponse.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
                            resultJSON.put("responseText", message);
                        }
                        response.setData(resultJSON);
                    }
                }
                
            } catch (Exception e) {
                // Codes 4001 and 4002 pass the exception itself to addFailure. Any other exception
                // is reported under the generic key with its stack trace printed.
                if(e instanceof SDPAPIException){
                    int errorCode = ((SDPAPIException) e).getErrorCode();
                    if (4002 == errorCode || 4001 == errorCode) {
                        entityMessage.addFailure(e);
                    }
                    else{
                        entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                        e.printStackTrace();
                    }
                }
                else{
                    entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                    e.printStackTrace();
                }
                response.addMessages(entityMessage);
            }
            return new APIResult(response);
        }
        // Any other convenience operation name, or none, is left to AdminEntityHandler unchanged.
        return super.handleOperation(apiRequest);
    }
    /**
     * Looks the name up in a cached JSON map from SURVEYID string to SURVEYNAME, returning "" for
     * unknown ids.
     */
    private  String getSurveyName(Long surveyId) throws Exception{
        String surveyName = "";
        // On a cache miss, the map is rebuilt from every Survey_Main row and cached with
        // Survey_Main listed as its table. It is cached only when rows exist, so an empty table is
        // queried again on each call.
        JSONObject surveyMain = (JSONObject) CacheUtil.getFromCache("SurveyMain");
        if (surveyMain == null) {
            surveyMain = new JSONObject();
            ArrayList<String> tableNames = new ArrayList();
            tableNames.add("Survey_Main");
            DataObject surveyMainDO = ResourcesUtil.getInstance().get("Survey_Main", (Criteria) null);
            if (surveyMainDO != null && !surveyMainDO.isEmpty()) {
                Iterator surveyMainIter = surveyMainDO.getRows("Survey_Main");
                while (surveyMainIter.hasNext()) {
                    Row surveyMainRow = (Row) surveyMainIter.next();
                    surveyMain.put(String.valueOf(surveyMainRow.get("SURVEYID")), (String) surveyMainRow.get("SURVEYNAME"));
                }
                CacheUtil.addToCache("SurveyMain", surveyMain, tableNames);
            }
        }

        if (surveyMain.has(surveyId.toString())) {
            surveyName = surveyMain.getString(surveyId.toString());
        }
        return surveyName;
    }
}
