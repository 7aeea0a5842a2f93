/*
 * Reads DISPLAYNAME of a ProductType row through DBUtilities.getResultObject, matched on either
 * the id or INTERNALNAME, behind a shared singleton.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Product types of assets (ProductType): a display name, and an internal name that does not change.
 */
public class ProductTypeEntityUtil {

	private static final ProductTypeEntityUtil INSTANCE = new ProductTypeEntityUtil();

	public static ProductTypeEntityUtil getInstance() {
		return INSTANCE;
	}

	/** The product type's display name, or null. */
	public String getDisplayName(Long productTypeId) throws Exception {
		// The cast expects the column to hold text.
		return (String) DBUtilities.getInstance().getResultObject("ProductType", new Criteria(Column.getColumn("ProductType", "PRODUCTTYPEID"), productTypeId, QueryConstants.EQUAL), "DISPLAYNAME");
	}

	/** The display name of the product type with that internal name, or null. */
	public String getDisplayNameFromInternalName(String internalName) throws Exception {
		// The same lookup as getDisplayName, with equality on INTERNALNAME instead of the id.
		return (String) DBUtilities.getInstance().getResultObject("ProductType", new Criteria(Column.getColumn("ProductType", "INTERNALNAME"), internalName, QueryConstants.EQUAL), "DISPLAYNAME");
	}
}
