/*
 * Lists the logged-in technicians who share a site with the current user. It takes the map of
 * logged-in technicians, keeps the entries whose IDs are in the current user's associated-site
 * technician list, stores the result on the request as "technicianArrayList" and forwards to
 * "success".
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.SDPSessionUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TechniciansLoggedIn{
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
			
			HashMap loggedInTechs=SDPSessionUtil.getInstance().getLoggedTechnicians();
			ArrayList<Long> techs=TechSiteMappingUtil.getInstance().getAllOtherTechsOfAssociatedSites(ServiceDeskUtil.getInstance().getUserId());
			Iterator iter=loggedInTechs.keySet().iterator();
			HashMap returnMap=new HashMap();
			// Each kept entry carries its value from the logged-in map unchanged; an empty result
			// still forwards to success.
			while(iter.hasNext()){
			Long techId=(Long)iter.next();
				if(techs.contains(techId))
						returnMap.put(techId,loggedInTechs.get(techId));
				}
		
			HdServiceDeskUtil.getAsArrayList(returnMap,request,"technicianArrayList");
					
			return mapping.findForward("success");
	}
}
