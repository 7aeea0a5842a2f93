/*
 * Implements both PBMessage callbacks as log-only hooks: each writes one fixed line and neither
 * reads its argument, so incoming PB JSON objects and DMS strings are not processed here.
 */
package com.calvodex.servicedesk.telephony.util;

import com.zoho.phonebridge.dms.client.PBMessage;

import java.util.logging.Logger;

import org.json.JSONObject;

public class DMSMessageListener implements PBMessage {
    private static final Logger LOGGER = Logger.getLogger(DMSMessageListener.class.getName());
    @Override
    public void receiveMessage(JSONObject jsonObject) {
        LOGGER.info("################################################# In DMSMessageListener recieveMessage from PB ##########################");
    }

    @Override
    public void messageFromDMS(String s) {
        LOGGER.info("########################################################################### In DMSMessageListener from DMS #################################");
    }
}
