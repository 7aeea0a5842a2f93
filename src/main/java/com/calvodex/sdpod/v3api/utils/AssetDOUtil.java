/*
 * Reads single columns of an asset's Resources row, matched on RESOURCEID, through a shared
 * singleton. Both public getters go through value, which fetches the row and takes the column's
 * first value.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

/**
 * Assets (Resources).
 */
public class AssetDOUtil {

	private static final AssetDOUtil INSTANCE = new AssetDOUtil();

	public static AssetDOUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Each call runs its own fetch, so reading two columns costs two queries; the callers' casts
	 * expect the column's stored type.
	 */
	private Object value(Long assetId, String column) throws Exception {
		return DataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetId, QueryConstants.EQUAL)).getFirstValue("Resources", column);
	}

	/** The asset's product type (Resources.ENTITY_ID), or null. */
	public Long getEntityID(Long assetId) throws Exception {
		return (Long) value(assetId, "ENTITY_ID");
	}

	/** The asset's name, or null. */
	public String getResourceName(Long assetId) throws Exception {
		return (String) value(assetId, "RESOURCENAME");
	}
}
