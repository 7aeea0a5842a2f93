package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

public class HdServiceDeskUtil {

	private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

	public static HdServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	/** Whether the request is a service request (raised from a service catalog template). */
	public boolean isServiceRequest(Long woId) throws Exception {
		return woId != null && Boolean.TRUE.equals(DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL)).getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE"));
	}

	/** The id of the OLA status of that name, or null. */
	public Long getOLAStatusId(String statusName) throws Exception {
		return (Long) DataAccessUtil.getInstance().get("OLAStatusDefinition", new Criteria(Column.getColumn("OLAStatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL)).getFirstValue("OLAStatusDefinition", "STATUSID");
	}

	/** Whether the signed-in user holds SDAdmin. */
	public boolean isSDAdmin() throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
	}

	/** Whether the signed-in user is a technician. */
	public boolean isTechnician() throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		return "Technician".equals(util.getUserType(util.getUserId()));
	}
}
