/*
 * Subclasses get the call's form at construction and keep it in apiForm; the servlet creates them
 * by reflection through a public constructor taking one SDPAPIForm. The defaults declare no typed
 * and no mandatory fields, so an executor that overrides nothing still has its entity inputs
 * checked only for being JSON objects.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Base of the v2 API executors, one per entity. Unless isValidationNeeded() says no, the servlet
 * checks the input against getFieldTypeMap(), getMandatoryInputFields() and getAllowedValues()
 * (SDPAPIV2Util.validateInput) before it calls performOperation(), which puts its output and
 * operation status into the form.
 */
public abstract class SDPAPIV2ModuleExecutor {

	protected SDPAPIForm apiForm;

	public SDPAPIV2ModuleExecutor(SDPAPIForm apiForm) {
		this.apiForm = apiForm;
	}

	public abstract Object performOperation() throws SDPAPIException, Exception;

	/** Field name to type tag: "String", "Integer", "Boolean", "String_Array" or "AllowedValues_&lt;Name&gt;". */
	public Map getFieldTypeMap() throws Exception {
		return new HashMap();
	}

	public List getMandatoryInputFields() throws Exception {
		return new ArrayList();
	}

	/** The values allowed for the type tag "AllowedValues_&lt;name&gt;". */
	public JSONArray getAllowedValues(String name) throws Exception {
		return new JSONArray();
	}

	/**
	 * Returns a Boolean: only Boolean.FALSE skips validation, and a null answer still validates.
	 */
	public Boolean isValidationNeeded() throws Exception {
		return true;
	}
}
