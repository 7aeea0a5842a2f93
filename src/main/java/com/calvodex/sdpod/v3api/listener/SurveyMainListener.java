/*
 * Maintains survey ordering and lifecycle after surveys are added or updated, handling only beans
 * that carry type_id and survey_id. An active survey whose type is not 4 is appended to the JSON
 * rank list in Survey_Order, and the row is created when the table is empty. A newly added active
 * type 4 survey with a negative loop_interval goes through sendPeriodicSurvey and its row is then
 * set to status 2. Updates also record admin audit history, and start or stop the survey when its
 * status changes to 1 or 2.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class SurveyMainListener implements EntityListener {

    private Logger logger = Logger.getLogger(SurveyMainListener.class.getName());
    
    /**
     * Only logs; no work is done before the write.
     */
    public void beforeDBEvent(EntityEvent event) throws Exception {
        logger.log(Level.INFO, "Inside beforeDBEvent");
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        logger.log(Level.INFO, "Inside afterdbevent");
        EventType type = event.getType();
        Long surveyId = null;
        Long typeId = null;
        Long statusId = null;
        
        if((type.equals(EventType.ADD) || type.equals(EventType.UPDATE)) && event.new_beanobj.has("type_id")){
        	
        	typeId = event.new_beanobj.getLong("type_id");
            statusId = event.new_beanobj.getLong("status_id");
            
            if (event.new_beanobj.has("survey_id")) {
                surveyId = event.new_beanobj.getLong("survey_id");
            }
            
            if (surveyId != null) {
            	
            	// Status 1 with any type other than 4 puts the survey in the display order, so
            	// type 4 surveys never enter Survey_Order here.
            	if (statusId == 1 && typeId != 4) {
                	// Loads Survey_Order with no criteria, and only the first row is read and
                	// updated. Its RANK column holds a JSON array of survey ids.
                	DataObject surveyOrderDO = DataAccessUtil.getInstance().get("Survey_Order", (Criteria)null);
                    if (surveyOrderDO != null) {
                    	if(surveyOrderDO.containsTable("Survey_Order") && surveyOrderDO.size("Survey_Order") > 0) {
                    		Row orderRow = surveyOrderDO.getRow("Survey_Order");
                        	JSONArray order = new JSONArray((String)orderRow.get("RANK"));
                        	List<Object> orderList = order.toList();
                        	// Appends only when the id is not listed yet: rank [3,7] becomes
                        	// [3,7,9] for survey 9, and a repeated event leaves it unchanged. The
                        	// SURVEY_ORDER cache entry is then removed so readers load the new
                        	// order.
                        	if(!orderList.contains(Integer.valueOf(surveyId.toString()))) {
                        		order.put(surveyId);
                            	orderRow.set("RANK", order.toString());
                            	surveyOrderDO.updateRow(orderRow);
                                DataAccessUtil.getInstance().update(surveyOrderDO);
                                CacheManager.getCacheRepository().removeCachedData("SURVEY_ORDER");
                        	}
                    	}
                    	else {
                    		// With no order row yet, the list starts with this survey alone, for
                    		// example [9].
                    		JSONArray surveyOrder = new JSONArray("[" + surveyId + "]");
                        	Row orderRow = new Row("Survey_Order");
                            orderRow.set("RANK", surveyOrder.toString());
                            surveyOrderDO.addRow(orderRow);
                            DataAccessUtil.getInstance().add(surveyOrderDO);
                    	}
                	}                	
                }
            	
                // The stored Survey_Main row is passed to sendPeriodicSurvey and gates the status
                // handling below. It stays null when no row matches.
                DataObject surveyMainDO = DataAccessUtil.getInstance().get("Survey_Main", new Criteria(Column.getColumn("Survey_Main","SURVEYID"), surveyId, QueryConstants.EQUAL));
                Row surveyMainRow = null;
                if (surveyMainDO != null && !surveyMainDO.isEmpty()) {
                    surveyMainRow = surveyMainDO.getRow("Survey_Main");
                }

                // Only on add: an active type 4 survey with a negative loop interval is sent, then
                // an update query sets its STATUSID to 2.
                if (type.equals(EventType.ADD) && (event.new_beanobj.getInt("loop_interval") < 0) && typeId == 4 && statusId == 1 ) {
                    SurveyUtil.getInstance().sendPeriodicSurvey(surveyMainRow);
                    UpdateQuery updateQuery = new UpdateQueryImpl("Survey_Main");
                    updateQuery.setCriteria(new Criteria(Column.getColumn("Survey_Main","SURVEYID"), surveyId, QueryConstants.EQUAL));
                    updateQuery.setUpdateColumn("STATUSID", 2);
                    DataAccessUtil.getInstance().update(updateQuery);
                }
                
                APIRequest apiRequest = event.request;
                if(type.equals(EventType.UPDATE)) {
                	SurveyUtil.getInstance().addAdminAuditHistoryForSurvey(event.old_ro_beanobj, apiRequest);
                	if (surveyMainRow != null) {
                        // optLong gives 0 when the old bean has no status_id, so any new status
                        // then counts as a change.
                        Long oldStatusId = event.old_ro_beanobj.optLong("status_id");
                		// Starts or stops the survey only on a real status change, and a status
                		// other than 1 or 2 triggers neither.
                		if(!statusId.equals(oldStatusId)) {
                			if (statusId == 1) {
                				SurveyUtil.getInstance().startSurvey(surveyId);
                			}
                            else if (statusId == 2) {
                                SurveyUtil.getInstance().stopSurvey(surveyId);
                            }
                		}
                	}
                }
            }
        }
    }
}
