/*
 * Holds the email command and Zia parser settings for the current portal, read once and then
 * served from cache. getEmailCommandConfig returns the object cached under EMAILCOMMANDCONFIG, or
 * builds one from the EMAIL_PARSER rows of the global config cache plus the request Zia parser
 * bean and caches it with the names GlobalConfig, ZIA_PARSER and Zia_Module_Prediction_Mapping. If
 * building fails, the caller gets an uncached default object.
 * getZiaParserInfoContentForDollarVariable gates the stored parser info on the enabled and append
 * settings and can render it as HTML.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.ZiaParserBean;
import com.calvodex.servicedesk.sdpai.utils.ZIAAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;

public class EmailCommandConfig {

    /**
     * Until constructEmailCommandConfig sets them, command handling is off and the subject ID and
     * delimiter are empty.
     */
    boolean isEmailCommandEnabled = false;
    String emailCommandSubjectId ="";
    String emailCommandDelimiter ="";

    /**
     * Zia parser defaults, kept whenever no request parser bean exists: disabled, empty subject
     * and content, no exclusions, info appended for "all", acknowledgement on and no parser ID.
     */
    boolean zpEnabled =false;
    String zpSubject ="";
    List<String> zpExcludedFields =new ArrayList<>();
    List<String> zpExcludedActions =new ArrayList<>();
    String zpAppendParserInfo ="all";
    String zpParserInfoContent ="";
    boolean zpAckEnabled = true;
    Long parserId = null;

    private static final Logger LOGGER = Logger.getLogger(EmailCommandConfig.class.getName());

    public static EmailCommandConfig getEmailCommandConfig(){
        EmailCommandConfig emailCommandConfig = (EmailCommandConfig) CacheUtil.getFromCache("EMAILCOMMANDCONFIG");
        // On a construction failure a fresh default config is returned but not cached, so each
        // later call tries to build again until one succeeds.
        if(emailCommandConfig == null){
            try{
                emailCommandConfig = constructEmailCommandConfig();
                CacheUtil.addToCache("EMAILCOMMANDCONFIG", emailCommandConfig, Arrays.asList("GlobalConfig","ZIA_PARSER","Zia_Module_Prediction_Mapping"));
            }catch (Exception ex){
                LOGGER.log(Level.SEVERE, "Exception while constructing the email command config", ex);
                emailCommandConfig = new EmailCommandConfig();
            }

        }
        return emailCommandConfig;
    }

    /**
     * A failure part way is logged and thrown on, so the caller caches no partly filled config.
     */
    private static EmailCommandConfig constructEmailCommandConfig() throws Exception{
        LOGGER.log(Level.INFO, "Going to construct EmailCommandConfig for - {0} portal", MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()));
        EmailCommandConfig emailCommandConfig = new EmailCommandConfig();
        try{
            DataObject dataObject = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            dataObject = dataObject.getDataObject("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"EMAIL_PARSER", QueryConstants.EQUAL, false));
            Criteria propertyCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"IS_ENABLED", QueryConstants.EQUAL,false);
            // If the value is null, Boolean.parseBoolean gives false, so command handling stays
            // off; only "true" in any letter case turns it on.
            String paramValue = (String) dataObject.getValue("GlobalConfig", "PARAMVALUE", propertyCriteria);
            emailCommandConfig.setEmailCommandEnabled(Boolean.parseBoolean(paramValue));

            propertyCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"EMAIL_PARSER_SUBJECT_ID", QueryConstants.EQUAL,false);
            paramValue = (String) dataObject.getValue("GlobalConfig", "PARAMVALUE", propertyCriteria);
            // Null subject IDs and delimiters are stored as "", so their getters never return null
            // from a built config.
            emailCommandConfig.setEmailCommandSubjectId(paramValue == null ? "" : paramValue);

            propertyCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"EMAIL_PARSER_DELIMITER", QueryConstants.EQUAL,false);
            paramValue = (String) dataObject.getValue("GlobalConfig", "PARAMVALUE", propertyCriteria);
            emailCommandConfig.setEmailCommandDelimiter(paramValue == null ? "" : paramValue);

            // A portal without a request parser keeps every Zia field at its default.
            ZiaParserBean parserBean = ZIAAPIUtil.getInstance().getZiaParserBean("request");///No I18N
            if(parserBean != null){
                emailCommandConfig.parserId = parserBean.getId();
                emailCommandConfig.setZiaParserEnabled(parserBean.isEnabled());
                emailCommandConfig.setZiaParserSubjectId(parserBean.getSubject());
                // These two setters ignore null or empty strings, so a bean without exclusions
                // keeps the empty default lists.
                emailCommandConfig.setZiaParserExcludedFields(parserBean.getExcludedFields());
                emailCommandConfig.setZiaParserExcludedActions(parserBean.getExcludedActions());
                emailCommandConfig.setAppendZiaParserInfo(parserBean.canAppendParserInfo());
                emailCommandConfig.setZiaParserInfoContent(parserBean.getParserInfoContent());
                emailCommandConfig.setZpAckEnabled(parserBean.isZiaParserAckEnabled());
            }
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception while constructing the Email command config", ex);
            throw ex;
        }
        return emailCommandConfig;
    }

    public boolean isEmailCommandEnabled() {
        return isEmailCommandEnabled;
    }

    public void setEmailCommandEnabled(boolean emailCommandEnabled) {
        isEmailCommandEnabled = emailCommandEnabled;
    }

    public String getEmailCommandSubjectId() {
        return emailCommandSubjectId;
    }

    public void setEmailCommandSubjectId(String emailCommandSubjectId) {
        this.emailCommandSubjectId = emailCommandSubjectId;
    }

    public String getEmailCommandDelimiter() {
        return emailCommandDelimiter;
    }

    public void setEmailCommandDelimiter(String emailCommandDelimiter) {
        this.emailCommandDelimiter = emailCommandDelimiter;
    }

    public boolean isZiaParserEnabled() {
        return zpEnabled;
    }

    public void setZiaParserEnabled(boolean ziaParserEnabled) {
        this.zpEnabled = ziaParserEnabled;
    }

    public String getZiaParserSubjectId() {
        return zpSubject;
    }

    public void setZiaParserSubjectId(String ziaParserSubjectId) {
        this.zpSubject = ziaParserSubjectId;
    }

    public List<String> getZiaParserExcludedFields() {
        return zpExcludedFields;
    }

    /**
     * Splits on a comma plus any whitespace after it: "a, b,c" gives [a, b, c], while "a ,b" gives
     * ["a ", "b"]. Null or empty input keeps the current list. Arrays.asList returns a fixed-size
     * list, so callers cannot add or remove entries.
     */
    public void setZiaParserExcludedFields(String zpExcludedFields) {
        if(!MailUtilities.isNullOrEmptyString(zpExcludedFields)) {
            this.zpExcludedFields = Arrays.asList(zpExcludedFields.split(",\\s*"));
        }
    }

    public List<String> getZiaParserExcludedActions() {
        return zpExcludedActions;
    }

    /**
     * Same parsing and null or empty rule as the excluded fields setter.
     */
    public void setZiaParserExcludedActions(String zpExcludedActions) {
        if(!MailUtilities.isNullOrEmptyString(zpExcludedActions)) {
            this.zpExcludedActions = Arrays.asList(zpExcludedActions.split(",\\s*"));
        }
    }

    public String getAppendZiaParserInfo() {
        return zpAppendParserInfo;
    }

    /**
     * The value "none", in any letter case, makes getZiaParserInfoContentForDollarVariable return
     * ""; any other value lets the content through.
     */
    public void setAppendZiaParserInfo(String zpAppendParserInfo) {
        this.zpAppendParserInfo = zpAppendParserInfo;
    }

    /**
     * Private, so outside code reads the content only through
     * getZiaParserInfoContentForDollarVariable and its enabled and append checks.
     */
    private String getZiaParserInfoContent() {
        return zpParserInfoContent;
    }

    public void setZiaParserInfoContent(String zpParserInfoContent) {
        this.zpParserInfoContent = zpParserInfoContent;
    }

    /**
     * Defaults to true, so acknowledgement stays on when no parser bean is found.
     */
    public boolean isZpAckEnabled() {
        return zpAckEnabled;
    }

    public void setZpAckEnabled(boolean zpAckEnabled) {
        this.zpAckEnabled = zpAckEnabled;
    }

    /**
     * Returns "" unless the parser is enabled and the append setting is not "none"; otherwise
     * returns the stored content, unchanged when getAsHtml is false and HTML-encoded with line
     * breaks when it is true.
     */
    public String getZiaParserInfoContentForDollarVariable(boolean getAsHtml){
        String parserInfo = "";
        if(isZiaParserEnabled() && !"none".equalsIgnoreCase(getAppendZiaParserInfo())){
            parserInfo = getZiaParserInfoContent();
            if(getAsHtml){
                // If encoding throws, the trace is printed and the line handling below runs on the
                // text as it was.
                try {
                    parserInfo = XSSEncoder.getInstance().encodeHTML(parserInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Each line's leading whitespace run, whatever its length, becomes four &nbsp;,
                // and each line ends with <br/>. For example "a\n  b" gives
                // "a<br/>&nbsp;&nbsp;&nbsp;&nbsp;b<br/>". Trailing empty lines are dropped by
                // split.
                String[] sentences = parserInfo.split("\n");
                StringBuilder sb = new StringBuilder();
                for(String s : sentences){
                    sb.append(RegExUtils.replaceAll(s, "^\\s+","&nbsp;&nbsp;&nbsp;&nbsp;")).append("<br/>");
                }

                parserInfo = sb.toString();
            }
        }
        return parserInfo;
    }

    /**
     * Null unless a request parser bean supplied an ID when the config was built.
     */
    public Long getZiaParserId() {
        return parserId;
    }
}
