/*
 * Tracks a call through its phone events as one Call_History row. incomingCall inserts the row as
 * Ringing. callPickedUp and callHungUp each find the newest row for the same caller and receiver
 * numbers in the statuses they accept, and move it on. Events must come in order: a pickup finds
 * only a Ringing row, and a hang-up only a Ringing or Answered one. An event with no matching row
 * is ignored.
 */
package com.calvodex.servicedesk.telephony;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;

/**
 * The phone events of a call between two numbers (SIP ids or extensions): it rings, is picked up,
 * is hung up. Each call is a Call_History row: Ringing, then Answered, then Completed (or Missed
 * when hung up unanswered).
 */
public class TelephonyListenerImpl {

	/**
	 * Eager singleton. The class holds no fields, so every caller shares one stateless instance.
	 */
	private static final TelephonyListenerImpl INSTANCE = new TelephonyListenerImpl();

	public static TelephonyListenerImpl getInstance() {
		return INSTANCE;
	}

	/**
	 * Inserts a new Ringing row. Caller and receiver ids come from getUserIdForNumber and are null
	 * for numbers no user owns. START_TIME here is the ring time; callPickedUp overwrites it.
	 */
	public void incomingCall(String from, String to) throws Exception {
		TelephonyUtil util = TelephonyUtil.getInstance();
		Row row = new Row("Call_History");
		row.set("CALLER_NUMBER", from);
		row.set("RECEIVER_NUMBER", to);
		row.set("CALLERID", util.getUserIdForNumber(from));
		row.set("RECEIVERID", util.getUserIdForNumber(to));
		row.set("START_TIME", System.currentTimeMillis());
		row.set("CALL_STATUS", "Ringing");
		row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		DataObject call = DataAccess.constructDataObject();
		call.addRow(row);
		DataAccess.add(call);
	}

	/** The talk starts: the ringing call is Answered, timed from now. */
	public void callPickedUp(String from, String to) throws Exception {
		DataObject call = latestCall(from, to, new String[] {"Ringing"});
		Row row = call.getRow("Call_History");
		if (row != null) {
			row.set("CALL_STATUS", "Answered");
			// START_TIME is reset so that START_TIME to FINISH_TIME measures the talk, not the
			// ringing.
			row.set("START_TIME", System.currentTimeMillis());
			call.updateRow(row);
			DataAccess.update(call);
		}
	}

	public void callHungUp(String from, String to) throws Exception {
		DataObject call = latestCall(from, to, new String[] {"Ringing", "Answered"});
		Row row = call.getRow("Call_History");
		if (row != null) {
			// An Answered call becomes Completed, and a still-Ringing one becomes Missed.
			// FINISH_TIME is set in both cases.
			row.set("CALL_STATUS", "Answered".equals(row.get("CALL_STATUS")) ? "Completed" : "Missed");
			row.set("FINISH_TIME", System.currentTimeMillis());
			call.updateRow(row);
			DataAccess.update(call);
		}
	}

	/**
	 * Shared by both handlers. A call matches only on the exact caller and receiver numbers, so
	 * the same arguments must be passed as to incomingCall.
	 */
	private static DataObject latestCall(String from, String to, String[] statuses) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Call_History"));
		query.addSelectColumn(Column.getColumn("Call_History", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Call_History", "CALLER_NUMBER"), from, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Call_History", "RECEIVER_NUMBER"), to, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("Call_History", "CALL_STATUS"), statuses, QueryConstants.IN)));
		// The descending CALLID sort puts the highest id first, which is the row the handlers read
		// with getRow.
		query.addSortColumn(new SortColumn(Column.getColumn("Call_History", "CALLID"), false));
		return DataAccess.get(query);
	}
}
