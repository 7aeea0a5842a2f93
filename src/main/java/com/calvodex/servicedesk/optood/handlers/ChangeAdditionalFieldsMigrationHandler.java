/*
 * Migrates change user-defined fields. The module list declares "CHANGE" with the table pattern
 * "Change_Fields*". getData reads one ColumnAliases row by this handler's own primary key and
 * builds a "udf_field" object from its columns plus the field's undeleted pick-list values. It
 * then hands the object to the inherited transform. If no row matches, the transform receives an
 * empty object.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeAdditionalFieldsMigrationHandler extends UDFMigrationHandler
{
	private static Logger logger=Logger.getLogger(ChangeAdditionalFieldsMigrationHandler.class.getName());
	
	public ChangeAdditionalFieldsMigrationHandler()
	{
		// Logs once per instance created.
		logger.log(Level.INFO,"ChangeAdditionalFieldsMigrationHandler instantiated");
	}
	
	@Override
	public List<Map<String, String>> getUdfModuleList() throws Exception
	{
		List<Map<String, String>> udfModuleMap = new ArrayList<>();
		
		Map<String, String> udfMap = new HashMap<>();
		udfMap.put("tablename", "Change_Fields*");
		udfMap.put("module", "CHANGE");
		udfModuleMap.add(udfMap);

		return udfModuleMap;
	}
	
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception
	{
		JSONObject entityData = new JSONObject(); 
		
		SelectQueryImpl entityQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		entityQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		
		// The lookup uses this handler's own entityDetails key. The parentEntityDetails argument
		// is not used.
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"),entityDetails.getPrimaryKeyValue() , QueryConstants.EQUAL);
		
		entityQuery.setCriteria(criteria);
		DataObject dob = DataAccessUtil.getInstance().get(entityQuery);

		// When nothing matched, the table is absent, so "udf_field" is never added and entityData
		// stays empty.
		if (dob.containsTable("ColumnAliases"))
		{
			JSONObject udfJson = new JSONObject();
			// Only the first row returned is read.
			Row row = dob.getFirstRow("ColumnAliases");
			Long id = (Long) row.get("COLUMNALIASESID");
			udfJson.put("id", id);
			
			String tableName = (String) row.get("TABLENAME");
			String columnName = (String) row.get("COLUMNNAME");
			
			udfJson.put("alias_name", (String) row.get("ALIASNAME"));
			udfJson.put("field_type", (String) row.get("FIELD_TYPE"));
			udfJson.put("description", (String) row.get("COLUMNDESC"));
			// org.json's put with a null value drops the key. Columns that are null in the row are
			// therefore absent from udfJson rather than set to null.
			udfJson.put("default_value", (String) row.get("DEFAULT_VALUE"));
			udfJson.put("fixed_length", (Integer) row.get("FIXED_LENGTH"));
			udfJson.put("only_numeric", (Boolean) row.get("ONLY_NUMERIC"));
			udfJson.put("is_common", (Boolean) row.get("IS_COMMON"));
			udfJson.put("is_pii", (Boolean) row.get("IS_PII"));
			udfJson.put("to_delete", (Boolean) row.get("TO_DELETE"));
			udfJson.put("is_encrypted", (Boolean) row.get("IS_ENCRYPTED"));

			// Pick-list values are matched by the row's table and column names.
			udfJson.put("values", getPickListValues(tableName, columnName, id));
			entityData.put("udf_field", udfJson);
		}
		
		return getTransformedEntityData(entityData);
	}
	
	/**
	 * Returns the VALUE strings of rows for this table and column that are not marked deleted,
	 * ordered on VALUE_INDEX. It returns an empty array when none match.
	 */
	private JSONArray getPickListValues(String tableName,String columnName,Long columnAliasesID) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
		Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"),tableName,QueryConstants.EQUAL);
		criteria=criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"),columnName,QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(new Column("UDF_PickListValues", "IS_DELETED"), false, QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);
		selectQuery.addSortColumn(new SortColumn("UDF_PickListValues","VALUE_INDEX",true));
		selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID"));
		selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE"));
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		Iterator iterator = dataObject.getRows("UDF_PickListValues");
		JSONArray jsonArray = new JSONArray();
		if(iterator.hasNext()) {
			while(iterator.hasNext()) {
				Row row = (Row)iterator.next();
				jsonArray.put(row.get("VALUE"));
			}
		}
		return jsonArray;
	}
}
