/*
 * One shared instance that reads the language list straight from the LanguageDetails table.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/** The languages the product is offered in. */
public class I18NUtil {

	private static final I18NUtil INSTANCE = new I18NUtil();

	public static I18NUtil getInstance() {
		return INSTANCE;
	}

	/** Every LanguageDetails row (LOCALE, LANGUAGE, I18NKEY). */
	public DataObject getLanguageDetailsDO() throws Exception {
		// Null criteria fetch every row, with no portal filter.
		return DataAccess.get("LanguageDetails", null);
	}
}
