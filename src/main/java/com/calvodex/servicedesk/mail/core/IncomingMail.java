/*
 * Wraps one fetched mail, built from a MimeMessage (with its EWS item kept alongside) or from an
 * EWS EmailMessage. The constructor reads the message id, subject, sender, threading headers and
 * body text once. Processing later fills the public fields moduleBean, userId, avScanDetails and
 * movedToErrorFolder, and attaches the parser's result through setEmailCommands. The body text
 * comes from a recursive walk that prefers a plain part over HTML, with HTML stripped of tags and
 * a few entities.
 */
package com.calvodex.servicedesk.mail.core;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

import com.calvodex.servicedesk.sdpai.utils.ParserBean;

import org.json.JSONObject;

/**
 * A fetched mail as processing reads it: read from its MIME content, or from the bound EWS message.
 */
public class IncomingMail {

	/**
	 * Matches one angle-bracketed id with no spaces or nested brackets, so "<id1> <id2>" gives two
	 * matches.
	 */
	private static final Pattern MESSAGE_ID = Pattern.compile("<[^<>\\s]+>");

	/** Details for the notice sent when attachments were stripped (filled by the request bean). */
	public HashMap<String, Object> avScanDetails = new HashMap<>();
	/** The per-mail bean of the module the mail is processed for (a RequestMail). */
	public Object moduleBean;
	public String subject;
	public String parsingMethod = "";
	/** The portal user the mail is from, once known. */
	public Long userId;
	public String fromAddress;
	/** The text of the mail (the plain part, else the HTML part without its markup). */
	public String content;
	public String inReplyTo;
	public List<String> references = new ArrayList<>();
	/** Set when the mail was moved to the error folder, so it is not to be deleted. */
	public boolean movedToErrorFolder;

	/**
	 * Either a MimeMessage or an EmailMessage, depending on the constructor used, so a caller must
	 * check its type before casting.
	 */
	private final Object message;
	private final String messageId;
	private final Item ewsItem;
	private String ewsMimeContent;

	public IncomingMail(MimeMessage mimeMessage, Item ewsItem) throws Exception {
		this.message = mimeMessage;
		this.ewsItem = ewsItem;
		this.messageId = mimeMessage.getMessageID();
		this.subject = mimeMessage.getSubject();
		try {
			// A null sender array, an empty one or a non-InternetAddress entry all end in the
			// catch below.
			this.fromAddress = ((InternetAddress) mimeMessage.getFrom()[0]).getAddress();
		} catch (Exception e) {
			this.fromAddress = null; // no or no valid sender: processing refuses the mail
		}
		// With " " as the delimiter, repeated header instances are joined by a space; the result
		// is null when the header is absent.
		this.inReplyTo = mimeMessage.getHeader("In-Reply-To", " ");
		setReferences(mimeMessage.getHeader("References", " "));
		this.content = trim(text(mimeMessage));
	}

	public IncomingMail(EmailMessage emailMessage) throws Exception {
		this.message = emailMessage;
		this.ewsItem = emailMessage;
		this.messageId = emailMessage.getInternetMessageId();
		this.subject = emailMessage.getSubject();
		this.fromAddress = emailMessage.getFrom() == null ? null : emailMessage.getFrom().getAddress();
		this.inReplyTo = emailMessage.getInReplyTo();
		setReferences(emailMessage.getReferences());
		MessageBody body = emailMessage.getBody();
		// Unlike the MIME path there is no part walk here: an HTML body is stripped, any other
		// body is kept as it is, and a missing body leaves content null.
		this.content = body == null ? null : trim(body.getBodyType() == BodyType.HTML ? unHtml(body.toString()) : body.toString());
	}

	/**
	 * Appends to references rather than replacing it, so each constructor calls it once; a null
	 * header leaves the list empty.
	 */
	private void setReferences(String header) {
		if (header != null) {
			Matcher m = MESSAGE_ID.matcher(header);
			while (m.find()) {
				references.add(m.group());
			}
		}
	}

	/**
	 * For multipart, the first non-attachment child with text that is not itself HTML wins,
	 * otherwise the first HTML child's text. A text/html child followed by a text/plain one
	 * returns the plain text, and types other than text and multipart give null.
	 */
	private static String text(Part part) throws Exception {
		if (part.isMimeType("text/plain")) {
			return String.valueOf(part.getContent());
		}
		if (part.isMimeType("text/html")) {
			return unHtml(String.valueOf(part.getContent()));
		}
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			String html = null;
			for (int i = 0; i < multipart.getCount(); i++) {
				Part child = multipart.getBodyPart(i);
				// Parts marked as attachments are skipped even when they are text, so an attached
				// text file never becomes the content; a part with no disposition is read.
				if (Part.ATTACHMENT.equalsIgnoreCase(child.getDisposition())) {
					continue;
				}
				String text = text(child);
				if (text != null && !child.isMimeType("text/html")) {
					return text;
				}
				// Only the first HTML text is kept, and a later one does not replace it; a null
				// from an earlier child is replaced by the next child's text.
				html = html == null ? text : html;
			}
			return html;
		}
		return null;
	}

	private static String trim(String text) {
		return text == null ? null : text.trim();
	}

	private static String unHtml(String html) {
		// Removes script and style blocks with their content first, ignoring case and across
		// lines, then every other tag, then decodes four entities. Because &amp; is decoded last,
		// "&amp;lt;" becomes "&lt;" and not "<".
		return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "").replaceAll("<[^>]*>", "").replace("&nbsp;", " ")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	public String getMessageId() {
		return messageId;
	}

	/** The MimeMessage, or the bound EmailMessage when the mail was not read from MIME content. */
	public Object getMessage() {
		return message;
	}

	/** The EWS item of the mail. */
	public Item getEwsItem() {
		return ewsItem;
	}

	public void setEwsMimeContent(String ewsMimeContent) {
		this.ewsMimeContent = ewsMimeContent;
	}

	private JSONObject emailCommands;
	private ParserBean parserBean;

	/** The commands the parser read in the mail: {module, entity, properties, operations}; null when none. */
	public JSONObject getEmailCommands() {
		return emailCommands;
	}

	/** What the parser predicted and did with the mail's commands. */
	public ParserBean getParserBean() {
		return parserBean;
	}

	public void setEmailCommands(JSONObject emailCommands, ParserBean parserBean) {
		this.emailCommands = emailCommands;
		this.parserBean = parserBean;
	}

	public boolean hasZiaParserProperties() {
		// With a default, optJSONObject returns an empty object when "properties" is missing or is
		// not an object, so both cases count as having no properties.
		return emailCommands != null && !emailCommands.optJSONObject("properties", new JSONObject()).isEmpty();
	}

	/**
	 * The same rule applies to the "operations" array.
	 */
	public boolean hasZiaParserOperations() {
		return emailCommands != null && !emailCommands.optJSONArray("operations", new org.json.JSONArray()).isEmpty();
	}
}
