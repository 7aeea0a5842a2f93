package com.adventnet.servicedesk.common;

/** Text helpers. */
public class StringUtil {

	private static final StringUtil INSTANCE = new StringUtil();

	public static StringUtil getInstance() {
		return INSTANCE;
	}

	/** The text of HTML without its tags and common entities, spaces collapsed, cut to at most maxLength characters. */
	public String getUnHTMLTrimmedString(String html, int maxLength) {
		String text = html.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
		return text.length() > maxLength ? text.substring(0, maxLength) : text;
	}
}
