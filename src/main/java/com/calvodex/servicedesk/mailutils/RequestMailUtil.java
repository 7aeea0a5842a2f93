/*
 * Resolves mail senders to users of the current portal, works out which request an incoming mail
 * threads to, and writes mails as conversations. setThreadDetails tries the subject's request id,
 * then In-Reply-To, then References, each through thread(). thread() writes the parent fields of
 * RequestMail only on a match in the current portal. addMailInfo stores the message id, which
 * requestOfMail later reads to thread replies. The remaining methods prepare a WorkOrder bean and
 * its transient object for the request API.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.mail.bean.MailThreadedReason;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Request-side helpers of mail processing: senders, threading and conversations. */
public class RequestMailUtil {

	private static final RequestMailUtil INSTANCE = new RequestMailUtil();
	/** The request id as notifications write it in their subject, e.g. "[Request ID :##1000##]". */
	private static final Pattern SUBJECT_ID = Pattern.compile("##(\\d+)##");
	/**
	 * One message id in angle brackets, without spaces or nested brackets, so a header holding
	 * several ids yields each one.
	 */
	private static final Pattern MESSAGE_ID = Pattern.compile("<[^<>\\s]+>");

	public static RequestMailUtil getInstance() {
		return INSTANCE;
	}

	/** The user of the current portal with this e-mail address (any case), or null. */
	public Long getUserIdForEmail(String email) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
		query.addJoin(new Join("AaaContactInfo", "AaaUserContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUserContactInfo", "PortalUsers", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		// The false argument is what makes the e-mail match case-insensitive; the portal criterion
		// keeps users of other helpdesks out.
		query.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, 0, false)
				.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0)));
		Object userId = DataAccess.get(query).getFirstValue("AaaUserContactInfo", "USER_ID");
		// Only the first matching user id is used, widened from whatever Number the database
		// returns.
		return userId == null ? null : ((Number) userId).longValue();
	}

	/**
	 * Finds the request of the portal the mail threads to: the request id in its subject, else the
	 * request of the mail it replies to (In-Reply-To), else of the latest mail it refers to (References).
	 */
	public void setThreadDetails(IncomingMail incomingMail, RequestMail requestMail) throws Exception {
		// A null subject is matched as empty, so it simply finds no id.
		Matcher m = SUBJECT_ID.matcher(incomingMail.subject == null ? "" : incomingMail.subject);
		// A subject id threads only if thread() finds that request in this portal; otherwise the
		// headers are tried next.
		if (m.find() && thread(requestMail, Long.valueOf(m.group(1)), MailThreadedReason.SUBJECT)) {
			return;
		}
		List<String> inReplyTo = new ArrayList<>();
		Matcher ids = MESSAGE_ID.matcher(incomingMail.inReplyTo == null ? "" : incomingMail.inReplyTo);
		while (ids.find()) {
			inReplyTo.add(ids.group());
		}
		// All In-Reply-To ids are looked up in one query.
		if (!inReplyTo.isEmpty() && thread(requestMail, requestOfMail(inReplyTo), MailThreadedReason.IRT_PARENT)) {
			return;
		}
		// References are tried from last to first, one id per query, so the most recent referenced
		// mail that maps to a request wins. For example, with [a, b, c], c is tried first, then b,
		// then a.
		for (int i = incomingMail.references.size() - 1; i >= 0; i--) {
			if (thread(requestMail, requestOfMail(incomingMail.references.subList(i, i + 1)), MailThreadedReason.REF_PARENT)) {
				return;
			}
		}
	}

	private boolean thread(RequestMail requestMail, Long requestId, MailThreadedReason reason) throws Exception {
		if (requestId == null) {
			return false;
		}
		// Limiting the lookup to the current helpdesk means an id from another portal never
		// threads.
		DataObject request = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, 0)
				.and(new Criteria(Column.getColumn("WorkOrder", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0)));
		if (request.isEmpty()) {
			return false;
		}
		// These fields are set only after the request was found, so a failed attempt leaves
		// RequestMail unchanged.
		requestMail.isThreaded = true;
		requestMail.threadedReason = reason;
		requestMail.parentId = requestId;
		requestMail.parentDO = request;
		return true;
	}

	/** The request that a mail of one of these message ids made or was added to, or null. */
	private Long requestOfMail(List<String> messageIds) throws Exception {
		// The helpdesk criterion keeps message ids stored by other portals from matching.
		Object requestId = DBUtilities.getInstance().getResultObject("RequestMailInfo", new Criteria(Column.getColumn("RequestMailInfo", "MESSAGEID"), messageIds.toArray(), 8, true)
				.and(new Criteria(Column.getColumn("RequestMailInfo", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0)), "WORKORDERID");
		return requestId == null ? null : ((Number) requestId).longValue();
	}

	/** Adds the mail as a conversation of the request it threads to (RequestMail.parentId). */
	public void addConversationViaAPI(IncomingMail incomingMail) throws Exception {
		// moduleBean must be a RequestMail that setThreadDetails has already given a parentId.
		RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
		Row conversation = new Row("RequestConversation");
		conversation.set("WORKORDERID", requestMail.parentId);
		conversation.set("FROMID", incomingMail.userId);
		// truncate passes a null subject through as null.
		conversation.set("TITLE", truncate(incomingMail.subject, 250));
		conversation.set("DESCRIPTION", incomingMail.content);
		conversation.set("CREATEDTIME", System.currentTimeMillis());
		DataObject dataObject = DataAccess.constructDataObject();
		dataObject.addRow(conversation);
		// The mail info row is added together with the conversation and stores both its request
		// and its conversation.
		addMailInfo(dataObject, incomingMail, requestMail.parentId, conversation.get("CONVERSATIONID"));
		DataAccess.add(dataObject);
		requestMail.addInAddedRequestList(requestMail.parentId, conversation.getLong("CONVERSATIONID"), incomingMail);
	}

	/** Records the mail's message id against its request (and conversation), so replies to it thread. */
	void addMailInfo(DataObject dataObject, IncomingMail incomingMail, Object requestId, Object conversationId) throws Exception {
		// A mail without a message id stores no row, so replies to it can only thread by subject.
		if (incomingMail.getMessageId() != null) {
			Row mailInfo = new Row("RequestMailInfo");
			// Cut to 1000 characters.
			mailInfo.set("MESSAGEID", truncate(incomingMail.getMessageId(), 1000));
			mailInfo.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			mailInfo.set("WORKORDERID", requestId);
			if (conversationId != null) {
				mailInfo.set("CONVERSATIONID", conversationId);
			}
			dataObject.addRow(mailInfo);
		}
	}

	static String truncate(String value, int length) {
		// For example, truncate("abcdef", 3) gives "abc"; null and strings up to the length are
		// returned as they are.
		return value == null || value.length() <= length ? value : value.substring(0, length);
	}

	/** Drops from the bean what a mail may not set on the request ("AddRequest" or "EditRequest"): every key that is no field of the request but its custom fields. */
	public void removeExtraFieldsInBean(WorkOrder workOrder, String operation, IncomingMail incomingMail) {
		Entity request = Entity.getByName("request");
		// The keys are copied first, because removing keys while iterating the live key set would
		// fail.
		for (String key : new ArrayList<>(workOrder.keySet())) {
			// udf_fields is always kept. The operation and mail arguments do not affect what is
			// dropped.
			if (!"udf_fields".equals(key) && EntityFields.getFieldByName(request, key) == null) {
				workOrder.remove(key);
			}
		}
	}

	/** Puts the task templates of the request's template (RequestTemplateTask) in the transient object, for the tasks the template brings ("add" or "edit"). */
	public void appendDefaultTaskIdsFromTemplateInTransObject(WorkOrder workOrder, WorkOrderTransientObject transientObject, String mode, Long requestId) throws Exception {
		JSONObject template = workOrder.optJSONObject("template");
		// Only a template with an "id" adds task ids; otherwise the transient object is left
		// unchanged.
		if (template != null && template.has("id")) {
			for (Iterator<Row> rows = DataAccess.get("RequestTemplateTask", new Criteria(Column.getColumn("RequestTemplateTask", "TEMPLATEID"), template.getLong("id"), 0))
					.getRows("RequestTemplateTask"); rows.hasNext();) {
				transientObject.templateTaskIds.add(rows.next().getLong("TASKTEMPLATEID"));
			}
		}
	}

	/** Records the life-cycle operation ("AddRequest", "EditRequest") the request goes through. */
	public void setRLCConfigurationsBasedOnOperation(String operation, WorkOrderTransientObject transientObject) {
		transientObject.operation = operation;
	}
}
