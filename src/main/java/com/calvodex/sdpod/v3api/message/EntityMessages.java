/*
 * Collects the messages of one operation's reply and tracks whether any failed. Messages are
 * localized from the ServiceDeskResources bundle when added. Each gets a status code (2000 for
 * success, 4000 for failure, or the exception's own code), a lowercase type and an optional field.
 * getMessagesJSON wraps the list as it stands.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/** The messages of one operation's reply: [{status_code, type, field, message}]. */
public class EntityMessages {

	private static final Logger LOGGER = Logger.getLogger(EntityMessages.class.getName());
	private final JSONArray messages = new JSONArray();
	/**
	 * Starts as success, turns to failed on the first failed message and never turns back.
	 */
	private MessageType status = MessageType.SUCCESS;

	/** The bundle text of the key formatted with args; the key itself when the bundle lacks it. */
	public static String localize(String key, Object... args) {
		String text = key;
		try {
			text = ResourceBundle.getBundle("ServiceDeskResources").getString(key);
		} catch (MissingResourceException e) {
			// a plain message
		}
		// MessageFormat runs only when args are given: key text "{0} saved" with args ["Task"]
		// gives "Task saved", while without args the braces stay literal.
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}

	/** A failed message with the exception's code, field and message; other exceptions are internal errors. */
	public void addFailure(Exception e) {
		if (e instanceof SDPAPIException) {
			SDPAPIException ex = (SDPAPIException) e;
			add(MessageType.FAILED, ex.getErrorCode(), ex.getFieldName(), ex.getMessage());
		} else {
			// Exceptions other than SDPAPIException are logged and shown only as the generic
			// internal-error message with code 4000.
			LOGGER.log(Level.WARNING, "v3 API operation failed", e);
			add(MessageType.FAILED, 4000, null, localize("sdp.api.internalerror"));
		}
	}

	public void addLocalizedMesasge(MessageType type, String key) {
		addLocalizedMesasge(type, key, null);
	}

	public void addLocalizedMesasge(MessageType type, String key, Object[] args) {
		add(type, type == MessageType.SUCCESS ? 2000 : 4000, null, localize(key, args));
	}

	public void addLocalizedSuccessMessage(String key) {
		addLocalizedMesasge(MessageType.SUCCESS, key);
	}

	private void add(MessageType type, int code, String field, String message) {
		JSONObject m = new JSONObject().put("status_code", code).put("type", type.name().toLowerCase()).put("message", message);
		// A null field leaves the key out of the message.
		if (field != null) {
			m.put("field", field);
		}
		messages.put(m);
		if (type == MessageType.FAILED) {
			status = MessageType.FAILED;
		}
	}

	public MessageType getStatus() {
		return status;
	}

	public JSONArray getMessages() {
		return messages;
	}

	/** {"messages":[...]}; the locale and flag are not used (messages are localized when added). */
	public JSONObject getMessagesJSON(Object locale, boolean flag) {
		return new JSONObject().put("messages", messages);
	}
}
