/*
 * Counts and pages through the IDs of an entity table while skipping rows whose component type is
 * "Software", so that a caller can pull the records in batches and transform each one.
 * getTotalCount splits the primary key definition into the entityTableName and entityColumnName
 * fields, and getNextBatch reads those fields to build its query. When the migration status is
 * RE_RUNNING, both methods use the failure data kept in entityDetails and do not query the table.
 * getTransformedEntityData drops a tax rate above 100 before the record goes on.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ProductVendorAssocaitionMigrationHandler extends DefaultEntityMigrationHandler{

    @Override
    public Long getTotalCount() throws Exception {
        // The status is read again from the core config on each call, so a change of mode between
        // calls takes effect at once.
        migrationStatus =  EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        String primaryKeyDefinition = entityDetails.getPrimaryKeyDefinition();
        // The definition must have the form "Table:Column" and is split at its first colon, so
        // "Foo:FOOID" gives table "Foo" and column "FOOID".
        int index = primaryKeyDefinition.indexOf(':');
        entityTableName = primaryKeyDefinition.substring(0, index);
        entityColumnName = primaryKeyDefinition.substring(index + 1);

        // The table and column fields are set before this early return, so a re-run still leaves
        // them filled for later calls.
        if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
            return entityDetails.getFailureCount();
        }

        /* Joins the entity table with ComponentDefinition and ComponentType and
           filters on the component type's internal name.
        */
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(entityTableName));
		// Left joins keep entity rows that have no matching component definition or type; for
		// those rows INTERNALNAME comes back null.
		sql.addJoin(new Join(entityTableName, "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.LEFT_JOIN));

        // A NOT IN test alone does not match rows whose INTERNALNAME is null, so the second
        // criterion compares the name with null to count rows that the left joins left untyped.
        Criteria cri = new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), new String[]{"Software"}, QueryConstants.NOT_IN);
		cri = cri.or(new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), null, QueryConstants.EQUAL));

        // The query counts the key column, so each row that passes the filter is counted once.
        Column col = Column.getColumn(entityTableName, entityColumnName).count();
        sql.addSelectColumn(col);
		sql.setCriteria(cri);
        
        return DButilities.getInstance().executeAndGetCountFromDB(sql, 1);
    }

	@Override
    public List<Long> getNextBatch() throws Exception {
		Long lastProcessedID = 0L;
		List<Long> entityIdList = new ArrayList<>();

		migrationStatus =  EntityMetaDataHandler.getCoreConfig().getMigrationStatus();

		if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
			entityIdList = entityDetails.getFailedIDs();
			int fromIndex = 0;
			if (entityDetails.getLastProcessedID() != null) {
				// The slice starts just after the last processed ID: with failed IDs [5, 9, 12]
				// and last ID 9, fromIndex is 2 and the batch is [12]. If the last ID is not in
				// the list, indexOf gives -1 and the slice starts at 0.
				fromIndex = entityIdList.indexOf(entityDetails.getLastProcessedID()) + 1;
			}
			// Math.min keeps the end inside the list for the final short slice, and the new
			// ArrayList keeps the returned batch apart from the stored list.
			return new ArrayList<>(entityIdList.subList(fromIndex, Math.min(entityIdList.size(), fromIndex + 10)));
		}

		SelectQuery entityQuery = new SelectQueryImpl(Table.getTable(entityTableName));
		entityQuery.addSelectColumn(Column.getColumn(entityTableName, entityColumnName));

		entityQuery.addJoin(new Join(entityTableName, "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.LEFT_JOIN));
		entityQuery.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.LEFT_JOIN));

        // The filter matches the one in getTotalCount, so the batches cover the same rows that
        // were counted.
        Criteria cri = new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), new String[]{"Software"}, QueryConstants.NOT_IN);
		cri = cri.or(new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), null, QueryConstants.EQUAL));

		// The sort is descending, which fits the LESS_THAN paging below.
		entityQuery.addSortColumn(new SortColumn(Column.getColumn(entityTableName, entityColumnName), false));

		if(entityDetails.getLastProcessedID() != null) {
			 lastProcessedID = entityDetails.getLastProcessedID();
			 // Only IDs strictly below the last processed one are taken; with last ID 500 the next
			 // batch begins at the highest ID under 500.
			 cri = cri.and(new Criteria(Column.getColumn(entityTableName, entityColumnName), lastProcessedID, QueryConstants.LESS_THAN));
		 }
 
		 entityQuery.setCriteria(cri);

		 // The range asks for at most BATCH_SIZE rows, starting from the first row of the sorted
		 // result.
		 Range range = new Range( 1, OPtoODConstants.BATCH_SIZE);
		 entityQuery.setRange(range);

		DataObject dob = DataAccessUtil.getInstance().get(entityQuery);
		// If no rows match, the list stays empty, and that empty batch is what the caller gets
		// once the table is used up.
		if (dob.containsTable(entityTableName)) {
            Iterator itr = dob.getRows(entityTableName);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                entityIdList.add((Long)row.get(entityColumnName));
            }
        } 
		return entityIdList;
    }

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The record sits under the entityName key and is changed in place. A tax_rate of 150 is
		// removed, 100 is kept, and a missing key is left alone. The NULL check runs before
		// getDouble so that a JSON null never reaches the number conversion.
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		if (entityJSON.has("tax_rate") && entityJSON.get("tax_rate") != JSONObject.NULL && entityJSON.getDouble("tax_rate") > 100) {
			entityJSON.remove("tax_rate");
		}
		return entityData;
		
	}
    
}
