/*
 * Turns HTML into short plain text, or strips active content from HTML, with regular expressions.
 */
package com.adventnet.servicedesk.common;

/** Text helpers. */
public class StringUtil {

	private static final StringUtil INSTANCE = new StringUtil();

	public static StringUtil getInstance() {
		return INSTANCE;
	}

	/** The text of HTML without its tags and common entities, spaces collapsed, cut to at most maxLength characters. */
	public String getUnHTMLTrimmedString(String html, int maxLength) {
		// Order matters. Script and style blocks go with their content first, then any other tag.
		// &amp; is decoded last so that "&amp;lt;" ends as "&lt;", not "<". A null html throws.
		String text = html.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
		// A negative maxLength throws StringIndexOutOfBoundsException once the text is non-empty.
		return text.length() > maxLength ? text.substring(0, maxLength) : text;
	}

	/** The HTML without scripts, styles, frames, event attributes and javascript: links. */
	public String getCleanHTML(String html) {
		// Paired script, style, iframe, object and embed blocks go with their content, then lone
		// or self-closing tags, then on* attributes. javascript: in href or src becomes "#".
		return html.replaceAll("(?is)<(script|style|iframe|object|embed)[^>]*>.*?</\\1>", "").replaceAll("(?is)<(script|iframe|object|embed)[^>]*/?>", "")
				.replaceAll("(?i)\\s+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", "").replaceAll("(?i)(href|src)\\s*=\\s*([\"']?)\\s*javascript:", "$1=$2#");
	}
}
