/*
 * Sends the approve, reject, recall, submit and refresh operations on one stored timesheet to the
 * matching TimesheetConvenienceOpUtil method and returns its result as is. Any other call, or
 * these names on a non-update, goes to the default handling.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.timesheet.TimesheetConvenienceOpUtil;

/**
 * Handler of timesheets: PUT /timesheets/<id>/<op> with op approve, reject, recall, submit or
 * refresh runs through TimesheetConvenienceOpUtil; a timesheet that does not exist is not found.
 */
public class TimesheetHandler extends DefaultEntityHandler {

	public TimesheetHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest request) throws Exception {
		String op = request.convenienceOperationName;
		if (op == null || request.operation != EntityOperation.UPDATE || !op.matches("approve|reject|recall|submit|refresh")) {
			return super.handleOperation(request);
		}
		// Without the stored bean the call fails with error 4007 on the id field before any
		// operation runs.
		if (request.authInfo.oldBean == null) {
			throw new SDPAPIException(4007, "id");
		}
		TimesheetConvenienceOpUtil util = TimesheetConvenienceOpUtil.getInstance();
		switch (op) {
		case "approve": return util.approveTimesheet(request);
		case "reject": return util.rejectTimesheet(request);
		case "recall": return util.recallTimesheet(request);
		case "submit": return util.submitTimesheet(request);
		// Only refresh can reach the default branch, since the name was checked above.
		default: return util.refreshTimesheet(request);
		}
	}
}
