/*
 * Reads and updates problem records through the persistence query API. It builds joined select
 * queries around a problem, filters the problem's assets, detaches incidents with history and
 * notifications, assembles notification recipients and text, and checks role-based permissions. A
 * single lazily created instance holds a shared ProblemAndChangeUtil helper that supplies user
 * joins, history rows, link substitution and mail sending. getProblemDO is the central read:
 * dissociateIncidentsFromProblem and getProbNotification call it to fill notification
 * placeholders, and it calls getSiteAssetsForTech to decide which asset rows to keep.
 * getProbNotification takes its recipients from the rows loaded by getProblemIncidentDO.
 */
package com.adventnet.servicedesk.problem;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.util.LookUpUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.ProblemWorkFlowRuleUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Problem Management Service
 */

public class ProblemManagementUtil {
	/**
	 * Set by getInstance on its first call and returned unchanged on every later call.
	 */
	private static ProblemManagementUtil pmUtil = null;
	private static Logger logger = Logger.getLogger(ProblemManagementUtil.class.getName());
	/**
	 * Obtained once in the constructor and reused by the instance methods for user joins, history
	 * rows, link replacement and sending notifications.
	 */
	private ProblemAndChangeUtil pcUtil = null;

	private ProblemManagementUtil() throws Exception {
		this.pcUtil = ProblemAndChangeUtil.getInstance();
	}

	/**
	 * A failure inside ProblemAndChangeUtil.getInstance propagates out of the constructor and
	 * leaves the field null, so the next call tries again.
	 */
	public static ProblemManagementUtil getInstance() throws Exception {
		if (pmUtil == null) {
			pmUtil = new ProblemManagementUtil();
		}
		return pmUtil;
	}

