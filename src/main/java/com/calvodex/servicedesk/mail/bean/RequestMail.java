/*
 * Holds per-mail state gathered while an incoming mail becomes a new request or is threaded onto
 * an existing one: flags, thread details, HTML content, attachment IDs and attachment processing
 * switches. The constructor clears two reopen prediction keys from the thread-local map, so a
 * prediction left on the thread by earlier work does not apply to this mail. addInAddedRequestList
 * records each request, with its optional conversation, both in this object's list and in the
 * mail's avScanDetails, where the first call also writes the keys describing those entries.
 */
package com.calvodex.servicedesk.mail.bean;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.utils.SDPThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestMail {
	
	public boolean restrictNewRequest;
	public boolean isSystemRequester;
	public String contentBasedReopenStatus = null;
	
	//Threaded mail details
	public boolean isThreaded;
	public MailThreadedReason threadedReason;
	public DataObject parentDO;	
	public ArrayList<Long> queueList; 
	public Long parentId;
	public String parsingMethod = "";
	
	/**
	 * Each entry maps REQUESTID to a request ID and, only when one was given, CONVERSATIONID to a
	 * conversation ID.
	 */
	public ArrayList<HashMap<String, Long>> addedRequestList = new ArrayList<HashMap<String, Long>>();
	public static final String REQUESTID = "requestId";
	public static final String CONVERSATIONID = "conversationId";
	
	/**
	 * Does nothing for a null requestId; otherwise incomingMail and its avScanDetails must be
	 * non-null. The same map object goes into both addedRequestList and the mail's addedEntityData
	 * list, so a later change to one shows in the other. Repeated calls with the same IDs add
	 * repeated entries.
	 */
	public void addInAddedRequestList(Long requestId, Long conversationId, IncomingMail incomingMail){
		if(requestId != null) {
			HashMap<String, Long> addedRequestMap = new HashMap<String, Long>();
			addedRequestMap.put(REQUESTID, requestId);
			if(conversationId != null) {
				addedRequestMap.put(CONVERSATIONID, conversationId);
			}
			addedRequestList.add(addedRequestMap);
			ArrayList<HashMap<String, Long>> data = (ArrayList) incomingMail.avScanDetails.get("addedEntityData");
			// Only the first call for a mail creates the list and writes the descriptive keys;
			// later calls just append. moduleId and subModuleId hold the key names used inside
			// each entry, not ID values.
			if(data==null) {
				data = new ArrayList<HashMap<String, Long>>(1);
				incomingMail.avScanDetails.put("addedEntityData", data);
				incomingMail.avScanDetails.put("moduleId", REQUESTID);
				incomingMail.avScanDetails.put("subModuleId", CONVERSATIONID);
				incomingMail.avScanDetails.put("module", "Request");	
				incomingMail.avScanDetails.put("moduleI18nKey", "sdp.attachment.strip.notify.requestid");	
				incomingMail.avScanDetails.put("subModuleI18nKey", "sdp.attachment.strip.notify.conversationid");	
				incomingMail.avScanDetails.put("notifType", "reply");
				incomingMail.avScanDetails.put("descKey", "sdp.attachment.av.scan.strip.notify.content");
			}
			data.add(addedRequestMap);
		}
	}
	

	/**
	 * The incomingMail argument is not used; construction only clears the reopen prediction keys.
	 */
	public RequestMail(IncomingMail incomingMail) throws FetcherException
	{
		/* RequestMail specific tasks */
		clearZiaPrediction();
	}	
	
	private void clearZiaPrediction(){
		// A null or empty thread-local map is left untouched.
		HashMap currentThreadLocalMap = SDPThreadLocal.get();
		if(currentThreadLocalMap != null && currentThreadLocalMap.size() > 0)
		{
			currentThreadLocalMap.remove("reopenprediction");
			currentThreadLocalMap.remove("reopenprediction_mode");
		}
	}
	
	private String content = null;
	public void setHTMLContent(String content)
	{
		this.content = content;
	}
	public String getHTMLContent() {
		return content;
	}
	private ArrayList<Long> attachmentDetails = null;
	public void setAttachmentDetails(ArrayList<Long> attachmentDetails)
	{
		this.attachmentDetails = attachmentDetails;
	}
	public ArrayList<Long> getAttachmentDetails()
	{
		return this.attachmentDetails;
	}
	
	/**
	 * Both processing switches start false, but the setters accept null and the getters return it
	 * unchanged.
	 */
	private Boolean canIncludeAttachmentsForProcessing =false;
	
	public void setCanIncludeAttachmentsForProcessing(Boolean canIncludeAttachmentsForProcessing)
	{
		this.canIncludeAttachmentsForProcessing = canIncludeAttachmentsForProcessing;
	}
	public Boolean getCanIncludeAttachmentsForProcessing()
	{
		return this.canIncludeAttachmentsForProcessing;
	}
	private Boolean canIncludeInlineImgsForProcessing = false;
	
	public void setCanIncludeInlineImgsForProcessing(Boolean canIncludeInlineImgsForProcessing)
	{
		this.canIncludeInlineImgsForProcessing = canIncludeInlineImgsForProcessing;
	}
	public Boolean getCanIncludeInlineImgsForProcessing()
	{
		return this.canIncludeInlineImgsForProcessing;
	}
}
