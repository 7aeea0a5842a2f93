/*
 * Pulls mail from an Exchange inbox over EWS in batches, turns each item into an IncomingMail,
 * passes it to the shared processing path, then marks it read and soft-deletes it when allowed.
 * fetchAndProcessMails drives the loop, starting from the connection held in the MailScheduleBean.
 * Before each later batch it reconnects and stores the new connection back in the bean, so methods
 * that later read the bean, such as moveMailsToErrorFolder, act on the current session. Oversized
 * or unreadable items are written to the mail log and skipped; oversized ones are also moved to
 * the error folder when one is configured. The other public methods use the private moveMails
 * helper to move items from the error folder back to the inbox, and read the oldest inbox mail as
 * a sample.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.SortDirection;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;

/**
 * Depends on members inherited from MailFetcher, including sb, mailUtilities, mp and hooks such as
 * preHookForBatchFetching, isRecentMail, canDeleteMail and handleMailException.
 */
public class EwsMailFetcher extends MailFetcher {

    private static Logger logger;

    static {
        logger = Logger.getLogger(EwsMailFetcher.class.getName());
    }

    public EwsMailFetcher() {
        sb.append("mailserver type => ews").append("\n");
    }

    /**
     * Does nothing unless the schedule reports mail fetching as running. The pending count from
     * the connection map sets how many batches run, and each batch asks EWS for at most one page
     * of the oldest mails. A failed reconnect or a failed listing ends the run with a log entry
     * instead of an exception. A FetcherException flagged to stop fetching is rethrown to the
     * caller.
     */
    @Override
    public void fetchAndProcessMails(MailScheduleBean scheduleBean) throws FetcherException {
        // Counts mails that reach the end of the per-item loop across all batches. Skipped
        // oversized or unreadable items leave it unchanged, and a nonzero value is what triggers a
        // reconnect before a batch.
        int counter = 0;
        if (mailUtilities.isMailFetchingScheduleRunning()) {
            FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
            ExchangeService service = connectionMap.getExchangeServiceObject();
            long total_msg_count = connectionMap.getPendingCount();
            logger.log(Level.INFO, "total_msg_count : {0}", total_msg_count);
            long max_process_count = this.getPageSize(total_msg_count);
            String messMsgId = null;
            String messSubject = null;
            IncomingMail incomingMail = null;
            // Decided once per run; it selects how each item is parsed here and which object
            // moveMailsToErrorFolder later moves.
            boolean canProcessUsingMime = scheduleBean.canProcessUsingMime("ews");
            long maxMailSize = MailAPI.getInstance().getMaxMailSize();
            // For example, with a pending count of 120 and a page size of 50, the count falls to
            // 70 and then 20 after each batch, and the page size is recomputed from the remainder
            // each time.
            while (total_msg_count > 0L) {

                preHookForBatchFetching(scheduleBean);
                try {
                    // Reconnect before every batch after the first one
                    if (counter != 0) {
                        // Because the check uses counter, a reconnect happens only after some
                        // earlier mail has been counted. A connection result other than 1, or any
                        // exception, ends the run quietly.
                        connectionMap = MailUtilities.getInstance().getIncomingConnectionMap(false, "ews");
                        if (connectionMap.getConnectionResult() != 1L) {
                            logger.log(Level.INFO, "Failed to connect to ExchangeService");
                            return;
                        }
                        service = connectionMap.getExchangeServiceObject();
                        scheduleBean.setConnectionMap(connectionMap);
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Failed to connect to ExchangeService");
                    return;
                }
                FindItemsResults<Item> inboxEmailResults;
                PropertySet propertySet;
                try {
                    // The view is capped at the page size and sorted by receive time, oldest
                    // first. The cast to int assumes the page size fits in an int.
                    ItemView view = new ItemView((int) max_process_count);
                    view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);
                    inboxEmailResults = service.findItems(WellKnownFolderName.Inbox, view);
                    // MimeContent is not a first-class property, so it is requested explicitly;
                    // the set is loaded per item, after the size check.
                    propertySet = new PropertySet(BasePropertySet.FirstClassProperties, new PropertyDefinitionBase[]{ItemSchema.MimeContent});
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception in getting the mails from the mailbox", ex);
                    return;
                }

                for (Item inboxItem : inboxEmailResults.getItems()) {
                    preHookForMailProcessing(scheduleBean);
                    long startTime = System.currentTimeMillis();
                    try {
                        try {
                            // The size comes from the properties returned by findItems, so an
                            // oversized mail's MIME content is never loaded by this code.
                            long sizeOfMail = inboxItem.getSize();
                            if (sizeOfMail > maxMailSize) {
                                String subjectOfMail = inboxItem.getSubject() != null ? inboxItem.getSubject() : "No Subject";
                                String errorSubject = "Mail size " + sizeOfMail + " exceeds the maximum allowed size of " + maxMailSize + " bytes. Skipping mail with subject: " + subjectOfMail;
                                logger.severe(errorSubject);
                                String errorDesc;
                                // Without a configured error folder, the oversized mail is left in
                                // the inbox untouched, because the continue below also skips the
                                // read flag and deletion.
                                if (connectionMap.getErrorFolder() != null) {
                                    logger.log(Level.INFO, "Moving oversized mail to error folder");
                                    Folder error = (Folder) connectionMap.getErrorFolder();
                                    this.moveMails(error, Collections.singletonList(inboxItem));
                                    errorDesc = "The mail with subject: '" + subjectOfMail + "' is oversized with size: " + sizeOfMail + " bytes. It has been moved to error folder.";
                                } else {
                                    errorDesc = "The mail with subject: '" + subjectOfMail + "' is oversized with size: " + sizeOfMail + " bytes. It couldn't be moved to error folder as it is not configured.";
                                }
                                logger.log(Level.INFO, errorDesc);
                                MailAPI.getInstance().populateMailLog(errorSubject, errorDesc, 1, 1);
                                // Skipping here also skips the counter increment and the timing
                                // log for this item.
                                continue;
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Skipping to the next mail as there is error in checking the properties.", e);
                            String stack = e.getMessage() + "\n" + Arrays.toString(e.getStackTrace());
                            MailAPI.getInstance().populateMailLog("Exception while checking size of the Mail", stack, 1, 1);
                            continue;
                        }
                        // This must run before either branch, because both read the MIME content
                        // further down.
                        service.loadPropertiesForItems(Collections.singletonList(inboxItem), propertySet);
                        logger.log(Level.INFO, "Going to process using MIME ?::{0}", canProcessUsingMime);
                        Item inboxBoundItem;
                        if (canProcessUsingMime) {
                            MimeMessage mimeMessage = new MimeMessage(MailAPI.defaultSession,
                                    new ByteArrayInputStream(inboxItem.getMimeContent().getContent()));
                            // Only the first Subject header is used. Unfolding joins folded header
                            // lines before decodeMime runs, and an empty subject is kept as it is.
                            if (mimeMessage.getHeader("subject") != null) {
                                messSubject = mimeMessage.getHeader("subject")[0];
                                if (!messSubject.equals("")) {
                                    messSubject = MailAPI.getInstance().decodeMime(MimeUtility.unfold(messSubject));
                                }
                            }
                            messMsgId = mimeMessage.getMessageID();
                            incomingMail = new IncomingMail(mimeMessage, inboxItem);
                        } else {
                            // This path makes two more server calls per mail, first binding the
                            // item and then binding it again as an EmailMessage by the same id.
                            inboxBoundItem = Item.bind(service, inboxItem.getId(), PropertySet.FirstClassProperties);
                            EmailMessage emailMessage = EmailMessage.bind(service, inboxBoundItem.getId());
                            messSubject = emailMessage.getSubject();
                            messMsgId = emailMessage.getInternetMessageId();
                            incomingMail = new IncomingMail(emailMessage);
                        }
                        // The raw MIME bytes are turned into a String with the platform default
                        // charset, whichever parsing path was taken.
                        String messageContent = new String(inboxItem.getMimeContent().getContent());
                        incomingMail.setEwsMimeContent(messageContent);
                        logger.log(Level.INFO, "----------------------------------------------------------");
                        logger.log(Level.INFO, "                      S T A R T E W S                          ");
                        logger.log(Level.INFO, "----------------------------------------------------------");
                        logger.log(Level.INFO, "Process Status:: Start processing message : {0}", counter + 1);
                        logger.log(Level.INFO, "Processing message with subject : {0} and messageid: {1}", new Object[]{messSubject, messMsgId});
                        logMessageStart(counter, messMsgId, messSubject);
                        // The recent-mail check runs before processing, so a message id already
                        // recorded by addToRecentlyProcessed is not processed again, but it is
                        // still marked read and may still be deleted.
                        boolean isRecentMail = isRecentMail(messMsgId);
                        scheduleBean.setIncomingMail(incomingMail);
                        // The read flag is set before processing. A failure here is only logged,
                        // and processing continues.
                        try {
                            ((EmailMessage) inboxItem).setIsRead(true);
                            inboxItem.update(ConflictResolutionMode.AlwaysOverwrite);
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Exception in setting the read flag for the mail", ex);
                        }
                        // The id is recorded as recent only when processEMail returns normally. A
                        // FetcherException goes to handleMailException, and deletion is still
                        // attempted afterwards.
                        try {
                            if (!isRecentMail) {
                                mp.processEMail(scheduleBean);
                                addToRecentlyProcessed(scheduleBean, messMsgId);
                            } else {
                                logger.log(Level.INFO, "The mail with messageid : {0} is recently processed and hence the same mail will not be processed again.", messMsgId);
                            }
                        } catch (FetcherException me) {
                            handleMailException(scheduleBean, me);
                        }
                        logger.log(Level.INFO, "Before setting the flag to DELETED...");
                        // canDeleteMail decides whether the mail goes. The processed id is
                        // recorded only after a successful soft delete, and a failure is wrapped
                        // with setDeleteFlagException(true) before going to handleMailException.
                        try {
                            if (canDeleteMail(incomingMail)) {
                                logger.log(Level.INFO, "delete mode start");
                                inboxItem.delete(DeleteMode.SoftDelete);
                                MailAPI.getInstance().clearOutofQuotaFlag();
                                logger.log(Level.INFO, "delete mode end");
                                scheduleBean.addToProcessedMessageIds(messMsgId);
                            }
                        } catch (Exception e) {
                            FetcherException me = new FetcherException("Exception while setting delete flag", e);
                            me.setDeleteFlagException(true);
                            handleMailException(scheduleBean, me);
                        }

                    } catch (FetcherException me) {
                        if (me.isStopMailFetching()) {
                            throw me;
                        }
                    } catch (Exception e) {
                        // The subject is read in its own try, so a second failure on a broken item
                        // still leaves a mail log entry, with an empty subject.
                        logger.log(Level.SEVERE, "Error in accessing : message[" + counter + "]", e);
                        String subject = "";
                        try {
                            subject = inboxItem.getSubject();
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Error in accessing the subject of the mail", ex);
                        }
                        String msg = "Error in accessing a mail[" + counter + "]. \nSubject of the mail : " + subject;
                        MailAPI.getInstance().populateMailLog(new FetcherException("An error occurred while processing an email\n" + msg, null));
                    }
                    counter++;

                    long timeTaken = System.currentTimeMillis() - startTime;
                    logMessageEnd(timeTaken);
                    // incomingMail keeps its value across items and is null only until the first
                    // mail is built.
                    logger.log(Level.INFO, "Process Status:: Processed Message No. : {0} Time Taken  : {1} ms for {2}", new Object[]{counter, timeTaken, incomingMail == null ? "null" : incomingMail.getMessageId()});
                    logger.log(Level.INFO, "Going to update the pending mail count");
                }

                // Pauses five seconds between batches. The pending count is reduced by the page
                // size, not by the number of items actually returned.
                sleepInMilliseconds(5000L);
                total_msg_count -= max_process_count;
                max_process_count = this.getPageSize(total_msg_count);
            }
        }
    }

    /**
     * Picks the same object that fetchAndProcessMails put into the IncomingMail: the raw EWS item
     * in MIME mode, otherwise the bound message. Any failure, including a missing error folder or
     * mail, is rethrown as a FetcherException.
     */
    @Override
    public void moveMailsToErrorFolder(MailScheduleBean scheduleBean) throws FetcherException {
        try {
            FetcherConnectionMap connectionMap = scheduleBean.getConnectionMap();
            Folder errorFolder = (Folder) connectionMap.getErrorFolder();
            Item emailMessage;
            if (scheduleBean.canProcessUsingMime("ews")) {
                emailMessage = scheduleBean.getIncomingMail().getEwsItem();
            } else {
                emailMessage = (Item) scheduleBean.getIncomingMail().getMessage();
            }
            this.moveMails(errorFolder, Collections.singletonList(emailMessage));
        } catch (Exception ex) {
            throw new FetcherException("Failed to move the mail to error folder", ex);
        }
    }

    /**
     * Moves items one server call at a time. If one move fails, the items before it stay moved and
     * the exception goes to the caller to wrap.
     */
    private static void moveMails(Folder targetFolder, List<Item> messageList) throws Exception {
        FolderId folderId = targetFolder.getId();
        for (Item item : messageList) {
            item.move(folderId);
        }
    }

    /**
     * Lists up to the stored error-mail count from the error folder and moves them all to the
     * inbox. It returns counts under the keys "inbox" and "errorFolder", and any failure before
     * the counts are built becomes a MailException.
     */
    @Override
    public HashMap<String, Integer> moveMailsToInbox(FetcherConnectionMap connectionMap) throws MailException {
        try {
            Folder errorFolder = (Folder) connectionMap.getErrorFolder();
            Folder inbox = (Folder) connectionMap.getDefaultFolder();
            long errorMailsCount = connectionMap.getErrorMailsCount();
            ItemView view = new ItemView((int) errorMailsCount);
            FindItemsResults<Item> findItemsResults = errorFolder.findItems(view);
            // This is an estimate used when the refresh below fails. For example, an inbox total
            // of 10 plus 3 error mails gives 13, with the error folder assumed to be 0.
            long inboxCount = inbox.getTotalCount() + errorMailsCount;
            List<Item> messageList = findItemsResults.getItems();
            moveMails(inbox, messageList);
            HashMap<String, Integer> countMap = new HashMap<>();
            countMap.put("inbox", (int) inboxCount);
            countMap.put("errorFolder", 0);
            try {
                logger.log(Level.INFO, "Going to get count of inbox and error folder again");
                // A fresh connection map supplies the real counts. Each count replaces the
                // estimate only when it is not null, and a failure keeps the estimates.
                connectionMap = MailUtilities.getInstance().getIncomingConnectionMap(true, "ews");
                Long count = connectionMap.getPendingCount();
                if (count != null) {
                    countMap.put("inbox", count.intValue());
                }
                count = connectionMap.getErrorMailsCount();
                if (count != null) {
                    countMap.put("errorFolder", count.intValue());
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in getting the count of folders");
            }
            return countMap;
        } catch (Exception ex) {
            throw new MailException("Failed to move mails to inbox", ex);
        }
    }

    /**
     * Reads the oldest inbox mail by receive time and returns its subject, sender address and
     * formatted sent date. An empty inbox makes get(0) throw, and this surfaces as a
     * MailException, as does an item that is not an EmailMessage.
     */
    @Override
    public HashMap<String, String> getSampleMail(FetcherConnectionMap connectionMap) throws MailException {
        try {
            ExchangeService service = connectionMap.getExchangeServiceObject();
            ItemView view = new ItemView(1);
            view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);
            FindItemsResults<Item> findResults = service.findItems(WellKnownFolderName.Inbox, view);
            service.loadPropertiesForItems(findResults, PropertySet.FirstClassProperties);
            EmailMessage message = (EmailMessage) findResults.getItems().get(0);
            HashMap<String, String> mail = new HashMap<>();
            mail.put("subject", message.getSubject());
            mail.put("fromAddress", message.getFrom().getAddress());
            mail.put("sentDate", this.getFormattedDate(message.getDateTimeSent()));
            return mail;
        } catch (Exception ex) {
            throw new MailException("Failed to get messages", ex);
        }
    }
}
