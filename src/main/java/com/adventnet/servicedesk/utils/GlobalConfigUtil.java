/*
 * Reads and writes GlobalConfig rows keyed by parameter and category. Every method goes through
 * the private lookup below, and writes change the fetched data object and then update it. One
 * shared instance, no other state.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Settings kept in GlobalConfig (PARAMETER, CATEGORY, PARAMVALUE). */
public class GlobalConfigUtil {

	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Both the parameter and the category must match; the result may be empty.
	 */
	private DataObject get(String parameter, String category) throws Exception {
		return DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0)
				.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0)));
	}

	/** The value of the parameter in the category, or the default when there is none. */
	public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws Exception {
		DataObject config = get(parameter, category);
		// An empty result gives the default, but an existing row whose PARAMVALUE is null gives
		// null, not the default.
		return config.isEmpty() ? defaultValue : config.getFirstRow("GlobalConfig").getString("PARAMVALUE");
	}

	public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws Exception {
		DataObject config = get(parameter, category);
		// The fetched data object is reused either way, so the single DataAccess.update below
		// writes either the new row as an add or the first row as a change.
		if (config.isEmpty()) {
			Row row = new Row("GlobalConfig");
			row.set("PARAMETER", parameter);
			row.set("CATEGORY", category);
			row.set("PARAMVALUE", value);
			config.addRow(row);
		} else {
			Row row = config.getFirstRow("GlobalConfig");
			row.set("PARAMVALUE", value);
			// updateRow marks the changed row so that the update below writes it.
			config.updateRow(row);
		}
		DataAccess.update(config);
	}

	/** The value of the parameter in the category, or null. */
	public String getGlobalConfigValue(String parameter, String category) throws Exception {
		return getGlobalConfigValue(parameter, category, null);
	}

	/** Every parameter of the category with its value. */
	public Map<String, String> getGlobalConfigValues(String category) throws Exception {
		Map<String, String> values = new LinkedHashMap<>();
		// The LinkedHashMap keeps the row order; if two rows have the same PARAMETER, the later
		// value wins.
		Iterator<Row> rows = DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0)).getRows("GlobalConfig");
		while (rows.hasNext()) {
			Row row = rows.next();
			values.put(row.getString("PARAMETER"), row.getString("PARAMVALUE"));
		}
		return values;
	}

	/** Sets the parameter's value (adding the parameter when it has none). */
	public void updateGlobalConfigValue(String parameter, String category, String value) throws Exception {
		addOrUpdateGlobalConfig(parameter, category, value);
	}
}
