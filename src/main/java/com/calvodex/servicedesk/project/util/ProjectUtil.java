/*
 * Looks up a project record by id through the v3 API, through a single shared instance.
 */
package com.calvodex.servicedesk.project.util;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/** Projects. */
public class ProjectUtil {

	private static final ProjectUtil INSTANCE = new ProjectUtil();

	public static ProjectUtil getInstance() {
		return INSTANCE;
	}

	/** The project record (title, status, owner...), or null. */
	public JSONObject getProjectDetails(Long projectId) throws Exception {
		return SDPAPIUtil.getEntityBeanObject("project", projectId);
	}
}
