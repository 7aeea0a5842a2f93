/*
 * Serves the mobile-app notification settings: it lists which notification types can be offered
 * for mobile, saves each type's on/off and always-notify choices from a submitted form, builds a
 * script that ticks the matching form boxes, and decides whether a push for a type may be sent.
 * The type list comes from NotificationAttributes, minus a long set of excluded types, and is
 * cached in the single shared instance until the unapproved-requester visibility changes or a load
 * fails. Saving, the script and the send check all read MobileNotificationConfig rows joined to
 * NotificationAttributes on NOTIF_ATTR_ID. Saving and the script use the same MobNotif_<type> and
 * MobNotif_<type>_force field names, so the two must change together.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Callers reach this through getInstance. The instance comes from
 * ServiceDeskUtil.getUtilClassInstance and is cast to this type, so it may be a subclass that
 * overrides addSCPCriteria.
 */
public class MobileNotificationUtil {
	private static Logger logger = Logger.getLogger(MobileNotificationUtil.class.getName());
	private static MobileNotificationUtil notifyUtil;
	/**
	 * Cached result of getMobileNotificationsList; null means the next call must query again.
	 * Because the instance is shared, every caller sees the same cache, and only the synchronized
	 * method touches it.
	 */
	private ArrayList<MobileNotificationItem> notificationAttributesList = null;
	/**
	 * Records whether the cached list holds the unapproved_requester entry, so a later call can
	 * tell whether the cache still matches the current visibility setting.
	 */
	private boolean hasUnapporveRequesterVarInList = false;
	/**
	 * The static block runs when ObjectHolder is first used, which is the first getInstance call.
	 * The JVM runs that class initialization once, on one thread.
	 */
	private static class ObjectHolder {
			public static MobileNotificationUtil instance = null;
			static {
					try {
							ServiceDeskUtil.getInstance();
							// If the returned object is not a MobileNotificationUtil, the cast
							// throws ClassCastException and the catch below handles it.
							instance = (MobileNotificationUtil) ServiceDeskUtil.getUtilClassInstance("MOBILE_NOTIFICATION_UTIL",null);
							if(instance==null){
								// With nothing supplied, the base class is used, and its
								// addSCPCriteria leaves the query unchanged.
								instance = new MobileNotificationUtil();
							}
					}
					catch( Exception ex )
					{
							// Class initialization still completes, so it is not retried. If the
							// failure came before the assignment, instance stays null for the life
							// of the class.
							logger.log(Level.SEVERE,"Unable to instantiate class for MobileNotificationUtil:",ex);
					}
			}
	}
			/**
			 * Can return null when the holder's initialization failed, so callers must be ready
			 * for that.
			 */
			public static MobileNotificationUtil getInstance() throws Exception {
					return ObjectHolder.instance;
			}

