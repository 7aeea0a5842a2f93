/*
 * Serves the survey admin pages. Each handler sets "tabName" from the request's resource bundle
 * and puts one or two SurveyUtil lookups on the request. It then forwards to a named view. The
 * handlers share no state beyond the logger and the bundle field.
 */
package com.calvodex.servicedesk.survey.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SurveyListViewAction {
    private static Logger logger = Logger.getLogger(SurveyListViewAction.class.getName());
    private SDResourceBundle bnd;
    
    /**
     * A failure to build the bundle is logged, not thrown, so the action is still created, with
     * bnd left null.
     */
    public SurveyListViewAction() throws Exception {
        try {
            this.bnd = new SDResourceBundle(Locale.getDefault());
        } catch (final Exception e) {
            SurveyListViewAction.logger.log(Level.SEVERE, "Exception occurred", e);
        }
    }
    
    /**
     * Exposes the user-group limit and the user cap limit as "UGLimit" and "UserCapLimit" for the
     * survey list view.
     */
    public ActionForward getSurveyConfiguration(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        SurveyListViewAction.logger.log(Level.INFO, "Inside SurveyListViewAction unspecified");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        request.setAttribute("UGLimit", SurveyUtil.getInstance().getUserGroupLimit());
        request.setAttribute("UserCapLimit", SurveyUtil.getInstance().getUserCapLimit());
        return actionMapping.findForward("surveyListViewPage");
    }
    
    /**
     * Puts the global survey rules on the request under "globalRules" for the "surveyGlobalRules"
     * view.
     */
    public ActionForward getGlobalRules(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        SurveyListViewAction.logger.log(Level.INFO, "Inside SurveyListViewAction getGlobalRules");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        request.setAttribute("globalRules", SurveyUtil.getInstance().getGlobalRules());
        return actionMapping.findForward("surveyGlobalRules");
    }
    
    /**
     * Puts the list of email translations under "emailConfig" for the "surveyEmailPage" view.
     */
    public ActionForward getEmailConfig(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        SurveyListViewAction.logger.log(Level.INFO, "Inside SurveyListViewAction getEmailConfig");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        request.setAttribute("emailConfig", SurveyUtil.getInstance().getEmailTranslationList());
        return actionMapping.findForward("surveyEmailPage");
    }
}
