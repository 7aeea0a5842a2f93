/*
 * Looks up an asset's RESOURCENAME in Resources by its RESOURCEID through DBUtilities.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/** Assets (Resources). */
public class AssetUtil {

	private static final AssetUtil INSTANCE = new AssetUtil();

	public static AssetUtil getInstance() {
		return INSTANCE;
	}

	/** The asset's name, or null when there is no such asset. */
	public String getAssetName(Long assetId) throws Exception {
		// The cast assumes DBUtilities returns the column value as a String.
		return (String) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetId, QueryConstants.EQUAL), "RESOURCENAME");
	}
}
