/*
 * Resolves a subcategory or item reference, given as {id} or {name}, to its id only when it sits
 * under the given parent chain. An unknown reference or a mismatched parent gives null rather than
 * an error.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

/** Categories, subcategories (SubCategoryDefinition, under a category) and items (ItemDefinition, under a subcategory). */
public class CSIUtil {

	private static final CSIUtil INSTANCE = new CSIUtil();

	public static CSIUtil getInstance() {
		return INSTANCE;
	}

	/** The subcategory's id when it (given by id or name) is under the category, else null. */
	public Long validateAndGetSubCategoryIdForAPI(JSONObject subcategory, Long categoryId, Object extra) throws Exception {
		Row row = find("SubCategoryDefinition", "SUBCATEGORYID", subcategory);
		// A null categoryId always gives null.
		return row != null && categoryId != null && categoryId.equals(row.get("CATEGORYID")) ? row.getLong("SUBCATEGORYID") : null;
	}

	/** The item's id when it (given by id or name) is under the subcategory, and that under the category, else null. */
	public Long validateAndGetItemIdForAPI(JSONObject item, Long categoryId, Long subcategoryId, Object extra) throws Exception {
		Row row = find("ItemDefinition", "ITEMID", item);
		// The item must sit under subcategoryId, and that subcategory, looked up again by id, must
		// sit under categoryId.
		return row != null && subcategoryId != null && subcategoryId.equals(row.get("SUBCATEGORYID"))
				&& validateAndGetSubCategoryIdForAPI(new JSONObject().put("id", subcategoryId), categoryId, null) != null ? row.getLong("ITEMID") : null;
	}

	private static Row find(String table, String idColumn, JSONObject ref) throws Exception {
		// id takes precedence over name when both are given, and a name must match exactly; an id
		// that is not a number makes getLong throw.
		Criteria criteria = ref.has("id") ? new Criteria(Column.getColumn(table, idColumn), ref.getLong("id"), QueryConstants.EQUAL)
				: new Criteria(Column.getColumn(table, "NAME"), ref.optString("name"), QueryConstants.EQUAL);
		return DataAccess.get(table, criteria).getRow(table);
	}
}
