/*
 * Base of the server-specific fetchers, which implement fetching, moving and sampling against
 * their own server while these helpers keep the rules common to all. A run's text log grows in sb
 * through the batch and message hooks and is read back with getLog. Mails are recognized as
 * already processed through a static, bounded set of portal-qualified message ids shared by all
 * threads. A processing failure goes through handleMailException, which either moves the mail
 * aside or stops the run.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailProcessor;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.utils.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fetches the mails of the incoming mail server and hands each to the mail processor. A server
 * type's fetcher extends this; the rules that do not depend on the server are here.
 */
public abstract class MailFetcher {

	private static final Logger LOGGER = Logger.getLogger(MailFetcher.class.getName());
	/** Message ids (with their portal) processed lately, so a mail fetched again is not processed twice. */
	private static final Set<String> RECENT = Collections.newSetFromMap(new LinkedHashMap<String, Boolean>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
			// Insertion order is kept, so adding a 5001st id drops the oldest and the newest 5000
			// remain; a mail outside that window is no longer recognized as recent.
			return size() > 5000;
		}
	});

	/** The log of this run. */
	protected final StringBuilder sb = new StringBuilder();
	protected final MailUtilities mailUtilities = MailUtilities.getInstance();
	protected final MailProcessor mp = new MailProcessor();

	public abstract void fetchAndProcessMails(MailScheduleBean scheduleBean) throws FetcherException;

	public abstract void moveMailsToErrorFolder(MailScheduleBean scheduleBean) throws FetcherException;

	public abstract HashMap<String, Integer> moveMailsToInbox(FetcherConnectionMap connectionMap) throws MailException;

	public abstract HashMap<String, String> getSampleMail(FetcherConnectionMap connectionMap) throws MailException;

	/** The size of the next batch: the mails remaining, at most mail.fetch.pagesize (50 by default). */
	protected long getPageSize(long remaining) {
		// With the default, 120 remaining gives 50 and 30 remaining gives 30; a setting that is
		// not a number throws NumberFormatException.
		return Math.min(remaining, Long.parseLong(AppSettings.get("mail.fetch.pagesize", "50")));
	}

	protected void preHookForBatchFetching(MailScheduleBean scheduleBean) {
		sb.append("batch at ").append(new Date()).append('\n');
	}

	/** A new mail: the previous one is no longer in hand. */
	protected void preHookForMailProcessing(MailScheduleBean scheduleBean) {
		scheduleBean.setIncomingMail(null);
	}

	protected void logMessageStart(int counter, String messageId, String subject) {
		sb.append("message[").append(counter).append("] ").append(messageId).append(" : ").append(subject).append('\n');
	}

	protected void logMessageEnd(long timeTaken) {
		sb.append("  done in ").append(timeTaken).append(" ms\n");
	}

	protected boolean isRecentMail(String messageId) {
		// The set is static and a LinkedHashMap is not thread-safe, so every access locks on it.
		synchronized (RECENT) {
			// Ids are keyed with the current helpdesk from MDHThreadLocal, so the same message id
			// in two portals counts separately; a null id is never recent.
			return messageId != null && RECENT.contains(MDHThreadLocal.getHelpdesk() + ":" + messageId);
		}
	}

	protected void addToRecentlyProcessed(MailScheduleBean scheduleBean, String messageId) {
		if (messageId != null) {
			synchronized (RECENT) {
				RECENT.add(MDHThreadLocal.getHelpdesk() + ":" + messageId);
			}
		}
	}

	/**
	 * Logs the failure in the mail log. A failed delete leaves the mail in the mailbox; a failed
	 * processing moves the mail to the error folder. When there is no error folder, or the move
	 * fails, the mail would be fetched again at the head of every batch, so the run stops.
	 */
	protected void handleMailException(MailScheduleBean scheduleBean, FetcherException me) throws FetcherException {
		LOGGER.log(Level.SEVERE, me.getMessage(), me);
		sb.append("  failed: ").append(me.getMessage()).append('\n');
		MailAPI.getInstance().populateMailLog(me);
		// This case returns without moving the mail or stopping the run, and sets the quota flag.
		if (me.isDeleteFlagException()) {
			MailAPI.getInstance().setOutofQuotaFlag();
			return;
		}
		IncomingMail incomingMail = scheduleBean.getIncomingMail();
		// A move is tried only when the exception does not already ask to stop, a mail is in hand
		// and an error folder exists. movedToErrorFolder is set after the move succeeds, so
		// canDeleteMail then leaves that mail alone.
		if (!me.isStopMailFetching() && incomingMail != null && scheduleBean.getConnectionMap().getErrorFolder() != null) {
			try {
				moveMailsToErrorFolder(scheduleBean);
				incomingMail.movedToErrorFolder = true;
				return;
			} catch (FetcherException moveFailure) {
				LOGGER.log(Level.SEVERE, "Cannot move the mail to the error folder", moveFailure);
			}
		}
		// Every other path ends here, with the exception marked to stop fetching and rethrown.
		me.setStopMailFetching(true);
		throw me;
	}

	/** A mail is deleted once fetched unless it went to the error folder or mail.fetch.delete is false. */
	protected boolean canDeleteMail(IncomingMail incomingMail) {
		return !incomingMail.movedToErrorFolder && Boolean.parseBoolean(AppSettings.get("mail.fetch.delete", "true"));
	}

	protected void sleepInMilliseconds(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can see it; the sleep may end early.
			Thread.currentThread().interrupt();
		}
	}

	protected String getFormattedDate(Date date) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe; it uses
		// the default locale and time zone.
		return date == null ? null : new SimpleDateFormat("dd MMM yyyy, HH:mm:ss").format(date);
	}

	/** The log of this run so far. */
	public String getLog() {
		return sb.toString();
	}
}
