/*
 * Moves a change to trash or restores it. On trash, it drops the change's problem, request,
 * release and project links, each only under a valid license. It can cancel the projects the
 * change started, clears its assets, services and configuration items, and cancels its tasks.
 * Reminder schedules tied to the change are suspended on trash and re-enabled on restore, and both
 * paths write a system log entry. The projects that started the change are kept as a request
 * transient before their links are removed, so the owner of the first one can still be notified at
 * the end.
 */
package com.calvodex.servicedesk.changes.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeTrashDeleteUtil {

    private static ChangeTrashDeleteUtil changeTrashDeleteUtil;

    /**
     * Private, so instances come only from getInstance, which creates one on the first call and
     * then reuses it.
     */
    private ChangeTrashDeleteUtil() {
        
    }
    
    public static ChangeTrashDeleteUtil getInstance(){
        if(changeTrashDeleteUtil == null){
            changeTrashDeleteUtil = new ChangeTrashDeleteUtil();
        }
        return changeTrashDeleteUtil;
    }

    /**
     * On restore (moveToTrash false), only the reminder schedules are re-enabled and a log entry
     * is written; no associations are restored.
     */
    public void handleChangeTrashRestore(Long changeId, APIRequest apiRequest, JSONObject input, boolean moveToTrash, String title) throws Exception{
		if(moveToTrash){
			// Null input means no cancellation. A non-null input without
			// cancel_associated_projects makes getBoolean throw before any dissociation starts.
			boolean cancelProjects = (input != null && input.getBoolean("cancel_associated_projects")) ;
			ArrayList<Long> projectsToCancel = new ArrayList<>();
			Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();

			if(SDPAPIUtil.validateLicenseForEntity("problem")){
				JSONArray problems = ChangeODAPIUtil.getInstance().getAssociatedProblemMappingJsons(changeId, systemUser);
				ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId,"problems","change_problem_association",problems, systemUser,true);
			}
			if(SDPAPIUtil.validateLicenseForEntity("request")){
				JSONArray initByReqs = ChangeODAPIUtil.getInstance().getInitiatedByRequestMappingJsons(changeId, systemUser);
				JSONArray initReqs = ChangeODAPIUtil.getInstance().getInitiatedRequestMappingJsons(changeId, systemUser);
				ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId,"initiated_by_requests","request_initiated_change",initByReqs,systemUser,true);
				ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId,"initiated_requests","request_caused_by_change",initReqs,systemUser,true);
			}
			if(SDPAPIUtil.validateLicenseForEntity("release")){
				JSONArray releases = ChangeODAPIUtil.getInstance().getAssociatedReleasesMappingJsons(changeId, systemUser);
				ChangeODAPIUtil.getInstance().dissociateBulkAssociations(changeId,"releases","release_change_association",releases,systemUser,true);
				
			}
			if(SDPAPIUtil.validateLicenseForEntity("project")){
				JSONArray projects = getAssociatedProjectMappingJsons(changeId, systemUser);
				JSONArray projectsThatInitiatedChange = new JSONArray();
				// Projects with initiated_by "change" go to the cancel list by id. Any other value
				// means the project started the change, so its project object is kept for the
				// owner notification.
				for(int i=0;i< projects.length();i++){
					JSONObject project = projects.getJSONObject(i);
					String initiatedBy = project.getString("initiated_by");
					if(initiatedBy.equals("change")){
						projectsToCancel.add(project.getJSONObject("project").getLong("id"));
					}
					else{
						projectsThatInitiatedChange.put(project.getJSONObject("project"));
					}
				}
				// Stored on the request because the later notification block runs after
				// disassociateBulkProject has removed these links, so they could no longer be
				// queried then.
				apiRequest.setTransientValue("PROJECTS_THAT_INITIATED_CHANGE",projectsThatInitiatedChange);
				// Projects are cancelled only when the caller asked for it and at least one
				// project was started by the change; they are moved to status "Canceled" in one
				// bulk update run as the system user.
				if(cancelProjects && projectsToCancel.size() != 0){
					JSONObject inputData = new JSONObject().put("status",new JSONObject().put("name","Canceled"));
					SDPAPIUtil.invokeBulkUpdateAPI("project",projectsToCancel.toArray(new Long[0]),null,inputData,ServiceDeskUtil.getInstance().getSystemUser(),false,false,false,false,null,false,false);
				}
				// Removes the links to every fetched project, both the ones the change started and
				// the ones that started it.
				ChangeODAPIUtil.getInstance().disassociateBulkProject(changeId,projects,systemUser,true);
			}

			// Updating with empty arrays clears the change's asset, service and configuration item
			// links. The FromTrash transient goes along with that update.
			JSONObject changeBean = new JSONObject();
			changeBean.put("assets", new JSONArray());
			changeBean.put("services", new JSONArray());
			changeBean.put("configuration_items", new JSONArray());
			HashMap<String,Object> transientValue =new HashMap<>();
			transientValue.put("FromTrash",true);
			SDPAPIUtil.invokeUpdateAPI("change",changeId,null,changeBean,systemUser,false,false,true,false,transientValue,false,false);
		}
		
		// Trashing passes false, so schedules get suspended; restoring passes true, so they get
		// enabled.
		handleRemindersOfAChangeForTrash(changeId, !moveToTrash);

		if(moveToTrash) {
			ServiceDeskUtil.getInstance().populateSystemLog("Change", "", "User: " + ServiceDeskUtil.getInstance().getUserName() + " moved the Change to trash: ChangeID: "+ changeId + " Title:" + title, "", 2, 3);
		} else {
			ServiceDeskUtil.getInstance().populateSystemLog("Change", "", "User: " + ServiceDeskUtil.getInstance().getUserName() + " restored the Change from trash: ChangeID: "+ changeId + " Title: " + title, "", 2, 2);
		}

		if(moveToTrash) {
			// Only the trash path cancels the change's tasks, and it does so after the association
			// cleanup and logging.
			ChangeODAPIUtil.getInstance().cancelTasksAssociatedToChange(changeId);

			if(SDPAPIUtil.validateLicenseForEntity("project")){
				JSONArray projectList =  (JSONArray)apiRequest.getTransientValue("PROJECTS_THAT_INITIATED_CHANGE");
				if(projectList.length()>0){
					// Only the first project that started the change has its owner notified, even
					// when there are several.
					Long projectID = projectList.getJSONObject(0).getLong("id");
					ProjectChangeAssociationUtil.getInstance().notifyProjectOwner(changeId,ProjectUtil.getInstance().getProjectDetails(projectID),"Notify_Project_onChange_Deletion");
				}
			}
		}
	}

	/**
	 * Collects the change's own reminder instances and its task reminder instances. Each one that
	 * is not yet in the target state is moved there through the scheduler.
	 */
	private void handleRemindersOfAChangeForTrash(Long changeId, boolean enableSchedule) throws Exception {
		List<Long> scheduleInstances = new ArrayList<>();

		scheduleInstances.addAll(getAllReminderSchduleInstancesOfAChange(changeId, enableSchedule));		

		// get task schedule reminders
		scheduleInstances.addAll(getAllTaskReminderScheduleInstancesOfAChange(changeId, enableSchedule));

		// Set schedule operation status
		int scheduleStatusToBeSet = Scheduler.ENABLED;
		if(!enableSchedule) {
			scheduleStatusToBeSet = Scheduler.SUSPENDED;
		}
		for(Long instanceId : scheduleInstances) {
			AdminUtil.getInstance().getScheduler().setTaskInputAdminStatus(instanceId, scheduleStatusToBeSet);
		}
	}

	/**
	 * Left joins run from the change through ChangeDetailsToTaskTable and TaskScheduleReminder to
	 * Task_Input, so a change with no reminders yields no Task_Input rows and an empty list.
	 */
	private List<Long> getAllReminderSchduleInstancesOfAChange(Long changeId, boolean enableSchedule) throws Exception {
		List<Long> scheduleInstances = new ArrayList<>();

		SelectQueryImpl changeSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		changeSql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
		changeSql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		changeSql.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
		changeSql.addSelectColumn(Column.getColumn("Task_Input", "ADMIN_STATUS"));
		Join changeDetailsToReminder = new Join("ChangeDetails", "ChangeDetailsToTaskTable", new String[]{ "CHANGEID" }, new String[]{ "CHANGEID" }, Join.LEFT_JOIN);
        Join changeDetailsToReminderSchedule = new Join("ChangeDetailsToTaskTable", "TaskScheduleReminder", new String[]{ "TASKID" }, new String[]{ "TASKID" }, Join.LEFT_JOIN);


		Join changeToReminderTable = new Join("ChangeDetailsToTaskTable", "TaskTable", new String[]{ "TASKID" }, new String[]{ "TASKID" }, Join.LEFT_JOIN);
        Join reminderToSchedule = new Join("TaskScheduleReminder", "Task_Input", new String[]{ "INSTANCE_ID" }, new String[]{ "INSTANCE_ID" }, Join.LEFT_JOIN);

		changeSql.addJoin(changeDetailsToReminder);
		changeSql.addJoin(changeDetailsToReminderSchedule);
		changeSql.addJoin(changeToReminderTable);
		changeSql.addJoin(reminderToSchedule);

		DataObject dO = DataAccessUtil.getInstance().get(changeSql);

		Iterator<Row> scheduleInstanceRows = dO.getRows("Task_Input");
		while(scheduleInstanceRows.hasNext()) {
            Row row = scheduleInstanceRows.next();
            Long instanceId = (Long) row.get("INSTANCE_ID");
			Integer opStatus = (Integer) row.get("ADMIN_STATUS");

			// Only instances whose status is the opposite of the target are returned. For example,
			// when trashing with rows ENABLED and SUSPENDED, only the ENABLED instance is returned
			// and the already suspended one is skipped.
			if((!enableSchedule && opStatus == Scheduler.ENABLED) || (enableSchedule && opStatus == Scheduler.SUSPENDED)) {
				scheduleInstances.add(instanceId);
			}
        }

		return scheduleInstances;
	}
	
	/**
	 * Same filtering as the change reminder lookup, but it follows ChangeToTaskDetails and
	 * TaskDetailsReminder to reach the schedule instances of the change's tasks.
	 */
	private List<Long> getAllTaskReminderScheduleInstancesOfAChange(Long changeId, boolean enableSchedule) throws Exception {
		List<Long> scheduleInstances = new ArrayList<>();

		SelectQueryImpl changeSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		changeSql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
		changeSql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		changeSql.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
		changeSql.addSelectColumn(Column.getColumn("Task_Input", "ADMIN_STATUS"));

		Join changeToTaskTableJoin = new Join("ChangeDetails", "ChangeToTaskDetails", new String[]{ "CHANGEID" }, new String[]{ "CHANGEID" }, Join.LEFT_JOIN);
        Join changeToTaskInstanceJoin = new Join("ChangeToTaskDetails", "TaskDetailsReminder", new String[]{ "TASKID" }, new String[]{ "TASKID" }, Join.LEFT_JOIN);
        Join taskToSchedule = new Join("TaskDetailsReminder", "Task_Input", new String[]{ "INSTANCE_ID" }, new String[]{ "INSTANCE_ID" }, Join.LEFT_JOIN);


		
		changeSql.addJoin(changeToTaskTableJoin);
		changeSql.addJoin(changeToTaskInstanceJoin);
		changeSql.addJoin(taskToSchedule);

		DataObject dO = DataAccessUtil.getInstance().get(changeSql);

		Iterator<Row> scheduleInstanceRows = dO.getRows("Task_Input");
		while(scheduleInstanceRows.hasNext()) {
            Row row = scheduleInstanceRows.next();
            Long instanceId = (Long) row.get("INSTANCE_ID");
			Integer opStatus = (Integer) row.get("ADMIN_STATUS");

			if((!enableSchedule && opStatus == Scheduler.ENABLED) || (enableSchedule && opStatus == Scheduler.SUSPENDED)) {
				scheduleInstances.add(instanceId);
			}
        }

		return scheduleInstances;
	}

	/**
	 * Fetches only one page of up to 100 project links; getJSONArray throws if the result has no
	 * "projects" key.
	 */
	private JSONArray getAssociatedProjectMappingJsons(Long changeId,Long userId)  throws Exception {
		String path = "changes/" + changeId + "/projects";
		JSONObject listInfo = new JSONObject().put("row_count", 100);
		APIRequest projectListReq = SDPAPIUtil.invokeListAPICall("change_project_association",listInfo, path,userId , true, false);
		return projectListReq.result.getResultJSON(EntityOperation.GET).getJSONArray("projects");
	}
}
