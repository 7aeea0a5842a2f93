/*
 * Looks up telephony registrations and writes call history. Lookups read Services rows limited to
 * the Telephony service: extension by SIP id, whether a user has a registration, and which user
 * owns a number. logPBCall inserts or updates a Call_History row keyed by PB_CALLID, and uses
 * getUserIdForNumber to link both ends to users. updateCallNotes changes only the NOTES of a row
 * already logged under that key.
 */
package com.calvodex.servicedesk.telephony.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Telephony: the users' phone registrations (Services rows of the Telephony service, with SIP id
 * and extension) and the call history (Call_History).
 */
public class TelephonyUtil {

	private static final Logger LOGGER = Logger.getLogger(TelephonyUtil.class.getName());
	private static final TelephonyUtil INSTANCE = new TelephonyUtil();

	public static TelephonyUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Base criterion shared by every Services lookup in this class, so rows of other services are
	 * never matched.
	 */
	private static final Criteria TELEPHONY = new Criteria(Column.getColumn("Services", "SERVICENAME"), "Telephony", QueryConstants.EQUAL);

	/** Telephony registrations whose column holds the value. */
	private static Criteria telephony(String column, Object value) {
		return TELEPHONY.and(new Criteria(Column.getColumn("Services", column), value, QueryConstants.EQUAL));
	}

	/** The extension of the user with that SIP id; a NullPointerException when nobody has it. */
	public String getExtForSIP(String sipId) throws Exception {
		return DataAccess.get("Services", telephony("SIPID", sipId)).getFirstRow("Services").getString("EXTENSION");
	}

	/** Whether the user has a telephony registration. */
	public boolean isTelephonyEnabled(Long userId) throws Exception {
		// True when at least one Telephony row exists for the user, however many there are.
		return !DataAccess.get("Services", telephony("USERID", userId)).isEmpty();
	}

	/** The user whose SIP id or extension the number is, or null (an outside number). */
	public Long getUserIdForNumber(String number) throws Exception {
		// The number may match either the SIP id or the extension column. If several rows match,
		// only the row getRow returns is used.
		Criteria byNumber = new Criteria(Column.getColumn("Services", "SIPID"), number, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn("Services", "EXTENSION"), number, QueryConstants.EQUAL));
		Row row = DataAccess.get("Services", TELEPHONY.and(byNumber)).getRow("Services");
		return row == null ? null : row.getLong("USERID");
	}

	/**
	 * Logs a call PhoneBridge reports (from, to, duration in seconds, optional callid, start_time
	 * in ms and status): a new Call_History row, or the row of the same callid updated.
	 */
	public void logPBCall(JSONObject message) throws Exception {
		// Without a callid, no lookup is done and a fresh empty DataObject is used, so a new row
		// is always added.
		String callId = message.optString("callid", null);
		DataObject calls = callId == null ? DataAccess.constructDataObject() : DataAccess.get("Call_History", byCallId(callId));
		Row row = calls.getRow("Call_History");
		// A new row is made when the callid is unknown or absent; PB_CALLID stays null in the
		// second case.
		if (row == null) {
			row = new Row("Call_History");
			row.set("PB_CALLID", callId);
			row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			calls.addRow(row);
		}
		String from = message.optString("from", null);
		String to = message.optString("to", null);
		// Duration arrives in seconds and is stored in milliseconds. A missing duration counts as
		// 0.
		long duration = message.optLong("duration") * 1000;
		// Without start_time the call is placed so it ends now. With duration 90 and the clock at
		// T, start is T−90000 and finish is T.
		long start = message.optLong("start_time", System.currentTimeMillis() - duration);
		row.set("CALLER_NUMBER", from);
		row.set("RECEIVER_NUMBER", to);
		// A user lookup is done only for a number that is present. A null number leaves its user
		// id null.
		row.set("CALLERID", from == null ? null : getUserIdForNumber(from));
		row.set("RECEIVERID", to == null ? null : getUserIdForNumber(to));
		row.set("START_TIME", start);
		row.set("FINISH_TIME", start + duration);
		// A missing status is recorded as Completed.
		row.set("CALL_STATUS", message.optString("status", "Completed"));
		calls.updateRow(row);
		DataAccess.update(calls);
	}

	/** Stores the notes of a call update (callid, notes) on the call of that callid. */
	public void updateCallNotes(JSONObject message) throws Exception {
		DataObject calls = DataAccess.get("Call_History", byCallId(message.optString("callid")));
		Row row = calls.getRow("Call_History");
		if (row == null) {
			LOGGER.log(Level.INFO, "Call update for an unknown call {0}", message.optString("callid"));
			return;
		}
		// A message without notes sets NOTES to null, which clears any earlier notes on the call.
		row.set("NOTES", message.optString("notes", null));
		calls.updateRow(row);
		DataAccess.update(calls);
	}

	/**
	 * Key shared by logPBCall and updateCallNotes. Both find a call only by the id the remote side
	 * sent.
	 */
	private static Criteria byCallId(String callId) {
		return new Criteria(Column.getColumn("Call_History", "PB_CALLID"), callId, QueryConstants.EQUAL);
	}
}
