/*
 * Handles two survey-translation convenience operations here and passes every other request to the
 * parent admin handler. toggle_status loads one translation row by the request's entity id and has
 * SurveyUtil flip its status, returning SurveyUtil's message as a success. get_available_language
 * lists survey languages, leaving out those a given survey already has translations for and, under
 * rebranding, keeping only the allowed locales. In both operations, a failure becomes a failure
 * message on the returned response instead of a thrown exception.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyTranslationHandler extends AdminEntityHandler
{
	private static Logger logger = Logger.getLogger(SurveyTranslationHandler.class.getName());

	public SurveyTranslationHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected String getNameFieldValueForEntity(Entity entityObject, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception
	{
		// No name value is supplied for this entity's history entries.
		return null;
	}


	@Override
	protected boolean isHistoryToBeCapturedForDelete()
	{
		// Deleting a translation records no history.
		return false;
	}
	

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception
	{
		logger.log(Level.INFO, "handleoperation in SurveyTranslationHandler");
		// Only names in this list are handled here; any other convenience operation, or none at
		// all, goes to super.handleOperation at the end.
		ArrayList convenienceOpList = new ArrayList();
		convenienceOpList.add("toggle_status");
		convenienceOpList.add("get_available_language");
		EntityMessages entityMessage = new EntityMessages();
		String convenienceOperationName = apiRequest.convenienceOperationName;
		// Generic message key used for every failure that is not an SDPAPIException with code 4001
		// or 4002.
		String errorMsgKey = "sdp.api.internalerror";
	
		if (convenienceOpList.contains(convenienceOperationName))
		{
			EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(apiRequest.getEntityOrRelationshipName());
			try
			{
				if ("toggle_status".equals(convenienceOperationName))
				{	
					Long translationId = apiRequest.entityId;
					SelectQuery query = new SelectQueryImpl(new Table("Survey_Translation"));
					query.addSelectColumn(new Column("Survey_Translation","TRANSLATIONID"));
					query.addSelectColumn(new Column("Survey_Translation","STATUSID"));
					query.addSelectColumn(new Column("Survey_Translation","LANGUAGEID"));
					// The criteria matches the single row whose TRANSLATIONID equals the request's
					// entity id, and only the three selected columns are loaded.
					query.setCriteria(new Criteria(new Column("Survey_Translation","TRANSLATIONID"),translationId,QueryConstants.EQUAL));
					DataObject surveyTranslationDO = DataAccessUtil.getInstance().get(query);
					// The string SurveyUtil returns is added as the localized success message.
					String message = SurveyUtil.getInstance().toggleTranslationStatus(surveyTranslationDO,translationId);
					entityMessage.addLocalizedMesasge(MessageType.SUCCESS,message);
				}
				else if ("get_available_language".equals(convenienceOperationName))
				{
					JSONObject inputJSON = apiRequest.inputData.getInputJSON();
					JSONArray languageIdArray = new JSONArray();
					// Without a survey object in the input, languageIdArray stays empty and the
					// exclusion criterion below is sent with an empty value list.
					if(inputJSON.has("survey"))
					{
						Long surveyId = inputJSON.getJSONObject("survey").getLong("survey_id");
						JSONObject list_info = new JSONObject();
						JSONObject cri = new JSONObject().put("field", "survey").put("condition", "is").put("values", new JSONArray().put(surveyId));
						list_info.put("search_criteria", cri);
						list_info.put("fields_required", new JSONArray().put("language_id").put("owner_id"));
						// At most 100 translations are requested, so only the languages of those
						// rows are excluded.
						list_info.put("row_count", 100);
						APIResult surveyTranslationResult = SDPAPIUtil.invokeListAPICall("survey_translation", list_info, null, null, false, false).result;
						JSONObject surveyTranslationJSON = surveyTranslationResult.getResultJSON(EntityOperation.GET);
						JSONArray surveyTranslationArray = (JSONArray) surveyTranslationJSON.get("survey_translations");
						for (int iter = 0;iter < surveyTranslationArray.length();iter++)
						{
							// Collects each existing translation's language_id; for example,
							// translations in languages 3 and 7 give [3, 7], and those two
							// languages are then left out of the language list.
							languageIdArray.put(surveyTranslationArray.getJSONObject(iter).getLong("language_id"));
						}
					}
					JSONObject list_info_lang = new JSONObject();
					list_info_lang.put("row_count",100);
					JSONArray cricJSONArray = new JSONArray();
					// Every criterion carries logical_operator "and", so under rebranding a
					// language must be absent from languageIdArray and also have an allowed
					// locale.
					JSONObject cri = new JSONObject().put("field", "language_id").put("condition", "is not").put("values", languageIdArray).put("logical_operator","and");
					cricJSONArray.put(cri);
					if(RebrandUtil.getInstance().isRebrand())
					{
						List<String> rebrandLang = Arrays.asList(RebrandUtil.getInstance().getAllowedLanguages());
						JSONObject criRebrand = new JSONObject().put("field", "locale").put("condition", "is").put("values", rebrandLang.toArray()).put("logical_operator","and");
						cricJSONArray.put(criRebrand);
					}
					list_info_lang.put("search_criteria", cricJSONArray);
					list_info_lang.put("sort_order", "asc");
					// Languages come back sorted by name in ascending order, at most 100 rows.
					list_info_lang.put("sort_field", "language");
					APIResult surveyLanguageResult = SDPAPIUtil.invokeListAPICall("survey_language", list_info_lang, null, null, false, false).result;
					JSONObject surveyLanguageJSON = surveyLanguageResult.getResultJSON(EntityOperation.GET);
					// The list call's result JSON is returned as the response data without
					// changes.
					response.setData(surveyLanguageJSON);
				}				
				// For toggle_status this carries the success message; for get_available_language
				// no message was added.
				response.addMessages(entityMessage);
			}
			catch (Exception e)
			{
				if(e instanceof SDPAPIException)
				{
					int errorCode = ((SDPAPIException)e).getErrorCode();
					// Codes 4001 and 4002 are reported with the exception's own details; every
					// other code gets the generic internal error message and a printed stack
					// trace.
					if(4002 == errorCode || 4001 == errorCode)
					{
						entityMessage.addFailure(e);
					}
					else
					{
						entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
						e.printStackTrace();
					}
				}
				else
				{
					entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
					e.printStackTrace();
				}
				// The failure messages ride on a normal result, so callers receive an APIResult
				// rather than an exception.
				response.addMessages(entityMessage);
			}
			return new APIResult(response);
		}
		else
		{
			return super.handleOperation(apiRequest);
		}
	}
	
	
}
