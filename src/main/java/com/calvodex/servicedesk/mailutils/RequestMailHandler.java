/*
 * Adds requests from mails in two ways: by writing a WorkOrder row directly, or by calling the v3
 * add API with a parsed bean. Both store a RequestMailInfo row for the mail's message id and
 * record the request in the RequestMail's added list. Updates go through the v3 update API. The
 * private reply helper turns every API call into {"id"} or {"message"}.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;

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
		// A null or empty subject gets the title "Not Provided"; a longer one is cut to 250
		// characters.
		request.set("TITLE", MailUtilities.isNullOrEmptyString(incomingMail.subject) ? "Not Provided" : RequestMailUtil.truncate(incomingMail.subject, 250));
		request.set("DESCRIPTION", incomingMail.content);
		request.set("REQUESTERID", userId);
		request.set("CREATEDTIME", System.currentTimeMillis());
		request.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		DataObject dataObject = DataAccess.constructDataObject();
		dataObject.addRow(request);
		// The mail info row goes into the same DataObject as the request, so one DataAccess.add
		// writes both.
		RequestMailUtil.getInstance().addMailInfo(dataObject, incomingMail, request.get("WORKORDERID"), null);
		DataAccess.add(dataObject);
		Long requestId = request.getLong("WORKORDERID");
		requestMail.addInAddedRequestList(requestId, null, incomingMail);
		return new JSONObject().put("id", requestId);
	}

	/** Adds the request of the parsed bean (described by the mail when the bean has no description) as the user, and records the mail against it. */
	public JSONObject processInformationForRequestAdd(RequestMail requestMail, IncomingMail incomingMail, WorkOrder workOrder, Long userId, HashMap transientMap) throws Exception {
		// The mail body is used only when the bean has no "description" key at all; an existing
		// empty description is kept.
		if (!workOrder.has("description")) {
			workOrder.setDescription(incomingMail.content);
		}
		APIRequest request = SDPAPIUtil.invokeAddAPI("request", null, workOrder, userId, false, false, false, false, transientMap, false, false);
		JSONObject reply = reply(request, EntityOperation.ADD);
		// The mail info and the added-list entry are recorded only when the API reported success.
		// On failure the {"message"} reply is returned and nothing is stored.
		if (reply.has("id")) {
			DataObject dataObject = DataAccess.constructDataObject();
			RequestMailUtil.getInstance().addMailInfo(dataObject, incomingMail, request.entityId, null);
			DataAccess.add(dataObject);
			requestMail.addInAddedRequestList(request.entityId, null, incomingMail);
		}
		return reply;
	}

	/** Runs the update of the request from a mail as the user; {"id"} on success, else {"message"}. */
	public JSONObject handleAPICallForMailOperation(WorkOrder workOrder, HashMap transientMap, EntityOperation operation, Long userId, String operationName, String source,
			Boolean flag, Long requestId, Object details, Boolean flag2, IncomingMail incomingMail, RequestMail requestMail) throws Exception {
		// The operation only selects which result JSON a failure message is read from.
		return reply(SDPAPIUtil.invokeUpdateAPI("request", requestId, null, workOrder, userId, false, false, false, false, transientMap, false, false), operation);
	}

	private static JSONObject reply(APIRequest request, EntityOperation operation) {
		// On failure the "messages" of response_status are turned into a string, which becomes
		// "null" when the key is missing.
		return SDPAPIUtil.isAPICallSuccessfull(request) ? new JSONObject().put("id", request.entityId)
				: new JSONObject().put("message", String.valueOf(request.result.getResultJSON(operation).optJSONObject("response_status").opt("messages")));
	}

	/** Sets the requester's asset on the request when the requester owns exactly one (ResourceOwner). */
	public void setAssetForRequestAdd(WorkOrder workOrder, Long requesterId) throws Exception {
		Iterator<Row> owned = DataAccess.get("ResourceOwner", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ResourceOwner", "USERID"), requesterId, 0))
				.getRows("ResourceOwner");
		// The first row's RESOURCEID is read, and the iterator is then asked whether a second row
		// exists.
		Long assetId = owned.hasNext() ? owned.next().getLong("RESOURCEID") : null;
		// With no owned asset nothing is set, with one it is set, and with two or more nothing is
		// set because hasNext is still true after the first row.
		if (assetId != null && !owned.hasNext()) {
			workOrder.setAssets(new org.json.JSONArray().put(new JSONObject().put("id", assetId)));
		}
	}
}
