/*
 * Stand-in for the on-premise connector's connection callback: the DMS client stand-in
 * (com.zoho.phonebridge.dms.client.DMSClient) tells it of each (re)connect, each loss and each
 * PhoneBridge message.
 */
package com.zoho.onpremise.interfaces;

import org.json.JSONObject;

public interface ConnectionNotifier {

	void onConnect();

	void onDisconnect();

	void messageFromPB(JSONObject message);
}
