/*
 * A scheduled job that runs ZohoTelephonyUtil's sync of service desk users to PhoneBridge. execute
 * catches any exception from the sync and only logs and prints it, so such errors never leave
 * execute. The timeout and failure callbacks log a fixed message and then hand the exception to
 * SDPJobExecutorImpl.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.servicedesk.telephony.util.ZohoTelephonyUtil;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PhoneBridgeUserSyncJobExecutor extends SDPJobExecutorImpl {
	
	Logger logger = Logger.getLogger(PhoneBridgeUserSyncJobExecutor.class.getName());
	public PhoneBridgeUserSyncJobExecutor(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
	}
	public void execute() throws Exception {
		try {
			ZohoTelephonyUtil.getInstance().syncSDPUsersToPB(); // NO I18N
		}catch (Exception e) {
			logger.log(Level.SEVERE, "PhoneBridgeUserSyncJobExecutor Job Exception:",e);
			e.printStackTrace();
		}

	}
	/**
	 * The TimeoutException is passed to the parent but is not logged here; only the fixed message
	 * is.
	 */
	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception
    {
        logger.log(Level.SEVERE, "PhoneBridge Users Sync Job executor failed due to timeout exception"); // NO i18N
        super.onJobExecutionTimeOut(toe);
    }
    public void onJobExecutionFailure(Exception e) throws Exception
    {
        logger.log(Level.SEVERE, "PhoneBridge User Sync job failed "); // NO i18N
        super.onJobExecutionFailure(e);
    }

}
