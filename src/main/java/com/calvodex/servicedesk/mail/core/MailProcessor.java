/*
 * Processes the one mail a fetch run has in hand. It checks that the sender is a portal user and
 * looks up the request the mail threads to. Then either the parsed mail commands act, a
 * conversation is added to the threaded request, or a new request is created. Every failure leaves
 * as a FetcherException.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.RequestMailHandler;
import com.calvodex.servicedesk.mailutils.RequestMailUtil;
import com.calvodex.servicedesk.sdpai.utils.ZiaParser;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns a fetched mail into a new request, or into a conversation on the request it threads to.
 */
public class MailProcessor {

	private static final Logger LOGGER = Logger.getLogger(MailProcessor.class.getName());

	/** Processes the schedule's mail in hand; a mail that can't be processed raises a FetcherException. */
	public void processEMail(MailScheduleBean scheduleBean) throws FetcherException {
		IncomingMail incomingMail = scheduleBean.getIncomingMail();
		RequestMail requestMail = new RequestMail(incomingMail);
		// Set before any check, so the mail carries its RequestMail even when processing fails
		// below.
		incomingMail.moduleBean = requestMail;
		try {
			if (MailUtilities.isNullOrEmptyString(incomingMail.fromAddress)) {
				throw new FetcherException("The mail " + incomingMail.getMessageId() + " has no sender address", null);
			}
			incomingMail.userId = RequestMailUtil.getInstance().getUserIdForEmail(incomingMail.fromAddress);
			if (incomingMail.userId == null) {
				throw new FetcherException("The sender " + incomingMail.fromAddress + " is not a user of this portal", null);
			}
			// Runs before the branch below, which chooses a path by requestMail.isThreaded.
			RequestMailUtil.getInstance().setThreadDetails(incomingMail, requestMail);
			// Commands come before threading: when the parser is enabled and reports the mail
			// handled, neither a conversation nor a new request is added, and a false result falls
			// through to the usual paths.
			if (EmailCommandConfig.getEmailCommandConfig().isZiaParserEnabled() && ZiaParser.getInstance().processZiaCommands(incomingMail)) {
				LOGGER.log(Level.INFO, "Mail {0} done by its commands: {1}", new Object[] {incomingMail.getMessageId(), incomingMail.getParserBean().entityId});
			} else if (requestMail.isThreaded) {
				RequestMailUtil.getInstance().addConversationViaAPI(incomingMail);
			} else {
				RequestMailHandler.getInstance().processInformationForRequestAdd(requestMail, incomingMail, incomingMail.userId);
			}
			LOGGER.log(Level.INFO, "Mail {0} done: {1}", new Object[] {incomingMail.getMessageId(), requestMail.addedRequestList});
		} catch (FetcherException e) {
			throw e;
		} catch (Exception e) {
			throw new FetcherException("Processing the mail " + incomingMail.getMessageId() + " failed: " + e.getMessage(), e);
		}
	}
}
