/*
 * Adds readable fields to survey-translation JSON after the base transform: a language name from
 * language_id and owner_name from the owner_id object, for every operation. For GET and UPDATE it
 * also rebuilds survey_question_i18n. Each translated question is fetched by ques_mapping_id, then
 * its base survey question by ques_id, so that properties for the base ques_type can be attached
 * to the translated record.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyTranslationTransformer extends EntityTransformer
{
	private static Logger logger = Logger.getLogger(SurveyTranslationTransformer.class.getName());
	public SurveyTranslationTransformer(Entity entity)
	{
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		logger.log(Level.FINE, "transformEntityJSON - entityJSON::{0}", entityJSON);
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// Both lookups run before the operation check, so they apply to every request; language_id
		// and owner_id are expected to be in the JSON.
		entityJSON.put("language", SurveyUtil.getInstance().getLangNameFromId(entityJSON.getLong("language_id")));
		entityJSON.put("owner_name", entityJSON.getJSONObject("owner_id").getString("name"));
		APIRequest req = APIContext.getAPIRequest();
		if (((req.operation == EntityOperation.GET) || (req.operation == EntityOperation.UPDATE)) && (entityJSON.has("survey_question_i18n")))
		{
			JSONArray surveyQuestionI18n = entityJSON.getJSONArray("survey_question_i18n");
			JSONArray surveyQuestionI18nFinal = new JSONArray();
			for(int iter = 0; iter < surveyQuestionI18n.length(); iter++)
			{
				APIRequest getSurveyQuestionI18N = SDPAPIUtil.invokeGetAPI(
					"survey_question_i18n", 
					surveyQuestionI18n.getJSONObject(iter).getLong("ques_mapping_id"),
					null,
					null,
					false,
					false,
					false,
					null
				);
				// The record fetched by ques_mapping_id, not the original entry, is what goes into
				// the rebuilt array.
				JSONObject surveyQuestionI18NJSON = (JSONObject) getSurveyQuestionI18N.er.getData();
				// Only translated records that carry a survey_question object are kept. Other
				// entries are left out, so the rebuilt array can be shorter than the original.
				if(surveyQuestionI18NJSON.has("survey_question")) {
                  Long quesId = surveyQuestionI18NJSON.getJSONObject("survey_question").getLong("ques_id");
                  // The base question is fetched only to read its ques_type, which selects the
                  // static properties attached to the translated record.
                  APIRequest getSurveyQuestion = SDPAPIUtil.invokeGetAPI(
                          "survey_question",
                          quesId,
                          null,
                          null,
                          false,
                          false,
                          false,
                          null
                  );
                  JSONObject surveyQuestionJSON = (JSONObject) getSurveyQuestion.er.getData();
                  JSONObject properties = SurveyUtil.getInstance().getStaticProps(surveyQuestionJSON.getString("ques_type"), 1);
                  surveyQuestionI18NJSON.put("properties", properties);
                  surveyQuestionI18nFinal.put(surveyQuestionI18NJSON);
                }
			}
			entityJSON.put("survey_question_i18n", surveyQuestionI18nFinal);
		}
	}
}
