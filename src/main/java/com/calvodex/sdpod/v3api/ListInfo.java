/*
 * Reads the list_info object of a list request and supplies defaults for paging and sorting. It
 * also turns search conditions into query comparators and LIKE patterns. Every getter reads the
 * wrapped JSON again on each call, so changes made to it through getListInfo show in later calls.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.QueryConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info of a list request: row_count (default 100), start_index (from 1), sort_field,
 * sort_order (asc/desc), fields_required, and search_criteria (one object or an array of
 * {field, condition, value or values, logical_operator}).
 */
public class ListInfo {

	private final JSONObject listInfo;

	public ListInfo(JSONObject listInfo) {
		// A null object becomes an empty one, so every getter returns its default.
		this.listInfo = listInfo == null ? new JSONObject() : listInfo;
	}

	public JSONObject getListInfo() {
		return listInfo;
	}

	/** The fields to render, or null for all. */
	public List<String> getRequiredFields() {
		// Null means all fields; an empty fields_required array gives an empty list, not null.
		JSONArray a = listInfo.optJSONArray("fields_required");
		if (a == null) {
			return null;
		}
		List<String> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			// getString throws for an element that is not a string.
			l.add(a.getString(i));
		}
		return l;
	}

	/** The filter_by of the list (JSON text, e.g. {"name": "has_active_service_templates"}), or null. */
	public String getFilterBy() {
		// An object value comes back as its JSON text; a plain string value comes back unchanged.
		return listInfo.has("filter_by") ? listInfo.get("filter_by").toString() : null;
	}

	/** The search_fields of the list ({field: value}), or null when none are given. */
	public List<SearchInput> getSearchInput() {
		JSONObject fields = listInfo.optJSONObject("search_fields");
		if (fields == null) {
			return null;
		}
		List<SearchInput> inputs = new ArrayList<>();
		for (String field : fields.keySet()) {
			// Values are turned into text, so {"status_id": 5} gives the field "status_id" with
			// the value "5".
			inputs.add(new SearchInput(field, String.valueOf(fields.get(field))));
		}
		return inputs;
	}

	/** One search field and its value. */
	public static class SearchInput {
		private final String fieldName;
		private final String fieldValue;

		SearchInput(String fieldName, String fieldValue) {
			this.fieldName = fieldName;
			this.fieldValue = fieldValue;
		}

		public String getFieldName() {
			return fieldName;
		}

		public String getFieldValue() {
			return fieldValue;
		}
	}

	public int getRowCount() {
		// Defaults to 100; no upper or lower bound is applied here.
		return listInfo.optInt("row_count", 100);
	}

	public int getStartIndex() {
		// Clamped to at least 1, so 0 or -3 both become 1.
		return Math.max(1, listInfo.optInt("start_index", 1));
	}

	public String getSortField() {
		// Null when sort_field is absent.
		return listInfo.optString("sort_field", null);
	}

	public boolean isSortAscending() {
		// Only "desc", in any case, sorts descending; an absent or misspelt sort_order sorts
		// ascending.
		return !"desc".equalsIgnoreCase(listInfo.optString("sort_order"));
	}

	/** The search criteria as an array (empty when none). */
	public JSONArray getSearchCriteria() {
		Object sc = listInfo.opt("search_criteria");
		// A single criteria object is wrapped in a one-element array; an absent value, or any
		// other type, gives an empty array.
		return sc instanceof JSONArray ? (JSONArray) sc : sc instanceof JSONObject ? new JSONArray().put(sc) : new JSONArray();
	}

	/** The comparator of a search condition ("is", "is not", "contains", "greater than"...). */
	public static int getComparator(String condition) throws SDPAPIException {
		// A null condition counts as "is", and matching ignores case, so "IS NOT" gives NOT_EQUAL.
		// "starts with" and "ends with" both map to LIKE, with likeValue supplying the pattern. An
		// unknown condition fails with 4001 on the field "condition".
		switch (condition == null ? "is" : condition.toLowerCase()) {
		case "is": case "eq": case "=": return QueryConstants.EQUAL;
		case "is not": case "neq": return QueryConstants.NOT_EQUAL;
		case "contains": case "like": case "starts with": case "ends with": return QueryConstants.LIKE;
		case "not contains": case "not like": return QueryConstants.NOT_LIKE;
		case "greater than": case "gt": return QueryConstants.GREATER_THAN;
		case "greater or equal": case "gte": return QueryConstants.GREATER_EQUAL;
		case "lesser than": case "lt": return QueryConstants.LESS_THAN;
		case "lesser or equal": case "lte": return QueryConstants.LESS_EQUAL;
		case "between": return QueryConstants.BETWEEN;
		default: throw new SDPAPIException(4001, "condition");
		}
	}

	/** The value pattern of a LIKE condition ("*" is the wildcard). */
	public static Object likeValue(String condition, Object value) {
		// For the value "abc", contains and not contains give "*abc*", starts with gives "abc*"
		// and ends with gives "*abc"; like, not like and every other condition return the value
		// unchanged, so the caller supplies any wildcards.
		switch (condition == null ? "" : condition.toLowerCase()) {
		case "contains": case "not contains": return "*" + value + "*";
		case "starts with": return value + "*";
		case "ends with": return "*" + value;
		default: return value;
		}
	}
}
