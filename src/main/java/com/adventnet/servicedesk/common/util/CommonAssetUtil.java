/*
 * Looks up a cost factor's COSTFACTORID by its NAME through DBUtilities.
 */
package com.adventnet.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/** Asset helpers. */
public class CommonAssetUtil {

	private static final CommonAssetUtil INSTANCE = new CommonAssetUtil();

	public static CommonAssetUtil getInstance() {
		return INSTANCE;
	}

	/** The id of the cost factor of that name (CostFactor, e.g. "Purchase Cost"), or null. */
	public Long getCostFactorId(String name) throws Exception {
		// The cast assumes DBUtilities returns the id as a Long. An unknown name gives null.
		return (Long) DBUtilities.getInstance().getResultObject("CostFactor", new Criteria(Column.getColumn("CostFactor", "NAME"), name, QueryConstants.EQUAL), "COSTFACTORID");
	}
}
