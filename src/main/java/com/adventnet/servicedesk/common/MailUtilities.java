/*
 * Connects to the incoming mail server named in AppSettings and reports the result in a
 * FetcherConnectionMap. Only type "ews" is accepted. It binds the Inbox and an optional error
 * folder, and on request reads their totals. A failure is not thrown: it is logged, written to the
 * mail log, and returned as connection result 0. It also holds a volatile flag that the mail-fetch
 * schedule and its callers share to tell whether fetching is running.
 */
package com.adventnet.servicedesk.common;

import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.utils.AppSettings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.FolderId;

/** Incoming mail server settings and connections. */
public class MailUtilities {

	private static final Logger LOGGER = Logger.getLogger(MailUtilities.class.getName());
	private static final MailUtilities INSTANCE = new MailUtilities();

	/**
	 * Volatile so that a change made by one thread, such as a stop request, is seen by the thread
	 * running the fetch.
	 */
	private volatile boolean mailFetchingScheduleRunning;

	public static MailUtilities getInstance() {
		return INSTANCE;
	}

	/**
	 * Whitespace-only text counts as empty here, so a setting of spaces is treated as unset.
	 */
	public static boolean isNullOrEmptyString(String value) {
		return value == null || value.trim().isEmpty();
	}

	/** True while the mail-fetch schedule's task runs and has not been told to stop. */
	public boolean isMailFetchingScheduleRunning() {
		return mailFetchingScheduleRunning;
	}

	public void setMailFetchingScheduleRunning(boolean running) {
		this.mailFetchingScheduleRunning = running;
	}

	/**
	 * Connects to the incoming mail server of the settings (mail.ews.url, mail.ews.account,
	 * mail.ews.password; mail.ews.errorfolder names the error folder, none when empty) and binds the
	 * Inbox and the error folder. With readCounts the Inbox and error folder totals are set too. A
	 * failed connection gives result 0 and a mail log entry; a server type other than "ews" or no
	 * server URL is refused.
	 */
	public FetcherConnectionMap getIncomingConnectionMap(boolean readCounts, String serverType) throws MailException {
		// The URL key is built from the given type, but any type other than "ews" is refused on
		// the next line anyway.
		String url = AppSettings.get("mail." + serverType + ".url");
		if (!"ews".equals(serverType) || isNullOrEmptyString(url)) {
			throw new MailException("No incoming mail server of type " + serverType + " is set", null);
		}
		FetcherConnectionMap connectionMap = new FetcherConnectionMap();
		// Created before the try so the catch block can close it when binding fails.
		ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
		try {
			service.setCredentials(new WebCredentials(AppSettings.get("mail.ews.account", ""), AppSettings.get("mail.ews.password", "")));
			service.setUrl(new URI(url));
			// Binding the Inbox is the first real server call. Bad credentials or a bad URL fail
			// here and fall into the catch.
			Folder inbox = Folder.bind(service, WellKnownFolderName.Inbox);
			String errorFolderId = AppSettings.get("mail.ews.errorfolder");
			// When no error folder is set, the map's error folder is null and its count below is
			// 0.
			Folder errorFolder = isNullOrEmptyString(errorFolderId) ? null : Folder.bind(service, new FolderId(errorFolderId));
			connectionMap.setExchangeServiceObject(service);
			connectionMap.setDefaultFolder(inbox);
			connectionMap.setErrorFolder(errorFolder);
			if (readCounts) {
				connectionMap.setPendingCount((long) inbox.getTotalCount());
				// Both counts are read only when readCounts is true; otherwise they stay at the
				// map's defaults.
				connectionMap.setErrorMailsCount(errorFolder == null ? 0L : errorFolder.getTotalCount());
			}
			// Set to 1 only after every bind has succeeded.
			connectionMap.setConnectionResult(1L);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot connect to the mail server " + url, e);
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			MailAPI.getInstance().populateMailLog("Cannot connect to the mail server " + url, trace.toString(), 1, 1);
			// Closed only on failure. On success the open service goes to the caller inside the
			// map, and the caller must close it.
			service.close();
			connectionMap.setConnectionResult(0L);
		}
		return connectionMap;
	}

	/** A mail setting as a flag (setting mail.<key>, e.g. mail.maildebug; false when unset). */
	public Object getCommonMailProperty(String key) {
		// Any value other than "true" (case ignored) gives FALSE. Example: "yes" gives FALSE.
		return Boolean.valueOf(AppSettings.get("mail." + key, "false"));
	}
}
