/*
 * Reads a template's "module" value as a string, or null when the record has none.
 */
package com.calvodex.sdpod.v3api.bean;

/** A template record; "module" names the module its records belong to. */
public class TemplateBean extends EntityBeanObject {

	public String getModuleName() {
		return optString("module", null);
	}
}
