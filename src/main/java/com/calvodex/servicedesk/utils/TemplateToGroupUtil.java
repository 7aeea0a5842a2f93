/*
 * Keeps the group names stored on template mappings in step when a support group is renamed,
 * through one shared instance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;

/** The support groups that request templates are mapped to, by group name (TemplateGroupMapping). */
public class TemplateToGroupUtil {

	private static final TemplateToGroupUtil INSTANCE = new TemplateToGroupUtil();

	public static TemplateToGroupUtil getInstance() {
		return INSTANCE;
	}

	/** Moves the mappings of the group oldName to its new name. */
	public void renameTemplateToGroupMapping(String newName, String oldName) throws Exception {
		UpdateQuery query = new UpdateQueryImpl("TemplateGroupMapping");
		query.setUpdateColumn("GROUPNAME", newName);
		query.setCriteria(new Criteria(Column.getColumn("TemplateGroupMapping", "GROUPNAME"), oldName, QueryConstants.EQUAL));
		// One update query rewrites every matching row at once without loading them; when no row
		// holds oldName, nothing changes.
		DataAccess.update(query);
	}
}
