/*
 * Reacts to solution writes by keeping per-topic solution counts, clearing likes on a ratings
 * reset and triggering solution notifications. Retrospective imports skip all of it. The new
 * bean's topic is counted up on add or update, and the old bean's topic is counted down on update
 * or delete. Topic ids are read from each bean's topic JSON. handleSolutionNotifications then
 * decides whether to notify.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionNotificationUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Logger;

import org.json.JSONObject;

public class SolutionListener implements EntityListener {
	private static Logger logger = Logger.getLogger(SolutionListener.class.getName());
	public void afterDBEvent(EntityEvent event) throws Exception {

		// Imported solutions leave counts, likes and notifications untouched.
		if(event.request.requestPolicy.isRetrospectiveImport) {
			return;
		}

		EntityBeanObject oldBean = event.old_ro_beanobj;
		EntityBeanObject newBean = event.new_beanobj;
		EventType operation = (event != null) ? event.getType() : null;

		JSONObject topicJson = (newBean != null) ? (JSONObject) newBean.get("topic") : null;

		if (operation != null && ((EventType.ADD == operation || EventType.UPDATE == operation))) {    
		    if (topicJson != null && topicJson.has("id")) {
		        // Topic ids sit in the bean JSON as strings and are parsed with Long.valueOf, so a
		        // non-numeric id throws NumberFormatException.
		        String topicId = (String) topicJson.get("id");
		        if (EventType.ADD == operation) {
		            SolutionUtil.getInstance().updateTopicCount(Long.valueOf(topicId), Boolean.TRUE);
		        } else if (EventType.UPDATE == operation) {
		            SolutionUtil.getInstance().updateTopicCount(Long.valueOf(topicId), Boolean.TRUE);
		            JSONObject oldTopicJson = (JSONObject) oldBean.get("topic");
		            if (oldTopicJson!= null && oldTopicJson.has("id")) {
		                String oldTopicId = (String) oldTopicJson.get("id");
		                SolutionUtil.getInstance().updateTopicCount(Long.valueOf(oldTopicId), Boolean.FALSE);
		            }
		        }
		    }
		} else if (EventType.DELETE == operation && oldBean != null) {
		    JSONObject oldTopicJson = (JSONObject) oldBean.get("topic");
		    if (oldTopicJson != null && oldTopicJson.has("id")) {
		        String oldTopicId = (String) oldTopicJson.get("id");
		        SolutionUtil.getInstance().updateTopicCount(Long.valueOf(oldTopicId), Boolean.FALSE);
		    }
		}
		// The reset-ratings convenience update deletes every SolutionLikes row for the solution id
		// taken from the request.
		if("UPDATE".equals(event.request.operation.name()) && "resetratings".equals(event.request.convenienceOperationName)) {
			Long solID=event.request.entityId;
			Criteria cri = new Criteria(Column.getColumn("SolutionLikes", "SOLUTIONID"), solID, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(cri);
		}

		handleSolutionNotifications(event);
	}
	
	private void handleSolutionNotifications(EntityEvent event) throws Exception{
		
		EventType operation = (event != null) ? event.getType() : null;
		
		// Notifies on add or update, or whenever the convenience operation is approve or reject.
		// The solution is reloaded by id so the notification is built from the stored details.
		if((operation != null && EventType.ADD == operation) || (EventType.UPDATE == operation) || (event.request.convenienceOperationName!=null && ("approve".equals(event.request.convenienceOperationName) || "reject".equals(event.request.convenienceOperationName)))) {
			
			Long entityID = event.new_beanobj.getId();
			SolutionForm solutionForm = SolutionUtil.getInstance().getSolutionDetails(entityID);			
			SolutionNotificationUtil.getInstance().triggerSolutionNotifications(solutionForm);
		}

	}
}
