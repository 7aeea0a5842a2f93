/*
 * Migrates links between releases and changes. Only links whose release and change were both
 * created inside the migration time window are selected. Each link row is read by primary key and
 * turned into a payload naming the release, and the target URL is built from the change ID.
 * getData puts the change ID and initiated_by value in a transient map on entityDetails, and
 * getMetaDataJSON reads that map, so for a given record getData must run first. getDependentsList
 * lists change and release ahead of this entity.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReleaseChangeAssociationMigrationHandler extends DefaultEntityMigrationHandler {

    @Override
    public String getPluralName() throws Exception {
        // Plural key under which these link records are named.
        return "release_to_change_associations";
    }

    @Override
    public List<String> getDependentsList() throws Exception {
        // Change and release are both listed as dependents, because each link refers to one of
        // each.
        ArrayList<String> dependentsList = new ArrayList<>();
        dependentsList.add("change");
        dependentsList.add("release");
        return dependentsList;
    }

    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // This sets the inherited field, so any later use of entityCreatedTimeField in this
        // handler also sees CREATEDTIME.
        entityCreatedTimeField = "CREATEDTIME";
        SelectQueryImpl relSql = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
        relSql.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
        // The window excludes its start and includes its end: with start 1000 and end 2000, a
        // release created at 1000 is left out and one created at 2000 is kept.
        Criteria releaseCreatedTimeCriteria = new Criteria(Column.getColumn("ReleaseDetails", entityCreatedTimeField), Long.valueOf(startTime), QueryConstants.GREATER_THAN);
        relSql.setCriteria(releaseCreatedTimeCriteria.and(Column.getColumn("ReleaseDetails", entityCreatedTimeField), Long.valueOf(endTime), QueryConstants.LESS_EQUAL));
        // The release subquery becomes a derived column, so the link's RELEASEID is tested with IN
        // against the releases created in the window.
        DerivedColumn releaseIdColumn = new DerivedColumn("RELEASEID", relSql);
        Criteria releaseCriteria = new Criteria(Column.getColumn("ReleaseToChanges", "RELEASEID"), releaseIdColumn, QueryConstants.IN);

        SelectQueryImpl changeSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        changeSql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        // Changes are filtered by the same window on their own CREATEDTIME.
        Criteria changeCreatedTimeCriteria = new Criteria(Column.getColumn("ChangeDetails", entityCreatedTimeField), Long.valueOf(startTime), QueryConstants.GREATER_THAN);
        changeSql.setCriteria(changeCreatedTimeCriteria.and(Column.getColumn("ChangeDetails", entityCreatedTimeField), Long.valueOf(endTime), QueryConstants.LESS_EQUAL));
        DerivedColumn changeIdColumn = new DerivedColumn("CHANGEID", changeSql);
        Criteria changeCriteria = new Criteria(Column.getColumn("ReleaseToChanges", "CHANGEID"), changeIdColumn, QueryConstants.IN);
        // A link is selected only when both its release and its change pass. setCriteria replaces
        // any criteria already on the query that was passed in.
        sql.setCriteria(releaseCriteria.and(changeCriteria));
        return sql;
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        // Loads the single link row whose key equals this record's primary key value.
        SelectQueryImpl changeToRelSql = new SelectQueryImpl(Table.getTable(entityTableName));
        changeToRelSql.addSelectColumn(Column.getColumn(entityTableName, "*"));
        changeToRelSql.setCriteria(new Criteria(Column.getColumn(entityTableName, entityColumnName), entityDetails.getPrimaryKeyValue(), QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(changeToRelSql);
        Map<String, String> changeReleaseAssociationMap = new HashMap<>();
        JSONObject changeReleaseAssociation = new JSONObject();
        // If no row is found, an empty JSON object is returned and no transient map is stored.
        if (!dob.isEmpty() && dob.containsTable(entityTableName)) {
            Row row = dob.getFirstRow(entityTableName);
            JSONObject releaseJSON = new JSONObject();
            JSONObject releaseIDJSON = new JSONObject();
            String initiatedBy = row.getString("INITIATED_BY");
            releaseIDJSON.put("id", String.valueOf(row.getLong("RELEASEID")));
            releaseJSON.put("release", releaseIDJSON);
            // The payload key is always "release_to_change_association", so release 7 gives
            // {"release_to_change_association":{"release":{"id":"7"}}}, with the ID as a string.
            initiatedBy = "release_to_change_association";
            changeReleaseAssociation.put(initiatedBy, releaseJSON);
            changeReleaseAssociationMap.put("initiated_by", initiatedBy);
            changeReleaseAssociationMap.put("changeID", row.getLong("CHANGEID").toString());
            // The map passes initiated_by and the change ID to getMetaDataJSON for this record.
            entityDetails.setTransientValue("ChangeReleaseAssociationMap", changeReleaseAssociationMap);
        }

        return changeReleaseAssociation;
    }

    @Override
    public JSONObject getMetaDataJSON(String url, String entityName) {
        // The metadata is built from scratch, and the url parameter is overwritten below. It needs
        // the transient map that getData stored.
        JSONObject meta = new JSONObject();
        Map<String, String> changeReleaseAssociation = (Map<String, String>) entityDetails.getTransientValue("ChangeReleaseAssociationMap");
        String initiatedBy = changeReleaseAssociation.get("initiated_by");
        String changeID = changeReleaseAssociation.get("changeID");
        meta.put("entity", "release_to_change_association");
        // With change 15 the URL starts "changes/15/rel/".
        url = "changes/" + changeID + "/rel/";
        // With the initiated_by value that getData stores, the else branch runs and the URL ends
        // in "releases", for example "changes/15/rel/releases".
        if (initiatedBy.equals("changes_initiated_by_release")) {
            url += "initiated_by_release";//No I18N
        } else {
            url += "releases"; //No I18N
        }
        meta.put("url", url); //No I18N
        return meta;
    }
    
}
