/*
 * Migrates links between releases and projects. Only links whose release and project were both
 * created inside the migration time window are selected. Each link row is read by primary key, the
 * release is sent as the payload, and the target URL is built under the linked project. getData
 * puts the project ID and initiated_by value in a transient map on entityDetails, and
 * getMetaDataJSON reads that map, so for a given record getData must run first. getDependentsList
 * lists project and release ahead of this entity.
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

public class ReleaseProjectAssociationMigrationHandler extends DefaultEntityMigrationHandler {

    @Override
    public String getPluralName() throws Exception {
        // Plural key under which these link records are named.
        return "release_to_project_associations";
    }

    @Override
    public List<String> getDependentsList() throws Exception {
        // Project and release are both listed as dependents, because each link refers to one of
        // each.
        ArrayList<String> dependentsList = new ArrayList<>();
        dependentsList.add("project");//No I18N
        dependentsList.add("release");//No I18N
        return dependentsList;
    }

    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // This sets the inherited field, so any later use of entityCreatedTimeField in this
        // handler also sees CREATEDTIME.
        entityCreatedTimeField = "CREATEDTIME";
        SelectQueryImpl relSql = new SelectQueryImpl(Table.getTable("ReleaseDetails"));  //No I18N
        relSql.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID")); //No I18N
        // The window excludes its start and includes its end: with start 1000 and end 2000, a
        // release created at 2000 is kept and one created at 1000 is left out.
        Criteria releaseCreatedTimeCriteria = new Criteria(Column.getColumn("ReleaseDetails", entityCreatedTimeField), Long.valueOf(startTime), QueryConstants.GREATER_THAN); //No I18N
        relSql.setCriteria(releaseCreatedTimeCriteria.and(Column.getColumn("ReleaseDetails", entityCreatedTimeField), Long.valueOf(endTime), QueryConstants.LESS_EQUAL));//No I18N
        // The release subquery becomes a derived column, so the link's RELEASEID is tested with IN
        // against the releases created in the window.
        DerivedColumn releaseIdColumn = new DerivedColumn("RELEASEID", relSql);//No I18N
        Criteria releaseCriteria = new Criteria(Column.getColumn("ReleaseToProjects", "RELEASEID"), releaseIdColumn, QueryConstants.IN);//No I18N

        SelectQueryImpl pdSql = new SelectQueryImpl(Table.getTable("ProjectDetails"));//No I18N
        pdSql.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));//No I18N
        // Projects are filtered by the same window on their own CREATEDTIME.
        Criteria projectCreatedTimeCriteria = new Criteria(Column.getColumn("ProjectDetails", entityCreatedTimeField), Long.valueOf(startTime), QueryConstants.GREATER_THAN);//No I18N
        pdSql.setCriteria(projectCreatedTimeCriteria.and(Column.getColumn("ProjectDetails", entityCreatedTimeField), Long.valueOf(endTime), QueryConstants.LESS_EQUAL));//No I18N
        DerivedColumn projectIdColumn = new DerivedColumn("PROJECTID", pdSql);//No I18N
        Criteria projectCriteria = new Criteria(Column.getColumn("ReleaseToProjects", "PROJECTID"), projectIdColumn, QueryConstants.IN);//No I18N
        // A link is selected only when both its release and its project pass. setCriteria replaces
        // any criteria already on the query that was passed in.
        sql.setCriteria(releaseCriteria.and(projectCriteria));
        return sql;
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        // Loads the single link row whose key equals this record's primary key value.
        SelectQueryImpl projToRelSql = new SelectQueryImpl(Table.getTable(entityTableName));
        projToRelSql.addSelectColumn(Column.getColumn(entityTableName, "*"));//No I18N
        projToRelSql.setCriteria(new Criteria(Column.getColumn(entityTableName, entityColumnName), entityDetails.getPrimaryKeyValue(), QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(projToRelSql);
        Map<String, String> projectReleaseAssociationMap = new HashMap<>();
        JSONObject projReleaseAssociation = new JSONObject();
        // If no row is found, an empty JSON object is returned and no transient map is stored for
        // getMetaDataJSON.
        if (!dob.isEmpty() && dob.containsTable(entityTableName)) {
            Row row = dob.getFirstRow(entityTableName);
            JSONObject releaseJSON = new JSONObject();
            JSONObject releaseIDJSON = new JSONObject();
            // The payload key is always "project_to_release_association", so release 7 gives
            // {"project_to_release_association":{"release":{"id":"7"}}}, with the ID as a string.
            String initiatedBy = "project_to_release_association";//No I18N
            releaseIDJSON.put("id", String.valueOf(row.getLong("RELEASEID")));//No I18N
            releaseJSON.put("release", releaseIDJSON);//No I18N
            projReleaseAssociation.put(initiatedBy, releaseJSON);
            projectReleaseAssociationMap.put("initiated_by", initiatedBy);//No I18N
            projectReleaseAssociationMap.put("projectID", row.getLong("PROJECTID").toString());//No I18N
            // The map passes initiated_by and the project ID on to getMetaDataJSON.
            entityDetails.setTransientValue("ProjectReleaseAssociationMap", projectReleaseAssociationMap);
        }
        return projReleaseAssociation;
    }

    @Override
    public JSONObject getMetaDataJSON(String url, String entityName) {
        // The metadata is built from scratch and the url parameter is overwritten. The entity name
        // is taken from the stored initiated_by value.
        JSONObject meta = new JSONObject();
        Map<String, String> projReleaseAssociation = (Map<String, String>) entityDetails.getTransientValue("ProjectReleaseAssociationMap");
        String initiatedBy = projReleaseAssociation.get("initiated_by");
        String projectID = projReleaseAssociation.get("projectID");
        meta.put("entity", initiatedBy); //No I18N
        // With project 20 the URL starts "projects/20/rel/".
        url = "projects/" + projectID + "/rel/";
        // With the initiated_by value that getData stores, the else branch runs, giving
        // "projects/20/rel/initiated_releases".
        if (initiatedBy.equals("projects_initiated_by_release")) {
            url += "initiated_by_release";
        } else {
            url += "initiated_releases"; //No I18N
        }

        meta.put("url", url); //No I18N
        return meta;
    }
    
}
