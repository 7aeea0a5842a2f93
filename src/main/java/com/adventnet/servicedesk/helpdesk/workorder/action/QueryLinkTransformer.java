/*
 * Builds the link and cell markup for columns of the work-order list view. renderCell lets the
 * parent transformer render first. It then picks a base link: the trash-view link, the
 * dependency-association preview, or the ACTIONLINK of the menu data that initLinkForActionName
 * loads into actionDataObj. Next it appends one name=value pair per ACParams row and adjusts the
 * cell by column: notification status, title, notes to technician, and titles in the PO associated
 * view. actionDataObj is read on every call, so it must be loaded before renderCell runs. Title
 * cells also add their work-order ID to a per-helpdesk list kept in the request and session.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public  class QueryLinkTransformer extends WorkOrderColumnTransformer
{
    /**
     * Menu item data shared by every cell this instance renders. It is set only by
     * initLinkForActionName and read without a null check in renderCell.
     */
    DataObject actionDataObj;
	private static Logger logger = Logger.getLogger(QueryLinkTransformer.class.getName());

    @Override
	public void renderCell(TransformerContext tableContext) throws Exception
    {	
    	HttpServletRequest request = tableContext.getViewContext().getRequest();
    	// Used only to choose between the two badge layouts in the notification column.
    	String forwardedFrom = (String) request.getAttribute("forwardedFrom");
    	
        // Runs first so that the rendered attributes it leaves, such as LINK_ATTR and
        // ACTUAL_VALUE, can be read and overridden below.
        super.renderCell(tableContext);
        
        String configuredLink = null;
        String currentView = null;
        
    	boolean fromRequestDepAsso = false;
    	
    	if(tableContext.getViewContext().getStateParameter("viewName")!=null) {
        	currentView = tableContext.getViewContext().getStateParameter("viewName").toString().trim();
        }
    	
    	// Dependency association is detected by searching the text form of the view context, not a
    	// state parameter.
    	if(tableContext.getViewContext().toString().contains("AssociateDependency")) {
    		fromRequestDepAsso = true;
    	}
    	
        // Trash takes precedence over dependency association; only when neither applies is the
        // configured menu link used.
        if(currentView != null && currentView.equals("TRASH")) {
        	configuredLink = "/WorkOrder.do?woMode=trashWO";
        	logger.log(Level.ALL, "CHANGED TO PRINTVIEW LINK FOR TRASH");
        }else if(fromRequestDepAsso) {
        	configuredLink = "/workorder/WOPrintPreview.jsp?isPreview=true&trimmed_details=request_details,requester_details,share_request,history,conversations,resolution,worklog,notes";
        }  else {
        	logger.log(Level.ALL, "Informing the link is ordinary request link");
        	configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
        }
        // Normalises the link so that pairs can be appended. "/a.do" becomes "/a.do?", "/a.do?" is
        // left as is, and "/WorkOrder.do?woMode=trashWO" gains a trailing '&'.
        StringBuilder linkBuf = new StringBuilder(configuredLink);
        if(configuredLink.indexOf('?') == -1){
        	linkBuf.append('?');
        }
        int lastChar = linkBuf.charAt(linkBuf.length()-1);
        if(lastChar!= '?' && lastChar!= '&'){
        	linkBuf.append('&');
        }          
        String propName = tableContext.getPropertyName();
        if(propName ==null){
        	propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        }
        logger.log(Level.FINE, "propName is "+propName);
		// Each ACParams row adds NAME=value, where the value is the row property named by VALUE,
		// appended as returned. Every pair ends with '&', so the link still ends with '?' or '&'.
		Iterator ite = actionDataObj.getRows("ACParams");
		while(ite.hasNext()){
			Row webMenuParamDetails = (Row)ite.next();
			linkBuf.append(webMenuParamDetails.get("NAME"));
			linkBuf.append('=').append(tableContext.getAssociatedPropertyValue((String)webMenuParamDetails.get("VALUE"))).append('&');
		}
		if("NOTIFICATIONSTATUS".equals(propName)){
			// The fragment goes after the parameters, so the page opens at the conversation
			// section.
			linkBuf.append("#Conversation");
			String woid = String.valueOf(tableContext.getAssociatedPropertyValue("WOID"));
			String notificationStatus = (String) tableContext.getAssociatedPropertyValue("NOTIFICATIONSTATUS");
            // Only REQ_REPLY replaces VALUE with conversation markup; other statuses keep what the
            // parent rendered.
            if (notificationStatus != null && notificationStatus.equals("REQ_REPLY")) {
            Integer unRepliedCount = (Integer) tableContext.getAssociatedPropertyValue("UNREPLIEDCOUNT");
            int yetToReply=0;
            String replyCountStr = "";
            // A null count leaves the title argument empty and yetToReply at 0, so no count badge
            // is drawn.
            if(unRepliedCount!=null) {
            	replyCountStr = unRepliedCount.toString();
            	yetToReply = unRepliedCount;
            }
            	SDResourceBundle bnd = new SDResourceBundle(request); 
            	String convTitle = bnd.getString("sdp.requests.listview.notifications.reqreply.title", new Object[] { replyCountStr });
                StringBuffer valueBuf = new StringBuffer("<a id=\"view_conversation_"+woid+"\" title=\"");
                // Archived and trash views use a title without the reply count.
                if("true".equals(tableContext.getViewContext().getStateParameter("ISARCHIVE")) || currentView != null && currentView.equals("TRASH")) {
                	convTitle = bnd.getString("sdp.requests.listview.notifications.viewconv.title");
                }
             	
                valueBuf.append(convTitle);
                valueBuf.append("\" rel=\"uitip\" mode_html=\"true\" class=\"replyconv-link\" href=\"");
                valueBuf.append(linkBuf);
                // A count appears only when more than one reply is pending. A count of 1 shows the
                // icon alone; a count of 3 shows "[3]" after the icon in advanced search, or a
                // positioned badge nested inside the icon otherwise.
                if("advancedsearch".equals(forwardedFrom)) {
                	 valueBuf.append("\"><span  rel=\"uitip\" mode_html=\"true\" class=\"list-sprite icon-sm incoming-conv-icon\" ></span>");
                     if(yetToReply>1) {
                     	valueBuf.append("<span class=\"convcount\">[");
                     	valueBuf.append(replyCountStr);
                     	valueBuf.append("]</span>");
                     }
                }else {
                	 valueBuf.append("\"><span  rel=\"uitip\" mode_html=\"true\" class=\"list-sprite icon-sm incoming-conv-icon\" >");
                	 if(yetToReply>1) {
                	 	valueBuf.append("<span class=\"convcount wizbg\" style=\"left:13px !important;top:2px\">");
                	 	valueBuf.append(replyCountStr);
                	 	valueBuf.append("</span>");
                	 }
                	 valueBuf.append("</span>");
                }
                 
                valueBuf.append("</a>");
                tableContext.getRenderedAttributes().put("VALUE", valueBuf.toString());
            }
		}
                
		else if ("Title".equals(propName)) {
			try{
				// The link always ends with '?' or '&' here. A link ending in '?' still gains '&',
				// so "/a.do?" becomes "/a.do?&fromListView=true".
				if(!linkBuf.substring(linkBuf.length()-1).equals("&")){
					linkBuf.append("&");
				}
				linkBuf.append("fromListView=true");
			}
			catch(Exception e){
				e.printStackTrace();
				linkBuf.append("&fromListView=true");
			}
			// Called once per Title cell, so the list grows in the order rows are rendered.
			setWOListToSession(tableContext);
		}
		// Matched case-insensitively, unlike the branch above. On multi-helpdesk setups, the
		// current helpdesk ID is appended as PORTALID.
		if ("Title".equalsIgnoreCase(propName) && MDHSettings.getInstance().isMDHSetup()) {
			linkBuf.append("&PORTALID=").append(MDHThreadLocal.getHelpdesk());
		}
        // Any NOLINK value suppresses the link. When the parent left ACTUAL_VALUE, the link goes
        // under ACTION_LINK and any LINK is dropped; otherwise it goes under LINK.
        if(tableContext.getRenderedAttributes().get("NOLINK")==null) {
        if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE"))
         {
      	   if(tableContext.getRenderedAttributes().containsKey("LINK"))
            {
      		   tableContext.getRenderedAttributes().remove("LINK");
            }
      	   tableContext.getRenderedAttributes().put("ACTION_LINK", linkBuf.toString());
         }
        else
         {
      	   tableContext.getRenderedAttributes().put("LINK", linkBuf.toString());
         }
        }
        if("SHOWNOTESTOTECH".equals(propName)) {
        	String woid = tableContext.getAssociatedPropertyValue("WOID").toString();
        	String nID = "note"+woid;
        	logger.log(Level.FINE, "notesID is "+nID);
        	// The parent's LINK_ATTR is captured before being overwritten, and the link branches
        	// below prefix it to the data attributes.
        	String link_attributes_frm_woColTransformer =tableContext.getRenderedAttributes().get("LINK_ATTR").toString(); 
        	tableContext.getRenderedAttributes().put("LINK_ATTR", "id="+nID);
        	String module = "requests";
        	if("true".equals(tableContext.getViewContext().getStateParameter("ISARCHIVE"))) {
        		
        		module="ArcRequest";
        	}
        	Boolean hasNotes = (Boolean) tableContext.getAssociatedPropertyValue("SHOWNOTESTOTECH");
        	// An archived request without notes gets a greyed icon and NOLINK. This is set after
        	// the link block above, so it does not remove the link already stored for this cell.
        	if("ArcRequest".equals(module) && !hasNotes) {
        		tableContext.getRenderedAttributes().put("VALUE", "<span rel='uitip' class='list-sprite icon-sm notes-icon grid-icon-off'></span>");
        		tableContext.getRenderedAttributes().put("NOLINK","true");
        	}else if("ArcRequest".equals(module)){
        		// currentView is URL-encoded and then JS-encoded before it is placed in the
        		// attribute. Both branches differ only in the module value.
        		tableContext.getRenderedAttributes().put("LINK_ATTR", link_attributes_frm_woColTransformer+" id="+nID+" data-action-name='showNotesToTech'  data-current-view='"+XSSEncoder.getInstance().encodeJS(XSSEncoder.getInstance().encodeURL(currentView))+"' data-module='"+module+"' data-wo-id='"+woid+"' ");
        		tableContext.getRenderedAttributes().put("LINK", "/");
        	}else {
        		tableContext.getRenderedAttributes().put("LINK_ATTR", link_attributes_frm_woColTransformer+" id="+nID+" data-action-name='showNotesToTech'  data-current-view='"+XSSEncoder.getInstance().encodeJS(XSSEncoder.getInstance().encodeURL(currentView))+"' data-module='"+module+"' data-wo-id='"+woid+"' ");
        		tableContext.getRenderedAttributes().put("LINK", "/");
        	}
        }
        
    	String viewName = tableContext.getViewContext().getModel().getViewName();
        // In the PO associated view, the title opens request details through data attributes
        // instead of the built link.
        if(viewName.contains("POAssociatedWOListView") && "Title".equals(propName)) {				// if view is PO_AWO
        	String woid = tableContext.getAssociatedPropertyValue("WOID").toString();
        	String subject = tableContext.getAssociatedPropertyValue(propName).toString();
			String trimmedVal = subject;
			int trimLen = 35;
			Row configRow = null;
			try{
				configRow = tableContext.getColumnConfigRow();
				// Any failure, including a missing row or a null TRIM_LENGTH that fails unboxing,
				// keeps the default of 35.
				trimLen = (Integer) configRow.get("TRIM_LENGTH");
			}catch(Exception e){ }
			tableContext.getRenderedAttributes().remove("VALUE");
			tableContext.getRenderedAttributes().put("VALUE","");
        	// With trimLen 35, a 40-character subject shows its first 35 characters, encoded, plus
        	// "   ...", and keeps the full encoded text in ACTUAL_VALUE while VALUE stays empty. A
        	// 20-character subject goes straight into VALUE.
        	if(subject.length() > trimLen) {
        		trimmedVal = XSSEncoder.getInstance().encodeHTML(subject.substring(0, trimLen)) + "   ...";
        		tableContext.getRenderedAttributes().put("ACTUAL_VALUE", XSSEncoder.getInstance().encodeHTML(subject));
        		tableContext.getRenderedAttributes().put("TRIMMED_VALUE", trimmedVal);
			}else {
				tableContext.getRenderedAttributes().put("VALUE",XSSEncoder.getInstance().encodeHTML(subject));
			}
        	tableContext.getRenderedAttributes().remove("ACTION_LINK");
        	tableContext.getRenderedAttributes().put("LINK", "/");
        	tableContext.getRenderedAttributes().put("LINK_ATTR", "data-action-name='ShowSRDetails' data-entity-id="+woid);
        	tableContext.getRenderedAttributes().remove("COMPMSGINV");
        }
    }
    
    protected void initLinkForActionName(TransformerContext tableContext,Row columnConfigRow) throws Exception
	{
    	// A null ACTIONNAME leaves actionDataObj as it was, so an earlier value carries over.
    	if(columnConfigRow.get("ACTIONNAME")!=null){
			String actionName = (String)columnConfigRow.get("ACTIONNAME");
			actionDataObj = MenuVariablesGenerator.getCompleteMenuItemData(actionName);
    	}
	}
    
    /**
     * The list is keyed by helpdesk ID. A new list is started when none is in the request, or when
     * the request carries fromListView. Otherwise IDs accumulate, duplicates included. The same
     * list object is stored in both the request and the session.
     */
    private void setWOListToSession(TransformerContext tableContext) throws Exception{
    	Long helpdeskID = MDHThreadLocal.getHelpdesk();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		ArrayList woIdList = (ArrayList)request.getAttribute("WOID_LIST_"+helpdeskID);
		if(woIdList == null || request.getParameter("fromListView") != null){
			woIdList = new ArrayList();
		}
		woIdList.add((Long)tableContext.getAssociatedPropertyValue("WOID"));
		request.setAttribute("WOID_LIST_"+helpdeskID,woIdList);
		request.getSession().setAttribute("WOID_LIST_"+helpdeskID, woIdList);
    }
}
