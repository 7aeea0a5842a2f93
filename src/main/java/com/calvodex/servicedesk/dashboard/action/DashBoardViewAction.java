/*
 * Handles the HTTP actions behind dashboard views: adding, editing and sharing a view, saving its
 * widget layout, rendering its widgets, serving one report's chart data, listing and deleting
 * views, and saving a user's tab and global options. Each public method takes the mapping, form,
 * request and response and returns the ActionForward to follow. Most methods first require the
 * user type "Technician" (shareView checks roles instead; widgetInfo, chartData and allViews check
 * nothing). They then read request parameters, hand storage and lookup to ManagerialDashBoardUtil,
 * and record changes through DashBoardUtil.addUserAuditLog, sometimes also
 * ServiceDeskUtil.populateSystemLog. Results are either written straight into the response
 * followed by findForward(null), or set as request attributes for a named forward such as
 * "display", "createPage" or "sharePage".
 */
package com.calvodex.servicedesk.dashboard.action;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.zoho.authentication.AuthenticationUtil;

import java.util.logging.Logger;

import javax.naming.NoPermissionException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state, so one instance can serve every call; widgetInfo publishes
 * "/DashBoardView.do?action=saveCustomization" as the URL the rendered page posts its layout to.
 */
public class DashBoardViewAction {
	
	private static Logger logger = Logger.getLogger(DashBoardViewAction.class.getName());
	
	/**
	 * Adds a view when no viewId is sent and updates it when one is. The saved view's details come
	 * back as a text attachment. Missing input_data, a non-numeric viewId, or a save result of -1
	 * each end in sendError with status 204 and a message.
	 */
	public ActionForward saveView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	    
	    String dashboardViewIdStr = request.getParameter("viewId");
	    Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
	    
	    SDResourceBundle bnd=new SDResourceBundle(request);
	    
