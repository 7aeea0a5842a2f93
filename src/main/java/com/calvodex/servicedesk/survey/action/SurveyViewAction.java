/*
 * Handles survey report and user-group requests. getReports only sets the admin tab name and
 * forwards to the global reports page. getUserGroups writes the user-group list straight into the
 * response body as a JSON attachment instead of forwarding to a view.
 */
package com.calvodex.servicedesk.survey.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SurveyViewAction {
        
    private static Logger logger = Logger.getLogger(SurveyViewAction.class.getName());
    
    private SDResourceBundle bnd;
    
    public SurveyViewAction() throws Exception {
        try {
            this.bnd = new SDResourceBundle(Locale.getDefault());
        } catch (final Exception e) {
            SurveyViewAction.logger.log(Level.SEVERE, "Exception occurred", e);
        }
    }
    
    public ActionForward getReports(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        SurveyViewAction.logger.log(Level.INFO, "Inside SurveyViewAction getReports");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        return actionMapping.findForward("globalReports");
    }
    
    public ActionForward getUserGroups(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        SurveyViewAction.logger.log(Level.FINE, "Inside SurveyViewAction getUserGroups");
        // Content type, header and encoding are set before getWriter, as the servlet API applies
        // the encoding only to a writer obtained after it is set.
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=getUserGroups.json");
        response.setCharacterEncoding("UTF-8");
        final PrintWriter out = response.getWriter();
        out.println(SurveyUtil.getInstance().getUserGroupList());
        // Returns a null forward, since the body has already been written here.
        return null;
    }
}
