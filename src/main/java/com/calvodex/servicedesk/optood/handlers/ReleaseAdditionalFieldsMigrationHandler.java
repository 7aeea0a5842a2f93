/*
 * Sets up user-defined-field migration for the release module by overriding the
 * UDFMigrationHandler hooks. Both the alias criteria and the entity query are limited to the
 * ReleaseAdditionalFields and ReleaseMultiSelectFields tables.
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

public class ReleaseAdditionalFieldsMigrationHandler extends UDFMigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(ReleaseAdditionalFieldsMigrationHandler.class.getName());

    public ReleaseAdditionalFieldsMigrationHandler() {
        LOGGER.log(Level.INFO, "ReleaseAdditionalFieldsMigrationHandler instantiated");
    }

    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
        // The list holds one map with only a "module" key; unlike the request handler, no table
        // name pattern is added.
        List<Map<String, String>> udfModuleMap = new ArrayList<>();
        Map<String, String> udfMap = new HashMap<>();
        udfMap.put("module", "RELEASE");
        udfModuleMap.add(udfMap);
        return udfModuleMap;
    }

    @Override
    public Criteria getUDFCriteria() throws Exception{
        // Column aliases match when their TABLENAME equals either of the two release field tables.
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ReleaseAdditionalFields", QueryConstants.EQUAL);
        criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ReleaseMultiSelectFields", QueryConstants.EQUAL));
        return criteria;
    }

    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // The same two table names are matched here against the entity table's TABLENAME column.
        // setCriteria replaces any criteria already set on the query that was passed in.
        Criteria criteria = new Criteria(Column.getColumn(entityTableName, "TABLENAME"), "ReleaseAdditionalFields", QueryConstants.EQUAL);
        criteria = criteria.or(new Criteria(Column.getColumn(entityTableName, "TABLENAME"), "ReleaseMultiSelectFields", QueryConstants.EQUAL));
        sql.setCriteria(criteria);
        return sql;
    }
    
}
