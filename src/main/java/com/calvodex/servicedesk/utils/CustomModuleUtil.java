/*
 * Static lookups for custom modules and entity metadata: module names, entity category ids, module
 * ids by API name, and the modules a field is mapped to. Each reads one table by one column and
 * returns null or an empty list when nothing matches.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

/** Custom modules (CustomModuleDefinition: module name, display plural name, API plural name). */
public final class CustomModuleUtil {

	private CustomModuleUtil() {
	}

	/** The names of a custom module, e.g. "cm_vehicles"; null when there is no such module. */
	public static ModuleDetails getModuleDetails(String module) throws Exception {
		// Exact, case-sensitive match on MODULENAME.
		Row row = DataAccess.get("CustomModuleDefinition", new Criteria(Column.getColumn("CustomModuleDefinition", "MODULENAME"), module, QueryConstants.EQUAL))
				.getRow("CustomModuleDefinition");
		return row == null ? null : new ModuleDetails(row.getString("DISPLAYPLURALNAME"), row.getString("APIPLURALNAME"));
	}

	/**
	 * Read-only pair of names. The constructor is package-private, so callers outside the package
	 * get instances only from getModuleDetails.
	 */
	public static class ModuleDetails {
		private final String displayPluralName;
		private final String apiPluralName;

		ModuleDetails(String displayPluralName, String apiPluralName) {
			this.displayPluralName = displayPluralName;
			this.apiPluralName = apiPluralName;
		}

		public String getDisplayPluralName() {
			return displayPluralName;
		}

		public String getApiPluralName() {
			return apiPluralName;
		}
	}

	/** The id of the entity category of that name (EntityCategories, in any case), or null. */
	public static Long getCategoryId(String name) throws Exception {
		// The false flag makes the NAME comparison ignore case, so "Hardware" and "hardware" find
		// the same category.
		return (Long) DBUtilities.getInstance().getResultObject("EntityCategories", new Criteria(Column.getColumn("EntityCategories", "NAME"), name, QueryConstants.EQUAL, false), "CATEGORY_ID");
	}

	/** The id of the module whose v3 entity is that (ProductType.API_NAME, e.g. "user", "asset_asset"), or null. */
	public static Long getEntityID(String apiName) throws Exception {
		// Exact match on API_NAME; the result is cast to Long.
		return (Long) DBUtilities.getInstance().getResultObject("ProductType", new Criteria(Column.getColumn("ProductType", "API_NAME"), apiName, QueryConstants.EQUAL), "PRODUCTTYPEID");
	}

	/** The modules a UDF is shown for (EntityFieldMapping). */
	public static List<Long> getEntitiesForField(Long fieldId) throws Exception {
		List<Long> ids = new ArrayList<>();
		// A field with no mappings gives an empty list, never null.
		DataAccess.get("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldId, QueryConstants.EQUAL)).getRows("EntityFieldMapping")
				.forEachRemaining(row -> ids.add(row.getLong("ENTITY_ID")));
		return ids;
	}
}
