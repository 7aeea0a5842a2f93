/*
 * Reads and changes the service catalog through one shared instance: the reorder switch, the sort
 * order of categories and the lists of request templates. Ordering keeps SORTINDEX values dense:
 * moving a category last shifts the ones after it up by one and gives it the current highest
 * index. Template lists come from one query whose criteria grow step by step from the arguments,
 * returned as JSON sorted by name.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.ListInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service catalog: categories (ServiceDefinition) in their order (ServiceDefinitionSort) and
 * their request templates (RequestTemplate_List, STATUS ACTIVE or INACTIVE).
 */
public class ServiceCatalogUtil {

	private static final ServiceCatalogUtil INSTANCE = new ServiceCatalogUtil();

	public static ServiceCatalogUtil getInstance() {
		return INSTANCE;
	}

	/** Whether the catalog keeps a chosen order (GlobalConfig ServiceCatalog/REORDER_ENABLED). */
	public boolean isReorderEnabled() throws Exception {
		// Only the exact text true enables it; a missing value or "TRUE" leaves it off.
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("REORDER_ENABLED", "ServiceCatalog"));
	}

	/** The highest SORTINDEX of the table (0 when it has no row). */
	public Long getMaximumSortIndex(String table) throws Exception {
		long max = 0;
		for (Iterator<?> it = DataAccess.get(table, null).get(table, "SORTINDEX"); it.hasNext();) {
			Object index = it.next();
			// Null indexes are skipped, and because max starts at 0, a table holding only negative
			// indexes also gives 0.
			max = index == null ? max : Math.max(max, ((Number) index).longValue());
		}
		return max;
	}

	/** Every request template. */
	public DataObject getTemplatesDO() throws Exception {
		return DataAccess.get("RequestTemplate_List", null);
	}

	/** Puts the category last in the order; the categories after it move up one. */
	public void moveServiceToLastIndex(Long serviceId) throws Exception {
		DataObject sort = DataAccess.get("ServiceDefinitionSort", null);
		Row moved = sort.getRow("ServiceDefinitionSort", new Criteria(Column.getColumn("ServiceDefinitionSort", "SERVICEID"), serviceId, QueryConstants.EQUAL));
		if (moved == null) {
			return;
		}
		long from = moved.getLong("SORTINDEX");
		// Read before any shift is saved, so it is the current last index: with indexes 1 to 5,
		// moving 2 turns 3, 4 and 5 into 2, 3 and 4, and gives the moved category 5.
		long max = getMaximumSortIndex("ServiceDefinitionSort");
		for (Iterator<Row> it = sort.getRows("ServiceDefinitionSort"); it.hasNext();) {
			Row row = it.next();
			if (row.getLong("SORTINDEX") > from) {
				row.set("SORTINDEX", row.getLong("SORTINDEX") - 1);
				sort.updateRow(row);
			}
		}
		moved.set("SORTINDEX", max);
		sort.updateRow(moved);
		// All the shifts and the move are written in this one update of the data object.
		DataAccess.update(sort);
	}

	/**
	 * The templates of the category, not deleted, by name: only service (true) or incident (false)
	 * templates, or both (null); only active (TRUE) or inactive (FALSE) ones, or both (null), and
	 * only active ones when scoped to raising a request; matching searchOptions "name" or
	 * "description" (contained) and "ids".
	 */
	public JSONArray getTemplatesForCategory(Long categoryId, Boolean isService, boolean applyScope, HashMap searchOptions, Boolean activeOnly, ListInfo listInfo) throws Exception {
		String t = "RequestTemplate_List";
		Criteria c = new Criteria(Column.getColumn(t, "PARENT_SERVICE"), categoryId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(t, "ISDELETED"), false, QueryConstants.EQUAL));
		if (isService != null) {
			c = c.and(new Criteria(Column.getColumn(t, "IS_CATALOG_TEMPLATE"), isService, QueryConstants.EQUAL));
		}
		// The status filter follows activeOnly whenever it is set, whatever the scope: TRUE gives
		// ACTIVE and FALSE gives INACTIVE. Only when activeOnly is null does applyScope add
		// ACTIVE.
		if (activeOnly != null || applyScope) {
			c = c.and(new Criteria(Column.getColumn(t, "STATUS"), activeOnly == null || activeOnly ? "ACTIVE" : "INACTIVE", QueryConstants.EQUAL));
		}
		Criteria text = null;
		// Name and description terms are joined with OR and then ANDed with the rest, so name
		// "vpn" with description "mail" matches a template containing either.
		for (String key : new String[] { "name", "description" }) {
			if (searchOptions.get(key) != null) {
				Criteria like = new Criteria(Column.getColumn(t, "name".equals(key) ? "TEMPLATENAME" : "DESCRIPTION"), "*" + searchOptions.get(key) + "*", QueryConstants.LIKE);
				text = text == null ? like : text.or(like);
			}
		}
		c = text == null ? c : c.and(text);
		if (searchOptions.get("ids") != null) {
			// The ids collection is copied into a list before it is used for the IN condition.
			c = c.and(new Criteria(Column.getColumn(t, "TEMPLATEID"), new ArrayList<>((Collection<?>) searchOptions.get("ids")), QueryConstants.IN));
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable(t));
		sq.addSelectColumn(Column.getColumn(t, "*"));
		sq.setCriteria(c);
		sq.addSortColumn(new SortColumn(Column.getColumn(t, "TEMPLATENAME"), true));
		JSONArray templates = new JSONArray();
		for (Iterator<Row> it = DataAccess.get(sq).getRows(t); it.hasNext();) {
			Row row = it.next();
			// JSONObject.NULL keeps the description key present with a null value, since putting a
			// Java null would drop the key.
			templates.put(new JSONObject().put("id", row.getLong("TEMPLATEID")).put("name", row.getString("TEMPLATENAME"))
					.put("description", row.get("DESCRIPTION") == null ? JSONObject.NULL : row.get("DESCRIPTION"))
					.put("is_service_template", row.getBoolean("IS_CATALOG_TEMPLATE")).put("status", row.getString("STATUS")));
		}
		return templates;
	}
}
