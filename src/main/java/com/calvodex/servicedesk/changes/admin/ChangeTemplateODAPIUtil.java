/*
 * Serves change templates. getTemplateProperties reads a template's CT_FieldChar rows on every
 * call and groups field names by stage name. The stage-field and UDF methods each call it afresh
 * and read its STAGE_WISE_FIELDS map. getTemplateJson finds the template id from the change when
 * none is given.
 */
package com.calvodex.servicedesk.changes.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** Change templates: the fields each stage of a template shows (CT_FieldChar rows with FIELD_INDEX other than -1). */
public class ChangeTemplateODAPIUtil {

	private static final ChangeTemplateODAPIUtil INSTANCE = new ChangeTemplateODAPIUtil();

	public static ChangeTemplateODAPIUtil getInstance() throws Exception {
		return INSTANCE;
	}

	/** {"change_template": the template} of templateId, or when null of the change of the request; null without a template. */
	public JSONObject getTemplateJson(Long templateId, APIRequest apiRequest) throws Exception {
		if (templateId == null) {
			// On a change request this is its own id; on a sub-entity request, the parent change's
			// id from the navigation info.
			Long changeId = "change".equals(apiRequest.entity.getName()) ? apiRequest.entityId : apiRequest.navigationInfo.getParentId();
			// A change without a TEMPLATEID leaves templateId null, so the method returns null.
			templateId = (Long) DBUtilities.getInstance().getResultObject("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL), "TEMPLATEID");
		}
		return templateId == null ? null : new JSONObject().put("change_template", SDPAPIUtil.getEntityBeanObject("change_template", templateId));
	}

	/** STAGE_WISE_FIELDS: stage name to the names of the fields the template shows in it. */
	public HashMap getTemplateProperties(long templateId) throws Exception {
		HashMap<String, List<String>> stageWise = new HashMap<>();
		// Rows with FIELD_INDEX -1 are left out.
		Iterator<Row> rows = DataAccess.get("CT_FieldChar", new Criteria(Column.getColumn("CT_FieldChar", "TEMPLATEID"), templateId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("CT_FieldChar", "FIELD_INDEX"), -1, QueryConstants.NOT_EQUAL))).getRows("CT_FieldChar");
		// Field names keep the row order DataAccess returns. A name appearing in two rows of one
		// stage appears twice.
		rows.forEachRemaining(r -> stageWise.computeIfAbsent(r.getString("STAGENAME"), k -> new ArrayList<>()).add(r.getString("FIELD_NAME")));
		HashMap<String, Object> properties = new HashMap<>();
		properties.put("STAGE_WISE_FIELDS", stageWise);
		return properties;
	}

	/** The fields the template shows in the stage (by its name). */
	public ArrayList getTemplateStageWiseFields(JSONObject stageJSON, Long templateId) throws Exception {
		// A stage name the template lacks, or a stage JSON without a name, gives an empty list.
		Object fields = ((HashMap) getTemplateProperties(templateId).get("STAGE_WISE_FIELDS")).get(stageJSON.optString("name"));
		return fields == null ? new ArrayList<>() : new ArrayList<>((List) fields);
	}

	/** The additional fields (udf*) the template shows, as keys (with null values). */
	public JSONObject getTemplateMappedChUDFFields(Long templateId) throws Exception {
		JSONObject mapped = new JSONObject();
		// UDF names from all stages are gathered as keys, so a field shown in several stages
		// appears once.
		for (Object fields : ((HashMap<?, ?>) getTemplateProperties(templateId).get("STAGE_WISE_FIELDS")).values()) {
			((List<?>) fields).stream().filter(f -> f.toString().startsWith("udf")).forEach(f -> mapped.put(f.toString(), JSONObject.NULL));
		}
		return mapped;
	}
}
