/*
 * Stand-in for the text-model library's HTMLParser (com.zlabs.ml.nlp.signatureremoval): the text of
 * an HTML mail or article without its markup, and without the signature (from a "-- " line, or a
 * closing line such as "Regards," or "Sent from my ...", to the end).
 */
package com.zlabs.ml.nlp.signatureremoval;

public class HTMLParser {

	private static final String SIGNATURE = "(?im)^\\s*(--\\s*|(best |kind |warm )?regards,?|thanks( and regards)?,?|thank you,?|cheers,?|sent from my .*)$";

	public static String parseHTML(String html) throws Exception {
		String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "").replaceAll("(?i)<br\\s*/?>|</(p|div|li|tr|h\\d)>", "\n")
				.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(SIGNATURE).matcher(text);
		if (m.find()) {
			text = text.substring(0, m.start());
		}
		return text.replaceAll("[ \\t]+", " ").replaceAll("\\s*\\n\\s*", "\n").trim();
	}
}
