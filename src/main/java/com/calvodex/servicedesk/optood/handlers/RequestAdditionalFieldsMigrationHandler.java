/*
 * Sets up user-defined-field migration for the request module. The entity query keeps tables whose
 * name matches "Request*" and drops fields in the "resources" group. Transformed data for fields
 * that refer to assets has its reference names filled in after the parent class transform.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestAdditionalFieldsMigrationHandler extends UDFMigrationHandler {

    private static Logger logger = Logger.getLogger(RequestAdditionalFieldsMigrationHandler.class.getName());

    public RequestAdditionalFieldsMigrationHandler() {
        logger.log(Level.INFO, "RequestAdditionalFieldsMigrationHandler instantiated");
    }

    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
        List<Map<String, String>> udfModuleMap = new ArrayList<>();
        Map<String, String> udfMap = new HashMap<>();
        // Only the "request_udf_field" entity adds the "Request*" table name pattern to the module
        // map. entityName must not be null here.
        if (entityName.equals("request_udf_field")) {
            udfMap.put("tablename", "Request*");
        }
        udfMap.put("module", "REQUEST");
        udfModuleMap.add(udfMap);
        return udfModuleMap;
    }

    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // NOT_EQUAL does not match a null FIELD_GROUP, so a separate null criterion keeps
        // ungrouped fields. The full filter is (group is not "resources" OR group is null) AND the
        // table name is LIKE "Request*".
        Criteria criteria = new Criteria(Column.getColumn(entityTableName, "FIELD_GROUP"), "resources", QueryConstants.NOT_EQUAL);
        criteria = criteria.or(new Criteria(Column.getColumn(entityTableName, "FIELD_GROUP"), null, QueryConstants.EQUAL));
        sql.setCriteria(criteria.and(new Criteria(Column.getColumn(entityTableName, "TABLENAME"), "Request*", QueryConstants.LIKE)));
        return sql;
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        entityData = super.getTransformedEntityData(entityData);
        // refUdfData is null when udf_field or its reference_entity is missing.
        JSONObject refUdfData = (entityData.optJSONObject("udf_field") != null) ? entityData.optJSONObject("udf_field").optJSONObject("reference_entity") : null;    //No I18N
        // A reference whose display name is "Asset" gets the api_plural_name "assets" and the name
        // "asset", set in place on the data returned by the parent class.
        if (refUdfData != null && !refUdfData.isEmpty() && refUdfData.optString("display_name").equals("Asset")) {
            refUdfData.put("api_plural_name", "assets");
            refUdfData.put("name", "asset");
        }
        return entityData;
    }

}
