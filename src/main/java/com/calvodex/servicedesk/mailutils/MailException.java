/*
 * A checked exception that only carries a message and a cause.
 */
package com.calvodex.servicedesk.mailutils;

/** A failure of a mail server operation asked for by an administrator (connect, move back, sample). */
public class MailException extends Exception {

	public MailException(String message, Throwable cause) {
		super(message, cause);
	}
}
