/*
 * Reads the notification texts and enablement of each type from NotificationContent. It also
 * supplies the problem variables used in those texts and fills them from a problem DataObject.
 * send always stores a Notification row first. It then mails through JavaMail only when
 * mail.smtp.host and a recipient are set; a failed send is logged, and the stored row stays.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Notifications: the text of each type (NotificationContent: SUBJECT, CONTENT with $variables), the variables of
 * a problem, and sending (a Notification row, and a mail by SMTP when the setting mail.smtp.host names a server).
 */
public class NotificationUtil {

	private static final NotificationUtil INSTANCE = new NotificationUtil();

	public static NotificationUtil getInstance() {
		return INSTANCE;
	}

	public boolean isNotificationEnabled(String notifyType) throws Exception {
		// Only a stored Boolean TRUE enables the type; null or any other value counts as disabled.
		return Boolean.TRUE.equals(getNotificationDetails(notifyType).getFirstValue("NotificationContent", "ISENABLED"));
	}

	/** The NotificationContent row of the type. */
	public DataObject getNotificationDetails(String notifyType) throws Exception {
		return DataAccess.get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFYTYPE"), notifyType, QueryConstants.EQUAL));
	}

	/** The problem's variables: {variable, table alias, column} of the problem record (ProblemManagementUtil.getProblemDO). */
	public ArrayList<String[]> getReplaceListForProblem() {
		// A new list is built on each call, so a caller may add entries without affecting others.
		return new ArrayList<>(Arrays.asList(new String[] {"$ProblemID", "Problem", "PROBLEMID"}, new String[] {"$Title", "Problem", "TITLE"},
				new String[] {"$Description", "Problem", "DESCRIPTION"}, new String[] {"$Owner", "ProblemOwner", "FIRST_NAME"},
				new String[] {"$Site", "SiteDefinition", "NAME"}, new String[] {"$Group", "QueueDefinition", "QUEUENAME"}));
	}

	/** The text with each variable of the list replaced by its value in the data object (empty when none; the flag is not used). */
	public String getReplacedString(String text, DataObject dataObject, ArrayList<String[]> replaceList, boolean flag) throws Exception {
		for (String[] v : replaceList) {
			// A table missing from the data object gives an empty value instead of an exception.
			Object value = dataObject.containsTable(v[1]) ? dataObject.getFirstValue(v[1], v[2]) : null;
			// Every occurrence is replaced, in list order. With no Problem table, "$Title: x"
			// becomes ": x".
			text = text.replace(v[0], value == null ? "" : value.toString());
		}
		return text;
	}

	/** Records the notification of the module's record and mails it to the addresses (comma separated) when an SMTP server is set (a mail that fails is logged). */
	public void send(String module, Long entityId, String notifyType, String to, String title, String content) throws Exception {
		// The row is stored before any mail is tried, so a notification is recorded even when
		// mailing fails or is skipped.
		Row row = new Row("Notification");
		row.set("MODULE", module);
		row.set("ENTITYID", entityId);
		row.set("NOTIFYTYPE", notifyType);
		row.set("RECIPIENT", to);
		row.set("TITLE", title);
		row.set("DESCRIPTION", content);
		row.set("SENTTIME", System.currentTimeMillis());
		DataObject dataObject = DataAccess.constructDataObject();
		dataObject.addRow(row);
		DataAccess.add(dataObject);
		String host = AppSettings.get("mail.smtp.host", "");
		// An empty host or empty recipient list skips mailing; the notification is only recorded.
		if (!host.isEmpty() && to != null && !to.isEmpty()) {
			Properties props = new Properties();
			props.put("mail.smtp.host", host);
			props.put("mail.smtp.port", AppSettings.get("mail.smtp.port", "25"));
			// Connection timeout in milliseconds, so an unreachable server fails after about ten
			// seconds.
			props.put("mail.smtp.connectiontimeout", "10000");
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress(AppSettings.get("mail.from", "help@example.com")));
			// A malformed address list throws here, outside the try, so the exception reaches the
			// caller after the row has been saved.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(title);
			message.setText(content);
			try {
				// Only send failures are caught here; they are logged and not thrown.
				Transport.send(message);
			} catch (jakarta.mail.MessagingException e) {
				java.util.logging.Logger.getLogger(NotificationUtil.class.getName()).log(java.util.logging.Level.WARNING, "The notification " + notifyType + " could not be mailed", e);
			}
		}
	}
}
