/*
 * Stateless encoders, one for each output context, each mapping null to null.
 */
package com.calvodex.servicedesk.security;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Encodes untrusted text for the place it goes to. */
public class XSSEncoder {

	private static final XSSEncoder INSTANCE = new XSSEncoder();

	public static XSSEncoder getInstance() {
		return INSTANCE;
	}

	/** The text as a URL query value (UTF-8); null stays null. */
	public String encodeURL(String value) {
		return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** The text as HTML text or attribute value; null stays null. */
	public String encodeHTML(String value) {
		// & is replaced first, so the entities added after it are not encoded twice.
		return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** The text inside a JavaScript string: every character but letters, digits, space and ,._- as \\uXXXX; null stays null. */
	public String encodeJS(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			sb.append(Character.isLetterOrDigit(c) || " ,._-".indexOf(c) >= 0 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}
}
