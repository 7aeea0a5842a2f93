/*
 * Walks the ProductType hierarchy by PARENTID, fetching one row per step. The methods build on
 * each other: isHierarchy uses getApiName and getParentIDs, and isComputerHierarchy uses
 * isHierarchy. Walks stop at a null parent, a missing row, or 100 steps, which bounds the loop if
 * parents ever form a cycle.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Asset modules: the product types (ProductType), each under a parent type (PARENTID) up to a template (ISTEMPLATE).
 */
public class AssetModuleEntityUtil {

	private static final AssetModuleEntityUtil INSTANCE = new AssetModuleEntityUtil();

	public static AssetModuleEntityUtil getInstance() {
		return INSTANCE;
	}

	/** The product type itself when it is a template, else its nearest template above it; null when there is none. */
	public Long getIDOfClosestTemplate(Long productTypeId, Object unused) throws Exception {
		// The second argument is not read. ISTEMPLATE must equal Boolean.TRUE, so a null flag
		// counts as not a template. Example: type 7 under 3 under template 1 gives 1 after three
		// reads.
		Long id = productTypeId;
		// The depth cap returns null for a chain longer than 100 steps.
		for (int depth = 0; id != null && depth < 100; depth++) {
			Row type = DataAccess.get("ProductType", new Criteria(Column.getColumn("ProductType", "PRODUCTTYPEID"), id, QueryConstants.EQUAL)).getRow("ProductType");
			// A PARENTID pointing at no row ends the walk with null rather than an exception.
			if (type == null) {
				return null;
			}
			if (Boolean.TRUE.equals(type.get("ISTEMPLATE"))) {
				return id;
			}
			id = type.getLong("PARENTID");
		}
		return null;
	}

	/** The v3 entity of the product type (API_NAME, e.g. "asset_workstation"), or null. */
	public String getApiName(Long productTypeId) throws Exception {
		Row type = getProductType(productTypeId);
		return type == null ? null : type.getString("API_NAME");
	}

	/**
	 * The display name of the type's row, or null when there is no row.
	 */
	public String getDisplayName(Long productTypeId) throws Exception {
		Row type = getProductType(productTypeId);
		return type == null ? null : type.getString("DISPLAYNAME");
	}

	/** The id of the product type of that display name, or null. */
	public Long getIDFromDisplayName(String displayName) throws Exception {
		return (Long) DataAccess.get("ProductType", new Criteria(Column.getColumn("ProductType", "DISPLAYNAME"), displayName, QueryConstants.EQUAL)).getFirstValue("ProductType", "PRODUCTTYPEID");
	}

	/** The product types above this one, nearest first, in a new list. */
	public Collection<Long> getParentIDs(Long productTypeId) throws Exception {
		// Each round reads the parent's row to go on, so a parent id is added even when its own
		// row is missing, and the walk then stops. Example: 7 under 3 under 1 gives [3, 1].
		List<Long> ids = new ArrayList<>();
		for (Row type = getProductType(productTypeId); type != null && type.getLong("PARENTID") != null && ids.size() < 100; type = getProductType(type.getLong("PARENTID"))) {
			ids.add(type.getLong("PARENTID"));
		}
		return ids;
	}

	/** Whether the product type is the v3 entity (an API name) or below it. */
	public boolean isHierarchy(String entityName, Long productTypeId) throws Exception {
		// Checks the type itself first, then each ancestor nearest first, one API-name query each.
		// entityName must not be null, since equals is called on it.
		if (entityName.equals(getApiName(productTypeId))) {
			return true;
		}
		for (Long id : getParentIDs(productTypeId)) {
			if (entityName.equals(getApiName(id))) {
				return true;
			}
		}
		return false;
	}

	public boolean isComputerHierarchy(Long productTypeId) throws Exception {
		return isHierarchy("asset_computer", productTypeId);
	}

	/** Whether assets of the product type are discovered over SNMP (IS_SNMP). */
	public boolean isSNMPDevice(Long productTypeId) throws Exception {
		Row type = getProductType(productTypeId);
		// IS_SNMP must be Boolean.TRUE; a null flag or a missing row gives false.
		return type != null && Boolean.TRUE.equals(type.getBoolean("IS_SNMP"));
	}

	private Row getProductType(Long id) throws Exception {
		// A null id gives null without a query, which is what ends the walk in getParentIDs at the
		// top of the chain.
		return id == null ? null : DataAccess.get("ProductType", new Criteria(Column.getColumn("ProductType", "PRODUCTTYPEID"), id, QueryConstants.EQUAL)).getRow("ProductType");
	}
}
