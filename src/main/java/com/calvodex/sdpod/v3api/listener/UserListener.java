/*
 * Removes a deleted user's PortalUsers rows after the user itself is deleted.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

/**
 * Takes a deleted user out of the portals too (the user's PortalUsers rows).
 */
public class UserListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// Only a hard delete counts; a user marked as deleted keeps its portal rows.
		if (event.getType() == EventType.DELETE) {
			DataAccess.delete(new Criteria(Column.getColumn("PortalUsers", "USERID"), event.request.entityId, QueryConstants.EQUAL));
		}
	}
}
