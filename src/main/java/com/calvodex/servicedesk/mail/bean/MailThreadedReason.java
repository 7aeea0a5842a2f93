/*
 * Names the grounds on which a mail can count as threaded, as kept in RequestMail.threadedReason.
 */
package com.calvodex.servicedesk.mail.bean;

public enum MailThreadedReason {	
	SUBJECT, IRT_PARENT, IRT_NOTIFY, REF_PARENT, REF_NOTIFY, EMAIL_COMMAND, ZIA_PARSER;
}
