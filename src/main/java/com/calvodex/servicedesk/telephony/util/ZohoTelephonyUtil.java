/*
 * Connects this helpdesk to the telephony service through the DMS client. IntegratePhoneBridge
 * sends the integrate request. Only if the send succeeds does it store the settings, set the
 * first-time flag and push the user list through syncSDPUsersToPB. sendDMSMessage saves any
 * message whose send fails with an IOException into DMSPendingMessage. resendDMSMessages replays
 * the saved messages oldest first, and each one is deleted only after it is sent.
 * redactPIIfromcallLog masks a call log before it is written to the server log.
 */
package com.calvodex.servicedesk.telephony.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.zoho.phonebridge.dms.client.DMSClient;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The PhoneBridge integration: messages to PhoneBridge go through the DMS client; those that
 * cannot go (not connected) wait in DMSPendingMessage until the next connect. Its settings are
 * GlobalConfig parameters of category ZOHOTELEPHONY (isIntegrationFirstTime, DC, zgid, host).
 */
public class ZohoTelephonyUtil {

	private static final Logger LOGGER = Logger.getLogger(ZohoTelephonyUtil.class.getName());
	private static final ZohoTelephonyUtil INSTANCE = new ZohoTelephonyUtil();
	/**
	 * GlobalConfig category holding every setting this class reads or writes.
	 */
	private static final String CATEGORY = "ZOHOTELEPHONY";

	public static ZohoTelephonyUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Whether this is the first connect since the integration was made (the integration has synced
	 * the users itself); the mark is cleared by reading it. Null when PhoneBridge is not integrated.
	 */
	public static synchronized Boolean getIsIntegrationFirstTime() throws Exception {
		// Read and reset run under the class lock, so when two callers race only one of them sees
		// true. Any stored value other than "true" yields false, and a missing one yields null.
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("isIntegrationFirstTime", CATEGORY);
		if ("true".equals(value)) {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("isIntegrationFirstTime", CATEGORY, "false");
		}
		return value == null ? null : Boolean.valueOf(value);
	}

	/**
	 * Integrates PhoneBridge for the data centre, token and organisation (zgid) of this host: the
	 * request goes to PhoneBridge through the DMS server; when it is taken the settings are stored
	 * and the users synced. False when it could not go.
	 */
	public Boolean IntegratePhoneBridge(String dc, String slToken, String zgid, String host) throws Exception {
		// Only IOException is caught. Other exceptions propagate, and nothing is stored in either
		// case.
		try {
			DMSClient.getInstance().send(new JSONObject().put("type", "integrate").put("dc", dc).put("token", slToken).put("zgid", zgid).put("host", host));
		} catch (IOException e) {
			LOGGER.log(Level.INFO, "PhoneBridge integration could not be sent: {0}", e.getMessage());
			return false;
		}
		// Settings are stored only after the request went out. The flag is set to "true" so the
		// next getIsIntegrationFirstTime returns true once.
		GlobalConfigUtil config = GlobalConfigUtil.getInstance();
		config.addOrUpdateGlobalConfig("DC", CATEGORY, dc);
		config.addOrUpdateGlobalConfig("zgid", CATEGORY, zgid);
		config.addOrUpdateGlobalConfig("host", CATEGORY, host);
		config.addOrUpdateGlobalConfig("isIntegrationFirstTime", CATEGORY, "true");
		// The user sync goes through sendDMSMessage, so if the connection drops now the list waits
		// in DMSPendingMessage rather than failing the integration.
		syncSDPUsersToPB();
		return true;
	}

	/** Sends PhoneBridge the active users of the portal with their telephony extension and SIP id. */
	public void syncSDPUsersToPB() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		// The inner join keeps only users with a PortalUsers row. The criteria below narrow those
		// to ACTIVE members of the current helpdesk.
		query.addJoin(new Join("AaaUser", "PortalUsers", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL)));
		DataObject users = DataAccess.get(query);
		// All Telephony registrations are fetched once and matched to each user in memory, instead
		// of one query per user.
		DataObject phones = DataAccess.get("Services", new Criteria(Column.getColumn("Services", "SERVICENAME"), "Telephony", QueryConstants.EQUAL));
		JSONArray list = new JSONArray();
		for (Iterator<Row> rows = users.getRows("AaaUser"); rows.hasNext();) {
			Row user = rows.next();
			Row phone = phones.getRow("Services", new Criteria(Column.getColumn("Services", "USERID"), user.get("USER_ID"), QueryConstants.EQUAL));
			// Missing name parts become empty and the result is trimmed. A user with only a first
			// name gets that name with no trailing space.
			String name = ((user.getString("FIRST_NAME") == null ? "" : user.getString("FIRST_NAME")) + " "
					+ (user.getString("LAST_NAME") == null ? "" : user.getString("LAST_NAME"))).trim();
			// A user without a registration is still sent, with JSON null for extension and sip.
			list.put(new JSONObject().put("id", user.get("USER_ID")).put("name", name)
					.put("extension", phone == null ? JSONObject.NULL : phone.get("EXTENSION")).put("sip", phone == null ? JSONObject.NULL : phone.get("SIPID")));
		}
		sendDMSMessage(new JSONObject().put("type", "users").put("users", list));
	}

	/** Sends the message to PhoneBridge, or keeps it to resend at the next connect. */
	public void sendDMSMessage(JSONObject message) throws Exception {
		try {
			// Only an IOException queues the message. It is stored as its JSON text and parsed
			// back by resendDMSMessages.
			DMSClient.getInstance().send(message);
		} catch (IOException e) {
			Row row = new Row("DMSPendingMessage");
			row.set("MESSAGE", message.toString());
			DataObject pending = DataAccess.constructDataObject();
			pending.addRow(row);
			DataAccess.add(pending);
		}
	}

	/** Sends the waiting messages in order; stops at the first that cannot go. */
	public void resendDMSMessages() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("DMSPendingMessage"));
		query.addSelectColumn(Column.getColumn("DMSPendingMessage", "*"));
		// Ascending MESSAGEID replays messages in the order they were queued.
		query.addSortColumn(new SortColumn(Column.getColumn("DMSPendingMessage", "MESSAGEID"), true));
		for (Iterator<Row> rows = DataAccess.get(query).getRows("DMSPendingMessage"); rows.hasNext();) {
			Row row = rows.next();
			// A failed send throws and ends the loop. Each row is deleted only after its own send
			// succeeded, so the failed message and all later ones stay queued for the next
			// connect.
			DMSClient.getInstance().send(new JSONObject(row.getString("MESSAGE")));
			DataAccess.delete(new Criteria(Column.getColumn("DMSPendingMessage", "MESSAGEID"), row.get("MESSAGEID"), QueryConstants.EQUAL));
		}
	}

	/** The call log as text for the server log, with phone numbers masked but their last two digits and the description left out. */
	public String redactPIIfromcallLog(JSONObject callLog) {
		// Only from and to are masked. Every character except the last two becomes "*", so
		// "5551234" becomes "*****34". A value of two characters or fewer is left as it is.
		for (String key : new String[] {"from", "to"}) {
			String number = callLog.optString(key, null);
			if (number != null) {
				callLog.put(key, number.length() <= 2 ? number : "*".repeat(number.length() - 2) + number.substring(number.length() - 2));
			}
		}
		// The passed JSONObject itself is changed, so the caller's call log is masked as well as
		// the returned text.
		if (callLog.has("description")) {
			callLog.put("description", "[redacted]");
		}
		return callLog.toString();
	}
}
