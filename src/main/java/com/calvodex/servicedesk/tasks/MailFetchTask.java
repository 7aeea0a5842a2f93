/*
 * Runs one scheduled fetch from the incoming mail server. When no server URL is set it returns at
 * once. Otherwise, under a class-wide lock, it opens an incoming connection map, hands it to the
 * fetcher through a schedule bean, and always clears the running flag, closes the connection and
 * logs the outcome. stopTask only clears the shared running flag that executeTask sets just before
 * fetching.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mail.core.fetcher.EwsMailFetcher;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.utils.AppSettings;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The mail-fetch schedule (template MailFetchingTemplate): connects to the incoming mail server of
 * the settings and fetches and processes its mails. Nothing is done while no server URL is set
 * (mail.ews.url). One run at a time.
 */
public class MailFetchTask implements Task {

	private static final Logger LOGGER = Logger.getLogger(MailFetchTask.class.getName());
	/**
	 * Static, so runs of every instance of this task are serialised, not only repeated runs of one
	 * instance.
	 */
	private static final Object LOCK = new Object();

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		if (MailUtilities.isNullOrEmptyString(AppSettings.get("mail.ews.url"))) {
			LOGGER.log(Level.FINE, "No incoming mail server is set");
			return;
		}
		synchronized (LOCK) {
			MailUtilities mailUtilities = MailUtilities.getInstance();
			MailScheduleBean scheduleBean = new MailScheduleBean();
			EwsMailFetcher fetcher = new EwsMailFetcher();
			try {
				FetcherConnectionMap connectionMap = mailUtilities.getIncomingConnectionMap(true, "ews");
				// Any result other than 1 returns without fetching. The finally block still runs,
				// and because the map was never put on the bean it closes nothing.
				if (connectionMap.getConnectionResult() != 1L) {
					return;
				}
				scheduleBean.setConnectionMap(connectionMap);
				// Set only after a usable connection is in hand; the finally block clears it again
				// on every path.
				mailUtilities.setMailFetchingScheduleRunning(true);
				fetcher.fetchAndProcessMails(scheduleBean);
			} catch (MailException e) {
				throw new TaskExecutionException(e.getMessage(), e);
			} catch (FetcherException e) {
				// Only fetcher failures are also written to the mail log; a MailException is just
				// wrapped and rethrown.
				MailAPI.getInstance().populateMailLog("Mail fetching stopped", e.getMessage(), 1, 1);
				throw new TaskExecutionException("Mail fetching stopped: " + e.getMessage(), e);
			} finally {
				mailUtilities.setMailFetchingScheduleRunning(false);
				// A connection map is on the bean only once the check above passed, so only an
				// opened connection is closed.
				if (scheduleBean.getConnectionMap() != null) {
					scheduleBean.getConnectionMap().getExchangeServiceObject().close();
				}
				// Logged on failure too, with the count of message ids the bean collected up to
				// that point.
				LOGGER.log(Level.INFO, "Mail fetch: {0} mails processed and deleted\n{1}", new Object[] {scheduleBean.getProcessedMessageIds().size(), fetcher.getLog()});
			}
		}
	}

	@Override
	public void stopTask() {
		MailUtilities.getInstance().setMailFetchingScheduleRunning(false);
	}
}
