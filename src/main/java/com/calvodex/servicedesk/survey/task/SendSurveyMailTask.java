/*
 * Runs as a task-engine task that sends survey mails still waiting to go out. executeTask reads
 * "mode" from the context's user object and does work only for SEND_MAIL. sendSurveyMail waits ten
 * seconds, then loads up to 10000 responses with no SENDTIME. It processes each one under its own
 * helpdesk context and stamps SENDTIME. It saves every stamp in one update, and when the batch was
 * full it schedules another run.
 */
package com.calvodex.servicedesk.survey.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SendSurveyMailTask implements Task {
	
	private Logger logger = Logger.getLogger(SendSurveyMailTask.class.getName());
	
	public static final int SEND_MAIL = 1;
	/**
	 * executeTask does nothing for this mode or any mode other than SEND_MAIL.
	 */
	public static final int MIGRATE_DATA = 2;
	
	public SendSurveyMailTask() throws Exception {
			logger.log(Level.FINE,"SendSurveyMailTask instantiated. ");
			logger.log(Level.FINE,"Thread name is : {0}",Thread.currentThread().getName());
	}
	
	@Override
	public void executeTask(TaskContext context) {
		HashMap prop = (HashMap) context.getUserObject();
		// Stays SEND_MAIL when "mode" is missing or not a number; for example, a null value throws
		// on toString, is logged, and mail is still sent.
		int mode = SEND_MAIL;
		try {
			mode = Integer.parseInt(prop.get("mode").toString());
		} catch (Exception ee) {
			logger.log(Level.SEVERE, "Wrong mode value in the context.getUserObject(). Simply doing sendSurveyMail..",ee);
		}
		if (mode == SEND_MAIL) {
			sendSurveyMail();
		}
	}
	
	@Override
	public void stopTask() {
		logger.log(Level.FINE,"SendSurveyMailTask ---> stopTask() called ... ");
	}
	
	private void sendSurveyMail() {
	    int batchSize = 10000;
	    try {
	        logger.log(Level.INFO,"SendSurveyMailTask ---> sending non-sent General Survey mails if any... ");
	        // Cleared before the query so no helpdesk left from an earlier run on this thread is
	        // still loaded.
	        MDHThreadLocal.remove();
	        SelectQueryImpl sql = new SelectQueryImpl(new Table("Survey_Response_Main"));
	        sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "*"));
	        // Responses with a null SENDTIME have never been sent.
	        sql.setCriteria(new Criteria(new Column("Survey_Response_Main", "SENDTIME"), null, QueryConstants.EQUAL));
	        sql.setRange(new Range(1, batchSize));
	        DataObject toBeSentDO = waitAndGetData(sql, 10);
	        Iterator it = toBeSentDO.getRows("Survey_Response_Main");
	        while (it.hasNext()) {
	            Row responseRow = (Row)it.next();
	            // Each row is processed under its own HELPDESKID and the context is removed
	            // afterwards, so rows from different helpdesks do not share it.
	            MDHThreadLocal.loadHelpdeskDetails((Long)responseRow.get("HELPDESKID"));
	            try {
	                SurveyUtil.getInstance().processResponseRow(responseRow);
	            } catch (Exception rowEx) {
	                // The batch stops at a response that fails; it stays unsent, while the responses
	                // mailed before it still get their SENDTIME below.
	                logger.log(Level.INFO," Exception while performing the SendSurveyMailTask operations",rowEx);
	                break;
	            }
	            MDHThreadLocal.remove();
	            // The changed copy is handed to updateRow, which records it in toBeSentDO for the
	            // single save below.
	            responseRow = (Row)responseRow.clone();
	            responseRow.set("SENDTIME", System.currentTimeMillis());
	            toBeSentDO.updateRow(responseRow);
	        }
	        // All SENDTIME updates are written in this single update, also when the loop stopped at
	        // a response that failed.
	        ResourcesUtil.getInstance().update(toBeSentDO);
	        // A full batch of 10000 rows means more may be waiting, so another run is scheduled
	        // with 300; a batch of 9999 ends the chain.
	        if (toBeSentDO.size("Survey_Response_Main") >= batchSize) {
	            logger.info("scheduling another sendSurveyMail batch in 5 mintes");
	            SurveyUtil.getInstance().startSendingMail(300);
	        }
	    } catch (Exception txEx) {
	        logger.log(Level.INFO," Exception while performing the SendSurveyMailTask operations",txEx);
	    } finally {
	        MDHThreadLocal.remove();
	    }
	}
	
	private DataObject waitAndGetData(SelectQueryImpl sql, int waitInSeconds) throws Exception {
	    // Sleeps waitInSeconds seconds before querying; the call above passes 10, giving 10000 ms.
	    Thread.sleep(waitInSeconds * 1000);
	    return ResourcesUtil.getInstance().get(sql);
	}
}
