/*
 * Reads technicians' hourly cost from SDUser and decides whether the signed-in user may see it.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** Technician costs (SDUser.COSTPERHOUR). */
public class CommonUtil {

	private static final CommonUtil INSTANCE = new CommonUtil();

	public static CommonUtil getInstance() {
		return INSTANCE;
	}

	/** Whether the signed-in user may see technicians' cost per hour: administrators may. */
	public boolean isAllowedToViewCostPerHour() throws Exception {
		// Holding the SDAdmin role is the only test.
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
	}

	/** User id to cost per hour, for the users that have a record. */
	public HashMap<Long, Double> getUserCostMap(ArrayList<Long> userIds) throws Exception {
		HashMap<Long, Double> costs = new HashMap<>();
		// All requested users are fetched in one query; ids without an SDUser row are left out of
		// the map rather than mapped to zero.
		for (Iterator<Row> it = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userIds, QueryConstants.IN)).getRows("SDUser"); it.hasNext();) {
			Row row = it.next();
			// A user whose COSTPERHOUR is not set maps to 0.0.
			costs.put(row.getLong("USERID"), row.get("COSTPERHOUR") == null ? 0d : ((Number) row.get("COSTPERHOUR")).doubleValue());
		}
		return costs;
	}
}
