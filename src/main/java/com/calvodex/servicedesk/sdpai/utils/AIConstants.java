/*
 * Shared string keys for the AI features: action and prediction names, API entity names,
 * prediction result labels, job operations and algorithm names. It also holds two locale-keyed
 * maps, filled once at class load from the language details rows whose locale appears in AIUtil's
 * Zia-supported list.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.I18NUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AIConstants {


    public static final String DEFAULT_TRAINING = "default training";

    public static final String MODULE_REQUEST = "request";

    /**
     * The ACTION_ constants carry the same values as the plain prediction names below, so either
     * set matches the same action strings.
     */
    public static final String ACTION_CATEGORY_PREDICTION = "categoryprediction";
    public static final String ACTION_TEMPLATE_PREDICTION = "templateprediction";
    public static final String ACTION_REOPEN_PREDICTION = "reopenprediction";
    public static final String ACTION_APPROVAL_PREDICTION = "approvalprediction";

    public static final String CATEGORY_PREDICTION = "categoryprediction";
    public static final String TEMPLATE_PREDICTION = "templateprediction";
    public static final String REOPEN_PREDICTION = "reopenprediction";
    public static final String APPROVAL_PREDICTION = "approvalprediction";
    /**
     * PARSER is the action value that AIConfigUtil treats as the parser case, checking for parser
     * data rather than a trained model.
     */
    public static final String PARSER = "parser";

    /**
     * Entity names passed to the v3 API helpers; ENTITY_TRAINING_JOB is the one used to fetch a
     * job by id.
     */
    public static final String ENTITY_MODULE = "zia_module_prediction";
    public static final String ENTITY_TRAINING_JOB = "zia_training_job";
    public static final String ENTITY_ZIAMODEL = "zia_model";
    public static final String ENTITY_SDPAI = "sdpai";
    public static final String ENTITY_WOSUGGESTION = "zia_wo_suggestion";
    public static final String ENTITY_WODISCARDDETAILS = "zia_wo_discarddetail";
    public static final String ENTITY_TRAINING_DETAIL = "zia_training_detail";
    public static final String ENTITY_ZIAACTION = "zia_action";
    public static final String ENTITY_GETZIASCOPE = "getziascope";
    public static final String ENTITY_APPROVALPREDICTION = "zia_approval_prediction";
    public static final String ENTITY_REOPENPREDICTION = "zia_reopen_prediction";
    public static final String ENTITY_APPROVAL_NOTIFICATION= "approval_notifications";
    public static final String ENTITY_REOPEN_NOTIFICATION= "reopen_notifications";

    /**
     * Reopen outcome labels, approval outcome labels, and a label for when no prediction is made.
     */
    public static final String REOPEN_VALID_PREDICTION = "Reopen";
    public static final String REOPEN_NOISE_PREDICTION = "Retain Closure";
    public static final String UNKNOWN_PREDICTION = "Unable to predict";
    public static final String APPROVE_PREDICTION_VALUE = "Approve";
    public static final String REJECT_PREDICTION_VALUE = "Reject";
    public static final String NEED_CLARIFICATION_VALUE = "Need Clarification";

    public static final String JOB_OPERATION_CREATE = "CREATE";
    public static final String JOB_OPERATION_UPDATE = "UPDATE";

    public static final String WVCS_ALGORITHM = "WVCS";
    public static final String FASTTEXT_ALGORITHM = "FASTTEXT";

	// Locale to language name, for the languages supported by Zia
	public static final HashMap<String, String> MLAP_SUPPORTED_LANGUAGES = new HashMap<>();
	// Locale to language I18N key, for the languages supported by Zia
	public static final HashMap<String, String> MLAP_SUPPORTED_LANGUAGES_I18N = new HashMap<>();
	public static final String TEST_ZIA_PARSER = "test_zia_parser";
	public static final String GET_MAIL_CONTENT = "get_mail_content";

	static {
		// Runs once when the class is first loaded. A locale is added only when it appears in both
		// the Zia list and the language table; for example, a row with a listed locale adds its
		// LANGUAGE and I18NKEY values under that locale.
		try {
			ArrayList<String> ziaSupportedLanguages = AIUtil.getZiaSupportedLanguages();
			DataObject localeDO = I18NUtil.getInstance().getLanguageDetailsDO();
			Iterator it = localeDO.getRows("LanguageDetails");
			while (it.hasNext()) {
				Row languageDetailsRow = (Row) it.next();
				String locale = languageDetailsRow.getString("LOCALE");
				if (ziaSupportedLanguages.contains(locale)) {
					MLAP_SUPPORTED_LANGUAGES.put(locale, languageDetailsRow.getString("LANGUAGE"));
					MLAP_SUPPORTED_LANGUAGES_I18N.put(locale, languageDetailsRow.getString("I18NKEY"));
				}
			}
		} catch (Exception e) {
			// Any failure is only printed, leaving both maps empty or partly filled for the rest
			// of the run, since the block never runs again.
			e.printStackTrace();
		}
	}
}
