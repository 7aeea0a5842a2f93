/*
 * Combines pass-through data access calls with the user's locale, message bundle and date format,
 * from one shared instance. The data calls go straight to DataAccess, as in DataAccessUtil, and
 * the user-specific methods ignore the user id and give everyone the same answer.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import javax.servlet.http.HttpServletRequest;

public class ResourcesUtil {

	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	/** All columns of the table's rows matching the criteria. */
	public DataObject get(String tableName, Criteria criteria) throws Exception {
		return DataAccess.get(tableName, criteria);
	}

	public DataObject get(SelectQuery query) throws Exception {
		return DataAccess.get(query);
	}

	/** The message bundle in the request's locale. */
	public SDResourceBundle getResourceBundle(HttpServletRequest request) {
		// Builds a new bundle on each call from the request's locale.
		return new SDResourceBundle(request);
	}

	/** Writes the data object's added, changed and deleted rows. */
	public DataObject update(DataObject dataObject) throws Exception {
		return DataAccess.update(dataObject);
	}

	public int update(UpdateQuery query) throws Exception {
		return DataAccess.update(query);
	}

	public DataObject constructDataObject() {
		return DataAccess.constructDataObject();
	}

	public DataObject add(DataObject dataObject) throws Exception {
		return DataAccess.add(dataObject);
	}

	/** Deletes the rows of the criteria's table that match it. */
	public int delete(Criteria criteria) throws Exception {
		// There is no table argument; the criteria alone decide which table's rows are removed.
		return DataAccess.delete(criteria);
	}

	/** The user's locale: no per-user language is kept, so the default one. */
	public java.util.Locale getLocale(Long userId) {
		return java.util.Locale.getDefault();
	}

	/** The date format the user's dates are shown in (GlobalConfig DateFormat/pattern; "dd MMM yyyy, HH:mm" when unset). */
	public String getUserDateFormat(Long userId) throws Exception {
		// Reads the GlobalConfig parameter "pattern" in category "DateFormat"; with no such row
		// the default is used, but a row holding null gives null.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("pattern", "DateFormat", "dd MMM yyyy, HH:mm");
	}
}
