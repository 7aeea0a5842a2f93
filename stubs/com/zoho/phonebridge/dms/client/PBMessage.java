/*
 * Stand-in for the PhoneBridge DMS client's message callback: the DMS client stand-in gives it the
 * server's reply to each message sent, and the server's plain-text notices.
 */
package com.zoho.phonebridge.dms.client;

import org.json.JSONObject;

public interface PBMessage {

	void receiveMessage(JSONObject reply);

	void messageFromDMS(String notice);
}
