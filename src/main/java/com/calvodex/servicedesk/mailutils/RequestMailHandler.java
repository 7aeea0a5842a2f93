package com.calvodex.servicedesk.mailutils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import org.json.JSONObject;

/** Adds requests from mails. */
public class RequestMailHandler {

	private static final RequestMailHandler INSTANCE = new RequestMailHandler();

	public static RequestMailHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Adds a request of the current portal from the mail, requested by the user, and records it in
	 * the mail's added requests. Returns {"id": request id}.
	 */
	public JSONObject processInformationForRequestAdd(RequestMail requestMail, IncomingMail incomingMail, Long userId) throws Exception {
		Row request = new Row("WorkOrder");
		request.set("TITLE", MailUtilities.isNullOrEmptyString(incomingMail.subject) ? "Not Provided" : RequestMailUtil.truncate(incomingMail.subject, 250));
		request.set("DESCRIPTION", incomingMail.content);
		request.set("REQUESTERID", userId);
		request.set("CREATEDTIME", System.currentTimeMillis());
		request.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		DataObject dataObject = DataAccess.constructDataObject();
		dataObject.addRow(request);
		RequestMailUtil.getInstance().addMailInfo(dataObject, incomingMail, request.get("WORKORDERID"), null);
		DataAccess.add(dataObject);
		Long requestId = request.getLong("WORKORDERID");
		requestMail.addInAddedRequestList(requestId, null, incomingMail);
		return new JSONObject().put("id", requestId);
	}
}
