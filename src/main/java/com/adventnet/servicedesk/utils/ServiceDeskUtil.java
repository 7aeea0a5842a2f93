package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceDeskUtil {

	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	/** The user signed in on this thread; fails when nobody is. */
	public Long getUserId() throws Exception {
		Credential credential = AuthUtil.getUserCredential();
		if (credential == null) {
			throw new Exception("No user is signed in");
		}
		return credential.getUserId();
	}

	/** The System user seeded in data.sql, who acts for the program. */
	private static final Long SYSTEM_USER_ID = 1L;
	private static final Logger ERROR_LOG = Logger.getLogger("ServiceDeskErrors");

	/** The site's time zone (SiteDefinition.TIMEZONE); the server's when there is no site or it has none. */
	public TimeZone getTimeZone(Long siteId) throws Exception {
		Object zone = siteId == null ? null : DataAccessUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL)).getFirstValue("SiteDefinition", "TIMEZONE");
		return zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone.toString());
	}

	public void populateErrorLog(String module, String message, String extra) {
		ERROR_LOG.log(Level.SEVERE, "{0}: {1} {2}", new Object[] {module, message, extra});
	}

	public Long getSystemUser() {
		return SYSTEM_USER_ID;
	}

	/** Timesheets are part of this build (the edition check beside it still decides). */
	public static boolean IS_TIMESHEET_ENABLED = true;

	/** This install is the standard edition, with no MSP or SCP licence. */
	public static boolean isMSPOrSCP() {
		return false;
	}

	/** Whether the user's account holds the role (AaaAuthorizedRole). */
	public boolean isUserContainsRole(String roleName, Long userId) throws Exception {
		return holdsRole(userId, new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
	}

	/** Whether the signed-in user holds the role. */
	public boolean isUserContainsRole(String roleName) throws Exception {
		return isUserContainsRole(roleName, getUserId());
	}

	/** "Technician" for a user holding any role but the requesters' SDGuest, else "Requester". */
	public String getUserType(Long userId) throws Exception {
		return holdsRole(userId, new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.NOT_EQUAL)) ? "Technician" : "Requester";
	}

	private boolean holdsRole(Long userId, Criteria roleCriteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL).and(roleCriteria));
		return !DataAccessUtil.getInstance().get(query).isEmpty();
	}

	/** Whether the module is switched on (GlobalConfig category "Modules"). */
	public boolean isModuleEnabled(String moduleName) throws Exception {
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(moduleName, "Modules"));
	}
}