	    // Unlike the other methods, this one passes the explicitly fetched user id to getUserType.
	    if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType(userId))){
	        return mapping.findForward("AuthError");
	    }
	    
	    // The audit label starts as the "add" text and is only replaced on the edit path below.
	    String action = bnd.getString("common.add");
	    
	    String data = request.getParameter("input_data");
	    if(data!=null) {
	        JSONObject inputJson = new JSONObject(data);
	        // -1 is the sentinel tested below; any id of 0 or more returned by add or update
	        // counts as success.
	        long dashboardId = -1;
	        if(dashboardViewIdStr!=null) { //edit
	            try {
	                action = bnd.getString("common.update");
	                // An edit body without a "reports" key is logged as a share, e.g.
	                // {"name":"Ops"} gets the share label, while {"reports":[...]} keeps the
	                // update label.
	                if(!inputJson.has("reports")) { // sharing
	                    action = bnd.getString("sdp.request.share");
	                }
	                // Parsing viewId inside the try sends a value such as "abc" to the
	                // NumberFormatException branch instead of out of the method.
	                dashboardId = ManagerialDashBoardUtil.getInstance().updateDashboardView(request, Long.parseLong(dashboardViewIdStr), inputJson);
	            } catch(NoPermissionException permExp) {
	                    return mapping.findForward("AuthError");
	            } catch(NumberFormatException nfExp) {
	                    response.sendError(HttpServletResponse.SC_NO_CONTENT,"Value of input param : viewId - should be a number");
	                    return mapping.findForward(null);
	            }
	        } else {
	            dashboardId = ManagerialDashBoardUtil.getInstance().addDashboardView(request, inputJson);
	        }
	    
	        if(dashboardId>-1) {
	            
	                // Details are read back after the save, so both the audited name and the
	                // returned body reflect what was stored.
	                JSONObject viewDetailsJson =  ManagerialDashBoardUtil.getInstance().getDashboardViewDetails(dashboardId);
	                String dashboardName = viewDetailsJson.optString("name");
	                
	                DashBoardUtil.getInstance().addUserAuditLog("dashboard", null, action, dashboardName, dashboardId); //No I18N
	            
	                if(viewDetailsJson!=null) {
	                    response.setContentType("text/plain"); //No I18N
	                    response.setHeader("Content-Disposition", "attachment; filename=viewdetails.txt"); //No I18N
	                    response.setCharacterEncoding("UTF-8");
	                    response.getWriter().write(viewDetailsJson.toString());
	                }
                
	        } else {
	            response.sendError(HttpServletResponse.SC_NO_CONTENT,"Request do not have valid input params");
	        }
	    } else {
	        response.sendError(HttpServletResponse.SC_NO_CONTENT,"No input_data");
	    }
	    return mapping.findForward(null);
	    
	} 
	
	/**
	 * Saves a new widget layout, passed as new_config, for the view named by the "view" parameter.
	 * The string returned by ManagerialDashBoardUtil.saveCustomization is written back as a JSON
	 * attachment. If either parameter is missing, nothing is written and the method just returns
	 * the null forward.
	 */
	public ActionForward saveCustomization(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	    
	    SDResourceBundle bnd=new SDResourceBundle(request);
	    if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())){
            return mapping.findForward("AuthError");
        }

		String dashboardViewIdStr = request.getParameter("view");
		String newConfig = request.getParameter("new_config");
		
		if(newConfig!=null && dashboardViewIdStr!=null) {
		    
		    try {
		        
		        // The name is fetched before saving so it can be used in the audit and system log
		        // lines; this lookup can also fail first for an unknown id.
		        String dashboardName=ManagerialDashBoardUtil.getInstance().getDashboardViewName(Long.parseLong(dashboardViewIdStr));
		        
		        String dummyVsActualId = ManagerialDashBoardUtil.getInstance().saveCustomization(request, Long.parseLong(dashboardViewIdStr), newConfig);
		        DashBoardUtil.getInstance().addUserAuditLog("dashboard", null, bnd.getString("common.customize"), dashboardName, Long.parseLong(dashboardViewIdStr));
		        ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard Customization saved for "+dashboardName, "", 2, 2);
		        
		        response.setContentType("application/json");
			    response.setHeader("Content-Disposition", "attachment; filename=response.json"); //No I18N
			    response.setCharacterEncoding("UTF-8");
			    response.getWriter().write(dummyVsActualId);   
		        
		    }catch(NoPermissionException noPerm) {
		        return mapping.findForward("AuthError");
		    }catch(Exception e) {
		    	e.printStackTrace();
		        response.sendError(HttpServletResponse.SC_BAD_REQUEST,"Improper dashboard viewId");
		    }
		}
		return mapping.findForward(null);
	}
	
	/**
	 * Renders one view's widgets. The id comes from the viewId parameter, or else from a
	 * "viewType" request attribute, in which case the "viewDashBoard" forward is used instead of
	 * "display". With no id at all, it forwards to "AuthError".
	 */
	public ActionForward widgetInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String dashboardViewIdStr = request.getParameter("viewId");
		String mappingFwd = "display";
		
		if(dashboardViewIdStr==null  && request.getAttribute("viewType") != null){
			String viewType = (String)request.getAttribute("viewType");
			// The prefix is removed by length, not checked: "DashboardView_42 " trims to
			// "DashboardView_42", and substring(14) yields "42".
			dashboardViewIdStr = viewType.trim().substring("DashboardView_".length());
			mappingFwd = "viewDashBoard";
		}
		
		SDResourceBundle bnd = new SDResourceBundle(request);
		
		Long viewId = null;
			
		if(dashboardViewIdStr!=null) {
		    
		    // A non-numeric id throws NumberFormatException here, outside any try, so it leaves
		    // the method.
		    viewId = Long.valueOf(dashboardViewIdStr);
		    
		}
		
		if(viewId!=null){
		    
		    Long accountId = AuthenticationUtil.getAccountID();
		    
		    //This is for preferred site (checked / unchecked) - FOR DASHBOARD SITE
		    String sitePref = ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-SITE");
	    	
	        String siteId;
		    
	        // A stored site preference wins unless it is null or the literal text "null".
	        // Otherwise SDAdmin role holders and users found in the all-access technician map get
	        // "0", and everyone else gets "-2".
	        if(sitePref!=null && !sitePref.equals("null")){ //No I18N
	        	
	        	siteId = sitePref;
	        }
	        else if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())){
            	siteId = "0";
            }
            else{
	                 siteId = "-2";
	        }
	        
	        JSONObject completeWidgetJson = null;
	        
		    try {
		        
		        completeWidgetJson = ManagerialDashBoardUtil.getInstance().getDashboardWidgetJsonForView(request, viewId, siteId, bnd);
		        
			    // Each normal open makes this view the user's stored default; requests flagged
			    // externalframe=true leave that preference unchanged.
			    if(!"true".equals(request.getParameter("externalframe"))) {
				    HdServiceDeskUtil.getInstance().setUserPreference(AuthenticationUtil.getAccountID(), "DASHBOARD-DEFAULT-VIEW", "DashboardView_"+viewId);
			    }
		        
		    }catch(NoPermissionException permExp) {
		        return mapping.findForward("AuthError");
		    }
			
			// These attributes are what the forwarded page reads: the customization post URL, the
			// widget JSON and the two module flags.
			request.setAttribute("PublishBaseUrl", "/DashBoardView.do?action=saveCustomization");
            request.setAttribute("widgetdetails",completeWidgetJson);
            // optBoolean gives false when the key is absent, so a widget JSON without these flags
            // shows neither module.
            boolean hasRequestModuleReports = completeWidgetJson.optBoolean("hasRequestModuleReports");
            boolean hasChangeModuleReports = completeWidgetJson.optBoolean("hasChangeModuleReports");
            request.setAttribute("hasRequestModuleReports", hasRequestModuleReports);
            request.setAttribute("hasChangeModuleReports", hasChangeModuleReports);
			response.setContentType("text/html");//No I18N
			response.setCharacterEncoding("UTF-8");
			
			// The saved layout is loaded separately from the widget data and exposed as
			// "widgetconfig".
			String widgetDimensionJSONString = ManagerialDashBoardUtil.getInstance().getDashboardCustomizationJSON(viewId);
			request.setAttribute("widgetconfig", widgetDimensionJSONString);
			
			DashBoardUtil.getInstance().addUserAuditLog("dashboard", null, bnd.getString("sdp.common.view"), ManagerialDashBoardUtil.getInstance().getDashboardViewName(viewId), viewId);
			
			return mapping.findForward(mappingFwd);
		}
			
		return mapping.findForward("AuthError");
	}
	
	/**
	 * Returns chart data for one report inside a view as a JSON attachment. Both viewId and
	 * reportMappingId are required, otherwise 400. When the util returns null, the request is
	 * forwarded to a page rather than answered with JSON.
	 */
	public ActionForward chartData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        response.setCharacterEncoding("UTF-8"); //No I18N
        
        String dashboardViewIdStr = request.getParameter("viewId");
        String reportMappingId = request.getParameter("reportMappingId");
        SDResourceBundle bnd = new SDResourceBundle(request);
        
        Long viewId = null;
        if(dashboardViewIdStr!=null) {
            viewId = Long.valueOf(dashboardViewIdStr);
        }
        if(viewId!=null && reportMappingId!=null) {
            
            try{
			    // The attribute is set before the util call, so the util can see it on the same
			    // request.
			    request.setAttribute("noLinking", "true");
                JSONObject chartDataJson =  ManagerialDashBoardUtil.getInstance().getChartDataForDashboardViewReport(request, viewId, reportMappingId);
			    if(chartDataJson==null){
			    		// The util signals a page forward by setting isJSPForward to "true" along
			    		// with a forwardPath. The current "id" parameter is URL-encoded and
			    		// appended to that path.
			    		if(("true").equals(request.getAttribute("isJSPForward")) && request.getAttribute("forwardPath")!=null)
					    {
	    					String fwdPath = (String)request.getAttribute("forwardPath");
					    	String idParam = request.getParameter("id");
					    	if(fwdPath!=null){
						    	// A path that already has a query joins with "&": "/p?a=1" with id
						    	// 5 becomes "/p?a=1&id=5", and "/p" becomes "/p?id=5".
						    	String conj = fwdPath.contains("?")?"&":"?"; //NO I18N
						    	fwdPath += conj+"id="+XSSEncoder.getInstance().encodeURL(idParam); 
					    	}
						    return new ActionForward(fwdPath,false);
					    }
				        // With a null result and no forward path set, the fallback is the
				        // "matrixWidget" mapping.
				        return mapping.findForward("matrixWidget");
			    }
            	response.setContentType("application/json"); //No I18N
            	response.setHeader("Content-Disposition", "attachment; filename=chartdata.json"); //No I18N
            	response.setCharacterEncoding("UTF-8");
            	response.getWriter().write(chartDataJson.toString()); 
            }catch(NoPermissionException npe) {
                return mapping.findForward("AuthError");
            }
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,"viewId and reportMappingId should not be empty");
        }
        return mapping.findForward(null);
    }
	
	/**
	 * Supplies the listing JSON for a new view and shows the same "createPage" that editView uses.
	 */
	public ActionForward createView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	    
	    if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())){
            return mapping.findForward("AuthError");
        }
	    
	    JSONObject listingJson = ManagerialDashBoardUtil.getInstance().getDataForCreateDashboardView();
	    request.setAttribute("listingData", listingJson.toString());
	    
	    return mapping.findForward("createPage");
	}
	
	/**
	 * Loads edit data for an existing view into "listingData" and reuses "createPage". A blank or
	 * whitespace viewId gives 412. Any failure other than a permission error, a non-numeric id
	 * included, also gives 412 with the same "missing" message.
	 */
	public ActionForward editView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	    
	    if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())){
            return mapping.findForward("AuthError");
        }
	    
	    String dashboardViewIdStr = request.getParameter("viewId");
	    SDResourceBundle bnd = new SDResourceBundle(request);
	    
	    if(dashboardViewIdStr!=null && !"".equals(dashboardViewIdStr.trim())) {
	        
	        try {
	        
	                Long viewId = Long.valueOf(dashboardViewIdStr);
	                JSONObject listingJson = ManagerialDashBoardUtil.getInstance().getDataForEditDashboardView(viewId);
	                request.setAttribute("listingData", listingJson.toString());
	    
	        } catch(NoPermissionException permExp) {
	            return mapping.findForward("AuthError");
	        } catch(Exception ex){
	        	ex.printStackTrace();
	            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,"viewId param is missing");
	            return mapping.findForward(null);
	        }
	    
	    } else {
	        response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,"viewId param is missing");
	        return mapping.findForward(null);
	    }

	    return mapping.findForward("createPage");
	}
	
	/**
	 * Writes the JSON of every view built by getAllDashboardViews as a text attachment; it
	 * performs no user-type check.
	 */
	public ActionForward allViews(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	    
	    SDResourceBundle bnd = new SDResourceBundle(request);
	    JSONObject result = ManagerialDashBoardUtil.getInstance().getAllDashboardViews(bnd);
	    
	    response.setContentType("text/plain"); //No I18N
	    response.setHeader("Content-Disposition", "attachment; filename=allviews.txt"); //No I18N
	    response.setCharacterEncoding("UTF-8");
	    
	    response.getWriter().write(result.toString());
	    
	    return mapping.findForward(null);
	}
	
	/**
	 * Deletes a view only for a Technician using POST; any other caller, and any exception during
	 * removal, gets "AuthError". A missing viewId returns the null forward with nothing written.
	 */
	public ActionForward deleteView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	    
	    SDResourceBundle bnd = new SDResourceBundle(request);
	    if("Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && ("POST").equals(request.getMethod())){
	        String dashboardViewIdStr = request.getParameter("viewId");
	        Long viewId = null;
	        if(dashboardViewIdStr!=null) {
	            // A non-numeric viewId throws here, before the try, so it propagates instead of
	            // turning into "AuthError".
	            viewId = Long.valueOf(dashboardViewIdStr);
	        }
	        if(viewId!=null) {
	            
	            try {
	                // The name is read before removal because the view can no longer be looked up
	                // for the audit and system log afterwards.
	                String viewName = ManagerialDashBoardUtil.getInstance().getDashboardViewName(viewId);
	                ManagerialDashBoardUtil.getInstance().removeDashboardView(viewId);
	                DashBoardUtil.getInstance().addUserAuditLog("dashboard", null, bnd.getString("common.delete"), viewName, viewId);
	                ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard View "+viewName+" deleted", "", 2, 3);
	                response.getWriter().write("Successfully deleted"); 
	            } catch(NoPermissionException npex) {
	            	npex.printStackTrace();
	                return mapping.findForward("AuthError");
	            } catch(Exception ex) {
	            	ex.printStackTrace();
	                return mapping.findForward("AuthError");
	            }
	        }
	        return mapping.findForward(null);
	    }
	    return mapping.findForward("AuthError");
	}
	
	/**
	 * Saves the user's tab order ("ordered_views") and/or enabled set ("selected_views") from
	 * input_data. At least one key must hold a JSON array; optJSONArray returns null for a missing
	 * key or a non-array value. Parse or save failures reply 412 with the exception message.
	 */
	public ActionForward saveDashboardTabOptions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	    
	    if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())){
            return mapping.findForward("AuthError");
        }
	    
	    String userDashboardViewConfig = request.getParameter("input_data");
	    if(userDashboardViewConfig!=null && !userDashboardViewConfig.isEmpty()) {
	        SDResourceBundle bnd = new SDResourceBundle(request);
	        try {
	            JSONObject json = new JSONObject(userDashboardViewConfig);
	            JSONArray orderedViews = json.optJSONArray("ordered_views");
	            JSONArray selectedViews = json.optJSONArray("selected_views");
	            boolean hasAKey = false;
	            String operationName = "";
	            if(orderedViews!=null) {
	                hasAKey = true;
	                ManagerialDashBoardUtil.getInstance().saveUserDashboardOrderedViews(orderedViews);
	                operationName = bnd.getString("ae.cmdb.businessview.reorder");
	            }
	            if(selectedViews!=null) {
	                hasAKey = true;
	                ManagerialDashBoardUtil.getInstance().saveUserDashboardSelectedViews(selectedViews);
	                // With both keys present, both lists are saved but the audit names only the
	                // enable/disable operation, since it is assigned last.
	                operationName = bnd.getString("sdp.dashboard.enablediable");
	            }
	            if(!hasAKey) {
	                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "input_data param should have either of ordered_views or selected_views key "); //No I18N
	                return mapping.findForward(null);
	            }
	            DashBoardUtil.getInstance().addUserAuditLog("Dashboard Settings", null, bnd.getString("common.update"), operationName, null);
	            ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard View Tab options (selected views / reordered views) configured by user", "", 2, 2);
	        } catch(Exception ee) {
	        	ee.printStackTrace();
	            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, ee.getMessage());
	        }
	        return mapping.findForward(null);
	    }
	    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "input_data param should not be empty");
	    return mapping.findForward(null);
	}
	
	/**
	 * Opens the share page for a view; only SDAdmin or SDSiteAdmin role holders get past the first
	 * check.
	 */
	public ActionForward shareView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	       
	    if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")){
            return mapping.findForward("AuthError");
        }
	       
	    String dashboardViewIdStr = request.getParameter("viewId");
	    SDResourceBundle bnd = new SDResourceBundle(request);
	       
	    if(dashboardViewIdStr!=null && !"".equals(dashboardViewIdStr.trim())) {
	            
	        try {
                // The literal "undefined" skips the lookup, so "sharePage" is shown without
                // listingData instead of failing with 412.
                if(!dashboardViewIdStr.equals("undefined"))
                {
	                Long viewId = Long.valueOf(dashboardViewIdStr);
	            	JSONObject listingJson = ManagerialDashBoardUtil.getInstance().getDashboardViewDetails(viewId);
	            	request.setAttribute("listingData", listingJson.toString());
                }
	           } catch(Exception ex){
	        	   ex.printStackTrace();
	               response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,"viewId param is missing");
	               return mapping.findForward(null);
	           } 
	       } else {
	           response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,"viewId param is missing");
	           return mapping.findForward(null);
	       }
	       response.setCharacterEncoding("UTF-8");
	       return mapping.findForward("sharePage");
	    
	}
	
	/**
	 * Saves dashboard-wide options from input_data: "wide_layout" as a boolean and "bgcolor" as an
	 * int. Missing or blank input gives 412. JSON that has neither key also gives 412.
	 */
	public ActionForward saveDashboardGlobalOptions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	    
	    if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())){
            return mapping.findForward("AuthError");
        }
	    
	    String globalConfigInput = request.getParameter("input_data");
	    if(globalConfigInput!=null && !globalConfigInput.trim().isEmpty()) {
	        try {
	            JSONObject globalConfigJson = new JSONObject(globalConfigInput);
	            Object isWide = globalConfigJson.opt("wide_layout");
	            Object bgcolor = globalConfigJson.opt("bgcolor");
	            boolean hasAKey = false;
	            SDResourceBundle bnd = new SDResourceBundle(request);
	            String operationName = "";
	            if(isWide!=null) {
	                hasAKey = true;
	                // Boolean.parseBoolean on the text accepts true or "TRUE"; anything else,
	                // including an explicit JSON null (JSONObject.NULL prints as "null"), stores
	                // false.
	                ManagerialDashBoardUtil.getInstance().setDashboardLayout(Boolean.parseBoolean(isWide.toString()));
	                operationName = bnd.getString("sdp.home.ssp.customization.common.layoutstyle");
	            }
	            if(bgcolor!=null) {
	                hasAKey = true;
	                // Integer.parseInt needs a whole number: 3 or "3" works, while 1.5 throws. By
	                // that point a wide_layout value has already been saved, and the catch answers
	                // 412 without writing an audit entry.
	                ManagerialDashBoardUtil.getInstance().setDashboardBGColor(Integer.parseInt(bgcolor.toString()));
	                // When both keys are sent, the audit names only the background-color
	                // operation, since it is assigned last.
	                operationName = bnd.getString("sdp.dashboard.common.backgroundcolor");
	            }
	            if(!hasAKey) {
	                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "input_data json should have either of wide_layout or bgcolor data");
	                return mapping.findForward(null);
	            }
	            DashBoardUtil.getInstance().addUserAuditLog("Dashboard Settings", null, bnd.getString("common.update"), operationName, null);
	            ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard Global options (wide_layout/bgcolor) configured by user", "", 2, 2);
	        } catch(Exception ee){
	        	ee.printStackTrace();
	            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,"input_data is wrong. It should be like {\"wide_layout\":true, \"bgcolor\":1}");//NO I18N
	        }
	    } else {
	        response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,"input_data param is missing");
	    }
	    return mapping.findForward(null);
	     
	}
}