	/**
	 * Returns the cached type list, rebuilding it when needed. Synchronization keeps the cache and
	 * the flag consistent across threads. Callers get the cached ArrayList itself, so any change
	 * they make to it is seen by every later caller.
	 */
	public synchronized ArrayList<MobileNotificationItem> getMobileNotificationsList() {
		// Stays true when the deployment is not MSP/SCP, when the unapproved-requester feature is
		// off, or when the permission lookup below throws.
		boolean showUnapprovedRequesterInfo = true;
		if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
			try {
				showUnapprovedRequesterInfo = ServiceDeskUtil.getInstance().showUnapprovedRequesterInfo();
			}
			catch (Exception ex) {
				logger.log(Level.INFO,"Exception while getting accessiblity for unapproved requester info {0}",ex);
			}
			// Drops the cache when it no longer matches. For example, a cache built while the
			// entry was shown has the flag true, so a user who may not see it forces a rebuild. If
			// the table has no unapproved_requester row, the flag never becomes true, so whenever
			// the info is shown the list is rebuilt on every call.
			if(hasUnapporveRequesterVarInList) {
				if(!showUnapprovedRequesterInfo) {
					notificationAttributesList = null;
				}
			}
			else {
				if(showUnapprovedRequesterInfo) {
					notificationAttributesList = null;
				}
			}
		}
		if(notificationAttributesList != null) {
			return notificationAttributesList; 
		}
		// The list is assigned before the query runs. If the query fails, this call returns the
		// empty or partial list and the cache is dropped, so the next call queries again.
		notificationAttributesList = new ArrayList<MobileNotificationItem>();
		try {
			// Reads all NotificationAttributes columns, in ascending NOTIF_ATTR_ID order, so the
			// returned list follows ID order.
			SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationAttributes"));
			query.addSelectColumn(Column.getColumn("NotificationAttributes","*"));
			query.addSortColumn(new SortColumn(Column.getColumn("NotificationAttributes","NOTIF_ATTR_ID"), true));
			// Each following statement ANDs one more NOT_EQUAL clause onto the criteria. A type is
			// left out of the mobile list by appending another clause in the same form.
			query.setCriteria(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "broadcast_message", QueryConstants.NOT_EQUAL));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "task-assign", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "Announcement_UPDATE", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "Announcement_ADD", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "req-approval", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "account-locked", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "user-delete", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "req-count", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "tech-count", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "user-count", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "failed-user-count", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "domain-error", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "pwd-policy-mismatch", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "user-count-with-failure", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "azure-user-count", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "azure-user-delete", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "azure-req-count", QueryConstants.NOT_EQUAL))); 
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "azure-tech-count", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "azure-failed-user-count", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "azure-user-count-failure", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "azure-domain-error", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "azure-pwd-policy-mismatch", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "azure-delta-req-count", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "azure-delta-tech-count", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "user-merge", QueryConstants.NOT_EQUAL)));
			// For Project module
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "project-comment-mention", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "project-comment-reply", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "task-comment-mention", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "task-comment-reply", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "milestone-comment-mention", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "milestone-comment-reply", QueryConstants.NOT_EQUAL)));
			// For Solution module
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "solution-comment-mention", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "solution-comment-reply", QueryConstants.NOT_EQUAL)));		
			//for asset 
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "Loan-Expired", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "dept-association", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "site-association", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "Booking-allocation", QueryConstants.NOT_EQUAL)));
			// ZIA
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "zia-app-balanced", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "zia-app-imbalanced", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "zia-reopen-balanced", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "zia-reopen-imbalanced", QueryConstants.NOT_EQUAL)));
			//ZIA TRAINING
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "zia-category-accuracy", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "zia-template-accuracy", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "zia-category-training", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "zia-template-training", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "zia-category-failure", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "zia-template-failure", QueryConstants.NOT_EQUAL)));
			//ZIA DEPENDENCY
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "zia-prediction-dependency", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "zia-approvalprediction-dependency", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "zia-needmoreinfo-alert", QueryConstants.NOT_EQUAL)));
			//ZIA PARSER TRAINING
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "zia-parser-training", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "zia-parser-failure", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "zia-parser-init-failure", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "platformai-insufficient-quota", QueryConstants.NOT_EQUAL)));

			//Integration Keys
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "integration-key-auto-assign", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "integration-key-reassign", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "integration-key-before-expiry", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "integration-key-after-expired", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "integration-key-assigned-role-delete", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "throttle-exceed",QueryConstants.NOT_EQUAL)));
			//Mail Fetching
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "mailfetching-connectivity-issue", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "mailfetching-stopped", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "mailfetching-recoverable-quota", QueryConstants.NOT_EQUAL)));
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "mail-ews-o365-error",QueryConstants.NOT_EQUAL)));
			//Mention
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "prob-note-mention", QueryConstants.NOT_EQUAL)));			
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "release-notes-mention", QueryConstants.NOT_EQUAL)));
			// Unlike the other clauses, this one uses NOT_LIKE with a wildcard pattern, so it
			// leaves out every type with this prefix.
			query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"), "change-emergency-*", QueryConstants.NOT_LIKE)));
			// Runs ServiceDeskUtil's getInstance before the static licence check, as the holder's
			// initializer also does.
			ServiceDeskUtil.getInstance();
			if(ServiceDeskUtil.isSCPLicense()) {
				// The hook gets the query after all exclusions are set, and the query it returns
				// is the one executed.
				query = addSCPCriteria(query);
			}
			DataObject dataObject = DataAccessUtil.getInstance().get(query);
			// When no rows match, the result has no NotificationAttributes table, and the empty
			// list stays cached.
			if(dataObject.containsTable("NotificationAttributes")) {
				Iterator notificationIter = dataObject.getRows("NotificationAttributes");
				while(notificationIter.hasNext()) {
					Row notificationRow = (Row)notificationIter.next();
					String notifyType = (String)notificationRow.get("NOTIFY_TYPE");
					// MobileNotificationItem is an inner class, so each item is created against
					// this instance and keeps a reference to it.
					MobileNotificationItem item = new MobileNotificationItem((Long)notificationRow.get("NOTIF_ATTR_ID"), notifyType, (String)notificationRow.get("TITLE"));
					// The special handling applies only under the same MSP/SCP and feature
					// condition checked above. Otherwise an unapproved_requester row is added like
					// any other, and the flag is left unchanged.
					if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
						if("unapproved_requester".equals(notifyType)) {
							if(showUnapprovedRequesterInfo) {
								hasUnapporveRequesterVarInList = true;
								notificationAttributesList.add(item);
							}
							else {
								hasUnapporveRequesterVarInList = false;
							}
							// Skips the unconditional add below, so the entry appears at most
							// once, and only when it may be shown.
							continue;
						}
					}
					notificationAttributesList.add(item);
				}
			}
		}catch (Exception ex) {
			logger.log(Level.SEVERE, ex.toString());
			ArrayList<MobileNotificationItem> builtList = notificationAttributesList;
			notificationAttributesList = null;
			return builtList;
		}
		// A normal load leaves the list cached for later calls.
		return notificationAttributesList;
	}

	/**
	 * Saves the form choice for every type that has a config row. Changed values are written into
	 * the row and recorded for the admin audit, and at the end all rows are persisted in one
	 * update.
	 */
	public void updateMobileNotifications(HttpServletRequest request)
	{
		try {
			DataObject notificationConfigDO = getMobileNotificationDO();
			Iterator notificationIter = notificationConfigDO.getRows("NotificationAttributes");
			while(notificationIter.hasNext()) {
				Row notificationAttributeRow = (Row)notificationIter.next();
				// Picks this type's config row from the same joined result by NOTIF_ATTR_ID. A
				// type without a config row is skipped.
				Row notificationRow = notificationConfigDO.getRow("MobileNotificationConfig", new Criteria(Column.getColumn("MobileNotificationConfig", "NOTIF_ATTR_ID"), notificationAttributeRow.get("NOTIF_ATTR_ID"), QueryConstants.EQUAL));
				if (notificationRow != null) {
					ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
					String notifyType = String.valueOf(notificationAttributeRow.get("NOTIFY_TYPE"));
					// Builds the audit key: lower case, hyphens turned into underscores. For
					// example "Loan-Expired" becomes "loan_expired", and the force flag is
					// recorded as "loan_expired_notify_always".
					String aahKey = notifyType.toLowerCase().replace("-", "_");
					// An unticked checkbox sends no parameter, so only the literal "on" counts as
					// true, and a missing parameter reads as false.
					Boolean isEnabled = "on".equals(request.getParameter("MobNotif_" + notifyType));
					Boolean notifyAlways = "on".equals(request.getParameter("MobNotif_" + notifyType + "_force"));
					// Boolean.equals is false when the stored value is null, so a null column is
					// always recorded as a change and then overwritten.
					if(!isEnabled.equals((notificationRow.get("ISENABLED")))) {
						fieldDiffArrayList.add(new FieldDiff(aahKey, (notificationRow.get("ISENABLED")), isEnabled));
						notificationRow.set("ISENABLED",isEnabled);
					}
					if(!notifyAlways.equals((notificationRow.get("NOTIFYALWAYS")))) {
						fieldDiffArrayList.add(new FieldDiff(aahKey+"_notify_always", (notificationRow.get("NOTIFYALWAYS")), notifyAlways));
						notificationRow.set("NOTIFYALWAYS",notifyAlways);
					}
					// Marks the row for update in the in-memory DataObject even when nothing
					// changed. Nothing is written until the update call after the loop.
					notificationConfigDO.updateRow(notificationRow);
					if(!fieldDiffArrayList.isEmpty()) {
						// Audit entries are written per row, inside the loop, keyed by the row's
						// MOBILE_NOT_ID. They are written before the single update at the end, and
						// an exception in between skips that update.
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "mobile_app_notification_rule", (Long) notificationRow.get("MOBILE_NOT_ID"), null));
					}
				}
			}
		 	// Writes every modified config row in one call. If any step before this throws, the
		 	// catch only logs, and no row changes are saved.
		 	ResourcesUtil.getInstance().update(notificationConfigDO);
		}catch (Exception ex) {
			logger.log(Level.SEVERE, ex.toString());
		}
	}

	/**
	 * Returns JavaScript statements that tick the parent page's checkboxes to match the stored
	 * config. It only sets boxes, never clears them. If anything throws, the script built so far
	 * is still returned.
	 */
	public String getNotificationSelectionScript()
	{
		StringBuilder returnValue = new StringBuilder();
		try {
			DataObject notificationConfigDO = getMobileNotificationDO();
			Iterator notificationIter = notificationConfigDO.getRows("NotificationAttributes");
			Row notificationRow = null;
			while(notificationIter.hasNext()) {
				Row notificationAttributeRow = (Row)notificationIter.next();
				notificationRow = notificationConfigDO.getRow("MobileNotificationConfig", new Criteria(Column.getColumn("MobileNotificationConfig", "NOTIF_ATTR_ID"), notificationAttributeRow.get("NOTIF_ATTR_ID"), QueryConstants.EQUAL));
				if (notificationRow != null) {
					// Unboxing a null ISENABLED or NOTIFYALWAYS throws NullPointerException. The
					// catch logs it and returns the script built up to that row.
					if((Boolean)notificationRow.get("ISENABLED")) {
						// For type "req-count" this appends
						// parent.document.getElementById('MobNotif_req-count').checked = true;
						// followed by a statement that enables the matching _force box.
						returnValue.append("parent.document.getElementById('MobNotif_"+notificationAttributeRow.get("NOTIFY_TYPE")+"').checked = true;");
						returnValue.append("parent.document.getElementById('MobNotif_"+notificationAttributeRow.get("NOTIFY_TYPE")+"_force').disabled = false;");
					}
					// Checked on its own, so a type with NOTIFYALWAYS set but ISENABLED off gets
					// its force box ticked but not enabled by this script.
					if((Boolean)notificationRow.get("NOTIFYALWAYS")) {
						returnValue.append("parent.document.getElementById('MobNotif_"+notificationAttributeRow.get("NOTIFY_TYPE")+"_force').checked = true;");
					}
				}
			}
		}catch (Exception ex) {
			logger.log(Level.SEVERE, ex.toString());
		}
		return returnValue.toString();
	}

	/**
	 * Loads every config row together with its type's ID and NOTIFY_TYPE. The inner join drops
	 * types without a config row, and the exclusion list used for the mobile list is not applied
	 * here.
	 */
	private DataObject getMobileNotificationDO() throws Exception
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MobileNotificationConfig"));
		// Joins config to attributes on NOTIF_ATTR_ID, so both tables appear in the one DataObject
		// for the per-type lookups made by the callers.
		Join join = new Join("MobileNotificationConfig", "NotificationAttributes", new String[]{"NOTIF_ATTR_ID"}, new String[]{"NOTIF_ATTR_ID"}, Join.INNER_JOIN);
		selectQuery.addJoin(join);

		selectQuery.addSelectColumn(Column.getColumn("MobileNotificationConfig","MOBILE_NOT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("MobileNotificationConfig","NOTIF_ATTR_ID"));
		selectQuery.addSelectColumn(Column.getColumn("MobileNotificationConfig","ISENABLED"));
		selectQuery.addSelectColumn(Column.getColumn("MobileNotificationConfig","NOTIFYALWAYS"));

		// The NotificationAttributes ID is selected as well, because callers match config rows
		// against it.
		selectQuery.addSelectColumn(Column.getColumn("NotificationAttributes","NOTIF_ATTR_ID"));
		selectQuery.addSelectColumn(Column.getColumn("NotificationAttributes","NOTIFY_TYPE"));
		return DataAccessUtil.getInstance().get(selectQuery);
	}

	/**
	 * An ID, type and title triple handed to callers of getMobileNotificationsList. Its setters
	 * are private, so outside code cannot change an item after it is built.
	 */
	public class MobileNotificationItem
	{
		private Long notificationId = null;
		private String notification = null;
		private String description = null;
		/**
		 * Stores the attribute ID, the NOTIFY_TYPE value and the TITLE column, in that order.
		 */
		public MobileNotificationItem(Long notificationId, String notificaiton, String description)
		{
			setNotificationId(notificationId);
			setNotification(notificaiton);
			setDescription(description);
		}

		public Long getNotificationId() {
			return this.notificationId;
		}
		private void setNotificationId(Long notificationId) {
			this.notificationId = notificationId;
		}

		public String getNotification() {
			return this.notification;
		}
		private void setNotification(String notification) {
			this.notification = notification;
		}

		public String getDescription() {
			return this.description;
		}
		private void setDescription(String description) {
			this.description = description;
		}
	}

	/**
	 * Returns true only when a config row enabled for this type exists and either NOTIFYALWAYS is
	 * set or the user is not logged in. Any failure returns false.
	 */
	public boolean isMessageSendable(String notificationType, boolean isLoggedIn) throws Exception
	{
		//SelectQuery has mobile configuration, checks if particular attribute is enabled or not.
		//prevents device from getting message send even if the system is configured not to.
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationAttributes"));
			query.addJoin(new Join("NotificationAttributes", "MobileNotificationConfig", new String[]{"NOTIF_ATTR_ID"}, new String[]{"NOTIF_ATTR_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"), notificationType, QueryConstants.EQUAL);
			// The ISENABLED=true filter means a disabled type yields no config row, and the method
			// returns false.
			query.setCriteria(criteria.and(new Criteria(Column.getColumn("MobileNotificationConfig", "ISENABLED"), true, QueryConstants.EQUAL)));
			query.addSelectColumn(Column.getColumn("NotificationAttributes", "NOTIF_ATTR_ID"));
			query.addSelectColumn(Column.getColumn("MobileNotificationConfig", "*"));
			DataObject dataObject = DataAccessUtil.getInstance().get(query);
			// No matching enabled row leaves the MobileNotificationConfig table out of the result.
			if(!dataObject.containsTable("MobileNotificationConfig")) {
				return false;
			}
			Row notificationRow = dataObject.getRow("MobileNotificationConfig");
			// For example, with the type enabled and NOTIFYALWAYS false, a logged-in user gets
			// false and a logged-out user gets true. With NOTIFYALWAYS true, both get true. A null
			// NOTIFYALWAYS throws on unboxing and ends in the catch.
			return (Boolean)notificationRow.get("NOTIFYALWAYS") || !isLoggedIn;
		}
		catch (Exception ex) {
			// The exception is logged and not rethrown, so callers see false even though the
			// method declares Exception.
			logger.log(Level.SEVERE, ex.toString());
		}
		//will not send any notification.
		return false;
	}
	// Hook for subclasses to narrow the query under an SCP licence.
	protected SelectQuery addSCPCriteria(SelectQuery query) throws Exception {
		// By default the query passes through unchanged. getMobileNotificationsList calls this
		// only under an SCP licence.
		return query;
	}
}
