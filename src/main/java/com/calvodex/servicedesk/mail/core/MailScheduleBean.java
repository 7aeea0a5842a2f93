/*
 * Carries the state that a fetch run shares between the fetcher and the processor. The connection
 * is set once per run, the mail in hand is replaced for each mail, and the ids of done mails build
 * up for the whole run.
 */
package com.calvodex.servicedesk.mail.core;

import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.utils.AppSettings;

import java.util.ArrayList;
import java.util.List;

/** The state of one mail-fetch run: its connection, the mail in hand and the message ids done. */
public class MailScheduleBean {

	private FetcherConnectionMap connectionMap;
	private IncomingMail incomingMail;
	/**
	 * Only grows during a run; duplicates are not checked, and the getter hands out this list
	 * itself rather than a copy.
	 */
	private final List<String> processedMessageIds = new ArrayList<>();

	public FetcherConnectionMap getConnectionMap() {
		return connectionMap;
	}

	public void setConnectionMap(FetcherConnectionMap connectionMap) {
		this.connectionMap = connectionMap;
	}

	public IncomingMail getIncomingMail() {
		return incomingMail;
	}

	public void setIncomingMail(IncomingMail incomingMail) {
		this.incomingMail = incomingMail;
	}

	/** Whether mails of the server type are read from their MIME content (setting mail.TYPE.mime, true by default). */
	public boolean canProcessUsingMime(String serverType) {
		// Any value other than "true", ignoring case, turns MIME reading off, so "yes" gives
		// false.
		return Boolean.parseBoolean(AppSettings.get("mail." + serverType + ".mime", "true"));
	}

	/** Records a mail that was processed and deleted from the mailbox. */
	public void addToProcessedMessageIds(String messageId) {
		processedMessageIds.add(messageId);
	}

	public List<String> getProcessedMessageIds() {
		return processedMessageIds;
	}
}
