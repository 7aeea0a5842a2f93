/*
 * Looks up and removes request-template data by name: field layouts and support-group mappings.
 * Both methods go straight to DataAccess with no portal filter, so every template or mapping with
 * that name is affected.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.List;

/** Request templates (RequestTemplate_List), their form fields (Form_Customizer) and group mappings (TemplateGroupMapping). */
public class WOTemplateUtil {

	private static final WOTemplateUtil INSTANCE = new WOTemplateUtil();

	public static WOTemplateUtil getInstance() {
		return INSTANCE;
	}

	/** The Form_Customizer rows (FIELD_NAME, MANDATORY) of the request template of that name. */
	public DataObject getCustomizerDataForTemplate(String templateName) throws Exception {
		// Template names can repeat, so every matching TEMPLATEID is collected and the fields of
		// all of them are returned together.
		List<Object> ids = new ArrayList<>();
		DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, QueryConstants.EQUAL))
				.get("RequestTemplate_List", "TEMPLATEID").forEachRemaining(ids::add);
		// An IN criteria over the collected ids fetches all the Form_Customizer rows in one query,
		// instead of one query per template.
		return DataAccess.get("Form_Customizer", new Criteria(Column.getColumn("Form_Customizer", "TEMPLATEID"), ids, QueryConstants.IN));
	}

	/** Removes the templates' mappings to the support group of that name. */
	public void deleteFromTemplateGroupMapping(String groupName) throws Exception {
		// Deletes every mapping row with that group name, across all templates, in one call.
		DataAccess.delete(new Criteria(Column.getColumn("TemplateGroupMapping", "GROUPNAME"), groupName, QueryConstants.EQUAL));
	}
}
