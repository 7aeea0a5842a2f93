/*
 * Expands survey JSON after the base transform, but only for GET and UPDATE requests. Each listed
 * survey question is replaced by its full record, fetched through the survey_question GET API,
 * plus UI properties for its type. Criteria fields are rebuilt from the saved query named by
 * query_id, in a shape that depends on type_id. last_survey_time gets a companion field formatted
 * in the user's time format.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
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

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyMainTransformer extends EntityTransformer
{
	private static Logger logger = Logger.getLogger(SurveyMainTransformer.class.getName());
	public SurveyMainTransformer(Entity entity)
	{
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		logger.log(Level.FINE, "transformEntityJSON - entityJSON::{0}", entityJSON);
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		// The request supplies the operation checked here and the user id used later to format the
		// time.
		APIRequest req = APIContext.getAPIRequest();
		if ((req.operation == EntityOperation.GET) || (req.operation == EntityOperation.UPDATE))
		{
			/* If any survey question is available then get the formatted name and properties
			 * for rendering the same in UI. */
			if (entityJSON.has("survey_question"))
			{
				// Each entry only needs its ques_id. The loop builds a new array in the original
				// order, and the fetched records replace the entries.
				JSONArray surveyQuestion = entityJSON.getJSONArray("survey_question");
				JSONArray surveyQuestionFinal = new JSONArray();
				for(int iter = 0; iter < surveyQuestion.length(); iter++)
				{
					APIRequest getSurveyQuestion;
					getSurveyQuestion = SDPAPIUtil.invokeGetAPI(
						"survey_question", 
						surveyQuestion.getJSONObject(iter).getLong("ques_id"),
						null,
						null,
						false,
						false,
						false,
						null
					);
					JSONObject surveyQuestionJSON = (JSONObject) getSurveyQuestion.er.getData();
					// The properties are chosen by the question's ques_type through
					// getStaticProps.
					JSONObject properties = SurveyUtil.getInstance().getStaticProps(surveyQuestionJSON.getString("ques_type"), 1);
					surveyQuestionJSON.put("properties", properties);
					surveyQuestionFinal.put(surveyQuestionJSON);
				}
				entityJSON.put("survey_question", surveyQuestionFinal);
			}
			/* Populate formatted fields if query_id and type_id exist. */
			if ((entityJSON.has("query_id")) && (! entityJSON.isNull("query_id")) && (entityJSON.has("type_id")) && (! entityJSON.isNull("type_id")))
			{
				/* If periodic survey, populate the job criteria. */
				if (entityJSON.getLong("type_id") == 4L)
				{
					// Periodic surveys get criteria_general and a criteria_list_view built from
					// the query id, and no criteria field.
					entityJSON.put("criteria_general", SurveyUtil.getInstance().getPeriodicCriteria(entityJSON.getLong("query_id")));
					entityJSON.put("criteria_list_view", SurveyUtil.getInstance().getUserGroupsList(entityJSON.getLong("query_id")));				
				}
				/* If not, construct the criteria JSON from Persistence DataObject. */
				else
				{
					// Other types get a criteria JSON built from query_id. Their
					// criteria_list_view is the string form of the decomposed criteria of the
					// select query stored under that id.
					entityJSON.put("criteria", SurveyUtil.getInstance().createTicketCriteria(entityJSON.getLong("query_id")));
					Criteria crit = QueryUtil.getSelectQuery(entityJSON.getLong("query_id")).getCriteria();
					entityJSON.put("criteria_list_view", SurveyUtil.getInstance().decomposeCriteria(crit).toString());
					
				}
			}
			/* Return user time format time in time formatted field. */
			if ((entityJSON.has("last_survey_time")) && (! entityJSON.isNull("last_survey_time")))
			{
				// last_survey_time is an object whose value holds epoch milliseconds, formatted
				// with the pattern returned for the requesting user.
				SimpleDateFormat dateFomat = new SimpleDateFormat(ServiceDeskUtil.getTimeFormatForUser(req.userId));
				entityJSON.put("last_survey_time_formatted", dateFomat.format(entityJSON.getJSONObject("last_survey_time").getLong("value")));		
			}
		}
	}
}
