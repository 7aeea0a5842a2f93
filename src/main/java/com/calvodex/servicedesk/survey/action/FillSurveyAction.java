/*
 * Shows a survey form to whoever opens a survey link. loadSurvey decrypts the "surveyData" request
 * parameter into a map holding portalID, userID and responseID. It loads that portal's helpdesk
 * details onto the thread and, in MSP or SCP mode, runs a login check. It then asks SurveyUtil
 * whether the response is still unanswered. Each path ends at the "showSurvey" forward, carrying
 * either the survey JSON or a message.
 */
package com.calvodex.servicedesk.survey.action;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class FillSurveyAction {
        
    private static Logger logger = Logger.getLogger(FillSurveyAction.class.getName());
    
    /**
     * Built for the server's default locale rather than the request's, so the invalid-URL message
     * below uses that locale.
     */
    private SDResourceBundle bnd;
    
    public FillSurveyAction() throws Exception {
        try {
            this.bnd = new SDResourceBundle(Locale.getDefault());
        } catch (final Exception e) {
            FillSurveyAction.logger.log(Level.SEVERE, "Exception occurred", e);
        }
    }
    
    public ActionForward loadSurvey(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        // Holds encrypted parameters; the map decrypted from it supplies the portalID, userID and
        // responseID keys read below.
        final String encryptedSurveyData = request.getParameter("surveyData");
        Map surveyData = null;
        if (encryptedSurveyData != null) {
            surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
            final String pid = (surveyData == null) ? null : (String)surveyData.get("portalID");
            final Long portalID = (pid == null) ? null : Long.parseLong(pid);
            // With no portalID the helpdesk details are left as they were; when present they are
            // loaded before any survey lookup below runs.
            if (portalID != null) {
                MDHThreadLocal.loadHelpdeskDetails(portalID);
            }
        }
        // A missing parameter and one that fails to decrypt to a map both end here with the
        // invalid-URL message.
        if (surveyData == null) {
            request.setAttribute("message", this.bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
            return mapping.findForward("showSurvey");
        }
        // A failed login check forwards without setting a message here; outside MSP or SCP mode
        // the check is skipped.
        if (ServiceDeskUtil.isMSPOrSCP() && MSPFactory.getMSPDeskUtil().isSurveyLoginInvalid(Long.parseLong((String)surveyData.get("userID")), request)) {
            return mapping.findForward("showSurvey");
        }
        Long responseID = null;
        final String formatted_locale = this.getFormattedLocale(request);
        // The language ID is used only to pick the language of the failure message below.
        final Long matchLangID = SurveyUtil.getInstance().getLangIdFromLocale(formatted_locale);
        responseID = Long.parseLong((String)surveyData.get("responseID"));
        boolean preLoadCheckValue = false;
        SurveyUtil.SurveyResponseRowData responseRowData = null;
        try {
            responseRowData = SurveyUtil.getInstance().preLoadCheck(responseID);
            preLoadCheckValue = responseRowData.isUnAnsweredSurvey();
        }
        catch (Exception e) {
            request.setAttribute("message", e.getMessage());
            return mapping.findForward("showSurvey");
        }
        // Only an unanswered response gets the survey definition, fetched by its survey ID; any
        // other response gets a failure message chosen by survey type and language.
        if (responseID != null && preLoadCheckValue) {
            final APIRequest getSurveyMain = SDPAPIUtil.invokeGetAPI("survey_main", responseRowData.getSurveyId(), null, null, false, false, false, null);
            final JSONObject surveyDetails = (JSONObject)getSurveyMain.er.getData();
            request.setAttribute("survey", surveyDetails);
        }
        else {
            request.setAttribute("message", SurveyUtil.getInstance().showFailureMsg(responseRowData.getSurveyTypeId(), matchLangID));
        }
        return mapping.findForward("showSurvey");
    }
    
    /**
     * The explicit "locale" parameter, which may be null, is passed together with the request
     * Locale's language and country; SurveyUtil.getLocale decides which one wins.
     */
    private String getFormattedLocale(final HttpServletRequest request) throws Exception {
        final String locale = request.getParameter("locale");
        final String lang = request.getLocale().getLanguage();
        final String country = request.getLocale().getCountry();
        return SurveyUtil.getInstance().getLocale(locale, lang, country);
    }
}
