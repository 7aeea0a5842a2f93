/*
 * Answers questions about the signed-in user, their roles and preferences, the current portal's
 * sites and technicians, and the settings kept in GlobalConfig. It does this mostly by building
 * DataAccessUtil queries over the chain AaaLogin, AaaAccount, AaaAuthorizedRole, AaaRole, or by
 * reading one value with getFirstValue. The user comes from AuthUtil's credential for the calling
 * thread, and the portal comes from MDHThreadLocal, which the caller must have set for the
 * portal-scoped methods. Role checks all pass through holdsRole, and getUserType, isTechnician and
 * isRestrictedAccess build on it. Edition and licence answers are fixed constants. The only cached
 * data is the GlobalConfig DataObject.
 */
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
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.servicedesk.utils.AppSettings;

public class ServiceDeskUtil {

	/**
	 * Eager singleton with no instance fields, so every caller shares one object and no per-caller
	 * state.
	 */
	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	/** The user signed in on this thread; fails when nobody is. */
	public Long getUserId() throws Exception {
		// The credential is bound to the current thread, so this works only on a thread where a
		// sign-in was set up.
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
		// No query runs when siteId is null. A site with no row or no TIMEZONE gives null and
		// falls back to the server zone.
		Object zone = siteId == null ? null : DataAccessUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL)).getFirstValue("SiteDefinition", "TIMEZONE");
		// An unknown zone ID does not fail here: TimeZone.getTimeZone returns GMT for IDs it does
		// not recognise.
		return zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone.toString());
	}

	public void populateErrorLog(String module, String message, String extra) {
		// The pattern is filled in MessageFormat style, so a null argument prints as the text
		// "null" instead of failing.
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
		// The role name must match exactly (EQUAL), so "sdadmin" does not match "SDAdmin".
		return holdsRole(userId, new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
	}

	/** Whether the signed-in user holds the role. */
	public boolean isUserContainsRole(String roleName) throws Exception {
		// Throws through getUserId when nobody is signed in, rather than answering false.
		return isUserContainsRole(roleName, getUserId());
	}

	/** "Technician" for a user holding any role but the requesters' SDGuest, else "Requester". */
	public String getUserType(Long userId) throws Exception {
		// Example: a user holding only SDGuest is a "Requester". A user holding SDGuest plus
		// SDAdmin is a "Technician". A user with no role rows at all is a "Requester", because the
		// query finds nothing.
		return holdsRole(userId, new Criteria(Column.getColumn("AaaRole", "NAME"), "SDGuest", QueryConstants.NOT_EQUAL)) ? "Technician" : "Requester";
	}

	private boolean holdsRole(Long userId, Criteria roleCriteria) throws Exception {
		// One query walks from the user's login to the role names, so a user with no account or no
		// authorized role never matches.
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		// The caller's role criteria is ANDed with the user filter, so the result is non-empty
		// only when that user holds at least one matching role.
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL).and(roleCriteria));
		return !DataAccessUtil.getInstance().get(query).isEmpty();
	}

	/** Whether the module is switched on (GlobalConfig category "Modules"). */
	public boolean isModuleEnabled(String moduleName) throws Exception {
		// Only the exact lower-case "true" counts, unlike
		// getGlobalConfigParamValueAsBooleanLiteral, which ignores case.
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(moduleName, "Modules"));
	}

	/** The user signed in for the request (null when nobody is). */
	public Long getLoggedInUserID(HttpServletRequest request) {
		// The request argument is not read; the user comes from the thread's credential.
		Credential credential = AuthUtil.getUserCredential();
		return credential == null ? null : credential.getUserId();
	}

	/** The signed-in user's type; nobody signed in counts as a requester. */
	public String getUserType() throws Exception {
		return getUserType(getLoggedInUserID(null));
	}

	/** The account's user preference (UserPreference), or null. */
	public String getUserPreference(Long accountId, String key) throws Exception {
		// Both the account and the key must match; the first matching row's PREFVALUE is returned.
		return (String) DataAccessUtil.getInstance().get("UserPreference", new Criteria(Column.getColumn("UserPreference", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("UserPreference", "PREFKEY"), key, QueryConstants.EQUAL))).getFirstValue("UserPreference", "PREFVALUE");
	}

	/** The technicians who serve every site of the portal (TechSiteMapping): id to first name; callers pass null. */
	public HashMap<Long, String> getSDAllAccessTechnicians(Object filter) throws Exception {
		// The same criteria both narrows the mappings and counts the sites, so the two numbers
		// compared below refer to the same portal.
		Criteria portalSites = new Criteria(Column.getColumn("SiteDefinition", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
		SelectQuery query = new SelectQueryImpl(Table.getTable("TechSiteMapping"));
		query.addJoin(new Join("TechSiteMapping", "SiteDefinition", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("TechSiteMapping", "AaaUser", new String[] {"TECHNICIANID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("TechSiteMapping", "*"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(portalSites);
		DataObject mappings = DataAccessUtil.getInstance().get(query);
		// This is a second query that counts the portal's sites, because the joined result holds
		// only sites that have mappings.
		int siteCount = DataAccessUtil.getInstance().get("SiteDefinition", portalSites).size("SiteDefinition");
		HashMap<Long, String> techs = new HashMap<>();
		for (Iterator<Row> users = mappings.getRows("AaaUser"); users.hasNext();) {
			Row user = users.next();
			// Filters the already-loaded DataObject in memory instead of querying once per
			// technician.
			Criteria served = new Criteria(Column.getColumn("TechSiteMapping", "TECHNICIANID"), user.get("USER_ID"), QueryConstants.EQUAL);
			// Example: the portal has 3 sites. A technician mapped to all 3 is kept; one mapped to
			// 2 is left out. A portal with no sites has no mappings, so the map comes back empty.
			if (mappings.getDataObject("TechSiteMapping", served).size("TechSiteMapping") == siteCount) {
				// Puts into a HashMap, so a user who appears more than once is stored once.
				techs.put(user.getLong("USER_ID"), user.getString("FIRST_NAME"));
			}
		}
		return techs;
	}

	/** Writes a system log entry (SystemLog) of the portal and the signed-in user (the System user when nobody is). */
	public void populateSystemLog(String module, String subModule, String message, String title, int logType, int severity) throws Exception {
		Credential credential = AuthUtil.getUserCredential();
		Row row = new Row("SystemLog");
		row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		row.set("MODULE", module);
		row.set("SUBMODULE", subModule);
		row.set("MESSAGE", message);
		row.set("TITLE", title);
		row.set("LOGTYPE", logType);
		row.set("SEVERITY", severity);
		// Falls back to the System user so that background work without a sign-in can still log.
		row.set("USERID", credential == null ? SYSTEM_USER_ID : credential.getUserId());
		// The log time is epoch milliseconds from the server clock.
		row.set("LOGTIME", System.currentTimeMillis());
		// The row is wrapped in a fresh DataObject and written at once with DataAccess.add. A
		// failure propagates to the caller.
		DataObject dataObject = DataAccess.constructDataObject();
		dataObject.addRow(row);
		DataAccess.add(dataObject);
	}

	/** This install is unlicensed: the standard edition. */
	public String getLicenseType() {
		return "Standard";
	}

	/** The roles of the user's account: id to name. */
	public Map<Long, String> getAssociatedRolesForUser(Long userId) throws Exception {
		// Uses the same join chain as holdsRole, but with no role filter, so every role of the
		// user is returned.
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		// A LinkedHashMap keeps the roles in the order the query returned them. A user with no
		// roles gives an empty map.
		Map<Long, String> roles = new LinkedHashMap<>();
		DataAccessUtil.getInstance().get(query).getRows("AaaRole").forEachRemaining(r -> roles.put(r.getLong("ROLE_ID"), r.getString("NAME")));
		return roles;
	}

	/** Whether the signed-in user is a technician. */
	public boolean isTechnician() throws Exception {
		return "Technician".equals(getUserType());
	}

	public boolean isTechnicianCheck(long userId) throws Exception {
		// The primitive id is boxed and goes through the same role query as getUserType(Long).
		return "Technician".equals(getUserType(userId));
	}

	/** The user's first name (AaaUser), or null. */
	public String getUserName(Long userId) throws Exception {
		return (String) DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstValue("AaaUser", "FIRST_NAME");
	}

	/** Whether the setting (GlobalConfig of the category and parameter) is "true". */
	public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception {
		// Case-insensitive, so "TRUE" and "True" also count; null or any other text is false.
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category));
	}

	/** The requester's site: the site of their department (UserDepartment, DepartmentDefinition), or null. */
	public Long getRequesterSite(Long userId) throws Exception {
		// Only the first department row is used, so a user in several departments gets the site of
		// whichever row comes first.
		Object deptId = DataAccessUtil.getInstance().get("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL)).getFirstValue("UserDepartment", "DEPTID");
		// The second lookup runs only when a department was found; a department with no SITEID
		// also yields null.
		return deptId == null ? null : (Long) DataAccessUtil.getInstance().get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL)).getFirstValue("DepartmentDefinition", "SITEID");
	}

	/** This install has no MSP licence (standard edition). */
	public static boolean isMSPLicense() {
		return false;
	}

	/** This install has no SCP licence (standard edition). */
	public static boolean isSCPLicense() {
		return false;
	}

	/** A new instance of the class configured to replace a utility (setting util.class.KEY); null when none is. */
	public static Object getUtilClassInstance(String key, Object arg) throws Exception {
		// The setting holds a class name that is loaded at run time; arg is not passed on.
		String className = AppSettings.get("util.class." + key);
		// The class must have a public no-argument constructor. A missing class or constructor
		// throws to the caller instead of returning null.
		return className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/** Whether new requesters wait for approval (GlobalConfig UnapprovedRequester/IS_ENABLED). */
	public static boolean isUnapprovedRequesterEnabled() {
		// Any failure reading the setting is treated as disabled, so callers never see an
		// exception.
		try {
			return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ENABLED", "UnapprovedRequester"));
		} catch (Exception e) {
			return false;
		}
	}

	/** Whether the signed-in user may see unapproved requesters: administrators may. */
	public boolean showUnapprovedRequesterInfo() throws Exception {
		// Throws when nobody is signed in, because the one-argument role check looks up the
		// signed-in user.
		return isUserContainsRole("SDAdmin");
	}

	/** The user's date-time pattern (SimpleDateFormat): his account's TIMEFORMAT preference, else dd/MM/yyyy hh:mm a. */
	public static String getTimeFormatForUser(Long userId) throws Exception {
		// Finds the user's account through their login, because preferences are stored per
		// account, not per user.
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		Object accountId = DataAccessUtil.getInstance().get(query).getFirstValue("AaaAccount", "ACCOUNT_ID");
		// The Number cast accepts whichever numeric type the column comes back as. A user without
		// an account skips the preference lookup.
		String pattern = accountId == null ? null : getInstance().getUserPreference(((Number) accountId).longValue(), "TIMEFORMAT");
		// The fallback pattern gives day/month/year with a 12-hour clock and an AM/PM marker.
		return pattern == null ? "dd/MM/yyyy hh:mm a" : pattern;
	}

	/** Whether computer-telephony integration is on (GlobalConfig Telephony/CTI_ENABLED). */
	public boolean isCTIEnabled() throws Exception {
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CTI_ENABLED", "Telephony"));
	}

	/** Whether the signed-in user is a sales representative (role SDSalesRep), who works from the request list. */
	public boolean isSalesRepSDUserType() throws Exception {
		Long userId = getLoggedInUserID(null);
		// Short-circuits when nobody is signed in, so the answer is false instead of a query with
		// a null user.
		return userId != null && isUserContainsRole("SDSalesRep", userId);
	}

	/**
	 * The tabs of the home page: the enabled modules (GlobalConfig Modules) and the user's own custom
	 * home views (id "home-view-<view id>"), each {id, name}; the flag is not used.
	 */
	public JSONArray getModulesJson(HttpServletRequest request, boolean flag) throws Exception {
		JSONArray modules = new JSONArray();
		// The tab order follows the map returned by getGlobalConfigValues, and each module's name
		// is used for both id and name.
		GlobalConfigUtil.getInstance().getGlobalConfigValues("Modules").forEach((module, on) -> {
			if ("true".equals(on)) {
				modules.put(new JSONObject().put("id", module).put("name", module));
			}
		});
		// Only CUSTOM_HOME views whose CREATEDBY is the signed-in user are read, so other users'
		// views never show up.
		Iterator<Row> views = DataAccess.get("DashboardViewDefinition", new Criteria(Column.getColumn("DashboardViewDefinition", "VIEWTYPE"), "CUSTOM_HOME", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("DashboardViewDefinition", "CREATEDBY"), getLoggedInUserID(request), QueryConstants.EQUAL))).getRows("DashboardViewDefinition");
		while (views.hasNext()) {
			Row view = views.next();
			// Example: a view with DVDID 12 gets the id "home-view-12".
			modules.put(new JSONObject().put("id", "home-view-" + view.get("DVDID")).put("name", view.getString("VIEWNAME")));
		}
		return modules;
	}

	/** The time in the user's date-time pattern. */
	public String getFormattedTimeValue(long userId, long time) throws Exception {
		// Builds a new formatter on each call with no time zone set, so the time is shown in the
		// JVM default zone.
		return new SimpleDateFormat(getTimeFormatForUser(userId)).format(new Date(time));
	}

	/** Whether sites are in use (GlobalConfig module "Sites"). */
	public boolean isSiteEnabled() throws Exception {
		return isModuleEnabled("Sites");
	}

	/** Whether the technician is kept to the sites they serve: not an administrator and not serving every site of the portal. */
	public boolean isRestrictedAccess(String module, Long userId) throws Exception {
		// Cheapest checks first: requesters stop at the first test, administrators at the second,
		// and only the rest pay for the portal-wide getSDAllAccessTechnicians query. The module
		// argument is not read.
		return "Technician".equals(getUserType(userId)) && !isUserContainsRole("SDAdmin", userId) && !getSDAllAccessTechnicians(null).containsKey(userId);
	}

	/** The signed-in user's first name (the System user's when nobody is signed in). */
	public String getUserName() throws Exception {
		Long userId = getLoggedInUserID(null);
		// Falls back to the System user's name, matching populateSystemLog.
		return getUserName(userId == null ? SYSTEM_USER_ID : userId);
	}

	/** How user pickers search users (GlobalConfig UserSearch/SEARCH_OPTION; by name when unset). */
	public String getUserSearchOptions() throws Exception {
		// The third argument is the value returned when the setting is unset.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("SEARCH_OPTION", "UserSearch", "name");
	}

	/** The setting of the category and parameter (GlobalConfig PARAMVALUE), or null. */
	public Object getGlobalConfigParamValue(String category, String parameter) throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}

	/** Every GlobalConfig row, cached until the table is written. */
	public DataObject getGlobalConfigCache() throws Exception {
		// A cache miss loads every GlobalConfig row (null criteria) and registers the result
		// against the GlobalConfig table, so a write there drops the entry.
		DataObject config = (DataObject) com.adventnet.servicedesk.util.CacheUtil.getFromCache("GLOBALCONFIG_ROWS");
		if (config == null) {
			config = DataAccessUtil.getInstance().get("GlobalConfig", null);
			com.adventnet.servicedesk.util.CacheUtil.addToCache("GLOBALCONFIG_ROWS", config, java.util.Arrays.asList("GlobalConfig"));
		}
		return config;
	}
}
