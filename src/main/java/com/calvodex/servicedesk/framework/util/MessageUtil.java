/*
 * Builds the JSON message objects of API replies from a bundle key, a type and optional
 * parameters, through one shared instance.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Message forms of the API replies: {"type": "success"|"error", "message": text}, the text read
 * from the message bundle with the parameters filled in ({0}, {1}...).
 */
public class MessageUtil {

	private static final MessageUtil INSTANCE = new MessageUtil();

	public static MessageUtil getInstance() {
		return INSTANCE;
	}

	public Object constructMSGForm(String type, String i18nKey) {
		return constructMSGForm(type, i18nKey, null);
	}

	public Object constructMSGForm(String type, String i18nKey, List params) {
		// The bundle is read in the JVM's default locale, and a new one is built on every call.
		String text = new SDResourceBundle(Locale.getDefault()).getString(i18nKey);
		if (params != null) {
			// Without params the stored text is returned untouched, so its braces and quotes are
			// never run through MessageFormat; with params, "{0} added" and [5] give "5 added".
			text = MessageFormat.format(text, params.toArray());
		}
		return new JSONObject().put("type", type).put("message", text);
	}
}
