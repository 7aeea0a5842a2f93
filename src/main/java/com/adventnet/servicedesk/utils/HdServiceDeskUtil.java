/*
 * Answers questions about the signed-in user, requests, statuses and sites. Most methods either
 * ask ServiceDeskUtil about the current user or read one column of the first matching row through
 * DataAccessUtil. Yes/no answers use Boolean.TRUE.equals, so a missing row or a null value reads
 * as false. The class keeps one shared instance and no other state.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

public class HdServiceDeskUtil {

	private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

	public static HdServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	/** Whether the request is a service request (raised from a service catalog template). */
	public boolean isServiceRequest(Long woId) throws Exception {
		// A null id returns false without running a query.
		return woId != null && Boolean.TRUE.equals(DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL)).getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE"));
	}

	/** The id of the OLA status of that name, or null. */
	public Long getOLAStatusId(String statusName) throws Exception {
		// Only the first row matching the name is used.
		return (Long) DataAccessUtil.getInstance().get("OLAStatusDefinition", new Criteria(Column.getColumn("OLAStatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL)).getFirstValue("OLAStatusDefinition", "STATUSID");
	}

	/** Whether the signed-in user holds SDAdmin. */
	public boolean isSDAdmin() throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
	}

	/** Whether the module is switched on (as ServiceDeskUtil tells). */
	public boolean isModuleEnabled(String moduleName) throws Exception {
		return ServiceDeskUtil.getInstance().isModuleEnabled(moduleName);
	}

	/** Whether the signed-in user is a technician. */
	public boolean isTechnician() throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		// Only the exact text "Technician" counts, and a null user type gives false.
		return "Technician".equals(util.getUserType(util.getUserId()));
	}

	/** Stores the account's user preference (UserPreference). */
	public void setUserPreference(Long accountId, String key, String value) throws Exception {
		DataObject preference = DataAccessUtil.getInstance().get("UserPreference", new Criteria(Column.getColumn("UserPreference", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("UserPreference", "PREFKEY"), key, QueryConstants.EQUAL)));
		// getRow gives the first UserPreference row of the result, or null when the account has no
		// value for that key yet.
		Row row = preference.getRow("UserPreference");
		if (row == null) {
			row = new Row("UserPreference");
			row.set("ACCOUNTID", accountId);
			row.set("PREFKEY", key);
			// The new row joins the fetched data object before PREFVALUE is set, so the one set
			// call below fills a new row and an existing row alike.
			preference.addRow(row);
		}
		row.set("PREFVALUE", value);
		DataAccessUtil.getInstance().update(preference);
	}

	/** The signed-in user. */
	public Long getUserId() throws Exception {
		return ServiceDeskUtil.getInstance().getUserId();
	}

	/** Whether the signed-in user holds the role. */
	public boolean isUserContainsRole(String roleName) throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole(roleName);
	}

	/** Whether the signed-in user is a technician limited to their own sites: not SDAdmin nor serving every site. */
	public boolean isRestrictedAccess() throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		Long userId = util.getUserId();
		// The checks run in this order and short-circuit, so a non-technician gets false at once,
		// and the all-access map, keyed by user id, is fetched only for technicians who are not
		// SDAdmin.
		return isTechnician() && !isSDAdmin() && !util.getSDAllAccessTechnicians(null).containsKey(userId);
	}

	/** Puts the map's entries, each as a list [key, value], into the request attribute. */
	public static void getAsArrayList(Map<?, ?> map, HttpServletRequest request, String attributeName) {
		ArrayList<ArrayList<Object>> list = new ArrayList<>();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			// Each entry becomes its own two-element list, in the map's iteration order:
			// {7="Open"} gives [[7, "Open"]], and an empty map still sets an empty list.
			list.add(new ArrayList<>(Arrays.asList(entry.getKey(), entry.getValue())));
		}
		request.setAttribute(attributeName, list);
	}

	/** This install has no MSP licence. */
	public static boolean isMSPLicense() {
		// Always false; MSPFactory's account methods likewise behave as if no accounts exist.
		return false;
	}

	/** The user's e-mail address (AaaUserContactInfo, AaaContactInfo), or null. */
	public String getUserEMailID(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
		// A user with several contact-info rows gets the first row's EMAILID.
		return (String) DataAccessUtil.getInstance().get(query).getFirstValue("AaaContactInfo", "EMAILID");
	}

	/** The name of the site (SiteDefinition), or null. */
	public String getSiteName(Long siteId) throws Exception {
		return (String) DataAccessUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL)).getFirstValue("SiteDefinition", "NAME");
	}

	/** The id of the request status of that name (StatusDefinition), or null. */
	public Long getStatusID(String statusName) throws Exception {
		Object id = DataAccessUtil.getInstance().get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL))
				.getFirstValue("StatusDefinition", "STATUSID");
		// Converting through Number means an Integer or a Long STATUSID both come back as a Long;
		// for example Integer 3 gives 3L.
		return id == null ? null : ((Number) id).longValue();
	}

	/**
	 * Shared lookup of one StatusDefinition column by id; an unknown statusId gives null, which
	 * the two callers below read as false.
	 */
	private Object getStatusValue(Long statusId, String column) throws Exception {
		return DataAccessUtil.getInstance().get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL))
				.getFirstValue("StatusDefinition", column);
	}

	/** Whether the status is an open one (ISPENDING). */
	public boolean getIsPending(Long statusId) throws Exception {
		return Boolean.TRUE.equals(getStatusValue(statusId, "ISPENDING"));
	}

	/** Whether the status stops the request's timers (STOPTIMER). */
	public boolean getStatusStopClock(Long statusId) throws Exception {
		return Boolean.TRUE.equals(getStatusValue(statusId, "STOPTIMER"));
	}

	public void populateErrorLog(String module, String title, String detail) {
		// Unlike ErrorLogUtil, this forwards the call with no catch of its own.
		ServiceDeskUtil.getInstance().populateErrorLog(module, title, detail);
	}

	/** Whether the signed-in user may edit the request: holds ModifyRequests and may work on it. */
	public boolean isUserCanModifyRequest(Long workOrderId) throws Exception {
		// The role check runs first, so checkUserAccessPersmission is called only for users who
		// hold ModifyRequests.
		return isUserContainsRole("ModifyRequests") && WorkOrderUtil.getInstance().checkUserAccessPersmission(workOrderId);
	}
}
