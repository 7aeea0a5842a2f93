/*
 * Holds the settings of a parser as JSON fields that are read and written directly with optString,
 * optBoolean and put.
 */
package com.calvodex.sdpod.v3api.bean;

public class ZiaParserBean extends EntityBeanObject{
    public String getSubject(){
        return optString("subject");
    }

    public boolean isEnabled(){
        return optBoolean("enabled");
    }

    public void setEnabled(boolean enabled){
        put("enabled",enabled);
    }
    public String getExcludedFields(){
        return optString("excluded_fields");
    }

    public void setExcludedFields(String excludedFields){
        put("excluded_fields",excludedFields);
    }
    public String getExcludedActions(){
        return optString("excluded_actions");
    }

    public void setExcludedActions(String excludedActions){
        put("excluded_actions",excludedActions);
    }
    /**
     * Despite its name, returns the stored "append_parser_info" text rather than a boolean.
     */
    public String canAppendParserInfo(){
        return optString("append_parser_info");
    }
    public String getParserInfoContent(){
        return optString("parser_info");
    }
    /**
     * Reads the "send_acknowledge" flag; no setter for it is defined here.
     */
    public boolean isZiaParserAckEnabled(){
        return optBoolean("send_acknowledge");
    }
}
