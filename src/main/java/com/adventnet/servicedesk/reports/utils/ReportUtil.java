/*
 * One shared instance whose only job is to HTML-escape search text before that text is shown
 * again.
 */
package com.adventnet.servicedesk.reports.utils;

public class ReportUtil {

	private static final ReportUtil INSTANCE = new ReportUtil();

	public static ReportUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The search text with the characters that would break out of the page where it is shown again (&lt; &gt; ")
	 * as HTML entities; "&amp;" stays, so entities already in the text (&amp;#44; for a comma) keep.
	 */
	public String escapeSpecialCharacters(String text) {
		// Null stays null; for example a<b"c becomes a&lt;b&quot;c.
		return text == null ? null : text.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
