/*
 * Inserts one Notes row per call through DataAccess and returns the NOTESID read back from that
 * same row after the add.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/** Notes of requests (Notes). */
public class RequestNotesAPIUtil {

	private static final RequestNotesAPIUtil INSTANCE = new RequestNotesAPIUtil();

	public static RequestNotesAPIUtil getInstance() {
		return INSTANCE;
	}

	/** Adds the user's note to the request; showToRequester "on" makes it public, notifyTechnician "on" marks it for the technician. */
	public Long addNotes(Long requestId, String description, Long userId, String showToRequester, String notifyTechnician) throws Exception {
		Row row = new Row("Notes");
		row.set("WORKORDERID", requestId);
		row.set("USERID", userId);
		row.set("NOTESTEXT", description);
		// Only the exact string "on" gives true. null, "true" or "ON" all store false.
		row.set("ISPUBLIC", "on".equals(showToRequester));
		row.set("NOTIFYTECH", "on".equals(notifyTechnician));
		// NOTESDATE is the current time in epoch milliseconds.
		row.set("NOTESDATE", System.currentTimeMillis());
		DataObject dataObject = DataAccess.constructDataObject();
		dataObject.addRow(row);
		DataAccess.add(dataObject);
		return row.getLong("NOTESID");
	}
}
