/*
 * Extends the admin conversion of a survey template request into a DataObject. For type_id 1, 2 or
 * 3, the criteria values are normalised and turned into a ticket select query through SurveyUtil.
 * That query's id is stored in the QUERYID column of the Survey_Templates row, which is then
 * written back into the returned object.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyTemplateHandler extends AdminEntityHandler {
	private static Logger logger = Logger.getLogger(SurveyTemplateHandler.class.getName());
	public SurveyTemplateHandler(Entity entity) {
		super(entity);
	}	

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		logger.log(Level.INFO, "convertToDO starts");
		DataObject superDO = super.convertToDO(apiRequest);
	    	JSONObject inputJSON = apiRequest.inputData.getInputJSON();
            	JSONObject surveyTemplate = inputJSON.getJSONObject("survey_template");
		Long queryId = null;
		JSONArray criteriaArray = new JSONArray();
		Long typeId = surveyTemplate.getLong("type_id");
		Row surveyTemplateRow = superDO.getRow("Survey_Templates");
		// Other type ids keep whatever QUERYID the base conversion produced. For types 1 to 3
		// without criteria, the query is still created, from an empty array.
		if (typeId == 1 || typeId == 2|| typeId == 3) {
			if(surveyTemplate.has("criteria") && !(surveyTemplate.isNull("criteria"))){
				criteriaArray = surveyTemplate.getJSONArray("criteria");
        			for(int iter=0;iter < criteriaArray.length();iter++){
			            JSONArray valuesArray = criteriaArray.getJSONObject(iter).getJSONArray("values");
			            JSONArray valueJSONArray = new JSONArray();
			            for (int innerIter=0; innerIter < valuesArray.length(); innerIter++) {
			                String jsonString = valuesArray.getString(innerIter);
			                // Each value string that parses as a JSON object is replaced by that
			                // object, and anything else stays a plain string. For example,
			                // ["{\"id\":5}", "Open"] becomes [{"id":5}, "Open"].
			                try {
			                        JSONObject jsonObject = new JSONObject(jsonString);
			                        valueJSONArray.put(jsonObject);
			                } catch (JSONException ex) {
			                        valueJSONArray.put(jsonString);
			                }
			            }
			            JSONObject critJSONObj = criteriaArray.getJSONObject(iter);
			            critJSONObj.put("values", valueJSONArray);
			            criteriaArray.put(iter,critJSONObj);
        			}
			}
			queryId = SurveyUtil.getInstance().createTicketSelectQuery(criteriaArray,0,null);
		        surveyTemplateRow.set("QUERYID", queryId);
		}
		if(surveyTemplateRow!=null){
			// updateRow records the QUERYID change in superDO, so the returned object carries it.
			superDO.updateRow(surveyTemplateRow);
		}
		return superDO;
	}	
}
