/*
 * Handles connection events and incoming messages from PB. On connect it may queue a one-time
 * PB_SYNC_USERS_JOB and then asks ZohoTelephonyUtil to resend DMS messages, while disconnect only
 * logs. Each incoming message is logged, redacted first when it carries call-state fields, then
 * mapped to a response code that selects a config update, a call log or a call-notes update.
 */
package com.calvodex.servicedesk.telephony;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;
import com.calvodex.servicedesk.telephony.util.ZohoTelephonyUtil;
import com.zoho.onpremise.interfaces.ConnectionNotifier;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DMSListener implements ConnectionNotifier {

    private static final Logger LOGGER = Logger.getLogger(DMSListener.class.getName());

    @Override
    public void onConnect() {
        LOGGER.info("########################################################in onconnect");
        try
        {
            // The flag is unboxed by the check below, so a null return throws and lands in the
            // catch, skipping both the sync job and the resend.
            Boolean isUsersSynced = ZohoTelephonyUtil.getIsIntegrationFirstTime();
            LOGGER.log(Level.INFO,"################# isUsersSynced : {0}       ::::",new Object[]{isUsersSynced});
            if(!isUsersSynced){
                JobInput jobInput = new JobInput(new JSONObject());
                // The job gets an empty JSON input and a null second argument; if queuing throws,
                // resendDMSMessages is skipped as well.
                JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.PB_SYNC_USERS_JOB);
                LOGGER.info("##################################################### User Sync initiated ###########################");
            }
            ZohoTelephonyUtil.getInstance().resendDMSMessages();
        }
        catch(Exception e){
            e.printStackTrace();
            LOGGER.info("################################### Problem occured while syncing users to PB #####################################");
        }
    }

    @Override
    public void onDisconnect() {
        LOGGER.info("########################################################in disconnect");
    }

    @Override
    public void messageFromPB(JSONObject message) {
        try {
            if ((message.has("callstate") && message.has("type")  || (message.has("callstate") && message.has("description")))) {
                // Redaction works on a copy rebuilt from the serialized message, so the object
                // handed to redactPIIfromcallLog is not the one dispatched below.
                JSONObject log_clone =  new JSONObject(message.toString());
                String log_message = ZohoTelephonyUtil.getInstance().redactPIIfromcallLog(log_clone);

                LOGGER.log(Level.INFO, "@@@@@@@@@@@@@@@@@@@@  CALL LOG DMS : {0} @@@@@@@@@@@@@@@", new Object[]{log_message});
            } else {
                LOGGER.info("::::::::::::::::::::::::::::::::: New DMS Message :::::::: " + message);
            }
            // Call records and call updates override the code sent with the message
            String response_code = message.optString("code");
            // optString yields an empty string when code is absent, which falls to default. Any
            // duration, or both from and to, forces 5: a message with code 4 plus from and to is
            // logged as a call instead of enabling the marketplace.
            if (message.has("duration") || (message.has("from") && message.has("to") ) ) {
                response_code = "5";
            }
            if (message.has("callstate")) {
                // Checked last, so callupdate wins over the 5 set above even when duration is
                // present.
                if ("callupdate".equals(message.getString("callstate"))) {
                    response_code = "6";
                }
            }
            switch (response_code) {
                case "4":
                    // Stores the string true for showMarketPlace under ZOHOTELEPHONY.
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("showMarketPlace","ZOHOTELEPHONY", String.valueOf(true));
                    break;
                case "5":
                    TelephonyUtil.getInstance().logPBCall(message);
                    break;
                case "6":
                    TelephonyUtil.getInstance().updateCallNotes(message);
                    break;
                // Codes 1 to 3 and any unknown code are accepted and ignored.
                case "1":
                case "2":
                case "3":
                default:
                    break;
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so a bad message never propagates to the caller
            // of messageFromPB.
            e.printStackTrace();
        }
    }
}
