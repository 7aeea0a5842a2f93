/*
 * A single shared instance gives the largest mail size to fetch, writes MailLog rows for the
 * portal held in MDHThreadLocal, decodes MIME header words and tracks whether fetched mails could
 * not be deleted. The FetcherException overload builds a subject and trace and hands them to the
 * four-argument writer. That writer catches its own failures, so a failed log write never breaks
 * the fetch that asked for it.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.AppSettings;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeUtility;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Mail settings and the mail log (MailLog) of the portal. */
public class MailAPI {

	private static final Logger LOGGER = Logger.getLogger(MailAPI.class.getName());
	private static final MailAPI INSTANCE = new MailAPI();

	/** The session incoming MIME messages are parsed in. */
	public static final Session defaultSession = Session.getInstance(new Properties());

	/**
	 * Volatile so that a set or clear from one fetching thread is seen by the others.
	 */
	private volatile boolean outOfQuota;

	public static MailAPI getInstance() {
		return INSTANCE;
	}

	/** Largest mail fetched, in bytes (setting mail.maxsize.bytes, 10 MB by default). */
	public long getMaxMailSize() {
		// Read on each call, so a changed setting applies to the next fetch; 10485760 is 10 × 1024
		// × 1024, and a non-numeric setting throws NumberFormatException to the caller.
		return Long.parseLong(AppSettings.get("mail.maxsize.bytes", "10485760"));
	}

	/** Writes a mail log entry; a failure to write it is only logged. */
	public void populateMailLog(String subject, String description, int logType, int severity) {
		try {
			Row row = new Row("MailLog");
			row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			// A null subject throws here and lands in the catch below, so no row is written; a
			// null description is stored as null.
			row.set("SUBJECT", subject.length() > 1000 ? subject.substring(0, 1000) : subject);
			row.set("DESCRIPTION", description != null && description.length() > 60000 ? description.substring(0, 60000) : description);
			row.set("LOGTYPE", logType);
			row.set("SEVERITY", severity);
			row.set("LOGTIME", System.currentTimeMillis());
			DataObject dataObject = DataAccess.constructDataObject();
			dataObject.addRow(row);
			DataAccess.add(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot write the mail log " + subject, e);
		}
	}

	/** Writes the failure as an error entry: its message as subject, its cause's trace as description. */
	public void populateMailLog(FetcherException exception) {
		StringWriter trace = new StringWriter();
		// A code of 0 means no fallback, so no "Error code" line is written for it.
		if (exception.getErrorCode() != 0) {
			trace.append("Error code ").append(String.valueOf(exception.getErrorCode())).append('\n');
		}
		if (exception.getCause() != null) {
			exception.getCause().printStackTrace(new PrintWriter(trace));
		}
		// String.valueOf turns a null message into "null", so the subject is never null and the
		// truncation above cannot throw.
		populateMailLog(String.valueOf(exception.getMessage()), trace.toString(), 1, 1);
	}

	/** Decodes the encoded words of a header value; the value as given when it can't be decoded. */
	public String decodeMime(String value) {
		try {
			return MimeUtility.decodeText(value);
		} catch (Exception e) {
			return value;
		}
	}

	/** Set when a fetched mail could not be deleted from the mailbox, which then fills up. */
	public void setOutofQuotaFlag() {
		// Warns only when the flag goes from clear to set, not on every failed delete.
		if (!outOfQuota) {
			LOGGER.log(Level.WARNING, "Fetched mails can't be deleted: the mailbox may run out of quota");
		}
		outOfQuota = true;
	}

	/** Cleared when a fetched mail was deleted. */
	public void clearOutofQuotaFlag() {
		outOfQuota = false;
	}
}
