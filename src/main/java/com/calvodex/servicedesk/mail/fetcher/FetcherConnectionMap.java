/*
 * Holds what one connection to the incoming mail server yields, set by the code that connects and
 * read by the fetchers. It only stores values and checks none of them.
 */
package com.calvodex.servicedesk.mail.fetcher;

import microsoft.exchange.webservices.data.core.ExchangeService;

/**
 * A connection to the incoming mail server: the result (1 connected), the service, the Inbox
 * (default folder), the error folder (null when none is set) and, when asked for, their counts.
 */
public class FetcherConnectionMap {

	/**
	 * Left unset it stays 0, which is not the connected value of 1.
	 */
	private long connectionResult;
	private ExchangeService exchangeService;
	/**
	 * Typed as Object so each server type can keep its own folder class, and readers must cast it
	 * to the type their fetcher expects.
	 */
	private Object defaultFolder;
	private Object errorFolder;
	/**
	 * Boxed, so null means the count was not asked for, as distinct from 0 mails.
	 */
	private Long pendingCount;
	private Long errorMailsCount;

	public long getConnectionResult() {
		return connectionResult;
	}

	public void setConnectionResult(long connectionResult) {
		this.connectionResult = connectionResult;
	}

	public ExchangeService getExchangeServiceObject() {
		return exchangeService;
	}

	public void setExchangeServiceObject(ExchangeService exchangeService) {
		this.exchangeService = exchangeService;
	}

	public Object getDefaultFolder() {
		return defaultFolder;
	}

	public void setDefaultFolder(Object defaultFolder) {
		this.defaultFolder = defaultFolder;
	}

	public Object getErrorFolder() {
		return errorFolder;
	}

	public void setErrorFolder(Object errorFolder) {
		this.errorFolder = errorFolder;
	}

	/** Mails in the Inbox. */
	public Long getPendingCount() {
		return pendingCount;
	}

	public void setPendingCount(Long pendingCount) {
		this.pendingCount = pendingCount;
	}

	public Long getErrorMailsCount() {
		return errorMailsCount;
	}

	public void setErrorMailsCount(Long errorMailsCount) {
		this.errorMailsCount = errorMailsCount;
	}
}
