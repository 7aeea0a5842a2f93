/*
 * Converts a custom field (UDF) definition from the OP API into the OD v3 udf_field shape. getData
 * fetches the field, stores its additional_attributes in the configJson instance field, and fills
 * option values for choice types before calling getTransformedEntityData. That method renames
 * attributes per getOPtoODAtrributeMap, builds allowed_values and constraints, and maps OP field
 * type names to OD ones. configJson is written in getData and read during transformation, so the
 * two must run in that order on the same instance. getEntitySelectQuery limits the migrated rows
 * to one module's table and to supported field types.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Migration handler for UDF fields.
 */
public class UDFMigrationHandler extends DefaultEntityMigrationHandler {

	/**
	 * Holds {"config_json": additional_attributes as a string}, or is empty when the field has
	 * none; getData replaces it on each call.
	 */
	private JSONObject configJson = new JSONObject();
		
	//Returns the plural name of the entity by getting it from the v3 api
	@Override
	public String getPluralName() throws Exception {
		// The plural always comes from "udf_field", whatever entityName is.
		return Entity.getByName("udf_field").getPluralName();
	}
	
	//The entity JSON name is always 'udf_field' to keep the structure for transformation
	@Override
	public String getEntityJsonName() throws Exception {
		return "udf_field";
	}
	