	/**
	 * This method returns problem related DataObject by joining multiple
	 * tables.
	 * 
	 * @params given problemId
	 * @return Dataobject
	 */
	public DataObject getProblemDO (String problemId) throws Exception {
		// Most joins attach a child table to Problem by PROBLEMID, while the two solution joins
		// further down link on SOLUTIONID.
		String[] pks = new String[] { "PROBLEMID" };
		String[] sol = new String[] { "SOLUTIONID" };
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Problem"));
		sql.addSelectColumn(Column.getColumn("Problem", "*"));
		sql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "*"));
		// The custom-field table name is resolved at runtime, and the join below resolves it the
		// same way, so the selected columns belong to a joined table.
		sql.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Problem_Fields"), "*"));
		sql.addSelectColumn(Column.getColumn("ProblemResolution", "*"));
		sql.addSelectColumn(Column.getColumn("RootCause", "*"));
		sql.addSelectColumn(Column.getColumn("ImpactDetail", "*"));
		sql.addSelectColumn(Column.getColumn("Symptom", "*"));
		sql.addSelectColumn(Column.getColumn("ProblemToAsset", "*"));
		sql.addSelectColumn(Column.getColumn("ProblemToService", "*"));
		sql.addSelectColumn(Column.getColumn("SolutionToWorkAround", "*"));
		sql.addSelectColumn(Column.getColumn("SolutionToResolution", "*"));
		sql.addSelectColumn(Column.getColumn("Solution", "*"));
		sql.addSelectColumn(Column.getColumn("WorkAround", "*"));
		sql.addSelectColumn(Column.getColumn("ProblemToDescription", "*"));
		sql.addSelectColumn(Column.getColumn("ProblemToQueue", "*"));
		sql.addSelectColumn(Column.getColumn("SiteDefinition", "*"));

		// The owner is joined under the alias ProblemOwner and the originator under AaaUser, so
		// the SDUser join on the next call hangs off the originator, not the owner.
		pcUtil.addAaaUserToSQL(sql, "OWNERID", "Problem", "ProblemOwner");
		// originator's details
		pcUtil.addAaaUserToSQL(sql, "ORIGINATORID", "Problem", "AaaUser");
		// originator's SD user details
		pcUtil.addSdUserToSQL(sql, "USER_ID", "AaaUser", "SDUser");
		
		Join problemQueue = new Join("Problem", "ProblemToQueue",
				pks, pks, Join.LEFT_JOIN);
		sql.addJoin(problemQueue);

		sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
		// Besides the full row, QUEUENAME is also selected under the column alias
		// QueueDefinition_QUEUENAME.
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME",
				"QueueDefinition_QUEUENAME"));
		// QueueDefinition is reached through ProblemToQueue, not Problem; because both joins are
		// left joins, a problem with no queue still returns its row.
		Join queueDefinitionJoin = new Join("ProblemToQueue", "QueueDefinition",
				new String[] { "QUEUEID" }, new String[] { "QUEUEID" },
				"ProblemToQueue", "QueueDefinition", Join.LEFT_JOIN);
		sql.addJoin(queueDefinitionJoin);

		Join problemResJoin = new Join("Problem", "ProblemResolution", pks,
				pks, Join.LEFT_JOIN);
		sql.addJoin(problemResJoin);

		Join rootCauseJoin = new Join("Problem", "RootCause", pks, pks,
				Join.LEFT_JOIN);
		sql.addJoin(rootCauseJoin);

		Join impactJoin = new Join("Problem", "ImpactDetail", pks, pks,
				Join.LEFT_JOIN);
		sql.addJoin(impactJoin);

		Join symptomJoin = new Join("Problem", "Symptom", pks, pks,
				Join.LEFT_JOIN);
		sql.addJoin(symptomJoin);
		
		new HashMap<String, String>() {
			{
				put("Problem", "PROBLEMID");
				put("RootCause", "ROOTCAUSEID");
				put("Symptom", "SYMPTOMID");
				put("ImpactDetail", "IMPACTID");
			}
		};

		// All child joins are left joins, so a problem with no incidents, assets or services still
		// yields its Problem row.
		Join problemIncMapping = new Join("Problem",
				"ProblemToIncidentMapping", pks, pks, Join.LEFT_JOIN);
		sql.addJoin(problemIncMapping);

		Join problemFieldsJoin = new Join("Problem",
				MDHSettings.getInstance().getDynamicTableName("Problem_Fields"), pks, pks, Join.LEFT_JOIN);
		sql.addJoin(problemFieldsJoin);

		Join problemToAsset = new Join("Problem", "ProblemToAsset", pks, pks,
				Join.LEFT_JOIN);
		sql.addJoin(problemToAsset);

		Join problemToService = new Join("Problem", "ProblemToService", pks,
				pks, Join.LEFT_JOIN);
		sql.addJoin(problemToService);

		// related description
		Join problemToDesc = new Join("Problem", "ProblemToDescription", pks,
				pks, Join.LEFT_JOIN);
		sql.addJoin(problemToDesc);

		// Join to get resolution
		Join solutionResolutionJoin = new Join("Problem",
				"SolutionToResolution", pks, pks, Join.LEFT_JOIN);
		sql.addJoin(solutionResolutionJoin);

		// Join to get workaround
		Join solutionWorkAroundJoin = new Join("Problem", "SolutionToWorkAround",
				pks, pks, Join.LEFT_JOIN);
		sql.addJoin(solutionWorkAroundJoin);
		// JOINS
		Join solutionJoin = new Join("SolutionToResolution", "Solution", sol,
				sol, "SolutionToResolution", "Solution", Join.LEFT_JOIN);
		sql.addJoin(solutionJoin);

		// The second Solution join uses the alias WorkAround, so workaround solutions land in a
		// separate table in the DataObject instead of mixing with resolution solutions.
		Join workAroundJoin = new Join("SolutionToWorkAround", "Solution", sol,
				sol, "SolutionToWorkAround", "WorkAround", Join.LEFT_JOIN);
		sql.addJoin(workAroundJoin);
		

		Join siteDefinitionJoin = new Join("Problem", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"},
				"Problem", "SiteDefinition", Join.LEFT_JOIN);
		sql.addJoin(siteDefinitionJoin);

		// The account mapping is selected and joined only under an MSP license; the block after
		// the query reads ACCOUNTID under the same condition.
		if(HdServiceDeskUtil.isMSPLicense()){
			sql.addSelectColumn(Column.getColumn("ProblemAccountMapping", "*"));
			Join AccountJoin = new Join("Problem", "ProblemAccountMapping", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"},
					Join.LEFT_JOIN);
			sql.addJoin(AccountJoin);
		}
		// problemId must parse as a long; a non-numeric string throws NumberFormatException before
		// any query runs.
		sql.setCriteria(new Criteria(Column.getColumn("Problem", "PROBLEMID"), new Long(problemId), QueryConstants.EQUAL));
		DataObject dataObject = LookUpUtil.getPersistence().get(sql);
		
		// With "IN", this returns the ids of the problem's assets whose names resolve; only those
		// asset rows are kept below.
		Vector userAssets = getSiteAssetsForTech(new Long(problemId), "IN");
		HdServiceDeskUtil.getInstance();
		// Under an MSP license, the assets the MSP helper reports as shared for the problem's
		// account are added to the allowed ids.
		if(HdServiceDeskUtil.isMSPLicense()){
			Long accountId = (Long) dataObject.getFirstValue("ProblemAccountMapping", "ACCOUNTID");
			Iterator<Long> iter = dataObject.get("ProblemToAsset", "ASSETID");
			List<Long> resourceIds = new ArrayList<Long>() ;
			iter.forEachRemaining(resourceIds::add);
			Vector sharedCiIds = MSPFactory.getMSPDeskUtil().getSharedAssets(accountId, resourceIds.toArray());
			userAssets.addAll(sharedCiIds);
		}
		// Rows are collected first and deleted after the loop so the DataObject is not changed
		// while its rows are being iterated. Example: assets 5 and 9 mapped, allowed list holds
		// only 5, so the row for 9 is dropped from the returned object; this method does not write
		// the object back.
		Iterator assetRowIter = dataObject.getRows("ProblemToAsset");
		List<Row> deleteRowList = new ArrayList<Row>();
		while (assetRowIter.hasNext()) {
			Row row = (Row) assetRowIter.next();
			Long assetId = (Long) row.get("ASSETID");
			if (!userAssets.contains(assetId)) {
				deleteRowList.add(row);
			}
		}
		for (Row deleteRow : deleteRowList) {
			dataObject.deleteRow(deleteRow);
		}
		return dataObject;

	}
	
	/**
	 * This methods invokes the WorkFlow Engine.
	 * 
	 * @param workFlowType
	 *            WorkFlowConfig.WorkFlowType
	 * @param flowType
	 *            WorkFlowConfig.WorkFlowInvocationType
	 * @param problemId
	 *            Long
	 * @param oldProblemBean
	 *            Problem
	 * @param entityOperation
	 *            EntityOperation
	 * @param entityInternalEvent
	 *            EntityInternalEvent
	 * @throws java.lang.Exception
	 */
	public void invokeProblemWorkFlow(WorkFlowConfig.WorkFlowType workFlowType,WorkFlowConfig.WorkFlowInvocationType flowType,
									  Long problemId, Problem oldProblemBean,
									  EntityOperation entityOperation, EntityInternalEvent entityInternalEvent) throws Exception {
		// The problem is reloaded as an API bean so the workflow rules compare its current state
		// with the oldProblemBean the caller captured before the change.
		Problem newProblemBean = (Problem) SDPAPIUtil.getEntityBeanObject("problem", problemId);
		ProblemWorkFlowRuleUtil workflowRuleUtil = ProblemWorkFlowRuleUtil.getInstance();
		workflowRuleUtil.invokeWorkFlow(workFlowType,flowType,newProblemBean,oldProblemBean,entityOperation,entityInternalEvent);
		
	}
	
	/**
	 * This method dissociates many WorkOrders from a given problem
	 * 
	 * @params problemId, String[] IncidentIds
	 * 
	 */
	public void dissociateIncidentsFromProblem(String problemId,
			String[] incidents, Object userId) throws Exception {
		// The locale comes from the current session user, not the userId argument; it only shapes
		// the per-incident notification text.
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		Locale locale = ResourcesUtil.getInstance().getLocale(userID);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		// A null or empty incident array returns before any query, history row or notification.
		if ((incidents == null) || (incidents.length == 0)) {
			return;
		}
		// All existing incident mappings of the problem are loaded into one DataObject so each
		// detached mapping can be found and deleted there.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProblemToIncidentMapping"));
		sql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping","PROBLEMID"));
		sql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping","WORKORDERID"));
		sql.setCriteria(new Criteria(Column.getColumn("ProblemToIncidentMapping","PROBLEMID"), new Long(problemId), QueryConstants.EQUAL));
		
		DataObject dataObject = LookUpUtil.getPersistence().get(sql);

		// One history row covers the whole batch; each incident adds a diff row pointing at its
		// HISTORYID with an empty old value and the incident id as the new value.
		Row historyRow = pcUtil.createHistoryRow(new Long(problemId), (Long) userId, "detach_incident", "Problem");
		dataObject.addRow(historyRow);

		String idString = "";
		for (int count = 0; count < incidents.length; count++) {
			// A template row carrying both keys is used to look up the matching loaded mapping
			// row.
			Row mappingRow = new Row("ProblemToIncidentMapping");
			mappingRow.set("PROBLEMID", new Long(problemId));
			mappingRow.set("WORKORDERID", new Long(incidents[count]));
			long incidentId= new Long(incidents[count]);
			Row reqRow = dataObject.getRow("ProblemToIncidentMapping", mappingRow);
			dataObject.deleteRow(reqRow);
			dataObject.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "WORKORDERID", "", incidents[count], "Problem"));
			// The work order's HASPROBLEM flag is cleared right away, before the DataObject
			// changes are saved after the loop.
			WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROBLEM", false, new Long(incidents[count]).longValue());
			
			// Builds a comma-separated id list: incidents {"12","15"} give "12,15".
			if ("".equals(idString)) {
				idString = incidents[count];
			} else {
				idString += ("," + incidents[count]);
			}
			
			// The message is filled with the problem id and the current incident id, and a
			// technician notification is sent for that single work order.
			String operationDetail = bnd.getString("sdp.notification.request.dissociateProblem", new Object[]{problemId,new Long(incidentId)});
	        ArrayList woIds = new ArrayList();
            woIds.add(new Long(incidentId));
	        WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woIds, null, "EditQueueReqTechNotify", null,operationDetail);
		}
		// One update saves the mapping deletions, the history row and all diff rows together.
		ResourcesUtil.getInstance().update(dataObject);
		// The problem owner is mailed only when the IncidentDetached notification is enabled;
		// getProblemDO reloads the problem after the update.
		if (NotificationUtil.getInstance().isNotificationEnabled("IncidentDetached")) {
			DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("IncidentDetached");
			Row notRow = notDO.getRow("NotificationContent");
			DataObject problemDO = getProblemDO(problemId);
			String emailId = HdServiceDeskUtil.getInstance().getUserEMailID((Long) problemDO.getFirstValue("Problem", "OWNERID"));
			if ((emailId != null) && (!emailId.equals(""))) {
				String title = (String) notRow.get("SUBJECT");
				String content = (String) notRow.get("CONTENT");
				// $IncidentsCount is replaced before $Incidents because the second pattern is a
				// prefix of the first; in the other order "$IncidentsCount" would become
				// "12,15Count".
				title = title.replaceAll("\\$IncidentsCount", "" + incidents.length);
				title = title.replaceAll("\\$Incidents", idString);
				title = NotificationUtil.getInstance().getReplacedString(title, problemDO, NotificationUtil.getInstance().getReplaceListForProblem(), true);
				title = pcUtil.replaceLink(title, new Long(problemId), "Problem");
				content = content.replaceAll("\\$IncidentsCount", "" + incidents.length);
				content = content.replaceAll("\\$Incidents", idString);
				content = NotificationUtil.getInstance().getReplacedString(content, problemDO, NotificationUtil.getInstance().getReplaceListForProblem(), true);
				content = pcUtil.replaceLink(content, new Long(problemId), "Problem");
				// Only the owner receives this mail; nothing is sent when the owner has no email
				// address.
				pcUtil.sendNotification(new Long(problemId), emailId, title, content, new Long(1), null, "PR_NOT_TECH", "Problem");
			}
		}

	}
	 
	/**
	 * Loads the problem's incidents, limited to rows where WorkOrder.ISPARENT is true, with
	 * technician and requester contact emails. The inner joins drop mappings whose work order or
	 * state row is missing.
	 */
	public DataObject getProblemIncidentDO(String probID) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProblemToIncidentMapping"));
		sql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"));
		sql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
		sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
		sql.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		sql.addSelectColumn(Column.getColumn("REQAUC", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("REQAUC", "CONTACTINFO_ID"));
		sql.addSelectColumn(Column.getColumn("REQACI", "CONTACTINFO_ID"));
		sql.addSelectColumn(Column.getColumn("REQACI", "EMAILID"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sql.addSelectColumn(Column.getColumn("AU", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AU", "FIRST_NAME"));

		Join woJoin = new Join("ProblemToIncidentMapping", "WorkOrder",new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.INNER_JOIN);

		Join wosJoin = new Join("WorkOrder", "WorkOrderStates",	new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.INNER_JOIN);

		Join ownerAUCIJoin = new Join("WorkOrderStates","AaaUserContactInfo", new String[] { "OWNERID" },new String[] { "USER_ID" }, Join.LEFT_JOIN);

		Join ownerACIJoin = new Join("AaaUserContactInfo", "AaaContactInfo",new String[] { "CONTACTINFO_ID" },	new String[] { "CONTACTINFO_ID" }, Join.LEFT_JOIN);

		// The owner chain uses the plain table names AaaUserContactInfo and AaaContactInfo, while
		// the requester chain uses the aliases REQAUC, REQACI and AU, so both sets of rows
		// coexist; getProbNotification reads them by these names.
		Join reqAUCIJoin = new Join("WorkOrder", "AaaUserContactInfo",
				new String[] { "REQUESTERID" }, new String[] { "USER_ID" },"WorkOrder", "REQAUC", Join.LEFT_JOIN);

		Join reqACIJoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" },"REQAUC", "REQACI", Join.LEFT_JOIN);

		Join userJoin = new Join("AaaUserContactInfo","AaaUser", new String[] { "USER_ID" },new String[] { "USER_ID" }, Join.LEFT_JOIN);
		Join requesterUserJoin = new Join("AaaUserContactInfo","AaaUser", new String[] { "USER_ID" },new String[] { "USER_ID" },"REQAUC", "AU", Join.LEFT_JOIN);

		sql.addJoin(woJoin);
		sql.addJoin(wosJoin);
		sql.addJoin(ownerAUCIJoin);
		sql.addJoin(ownerACIJoin);
		sql.addJoin(reqAUCIJoin);
		sql.addJoin(reqACIJoin);
		sql.addJoin(userJoin);
		sql.addJoin(requesterUserJoin);
		// probID must parse as a long, or NumberFormatException is thrown.
		sql.setCriteria(new Criteria(Column.getColumn("ProblemToIncidentMapping","PROBLEMID"), new Long(probID), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("WorkOrder","ISPARENT"), new Boolean(true), QueryConstants.EQUAL)));

		return LookUpUtil.getPersistence().get(sql);
	}

	/**
	 * Returns a map with TO, SUBJECT and CONTENT. Technician types take TO from the incident
	 * owners' emails and requester types take it from the requesters' emails.
	 */
	public HashMap getProbNotification(String notifyType, String probID) throws Exception {
		String sendTo = "";
		HashMap probNotifyHM = new HashMap();

		DataObject dataObject = getProblemIncidentDO(probID);
		// Emails already added are kept here so an address appears only once in TO.
		ArrayList list = new ArrayList();
		Iterator iter = dataObject.getRows("AaaUserContactInfo");
		// Each owner contact row is matched to its AaaContactInfo row by CONTACTINFO_ID to read
		// the email.
		if ("PR_NOT_TECH".equals(notifyType) || "PR_NOT_GNRL_TECH".equals(notifyType)) {
			StringBuffer techEmails = new StringBuffer();

			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				Long userId = (Long) row.get("USER_ID");

				Row contact = new Row("AaaContactInfo");
				contact.set("CONTACTINFO_ID", row.get("CONTACTINFO_ID"));

				Row ownerContactRow = dataObject.getRow("AaaContactInfo", contact);
				String email = (String) ownerContactRow.get("EMAILID");
				if ((email != null) && !list.contains(email)) {
					techEmails.append(email + ",");
					list.add(email);
				}

			}
			sendTo = techEmails.toString();
			if (sendTo.endsWith(",")) {
				int n = sendTo.length();
				sendTo = sendTo.substring(0, n - 1);
			}

		}

		if ("PR_NOT_REQ".equals(notifyType) || "PR_NOT_GNRL_REQ".equals(notifyType)) {
			StringBuffer reqEmails = new StringBuffer();
			// The requester rows are read through the REQAUC and REQACI aliases set up in
			// getProblemIncidentDO.
			iter = dataObject.getRows("REQAUC");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				Long userId = (Long) row.get("USER_ID");
				Row contact = new Row("AaaContactInfo", "REQACI");
				contact.set("CONTACTINFO_ID", row.get("CONTACTINFO_ID"));

				Row reqRow = dataObject.getRow("REQACI", contact);
				String email = (String) reqRow.get("EMAILID");
				if ((email != null) && !list.contains(email)) {
					reqEmails.append(email + ",");
					list.add(email);
				}

			}
			sendTo = reqEmails.toString();
			if (sendTo.endsWith(",")) {
				int n = sendTo.length();
				sendTo = sendTo.substring(0, n - 1);
			}
		}
		probNotifyHM.put("TO", sendTo);

		DataObject problemDO = getProblemDO(probID);
		// Both general types collapse to PR_NOT_GNRL so one template serves them, after the
		// recipients were already chosen from the original type.
		if ("PR_NOT_GNRL_REQ".equals(notifyType) || "PR_NOT_GNRL_TECH".equals(notifyType)) {
			notifyType = "PR_NOT_GNRL";
		}

		// Any other type gets an empty subject and content; its TO is also "" because neither
		// recipient branch ran.
		if (!"PR_NOT_REQ".equals(notifyType) && !"PR_NOT_TECH".equals(notifyType) && !"PR_NOT_GNRL".equals(notifyType)) {
			probNotifyHM.put("SUBJECT", "");
			probNotifyHM.put("CONTENT", "");
		} else {
			NotificationUtil nUtil = NotificationUtil.getInstance();
			DataObject notDO = nUtil.getNotificationDetails(notifyType);
			Row notRow = notDO.getRow("NotificationContent");
			String title = (String) notRow.get("SUBJECT");
			String content = (String) notRow.get("CONTENT");
			ArrayList replaceList = nUtil.getReplaceListForProblem();
			title = nUtil.getReplacedString(title, problemDO, replaceList, true);
			title = ProblemAndChangeUtil.getInstance().replaceLink(title, new Long(probID), "Problem");
			content = nUtil.getReplacedString(content, problemDO, replaceList, true);
			content = ProblemAndChangeUtil.getInstance().replaceLink(content, new Long(probID), "Problem");
			probNotifyHM.put("SUBJECT", title);
			probNotifyHM.put("CONTENT", content);
		}
		// The log uses a copy with TO masked, so the returned map keeps the real addresses.
		if (logger.isLoggable(Level.FINE)) {
			final HashMap tempHM = (HashMap) probNotifyHM.clone();
			tempHM.put("TO", SecurityUtil.getInstance().getMaskedContent((String)probNotifyHM.get("TO")));
			logger.log(Level.FINE, "ProbNotifyHM : {0}", tempHM);
		}
		return probNotifyHM;
	}
	
	public Boolean isUserHasSpecificPermission(String problemId, String userid, String operation) throws Exception{
		 // Any null argument returns false without checking credentials.
		 if((problemId==null)||(userid==null)||(operation==null)) {
			 return false;
		 }
		 try {
			 	// A missing credential or a failed site check throws, and the catch below logs and
			 	// rethrows it.
			 	if(AuthUtil.getUserCredential()==null) {
			 		 throw new RuntimeException("You don't have permission in this problem");
			 	}
			 	Boolean siteRestriction = ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", Long.valueOf(Long.parseLong(problemId)), new Long(userid), null);
			 	if(!siteRestriction) {
			   	    throw new RuntimeException("You do not have permission to this site's problem");
			   	}
			 	// Only "view" with ViewProblems or "edit" with ModifyProblems, compared
			 	// case-insensitively, returns true; any other operation returns false.
			 	if((operation.equalsIgnoreCase("view") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems", new Long(userid))) 
			 			|| (operation.equalsIgnoreCase("edit") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyProblems", new Long(userid)))){
				    return true;
			 	}else {
			 		return false;
			 	}
			 }catch (Exception e) {
				  logger.log(Level.SEVERE, "Error in isUserHasSpecificPermission : ", e);
				  throw e;
			}
	}
	
	/**
	 * This method returns a Vector which contains the ids of the named assets
	 * associated with the given problem.
	 * 
	 * @params id, Long; oper, String
	 * @return Vector
	 */
	public Vector getSiteAssetsForTech(Long id, String oper) throws Exception {
		// Loads the problem's asset mapping rows and keeps the ids whose asset name resolves to
		// non-null. With oper "NOT_IN" it returns an empty vector before querying; any other value
		// runs the query filtered by problem id alone.
		Vector assetVec = new Vector();
		String baseTable = "Problem";
		String assetTable = "ProblemToAsset";
		String baseColumn = "PROBLEMID";
		String queueTable = "ProblemToQueue";
		Criteria siteCrit = null;

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(baseTable));
		Join assetJoin = new Join(baseTable, assetTable, new String[] { baseColumn }, new String[] { baseColumn },Join.LEFT_JOIN);
		sql.addJoin(assetJoin);
		Join groupTable = new Join(baseTable, queueTable, new String[] { baseColumn }, new String[] { baseColumn },Join.LEFT_JOIN);
		sql.addJoin(groupTable);

		sql.addSelectColumn(Column.getColumn(assetTable, "*"));
		sql.addSelectColumn(Column.getColumn(baseTable, "*"));
		sql.addSelectColumn(Column.getColumn(queueTable, "*"));
		Criteria crit = new Criteria(Column.getColumn(baseTable, baseColumn),id,QueryConstants.EQUAL);

		HdServiceDeskUtil.getInstance().getUserId();
		if ((siteCrit == null) && "NOT_IN".equals(oper)) {
			return assetVec;
		}
		if (crit != null) {
			if (siteCrit != null) {
				crit = crit.and(siteCrit);
			}
		}
		sql.setCriteria(crit);
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);

		// The table check covers problems with no asset rows, which return an empty vector.
		if (dataObject.containsTable(assetTable)) {
			Iterator iter = dataObject.getRows(assetTable);
			while (iter.hasNext()) {
				Row assetRow = (Row) iter.next();
				// Each asset's name is looked up separately; assets whose lookup returns null are
				// left out.
				String assetName = AssetUtil.getInstance().getAssetName(new Long(assetRow.get("ASSETID").toString()));
				if (assetName != null) {
					assetVec.add((Long) assetRow.get("ASSETID"));
				}
			}

		}
		return assetVec;
	}
	/**
	 * True only when the current session user is a Technician, compared case-insensitively, and
	 * holds both ViewInventoryWS and ModifyProblems.
	 */
	public boolean isAssetConfigurableForUser() throws Exception {
		String userType = ServiceDeskUtil.getInstance().getUserType();
		if ("Technician".equalsIgnoreCase(userType) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyProblems")) {
			return true;
		}
		return false;
	}
}
