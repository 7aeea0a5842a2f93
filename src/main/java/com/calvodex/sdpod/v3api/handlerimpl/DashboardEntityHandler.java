/*
 * Serves the dashboard-view API entity on top of the cached handler: it audits each call, narrows
 * list queries to the views the caller may see, and decides authorization per request.
 * handleAPICall hands the actual work to the parent and then writes a user audit entry. For a
 * delete, it reads the view's name and type beforehand, because no view is read back from the
 * response for a delete. applyScopingRulesForSelectQuery builds a criteria tree from the context
 * parameter, ownership, public views and share mappings, and ANDs it onto any existing query
 * criteria. isAuthorized combines license, user type, role and view_type checks, then lets the
 * view's sharing level decide for single-view GET, UPDATE and DELETE.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.dashboard.util.HdManagerialDashBoardViewUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardEntityHandler extends CachedEntityHandler {
	
	public DashboardEntityHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		// Starts as an empty string rather than null so the contains and equals checks below
		// cannot throw when a delete found no view to read.
		String viewType = "";
		String name = null;
		Long entityId = null;
		// For a delete, the view's type and name are read before the delete runs so the audit log
		// still has them (a view the user can't see is left to the framework's "not found").
		// Other operations take them from the response afterwards.
		if(request.operation==EntityOperation.DELETE && super.get(request.entityId) != null){
			JSONObject data = super.get(request.entityId);
			viewType = data.getString("view_type");
			name = data.getString("name");
			entityId = request.entityId;
		}
		// The parent performs the operation. The audit code after it runs only if this returns
		// normally, and its own errors are caught below, so a logging failure does not fail the
		// API call.
		super.handleAPICall(request);
		try{
		// A list GET has no single view to audit, so nothing is logged for it.
		if((request.entityId==null) && (request.operation.equals(EntityOperation.GET))){
			return;	
		  }
		if(request.operation!=EntityOperation.DELETE){
			// For add, update and single GET, the response body holds the saved view, so id, name
			// and view_type are read from it. A missing key makes getLong or getString throw,
			// which the catch only logs.
			JSONObject result=(JSONObject) request.er.getData();
			entityId = result.getLong("id");
			name = result.getString("name");
			viewType = result.getString("view_type");
		}
		// Any view type containing HOME, such as DEFAULT_HOME, is audited under "home"; every
		// other type, DASHBOARD included, goes under "webtab".
		String module = viewType.contains("HOME") ? "home" : "webtab";
		String subModule = null;
		// The DefaultMyView home view is logged by sub-module instead of by name: module "home",
		// subModule "DefaultMyView", name null.
		if(viewType.equals("DEFAULT_HOME") && "DefaultMyView".equals(name)){
			subModule = name;
			name = null;
		}
		DashBoardUtil.getInstance().addUserAuditLog(module, subModule, request.operation.toString(), name, entityId);
		}catch(Exception e){
			// Logged at INFO and swallowed, since the operation itself has already completed by
			// this point.
			Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Error in populating user audit log", e);
		}
	
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		Long userId = apiRequest.userId;
		Criteria forCri = null;
		Criteria defaultCri = null;
		// These building blocks all test VIEWTYPE or VIEWNAME on DashboardViewDefinition; which
		// ones get used depends on the context parameter.
		Criteria noDashCri =  new Criteria(new Column("DashboardViewDefinition", "VIEWTYPE"), "DASHBOARD", QueryConstants.NOT_EQUAL);
		Criteria noWebTabCri =  new Criteria(new Column("DashboardViewDefinition", "VIEWTYPE"), "WEBTAB", QueryConstants.NOT_EQUAL);
		Criteria dashboardCri =  new Criteria(new Column("DashboardViewDefinition", "VIEWTYPE"), "DASHBOARD", QueryConstants.EQUAL);
        Criteria defaultHomeCri = new Criteria(new Column("DashboardViewDefinition", "VIEWNAME"), "DefaultMyView", QueryConstants.EQUAL);
        Criteria schedularCri = new Criteria(new Column("DashboardViewDefinition", "VIEWNAME"), "DefaultSchedular", QueryConstants.EQUAL);
        Criteria backupAppCri = new Criteria(new Column("DashboardViewDefinition", "VIEWNAME"), "DefaultBackupApprover", QueryConstants.EQUAL);
        Criteria resourceMgntCri = new Criteria(new Column("DashboardViewDefinition", "VIEWNAME"), "DefaultResourceManagement", QueryConstants.EQUAL);
        // When this is false, DASHBOARD-type views are filtered out below, both with no context
        // and with a non-home, non-webtab context.
        boolean isDashboardEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Dashboard") && ManagerialDashBoardUtil.getInstance().doShowDashboardHeaderTab();
        
        // The context parameter picks which family of views is listed. With no context, forCri
        // stays null unless dashboards are disabled, in which case only DASHBOARD views are
        // excluded.
        if(apiRequest.inputData.getContextParam()!=null) {
			String forparam = apiRequest.inputData.getContextParam();
			if("home".equals(forparam)) {
				// For "home": neither DASHBOARD nor WEBTAB types. defaultCri then collects the
				// built-in home views this user may have, starting with DefaultMyView.
				forCri = noDashCri.and(noWebTabCri);
				defaultCri = defaultHomeCri;
				if(SDUtil.getInstance().isSchedulerEnabled()) {
					defaultCri = defaultCri.or(schedularCri);
				}
				
				String isBackupApproverTabEnabled = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ISENABLED","Backup_Approval_Config");
				boolean isAdminOrCoOrdinator=ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") ||ServiceDeskUtil.getInstance().isUserContainsRole("SDCo-ordinator");
                // The backup-approver view is added outside MSP/SCP setups, or when the feature
                // flag is on. Even then it is added only for admins, site admins and
                // co-ordinators, or when the backup approval config value is "true".
                if((!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_BACKUP_APPROVER_ENABLED) && (isAdminOrCoOrdinator || "true".equals(isBackupApproverTabEnabled))) {
                	defaultCri = defaultCri.or(backupAppCri);
                }
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewResourceManagement")) {
					defaultCri = defaultCri.or(resourceMgntCri);
				}
			}else if("webtab".equals(forparam)) {
				forCri =  new Criteria(new Column("DashboardViewDefinition", "VIEWTYPE"), "WEBTAB", QueryConstants.EQUAL);
			}else{
				// Any other context value lists DASHBOARD views. With dashboards disabled, this
				// ANDs VIEWTYPE = DASHBOARD with VIEWTYPE != DASHBOARD, so nothing matches.
				forCri =  dashboardCri;
				forCri = isDashboardEnabled ? forCri : forCri.and(noDashCri);
			}
		}else if(!isDashboardEnabled){
			forCri = noDashCri;
		}
		String[] joinIdCol = {"DVDID"};
        // The left join keeps views that have no share mappings. setDistinct stops a view shared
        // through several mappings from appearing once per mapping row.
        query.addJoin(new Join("DashboardViewDefinition","DashboardViewToUserMapping", joinIdCol, joinIdCol, Join.LEFT_JOIN));
        query.setDistinct(true);
        
        //All Public, Owned, and Shared to Current User
        Criteria createdCri = new Criteria(new Column("DashboardViewDefinition", "CREATEDBY"), userId, QueryConstants.EQUAL);
        Criteria publicCri = new Criteria(new Column("ManagerialDashboardDetails", "VIEWOPTION"), 3L, QueryConstants.EQUAL);
        // defaultCri is only set in the home context, where the built-in home views join the
        // caller's own views and public ones.
        Criteria createdPublicCri = createdCri.or(publicCri).or(defaultCri);
        Criteria sharedToUserCri = new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_TABLE"), "SDUSER", QueryConstants.EQUAL);
        sharedToUserCri = sharedToUserCri.and(new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_ID"), userId, QueryConstants.EQUAL));
        
        // Each share mapping pairs a REFERENCE_TABLE (SDUSER, ORGROLE, USERROLE, SUPPORTGROUP or
        // USERGROUP) with an id. One criteria per kind matches mappings whose id is among the
        // caller's own.
        ArrayList<Long> orgIds = ManagerialDashBoardUtil.getInstance().getOrgRolesForUser(userId);
        Criteria OrgRoleCri = new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_TABLE"), "ORGROLE", QueryConstants.EQUAL);
        OrgRoleCri = OrgRoleCri.and(new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_ID"), orgIds.toArray(), QueryConstants.IN));
	
		Map userRoles = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId);
        Criteria userRoleCri = new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_TABLE"), "USERROLE", QueryConstants.EQUAL);
        userRoleCri = userRoleCri.and(new Criteria((new Column("DashboardViewToUserMapping", "REFERENCE_ID")), userRoles.keySet().toArray(), QueryConstants.IN));
        
		ArrayList supportGroups = TechQueueMappingUtil.getInstance().getGroupsForTechnician(userId);
        Criteria supportGroupCri = new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_TABLE"), "SUPPORTGROUP", QueryConstants.EQUAL);
        supportGroupCri = supportGroupCri.and(new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_ID"), supportGroups.toArray(), QueryConstants.IN));
        
		ArrayList userGroups = UserGroupUtil.getInstance().getUserGroupsForUser(userId);
        Criteria userGroupCri = new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_TABLE"), "USERGROUP", QueryConstants.EQUAL);
        userGroupCri = userGroupCri.and(new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_ID"), userGroups.toArray(), QueryConstants.IN));
        
        // A view passes if any ownership or sharing condition matches, and it must then also
        // satisfy forCri for the requested family.
        Criteria finalCri = createdPublicCri.or(sharedToUserCri).or(OrgRoleCri).or(userRoleCri).or(supportGroupCri).or(userGroupCri);		
        finalCri = finalCri.and(forCri);
        Criteria queryCriteria = query.getCriteria();
		// Criteria already on the query are kept and narrowed rather than replaced.
		queryCriteria = queryCriteria != null ? queryCriteria.and(finalCri) : finalCri;
		// Without ViewAnnouncements, the view named "announcement" is excluded whatever the
		// context is.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAnnouncements")){
			queryCriteria = queryCriteria.and(new Criteria(new Column("DashboardViewDefinition", "VIEWNAME"), "announcement", QueryConstants.NOT_EQUAL));
		}
		query.setCriteria(queryCriteria);
		
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean isAuthorized = true; //Scoping rule will handle rest
		// GET and ADD load no stored view here, so bean stays null for them. UPDATE and DELETE
		// with an id take it from the cache.
		boolean noBean = apiRequest.operation.equals(EntityOperation.GET) || apiRequest.operation.equals(EntityOperation.ADD);
		EntityBeanObject bean = !noBean && apiRequest.entityId != null ? super.get(apiRequest.entityId) : null;
		if(apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)){
			boolean isEnterprise = ServiceDeskUtil.getInstance().getLicenseType().contains("Enterprise");
			// On a non-Enterprise license, ADD always returns false. UPDATE passes this check only
			// for a stored view whose view_type is DEFAULT_HOME.
			boolean isDefaultHomeUpdate = apiRequest.operation.equals(EntityOperation.UPDATE) && "DEFAULT_HOME".equals(bean.get("view_type"));
			if(!isEnterprise && !isDefaultHomeUpdate){
				return false;
			}
		}
		String userType = ServiceDeskUtil.getInstance().getUserType();
		//Only technicians pass here; updating additionally needs the admin role.
		if("Technician".equals(userType) && (!apiRequest.operation.equals(EntityOperation.UPDATE) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))){ 
			// A technician acting on a DEFAULT_HOME view other than DefaultMyView is refused
			// unless its share_info view_option equals the string "6".
			if(bean!= null && "DEFAULT_HOME".equals(bean.get("view_type")) && !"DefaultMyView".equals(bean.get("name"))){
				if(!bean.getJSONObject("share_info").get("view_option").equals(String.valueOf(6L))){
					isAuthorized = false;
				}
			}
		} else {
			isAuthorized = false;
		}
		//Default home views can't be deleted, and only DefaultMyView among them can be updated.
		if(bean!=null && "DEFAULT_HOME".equals(bean.get("view_type"))){
			if(apiRequest.operation.equals(EntityOperation.DELETE)){
				//Default Dashboards can't be deleted
				isAuthorized = false;
			}
			else if(apiRequest.operation.equals(EntityOperation.UPDATE) && !"DefaultMyView".equals(bean.get("name"))) {
				isAuthorized = false;
			}
		}
		// Only UPDATE and DELETE load a bean before this point, so this check never refuses a GET.
		if(bean!=null && "DASHBOARD".equals(bean.get("view_type"))){
			isAuthorized = false;
		}
		
		// For single-view GET, UPDATE and DELETE, the sharing level can override everything
		// decided above. With view_option 1 the result is whether the caller created the view;
		// with option 4 the creator is always allowed.
		if((apiRequest.entityId != null) && (apiRequest.operation.equals(EntityOperation.GET) || apiRequest.operation.equals(EntityOperation.UPDATE) || apiRequest.operation.equals(EntityOperation.DELETE))){
			bean = bean == null ? super.get(apiRequest.entityId) : bean;
			long viewOption = bean.getJSONObject("share_info").getLong("view_option");
			boolean createdBySameUser = bean.getJSONObject("created_by").getLong("id") == apiRequest.userId;
			if(viewOption == 1L) { //Private dashboard
				return createdBySameUser; 
			}
			if(viewOption == 4L && createdBySameUser) {
				return true;
			}
			// A GET is allowed for DefaultMyView, for views with view_option 3, or for views
			// shared to the caller; UPDATE and DELETE keep the earlier result. For example, a GET
			// on someone else's view with option 2 passes only through isUserPermittedToView.
			if(apiRequest.operation.equals(EntityOperation.GET)){
				isAuthorized = bean.get("name").equals("DefaultMyView") || bean.getJSONObject("share_info").getLong("view_option") == 3L 
						|| isUserPermittedToView(apiRequest.entityId, apiRequest.userId);
			}
		}
		return isAuthorized;
	}
	
	/**
	 * Loads every share mapping of the view and leaves it to HdManagerialDashBoardViewUtil to
	 * decide whether any of them covers the user.
	 */
	private boolean isUserPermittedToView(Long entityId, Long userId) throws Exception{
		Iterator itr = DataAccessUtil.getInstance().get("DashboardViewToUserMapping", new Criteria(Column.getColumn("DashboardViewToUserMapping", "DVDID"), entityId, QueryConstants.EQUAL)).getRows("DashboardViewToUserMapping");
		return HdManagerialDashBoardViewUtil.getInstance().isDashboardViewShared(itr, userId);
	}
}
