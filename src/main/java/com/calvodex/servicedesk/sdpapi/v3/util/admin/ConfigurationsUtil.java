/*
 * Reads the current portal's request settings for the API executors and returns them as JSON.
 * Every table query goes through portalQuery, which limits rows to the helpdesk held in
 * MDHThreadLocal, so callers must run with that portal set. The request configuration comes from
 * GlobalConfig and is filtered by name. Additional fields and closure codes are read from their
 * tables in a fixed sort order, and closure codes a page at a time, as list_info asks.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request settings of the current portal as the admin and client APIs give them: the request
 * configuration (GlobalConfig category "RequestConfig"), the request additional fields
 * (RequestUDFField) and the closure codes (RequestClosureCode).
 */
public class ConfigurationsUtil {

	private static final ConfigurationsUtil INSTANCE = new ConfigurationsUtil();

	public static ConfigurationsUtil getInstance() {
		return INSTANCE;
	}

	/** The request settings named in fieldsRequired (all when null); "true"/"false" become booleans. */
	public JSONObject getRequestConfigJson(JSONArray fieldsRequired) throws Exception {
		JSONObject config = new JSONObject();
		// Only the exact texts true and false become booleans; TRUE stays the string TRUE. An
		// empty fieldsRequired gives an empty object.
		GlobalConfigUtil.getInstance().getGlobalConfigValues("RequestConfig").forEach((name, value) -> {
			if (fieldsRequired == null || fieldsRequired.toList().contains(name)) {
				config.put(name, "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value);
			}
		});
		return config;
	}

	/** {"udf_fields": [{name, display_name, type, is_mandatory_on_close}...]} */
	public JSONObject getRequestUDFConfig() throws Exception {
		JSONArray fields = new JSONArray();
		// Rows are sorted by FIELDID, so the list comes in the same order on every call.
		Iterator<Row> rows = getUDFRows(null);
		while (rows.hasNext()) {
			Row row = rows.next();
			fields.put(new JSONObject().put("name", row.getString("FIELDNAME")).put("display_name", row.getString("DISPLAYNAME"))
					.put("type", row.getString("FIELDTYPE")).put("is_mandatory_on_close", row.getBoolean("MANDATORYONCLOSE")));
		}
		return new JSONObject().put("udf_fields", fields);
	}

	/** The names of the request additional fields that must be filled to close a request. */
	public Object getMandatoryUdfFields() throws Exception {
		JSONArray names = new JSONArray();
		// This criterion is ANDed with the portal one, so only the current portal's fields that
		// must be filled on close are listed.
		Iterator<Row> rows = getUDFRows(new Criteria(Column.getColumn("RequestUDFField", "MANDATORYONCLOSE"), true, QueryConstants.EQUAL));
		while (rows.hasNext()) {
			names.put(rows.next().getString("FIELDNAME"));
		}
		return names;
	}

	private Iterator<Row> getUDFRows(Criteria criteria) throws Exception {
		SelectQuery query = portalQuery("RequestUDFField", criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("RequestUDFField", "FIELDID"), true));
		return DataAccessUtil.getInstance().get(query).getRows("RequestUDFField");
	}

	/** The closure codes by name, the page that the input's list_info gives (start_index, row_count). */
	public JSONArray getClosureCodes(JSONObject input) throws Exception {
		// Without list_info, start_index 1 and row_count 100 apply.
		JSONObject listInfo = input.optJSONObject("list_info", new JSONObject());
		SelectQuery query = portalQuery("RequestClosureCode", null);
		query.addSortColumn(new SortColumn(Column.getColumn("RequestClosureCode", "CLOSURECODENAME"), true));
		// The sort by name comes before the range, so each page is a fixed slice of the
		// alphabetical list.
		query.setRange(new Range(listInfo.optInt("start_index", 1), listInfo.optInt("row_count", 100)));
		JSONArray codes = new JSONArray();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("RequestClosureCode");
		while (rows.hasNext()) {
			Row row = rows.next();
			// put with a null value would drop the key, so a missing description is stored as
			// JSONObject.NULL and the key always appears.
			codes.put(new JSONObject().put("id", row.getLong("CLOSURECODEID")).put("name", row.getString("CLOSURECODENAME"))
					.put("isinactive", row.getBoolean("ISINACTIVE")).put("description", row.get("DESCRIPTION") == null ? JSONObject.NULL : row.get("DESCRIPTION")));
		}
		return codes;
	}

	private static SelectQuery portalQuery(String table, Criteria criteria) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		// Every query is limited to the portal in MDHThreadLocal. An extra criterion is ANDed
		// after it and never replaces it.
		Criteria portal = new Criteria(Column.getColumn(table, "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
		query.setCriteria(criteria == null ? portal : portal.and(criteria));
		return query;
	}
}