	// This will call the OP API of corresponding entity and gets the JSON data of an entity
	// Here we are getting the udf_field data.
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON("udf_field", entityDetails.getPrimaryKeyValue(), null, null, null, null, entityDetails.getApiFramework());
		JSONObject udfFieldJson = entityData.getJSONObject("udf_field");
		Object additionalAttrJson = udfFieldJson.opt("additional_attributes");
		// The attributes are kept as a string and re-parsed with new JSONObject each time a
		// setting is read later.
		this.configJson = (additionalAttrJson != null && additionalAttrJson != JSONObject.NULL) ? new JSONObject().put("config_json", additionalAttrJson.toString()) :new JSONObject();
        String fieldType = udfFieldJson.optString("field_type");
        JSONObject referEntity = udfFieldJson.optJSONObject("reference_entity");
        // Separate API Call to get values of PickList, Radio, MultiSelect & CheckBox
        List<String> fieldTypeList = new ArrayList<>(Arrays.asList("Pick List", "Radio", "MultiSelect", "CheckBox"));
        // Choice fields without a reference entity get their default flattened to its name and
        // their options fetched from /udf_fields/{id}/options. Reference-backed choice fields get
        // an empty values list instead.
        if(fieldTypeList.contains(fieldType) && referEntity == null) {
        	JSONObject defaultValue = udfFieldJson.optJSONObject("default_value");
        	if(defaultValue != null) {
        		udfFieldJson.put("default_value", defaultValue.getString("name"));
        	}
			String path = "/udf_fields/" + entityDetails.getPrimaryKeyValue() + "/options";
			// Request UDFs read options through the request_option entity; every other module uses
			// option.
			String entityName = (entityDetails.getEntityName().equals("request_udf_field")) ? "request_option" : "option";
			APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(entityName, null, path, EntityOperation.GET, null, null, "allowed_values", null, true, true, false, false, null, false);
			JSONObject optionsData = apiRequest.result.getResultJSON(EntityOperation.GET);
			entityData.getJSONObject("udf_field").put("values", modifyOptionsAsODFormat(optionsData.optJSONArray("options")));
		} else if(fieldTypeList.contains(fieldType)) {
			entityData.getJSONObject("udf_field").put("values", new JSONArray());
		}
		return getTransformedEntityData(entityData);
    }
	
	private JSONArray modifyOptionsAsODFormat(JSONArray options) throws Exception{
		JSONArray modifiedOptions = new JSONArray();
		// Keeps the names of options not flagged deleted, in order; e.g.
		// [{name:"A"},{name:"B",deleted:true}] gives ["A"].
		for(int i=0; i<options.length(); i++){
			if(!options.getJSONObject(i).optBoolean("deleted")) {
				modifiedOptions.put(options.getJSONObject(i).optString("name"));
			}
		}
		return modifiedOptions;
	}
	
	/*
    Do attribute name mappings related tasks in this method.
    Renaming of keys in JSON is also done here.
     */
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception{
		// Mapping OP attribute keys to OD equivalents
		Map<String, String> optoodAttributeMap = getOPtoODAtrributeMap();
		// These objects are shared by the attribute loop and the date handling after it, so date
		// constraints go into the same array.
		JSONArray constraints = new JSONArray();
		JSONObject maxConstraintJSON = new JSONObject();
        JSONObject minConstraintJSON = new JSONObject();
        if (optoodAttributeMap != null) {
			JSONObject entityJSON = (JSONObject) entityData.get("udf_field");
			String field_type = entityJSON.getString("field_type");
			// HashMap order is unspecified. display_name and alias_name both write "name", so when
			// both exist, whichever entry comes last wins.
			for (Map.Entry<String, String> entry : optoodAttributeMap.entrySet()) {
				String attributeName = entry.getKey();
				if (entityJSON.has(attributeName)) {
					if("values".equals(attributeName)) {
						JSONArray allowedValues = entityJSON.getJSONArray(attributeName);
						// Choice types always get allowed_values; other types only when values is
						// non-empty. Each value is cleaned and used as both display_value and
						// value, and an empty result gets a single dummy_entry value so the list
						// is never empty.
						if(allowedValues.length()>0 || "Pick List".equals(field_type) || "Radio".equals(field_type) || "CheckBox".equals(field_type) || "MultiSelect".equals(field_type)) {
							JSONArray valuesJsonArray = new JSONArray();
							for(int i = 0;i < allowedValues.length(); i++) {
								JSONObject valueObj = new JSONObject();
								String value = removeInvalidCharsInUDFOptions(allowedValues.get(i).toString());
								valueObj.put("display_value",value);
								valueObj.put("value",value);
								valuesJsonArray.put(valueObj);
							}
							if(valuesJsonArray.length() == 0) {
								JSONObject valueObj = new JSONObject();
								valueObj.put("display_value","dummy_entry");
								valueObj.put("value","dummy_entry");
								valuesJsonArray.put(valueObj);
							}
							entityJSON.put(entry.getValue(), valuesJsonArray);
						}
						entityJSON.remove(attributeName);
					} else if("fixed_length".equals(attributeName)) {
						// fixed_length and additional attributes are migrated as constraints
						JSONObject udfIdJsnObj = new JSONObject().put("id", entityJSON.get("id").toString());
						String maxLen = null;
						String minLen = null;
						String numRange = null;
						// OPMaxLength starts at 1, so a numeric field with no usable length ends
						// up with range "0:9".
						Long OPMaxLength = 1L;
						if(!entityJSON.get(attributeName).equals(-1)) {
							if("Single Line".equals(field_type)) {
								maxLen = entityJSON.get(attributeName).toString();
								minLen = "0";
							} else if ("Numeric".equals(field_type) || "Numeric Field".equals(field_type)) {
								OPMaxLength = entityJSON.getLong(attributeName);
							}
						}
						// Values present in additional_attributes override fixed_length. Single
						// Line reads max-len/min-len and Numeric reads num_range.
						if(configJson.length() != 0 && configJson.opt("config_json") != null) {
							if("Single Line".equals(field_type)) {
								maxLen = new JSONObject(configJson.getString("config_json")).optString("max-len", maxLen);
								minLen = new JSONObject(configJson.getString("config_json")).optString("min-len", minLen);
							} else if ("Numeric".equals(field_type) || "Numeric Field".equals(field_type)) {
								numRange = new JSONObject(configJson.getString("config_json")).optString("num_range");
							}
						}
						
						// Constraints are written only when fixed_length is not -1 or
						// additional_attributes exist; otherwise only fixed_length is removed.
						if(!entityJSON.get(attributeName).equals(-1) || configJson.opt("config_json") != null) {
							if ("Single Line".equals(field_type)) {
								// A blank or missing maximum defaults to "250" and a blank minimum
								// to "0", so Single Line always gets both bounds.
								if (maxLen == null || maxLen.isEmpty()) {
									maxLen = "250";
								}
								maxConstraintJSON.put("constraint_value", maxLen);
								maxConstraintJSON.put("constraint_name", "max_length");
								maxConstraintJSON.put("udf_id", udfIdJsnObj);
								if (minLen == null || minLen.isEmpty()) {
									minLen = "0";
								}
								minConstraintJSON.put("constraint_value", minLen);
								minConstraintJSON.put("constraint_name", "min_length");
								minConstraintJSON.put("udf_id", udfIdJsnObj);
								
								constraints.put(maxConstraintJSON);
								constraints.put(minConstraintJSON);
								
							} else if ("Numeric".equals(field_type) || "Numeric Field".equals(field_type)) {
								maxConstraintJSON.put("constraint_name", "num_range");
								String ODMaxLength = "";
								// One "9" is added per unit of length, e.g. length 5 gives "99999"
								// and range "0:99999", unless num_range was supplied.
								for(int i=0;i < OPMaxLength;i++) {
								  ODMaxLength=ODMaxLength+"9";
								}
								if(numRange == null || numRange.isEmpty()) {
									maxConstraintJSON.put("constraint_value", "0:"+ODMaxLength);
								} else {
									maxConstraintJSON.put("constraint_value", numRange);
								}
								maxConstraintJSON.put("udf_id", udfIdJsnObj);
								constraints.put(maxConstraintJSON);
							} else if(("Decimal".equals(field_type) || "Decimal Field".equals(field_type)) && configJson.opt("config_json") != null) {
								JSONObject precisionJson = new JSONObject();
								precisionJson.put("constraint_name", "decimal");
								precisionJson.put("constraint_value", new JSONObject(configJson.getString("config_json")).optString("precision"));
								constraints.put(precisionJson);
							}
							entityJSON.put(entry.getValue(), constraints);
						}
						entityJSON.remove(attributeName);
					} else if("is_pii".equals(attributeName)) {
						// Choice and date types drop is_pii entirely; all other types keep it as
						// pii.
						if("Pick List".equals(field_type) || "Radio".equals(field_type) || "Date/Time".equals(field_type) || "Date/Time Field".equals(field_type) || "MultiSelect".equals(field_type) || "CheckBox".equals(field_type)) {
							entityJSON.remove(attributeName);
						} else {
							entityJSON.put(entry.getValue(), entityJSON.get(attributeName));
							entityJSON.remove(attributeName);
						}
					} else {
						entityJSON.put(entry.getValue(), entityJSON.get(attributeName));
						entityJSON.remove(attributeName);
					}
				}
			}
			// Date types are unified as "Date/Time Field", get an allowed_days constraint listing
			// all seven days, and lose their default value.
			if("Date/Time".equals(field_type) || "Date/Time Field".equals(field_type) || "Date".equals(field_type)) {
				entityJSON.put("field_type", "Date/Time Field");
				String[] allowed_days = {"sunday","monday","tuesday","wednesday","thursday","friday","saturday"};
				maxConstraintJSON.put("constraint_name", "allowed_days");
				maxConstraintJSON.put("constraint_value", allowed_days);
				constraints.put(maxConstraintJSON);
				entityJSON.put("constraints",constraints);
				entityJSON.remove("default_value");
			} else if("Numeric".equals(field_type)) {
				entityJSON.put("field_type", "Numeric Field");
			} else if("Boolean".equals(field_type)) {
				entityJSON.put("field_type", "Decision Box");
			} else if("Pick List".equals(field_type)) {
				// The cleaned Pick List default is removed when it comes back empty.
				entityJSON.put("default_value", removeInvalidCharsInUDFOptions(entityJSON.optString("default_value")));
				if("".equals(entityJSON.get("default_value"))){
					entityJSON.remove("default_value");
				}
			} else if("Radio".equals(field_type)) {
				// Request, asset and release UDFs keep Radio as an unencrypted "Radio Button";
				// other modules turn it into a Pick List.
				if("request_udf_field".equals(entityName) || "asset_udf_field".equals(entityName) || "release_udf_fields".equals(entityName)) {
					entityJSON.put("field_type","Radio Button");
					entityJSON.put("encrypted",false);
				} else {
					entityJSON.put("field_type", "Pick List");
				}
				entityJSON.put("default_value", removeInvalidCharsInUDFOptions(entityJSON.optString("default_value")));
				if("".equals(entityJSON.get("default_value"))){
					entityJSON.remove("default_value");
				}
			} else if("CheckBox".equals(field_type)) {
				if("request_udf_field".equals(entityName) || "asset_udf_field".equals(entityName) || "release_udf_fields".equals(entityName)) {
					entityJSON.put("field_type","Check Box");
				} else {
					entityJSON.put("field_type", "Multi Select");
				}
			} else if("MultiSelect".equals(field_type)) {
				entityJSON.put("field_type", "Multi Select");// No I18N
			} else if ("Multi Line".equals(field_type) || "Single Line".equals(field_type)) {
				entityJSON.put("default_value", convertToODSDPSafeString(entityJSON.optString("default_value")));
			} else if ("Decimal".equals(field_type) || "Decimal Field".equals(field_type)) {
				entityJSON.put("field_type", "Decimal");
				// Purchase UDFs with additional_attributes become "ADD" if that text contains
				// "ADD", and "SUBSTRACT" otherwise.
				if("purchase_udf_field".equals(entityName) && configJson.opt("config_json") != null) {
					if(configJson.get("config_json").toString().contains("ADD")) {
						entityJSON.put("field_type", "ADD");//No I18N
					} else {
						entityJSON.put("field_type", "SUBSTRACT");//No I18N
					}
				}
			}
			// Takes the module of the first entry from getUdfModuleList, the same entry
			// getEntitySelectQuery reads its table pattern from.
			entityJSON.put("udf_module", getUdfModuleList().get(0).get("module"));
			if(("udf_field".equals(entityName) || "technician_udf_field".equals(entityName)) && entityJSON.has("default_value")) {
				String defaultValue = entityJSON.get("default_value") != null ? entityJSON.get("default_value").toString() : null;
				// For udf_field and technician_udf_field, a blank default or the literal text
				// "null" becomes JSON null.
				if(defaultValue != null && ("".equals(defaultValue.trim()) || "null".equals(defaultValue))) {
					entityJSON.put("default_value", JSONObject.NULL);
				}
			}
			// This check uses the field_type read before renaming, so reference-backed Pick List
			// or Radio fields end as "Reference Entity" with no constraints, overriding the
			// mapping above.
			if(entityJSON.optJSONObject("reference_entity") != null && (field_type.equals("Pick List") || field_type.equals("Radio"))) {
				entityJSON.put("field_type","Reference Entity");
				entityJSON.put("constraints", new JSONArray());
			}
		}
		return entityData;
	}
	
	/*
    Returns the map of OP attribute names to OD attribute names.
     */
	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		//attribute mapping in the order OP to OD
        Map<String, String> renamedAttributes = new HashMap<>();
        renamedAttributes.put("display_name", "name");
        renamedAttributes.put("alias_name", "name");
        renamedAttributes.put("is_pii", "pii");
        renamedAttributes.put("is_encrypted", "encrypted");
        renamedAttributes.put("values", "allowed_values");
        renamedAttributes.put("fixed_length", "constraints");
        return renamedAttributes;
	}
	
    @Override
    public void setUdfFieldsMap() throws Exception {
    	// some modules udf_fields in od is different from op. Override it in their handlers.
    }
    
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
    	ArrayList<String> list = new ArrayList<String>();
    	list.add("name");
    	list.add("description");
    	return list;
    }
    
    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception{
    	String tableName = getUdfModuleList().get(0).get("tablename");
    	// Rows qualify when TABLENAME matches the module's pattern with LIKE and FIELD_TYPE is not
    	// in the unsupported list; the new criteria replace the query's existing ones.
    	Criteria criteria = new Criteria(Column.getColumn(entityTableName, "TABLENAME"), tableName, QueryConstants.LIKE);
    	sql.setCriteria(criteria.and(new Criteria(Column.getColumn("ColumnAliases","FIELD_TYPE"), getUnsupportedUDFFieldTypes().toArray(), QueryConstants.NOT_IN)));
        return sql;
    }
}
