/*
 * Reads the rebranding settings from global configuration through one shared instance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The rebranding of the product: a rebranded install offers only the languages (locales, e.g. en_US) listed in
 * GlobalConfig Rebrand/allowed_languages, comma separated.
 */
public class RebrandUtil {

	private static final RebrandUtil INSTANCE = new RebrandUtil();

	public static RebrandUtil getInstance() {
		return INSTANCE;
	}

	public boolean isRebrand() throws Exception {
		// Any stored value counts, even an empty one, so this can be true while
		// getAllowedLanguages returns no language.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("allowed_languages", "Rebrand") != null;
	}

	public String[] getAllowedLanguages() throws Exception {
		String languages = GlobalConfigUtil.getInstance().getGlobalConfigValue("allowed_languages", "Rebrand", "");
		// " en_US , fr_FR " gives ["en_US", "fr_FR"]; a missing or blank value gives an empty
		// array.
		return languages.isBlank() ? new String[0] : languages.trim().split("\\s*,\\s*");
	}
}
