/*
 * Reshapes a change template's JSON for the API. Empty UDF values are first filled with their
 * configured defaults, then copied into the template's own mapping of UDF fields, which replaces
 * the top-level "udf_fields" under the "change" object. For technicians with CMDB enabled it then
 * sets "has_ci_field" from the template's "ci" field configuration. Finally it adds an image token
 * to "change" and attaches the user search options. The defaults must be filled before the mapping
 * copy, or they would not reach the mapped object.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChangeTemplateTransformer extends DefaultEntityTransformer {

	private static final Logger LOGGER = Logger.getLogger(ChangeTemplateTransformer.class.getName());
	/**
	 * One instance is shared by every transformer, set once in the static block; it stays null if
	 * getInstance throws, since the failure is only logged.
	 */
	private static ChangeTemplateODAPIUtil changeTemplateUtil = null;

	static {
		try {
			changeTemplateUtil = ChangeTemplateODAPIUtil.getInstance();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error getting instance of utils {0}", new Object[] { ex.getMessage() });
		}
	}
	
	public ChangeTemplateTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		JSONObject udfFields = entityJson.optJSONObject("udf_fields");
		if (udfFields != null) {
			// Apply configured default values to empty UDF fields
			fillDefValuesForUDFFields(udfFields);  
			// The mapped object is keyed by field name for this template id, and each of its keys
			// is looked up in the entity's own udf_fields.
			JSONObject templateMappedUDFFields = changeTemplateUtil.getTemplateMappedChUDFFields(entityJson.getId());
			for (int i = 0; i < templateMappedUDFFields.length(); i++) {
				String key = templateMappedUDFFields.names().getString(i);
				Object value = udfFields.get(key);
				if (value != null) {
					// Putting on a key that already exists leaves the set of names unchanged, so
					// the index-based loop still walks the same keys.
					templateMappedUDFFields.put(key, value); // changing mapped key and value
				}
			}
			// This needs a "change" object to be present; the top-level copy is removed next so
			// the fields appear only once.
			entityJson.getJSONObject("change").put("udf_fields", templateMappedUDFFields);
			entityJson.remove("udf_fields");
		}
		// The CI flag is worked out only when the CMDB module is on and the current user is a
		// technician; otherwise "has_ci_field" is not set here.
		if(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && ServiceDeskUtil.getInstance().isTechnician()){
			SelectQueryImpl chgTpltConfigSql = new SelectQueryImpl(Table.getTable("CT_FieldChar"));
			chgTpltConfigSql.addSelectColumn(Column.getColumn("CT_FieldChar", "FIELD_INDEX"));
			chgTpltConfigSql.addSelectColumn(Column.getColumn("CT_FieldChar", "FIELDID"));
			Criteria activeFieldsCr = new Criteria(Column.getColumn("CT_FieldChar", "TEMPLATEID"),entityJson.getId(),QueryConstants.EQUAL);
			// Selects only this template's configuration rows whose FIELD_NAME is "ci".
			activeFieldsCr	= activeFieldsCr.and(new Criteria(Column.getColumn("CT_FieldChar", "FIELD_NAME"), "ci", QueryConstants.EQUAL));
			chgTpltConfigSql.setCriteria(activeFieldsCr);
			DataObject chgTpltConfigDO = DataAccessUtil.getInstance().get(chgTpltConfigSql);
			Iterator<Row> activeFields = chgTpltConfigDO.getRows("CT_FieldChar");
			while(activeFields.hasNext()){
				Row field = activeFields.next();
				int field_index = (Integer) field.get("FIELD_INDEX");
				// FIELD_INDEX -1 gives false, and any other index gives true; with several rows
				// the last one read decides, and with no rows the key is not set.
				if(field_index!=-1){
					entityJson.put("has_ci_field", true);
				}
				else{
					entityJson.put("has_ci_field", false);	
				}
			}
		}
		// The token is added only when "change" exists and is not JSON null.
		if (!entityJson.isNull("change")) {
			entityJson.getJSONObject("change").put("image_token", ((DefaultEntityHandler) this.entity.getHandlerInstance()).generateImageToken(this.entity.getName(), entityJson.getId(), APIContext.getAPIRequest(), false));
		}
		entityJson.put("UserSearchOption",ServiceDeskUtil.getInstance().getUserSearchOptions());
	}
	
	/**
	 * For each dynamic field under "udf_fields", an explicit JSON null is replaced by the field's
	 * default, and fields that already have a value are left alone. For example, a null "txt_x"
	 * with default "Low" becomes "Low".
	 */
	private void fillDefValuesForUDFFields(JSONObject udfFields) throws Exception {
		Map<String, Field> dynFields = UDFValueHandler.getDynamicFields(EntityFields.getFieldByName(entity, "udf_fields"));
		for (Field udfField : dynFields.values()) {
			String name = udfField.getName();
			Object defValue = udfField.getDefaultValue();

			// The comparison is by identity with org.json's NULL sentinel, so only a stored JSON
			// null counts as empty.
			if (udfFields.get(name) == JSONObject.NULL && defValue != null) {
				udfFields.put(name, defValue);
			}
		}
	}

	
}
