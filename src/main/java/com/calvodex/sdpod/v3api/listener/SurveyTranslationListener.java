/*
 * Adds admin history for survey translation changes after they are written. An update records
 * audit history from the old bean, and a delete adds a localized translation-deleted entry keyed
 * by the request's entity id. Other event types are only logged.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SurveyTranslationListener implements EntityListener {

	private Logger logger = Logger.getLogger(SurveyTranslationListener.class.getName());
	
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
    	logger.log(Level.INFO, "Inside afterdbevent");
    	
        APIRequest apiRequest = event.request;
        EventType type = event.getType();

        if (type.equals(EventType.UPDATE)) {
        	SurveyUtil.getInstance().addAdminAuditHistoryForSurvey(event.old_ro_beanobj, apiRequest);
        }
        else if (type.equals(EventType.DELETE)) {
        	SurveyUtil.getInstance().addHistory(apiRequest.entityId, SDPAPIUtil.getI18NString("sdp.admin.survey.translation.deleted"), "survey_translation", "delete");
        }
    }
    
}
