/*
 * Handles the home page request and ends in one of three ways: a redirect written to the response,
 * an alternate forward, or the "success" forward with display attributes set on the request. The
 * checks run in a fixed order: the legacy path redirect, the sales-rep user type, the tab title
 * from the modules list, the announcement view, the backup-approver gate, and then the branches on
 * the action parameter. The telephony branch writes the response itself and returns null. It
 * switches the thread's helpdesk id for the call and restores it in a finally block. The chat,
 * channel and profile branches only set request attributes that the success view reads.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.servicedesk.home.util.AnnounceUtilSelectQuery;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.telephony.util.ZohoTelephonyUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePageAction {
	/**
	 * A null return means sendRedirect has already committed the response, so the caller must not
	 * forward after it.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		
		// The request is cast to SecurityRequestWrapper on every call. The query string is carried
		// over, so /HomePage.do?view_type=x becomes /ui/home?view_type=x.
		if (((SecurityRequestWrapper)request).getValidatedRequestPath().equals("/HomePage.do")) {
			String queryString = request.getQueryString();
            response.sendRedirect("/ui/home" + ((queryString != null) ? ("?" + queryString) : ""));
            return null;
		}
		
		// Sales-rep users never reach the home page and are sent to the request list view instead.
		if(ServiceDeskUtil.getInstance().isSalesRepSDUserType()){
			return new ActionForward("/WOListView.do", true);
		}
		ResourceBundle resourceBundle = ResourcesUtil.getInstance().getResourceBundle(request);
		// This is the default title, which the loop below replaces when view_type matches a module
		// id.
		request.setAttribute("tabName",	resourceBundle.getString("sdp.header.home"));
		String viewType = request.getParameter("view_type");
		JSONArray modules = ServiceDeskUtil.getInstance().getModulesJson(request, false);
		// Only ids starting with "home-view-" are looked up. The loop does not break, so if two
		// modules share the id, the last one's name wins.
		if (viewType != null && viewType.startsWith("home-view-")) {
 			int len = modules.length();
 			for (int i = 0; i < len; i++) {
 				JSONObject module = modules.getJSONObject(i);
 				if (module.getString("id").equals(viewType)) {
 					String webTabName = module.getString("name");
 					request.setAttribute("tabName", webTabName);
 				}
 			}
		 }
		// Any failure in announcement setup is printed and ignored so that the page still renders.
		// Technicians get no announcement view.
		try{
			if(!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())){
				AnnounceUtilSelectQuery.getInstance().setCVToRequest("announcehome", "2", request);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		 // The backupapprover view is refused in MSP/SCP mode unless the feature flag is on.
		 if(ServiceDeskUtil.isMSPOrSCP() && request.getParameter("view_type")!= null && "backupapprover".equals(request.getParameter("view_type")) && !FeatureConfigurator.IS_BACKUP_APPROVER_ENABLED)
		 {
		 	return mapping.findForward("AuthError");
		 }
		 
		 //Zoho Telephony Integration
		 if("ZTAuth".equals(request.getParameter("action"))) {
		 	 // DC, SLToken and zgid must all be present, and a host header starting with localhost
		 	 // is refused. The log records only whether SLToken is present, never its value.
		 	 if(!(request.getParameter("DC") != null && request.getParameter("SLToken") != null && request.getParameter("zgid") != null)||request.getHeader("host").startsWith("localhost")) {
		 		ServiceDeskUtil.getInstance().populateSystemLog("Integrations", "ZohoTelephonyIntegration" , " params missing while integrating .. SLToken :"+(request.getParameter("SLToken") != null ? "present" : "null")+":::zgid"+request.getParameter("zgid"), ""  , 1 , 1);
		 		response.sendRedirect("/html/authFailure.html");
		 		return null;
		 	}
		 	else if(SDDataManager.getInstance().isDemoBuild()){
		 		ServiceDeskUtil.getInstance().populateSystemLog("Integrations", "ZohoTelephonyIntegration" , " Feature disabled in Online demo", ""  , 1 , 1);
		 		response.sendRedirect("/html/authFailure.html");
		 		return null;
		 		
		 	}
		 	else {
		 		String DC = request.getParameter("DC");
		 		String SLToken = request.getParameter("SLToken");
		 		String zgid = request.getParameter("zgid");
		 		// The current helpdesk id is kept so the finally block can restore it after the
		 		// call runs under the default helpdesk.
		 		Long current_portal = MDHThreadLocal.getHelpdesk();
		 		try {
		 			if (MDHSettings.getInstance().isMDHSetup()) {
		 				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
		 			}
			 		// Any exception here, including unboxing a null result, is caught below and
			 		// ends in the same failure redirect.
			 		Boolean is_integrated = ZohoTelephonyUtil.getInstance().IntegratePhoneBridge(DC, SLToken, zgid, request.getHeader("host"));
			 		 if(is_integrated) {
			 			 if (MDHSettings.getInstance().isMDHSetup()) {
			 				response.sendRedirect("/ESM.do?type=ESMTelephony");
			 			 }
			 			 else {
			 				 response.sendRedirect("/app#/admin/telephony");
			 			 }
				 	}
			 		 else {
			 			 response.sendRedirect("/html/authFailure.html");
			 		 }
		 		}catch(Exception ex) {
		 			ex.printStackTrace();
		 			response.sendRedirect("/html/authFailure.html");
		 		}
		 		finally {
		 			// The restore checks the same isMDHSetup condition as the switch, so the
		 			// thread's id is left alone when no switch was made.
		 			if (MDHSettings.getInstance().isMDHSetup()) {
		 				MDHThreadLocal.setHelpdeskId(current_portal);
		 			}
		 		}
		 		return null;
		 		
		 	}
		 }
		 
		 //Live Chat Integration
		String action = request.getParameter("action");
		 if ("start_chat".equals(action)) {
			 String userType = ServiceDeskUtil.getInstance().getUserType();
			 String chat_error = null;
			 // Only requesters can start a chat. Every other user type gets the autherror message.
			 if ("Requester".equals(userType)) {
			 	String content = request.getParameter("content");
			 	if(content!=null)
					content=content.trim();
				Long workorderId = null;
				if (request.getParameter("request_id") != null) {
						// A non-numeric request_id throws NumberFormatException, which is not
						// caught in this method.
						workorderId = Long.parseLong(request.getParameter("request_id"));
				}
			 	if(workorderId!= null){
			 		String title = (String) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderId, QueryConstants.EQUAL), "TITLE");
			 		// A given request id replaces the typed content. For example, request 42
			 		// titled "Printer down" becomes "#42 - Printer down".
			 		content = "#" + workorderId + " - ";
			 		if(title != null) {
			 			content +=  title;
			 		}
			 	}
			 	// Content is null only when both content and request_id are missing. An empty
			 	// string left after trimming still goes on to the API.
			 	if(content != null) {
			 		Long group_Id = null;
			 		if (request.getParameter("group_id") != null) {
			 			group_Id = Long.parseLong(request.getParameter("group_id"));
			 		}
			 		
			 		request.getSession().getId();

			 		JSONObject inputObj = new JSONObject();

			 		if (group_Id != null) {
			 			JSONObject groupjson = new JSONObject();
			 			groupjson.put("id", group_Id);
			 			inputObj.put("group", groupjson);
			 		}
			 		if (workorderId != null) {
			 			JSONObject woIDJson =new JSONObject();
			 			woIDJson.put("id", workorderId);
			 			JSONObject requestMapJson = new JSONObject();
			 			requestMapJson.put("request", woIDJson);
			 			inputObj.put("request_chat_association", requestMapJson);
			 		}

			 		inputObj.put("message", content);

			 		// The input built above has this shape:
			 		// {"group":{"id":5},"request_chat_association":{"request":{"id":42}},"message":"#42
			 		// - Printer down"}.
			 		APIResult apiResult = SDPAPIUtil.invokeAddAPI("chat", "chats", inputObj, null, false, false, false, false, null, false, false).result;
			 		if (apiResult.er.getFinalStatus().equals(MessageType.FAILED)) { // take the first error message of the failed add
			 			// Only the first message of the first error is shown to the user.
			 			chat_error = apiResult.er.getMessages().get(0).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
			 		}
			 	}
			 	else {
			 		request.setAttribute("chat_error", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.validation.mandatory.notfound"),"content"));
			 	}
			 }
			 else {
				// Only requesters may start a chat
				 chat_error = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.operation.autherror");
			 }
			 if(chat_error != null) {
				 request.setAttribute("chat_error", chat_error);
			 }
		 }
		 if ("view_channel".equals(action)) {
			 // Both values are passed to the view as raw strings and may be null.
			 String channelId = request.getParameter("channelId");
			 String portalId = request.getParameter("portalId");
			 
			 request.setAttribute("channel_details", channelId);
			 request.setAttribute("channel_portal", portalId);
		 }
		if("impl_open_profile".equals(action)) {
			request.setAttribute("open_user_profile", true);
		}
		// Every path that did not redirect or forward earlier ends at the success view.
		return mapping.findForward("success");
	}
		
}
