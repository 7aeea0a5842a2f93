/*
 * Supplies the asset user-defined-field migration with its module list (a single "RESOURCE"
 * entry), one dependency ("all_product_type"), a filter for the caller's field query and a
 * per-record JSON transform. getEntitySelectQuery narrows the given query to asset-category UDF
 * columns that are mapped in EntityFieldMapping and are not in a subquery of MultiSelect or
 * CheckBox fields with a reference entity. getTransformedEntityData edits the nested "udf_field"
 * object in place. It makes changes before and after the superclass transform, then stamps the
 * object with a product type id.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetAdditionalFieldsMigrationHandler extends UDFMigrationHandler
{
	
	@Override
	public List<Map<String, String>> getUdfModuleList() throws Exception
	{
		List<Map<String, String>> udfModuleMap = new ArrayList<>();
		
		Map<String, String> udfMap = new HashMap<>();
		udfMap.put("module", "RESOURCE");
		udfModuleMap.add(udfMap);

		return udfModuleMap;
	}
	
	@Override
	public List<String> getDependentsList() throws Exception
	{
		ArrayList<String> dependentsList=new ArrayList<String>();
		dependentsList.add("all_product_type");
		return dependentsList;
	}
	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception
	{
		// All conditions are ANDed onto cri. A column passes only if it is a UDF, belongs to the
		// asset category, appears in the EntityFieldMapping subquery and is absent from the
		// excluded subquery built below.
		Criteria cri=new Criteria(new Column("ColumnAliases", "IS_UDF"),true,QueryConstants.EQUAL);
		cri=cri.and(new Criteria(new Column("ColumnAliases", "CATEGORY_ID"),CustomModuleUtil.getCategoryId("asset"),QueryConstants.EQUAL));
		SelectQueryImpl fieldMappingSql=new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
		fieldMappingSql.addSelectColumn(new Column("EntityFieldMapping","FIELD_ID"));
		DerivedColumn mappedFieldIds = new DerivedColumn("FIELD_ID",fieldMappingSql);
		cri=cri.and(new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"),mappedFieldIds,QueryConstants.IN));
		SelectQueryImpl multiSelectSql=new SelectQueryImpl(Table.getTable("ColumnAliases"));
		multiSelectSql.addSelectColumn(new Column("ColumnAliases","COLUMNALIASESID"));
		Criteria multiSelectCriteria=new Criteria(new Column("ColumnAliases","FIELD_TYPE"),"MultiSelect",QueryConstants.EQUAL);
		multiSelectCriteria=multiSelectCriteria.or(new Criteria(new Column("ColumnAliases","FIELD_TYPE"),"CheckBox",QueryConstants.EQUAL));
		multiSelectCriteria=multiSelectCriteria.and(new Criteria(new Column("ColumnAliases","REFERENCE_ENTITY_ID"),null,QueryConstants.NOT_EQUAL));
		multiSelectSql.setCriteria(multiSelectCriteria);
		DerivedColumn multiSelectFieldIds = new DerivedColumn("COLUMNALIASESID",multiSelectSql);
		cri=cri.and(new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"),multiSelectFieldIds,QueryConstants.NOT_IN));
		// Replaces any criteria the incoming query already had, and returns the same query object.
		sql.setCriteria(cri);
		
		return sql;
	}
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception
	{
		// The record must carry "udf_field". If it is missing, entityJSON is null and the
		// getString call below throws.
		JSONObject entityJSON = entityData.optJSONObject("udf_field");

		
		// Only Pick List and Radio fields with a non-null reference entity are rewritten here. The
		// get call throws if the key is absent altogether.
		if((entityJSON.getString("field_type").equals("Pick List") || entityJSON.getString("field_type").equals("Radio")) && (entityJSON.get("reference_entity") != JSONObject.NULL))
		{
			JSONObject referenceEntityObj = entityJSON.getJSONObject("reference_entity");
			String referenceEntityName = referenceEntityObj.getString("name");
			// An impact or region reference turns the field into a plain "Single Line" text field.
			// The pick-list data tied to the reference (values, criteria, attributes, default) is
			// removed with it.
			if("impact".equals(referenceEntityName) || "region".equals(referenceEntityName))
			{
				entityJSON.remove("reference_entity");
				entityJSON.remove("values");
				entityJSON.remove("criteria");
				entityJSON.remove("additional_attributes");
				entityJSON.remove("default_value");
				entityJSON.put("field_type", "Single Line");
			}
			// A technician reference is repointed to the partial data of the "user" entity, and
			// the old criteria are dropped.
			if("technician".equals(referenceEntityName))
			{
				Long id=CustomModuleUtil.getEntityID("user");
				JSONObject userObj=APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("module"), id);
				entityJSON.put("reference_entity",userObj);
				entityJSON.remove("criteria");
			}
		}
		
		// The superclass result is not used. field_type is read back from the same nested object
		// afterwards, so this step must run before the Percentage check.
		super.getTransformedEntityData(entityData);
		String fieldType = entityJSON.getString("field_type");
		// "Percentage" becomes "Percent" with a single "decimal" constraint of "2". This replaces
		// any existing constraints array.
		if(fieldType.equals("Percentage"))
		{
			entityJSON.put("field_type", "Percent");
			JSONArray constraintArray = new JSONArray();
			JSONObject constraintJSON = new JSONObject();
			constraintJSON.put("constraint_name", "decimal");
			constraintJSON.put("constraint_value", "2");
			constraintArray.put(constraintJSON);
			entityJSON.put("constraints", constraintArray);
		}
		
		// product_type defaults to the asset_asset entity id. It takes the field's own entity only
		// when exactly one is linked. For example, [5] gives 5, while [] or [5, 7] fall back to
		// the default.
		List<Long> entities=CustomModuleUtil.getEntitiesForField(entityJSON.getLong("id"));
		Long moduleId=CustomModuleUtil.getEntityID("asset_asset");
		if(entities.size()==1){
			moduleId=entities.get(0);
		}
		entityJSON.put("product_type",moduleId);
		return entityData;
	}
}
