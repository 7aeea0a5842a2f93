/*
 * Converts the text stored in temporary worklog picklist columns into picklist option ids, one
 * helpdesk at a time, and resumes from progress kept in a per-table global config entry. For each
 * helpdesk whose entry exists and is not fully migrated, it reads worklog ids in descending pages
 * and adds one batched UPDATE per row that writes the resolved ids. Texts with no matching option
 * are gathered as orphan options, then added and backfilled. When a table has no rows left, its
 * migrated temporary columns are dropped and the entry is marked fully migrated. The task suspends
 * its own schedule only if every helpdesk went through without an exception.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.udfmigration.UDFMigrationUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MigrateWorklogPickList implements Task {

	private static final Logger LOGGER = Logger.getLogger(MigrateWorklogPickList.class.getName());
	/**
	 * Shared helper that supplies the selectable field metadata, temporary column names, option
	 * lookup maps and orphan option handling used by both methods.
	 */
	private UDFMigrationUtil UDF_MIGRATION_UTIL = UDFMigrationUtil.getInstance();

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		// Saved so the finally block can restore the caller's helpdesk after the loop has switched
		// it for each helpdesk.
		Long originalHelpdeskId = MDHThreadLocal.getHelpdesk();
		GlobalConfigUtil globalConfigUtil = GlobalConfigUtil.getInstance();
		String tableName = "WorkLog_Fields";
		String tablePK = "WORKLOGID";
		Boolean isScheduleCompleted = false;
		try {
			Iterator helpdeskItr = MDHSettings.getInstance().getAllHelpdeskNames().keySet().iterator();
			while (helpdeskItr.hasNext()) {
				Long helpdeskId = (Long) helpdeskItr.next();
				// Must be set before the dynamic table name is resolved and before any query runs,
				// since both read the current helpdesk.
				MDHThreadLocal.setHelpdeskId(helpdeskId);
				LOGGER.log(Level.INFO, "UDF text to id processing for Helpdesk ID : {0}", helpdeskId);
				String instanceUdfTable = MDHSettings.getInstance().getDynamicTableName(tableName);
				Column pkColObj = Column.getColumn(instanceUdfTable, tablePK);
				JSONObject globalConfig = new JSONObject(globalConfigUtil.getGlobalConfigValue(instanceUdfTable, "PICKLIST_MIGRATION", "{}"));
				// An empty config means no migration was set up for this helpdesk, so it is
				// skipped. A non-empty one must hold isFullyMigrated and lastRecordId, or the JSON
				// reads throw and end the whole run.
				if (!globalConfig.isEmpty() && !globalConfig.getBoolean("isFullyMigrated")) {
					SelectQuery dataQuery = new SelectQueryImpl(Table.getTable(instanceUdfTable));
					dataQuery.addSelectColumn(pkColObj);
					// Descending order pairs with the LESS_THAN criteria below, so each page
					// continues below the smallest id of the previous page.
					dataQuery.addSortColumn(new SortColumn(pkColObj, false));
					StringBuilder updateQueryString = new StringBuilder("UPDATE ").append(instanceUdfTable).append(" SET ");
					Map<String, Integer> columnIndexMap = new HashMap<>();
					DataObject udfObj = UDF_MIGRATION_UTIL.getSelectableFieldDetails(instanceUdfTable);
					if (udfObj.isEmpty()) {
						LOGGER.log(Level.INFO, "Skipping migration for {0} table as there are no selectable fields in this portal", instanceUdfTable);
						continue;
					}
					int columnIndex = 1;
					Iterator fieldItr = udfObj.getRows("ColumnAliases");
					while (fieldItr.hasNext()) {
						Row row = (Row) fieldItr.next();
						String columnName = row.getString("COLUMNNAME");
						dataQuery.addSelectColumn(Column.getColumn(instanceUdfTable, UDF_MIGRATION_UTIL.getTempColumnName(columnName)));
						updateQueryString.append(columnName).append(" = ").append("?, ");
						// The key joins the column name and alias id with a plus sign, and the row
						// loop splits them apart again. The value is the column's placeholder
						// position in the UPDATE.
						columnIndexMap.put(columnName + "+" + row.getLong("COLUMNALIASESID"), columnIndex);
						columnIndex++;
					}
					// Swaps the trailing comma and space for the WHERE clause. With columns A and
					// B this yields UPDATE t SET A = ?, B = ? WHERE WORKLOGID = ?, and the id then
					// takes placeholder 3, which is the map size plus one.
					updateQueryString.replace(updateQueryString.length() - 2, updateQueryString.length(), " WHERE ").append(tablePK).append(" = ?");
					int pkColumnIndex = columnIndexMap.size() + 1;
					final Map<String, HashMap<String, Long>> optionsMap = UDF_MIGRATION_UTIL.getPickListValuesMap(instanceUdfTable);
					// Held in a one-element array so the lambda below can advance the resume
					// point.
					final Long[] lastRecordId = { globalConfig.getLong("lastRecordId") };
					try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement preparedStatement = connection.prepareStatement(updateQueryString.toString())) {
						MDHSettings.getInstance().updateHelpdeskCriteria(dataQuery);
						Criteria dataQueryCriteria = dataQuery.getCriteria();
						Criteria dataQueryRangeCriteria = null;
						Map<String, Map<String, List<Long>>> orphanOptions = new HashMap<>();
						int[] orphanOptionsCounter = { 0 };
						int[] totalNoOfRecordsUpdated = { 0 };
						while (true) {
							dataQuery.setCriteria(new Criteria(pkColObj, lastRecordId[0], QueryConstants.LESS_THAN));
							// Each page holds at most 10000 rows.
							dataQuery.setRange(new Range(1, 10000));
							int noOfRows = (Integer) SDQueryExecutor.execQuery(dataQuery, (SDQueryExecutor.SDDataSetTransformer) ds -> {
								int rowCount = 0;
								while (ds.next()) {
									totalNoOfRecordsUpdated[0]++;
									// Rows arrive in descending order, so after the loop this
									// holds the smallest id seen, which is the upper bound for the
									// next page.
									lastRecordId[0] = ds.getAsLong(tablePK);
									rowCount++;
									for (Map.Entry<String, Integer> entry : columnIndexMap.entrySet()) {
										Long pickListId = null;
										String[] key = entry.getKey().split("\\+");
										String columnName = key[0];
										Long fieldId = Long.parseLong(key[1]);
										int valueIndex = entry.getValue();
										String value = ds.getString(UDF_MIGRATION_UTIL.getTempColumnName(columnName));
										if (value != null) {
											HashMap<String, Long> fieldValuesMap = optionsMap.get(columnName);
											if (fieldValuesMap != null) {
												// Lookups use the lower-cased text, so the option
												// maps are keyed by lower-case option names.
												pickListId = fieldValuesMap.get(value.toLowerCase());
											} else {
												fieldValuesMap = new HashMap<>();
												optionsMap.put(columnName, fieldValuesMap);
											}
											// Text with no matching option is written as NULL for
											// now. It is remembered per field and text, together
											// with the ids that held it, so it can be created as
											// an option and backfilled later.
											if (pickListId == null) {
												String fieldKey = fieldId + "|" + columnName;
												Map<String, List<Long>> options = orphanOptions.computeIfAbsent(fieldKey, k -> new HashMap<>());
												List<Long> idsToBeUpdated = options.computeIfAbsent(value, k -> new ArrayList<>());
												orphanOptionsCounter[0]++;
												idsToBeUpdated.add(ds.getAsLong(tablePK));
												options.put(value, idsToBeUpdated);
												preparedStatement.setNull(valueIndex, Types.BIGINT);
											} else {
												preparedStatement.setLong(valueIndex, pickListId);
											}
										} else {
											preparedStatement.setNull(valueIndex, Types.BIGINT);
										}
									}
									preparedStatement.setLong(pkColumnIndex, ds.getAsLong(tablePK));
									preparedStatement.addBatch();
								}
								return rowCount;
							});
							// Runs the batch for the whole page on every pass; on an empty page
							// the batch holds nothing.
							RelationalAPI.getInstance().executeBatch(preparedStatement);
							// Orphans are flushed once 5000 unmatched values have piled up, or at
							// the end of the table if any remain.
							if ((orphanOptionsCounter[0] >= 5000 || noOfRows == 0) && !orphanOptions.isEmpty()) {
								DataObject dataObject = UDF_MIGRATION_UTIL.addDeletedOptions(instanceUdfTable, orphanOptions);
								LOGGER.log(Level.INFO, "Orphan options added for Helpdesk ID : {0}", helpdeskId);
								UDF_MIGRATION_UTIL.updateOrphanOptions(dataObject, instanceUdfTable, tablePK, orphanOptions, optionsMap);
								orphanOptionsCounter[0] = 0;
							}
							// An empty page means every row below the saved id is done. The temp
							// columns are removed and the config is marked complete before the
							// loop exits.
							if (noOfRows == 0) {
								LOGGER.log(Level.INFO, "No more records to migrate in {0} table. Initiating cleanup", instanceUdfTable);
								cleanup(udfObj, instanceUdfTable);
								globalConfig.put("lastRecordId", lastRecordId[0]).put("isFullyMigrated", true);
								globalConfigUtil.addOrUpdateGlobalConfig(instanceUdfTable, "PICKLIST_MIGRATION", globalConfig.toString());
								break;
							}
							dataQueryRangeCriteria = new Criteria(pkColObj, lastRecordId[0], QueryConstants.LESS_THAN);
							dataQuery.setCriteria(SDPAPIUtil.mergeCriteria(dataQueryCriteria, dataQueryRangeCriteria));
							// Saving the resume id after every page lets a later run pick up from
							// the last committed page instead of the top of the table.
							globalConfig.put("lastRecordId", lastRecordId[0]);
							globalConfigUtil.addOrUpdateGlobalConfig(instanceUdfTable, "PICKLIST_MIGRATION", globalConfig.toString());
							// Logs only when the running total lands exactly on a multiple of
							// 50000, for example after five full pages of 10000.
							if (totalNoOfRecordsUpdated[0] % 50000 == 0) {
								LOGGER.log(Level.INFO, "{0} records updated.", totalNoOfRecordsUpdated[0]);
							}
						}
					}
					LOGGER.log(Level.INFO, "UDF text to id processing completed for Helpdesk ID : {0}", helpdeskId);
				}
			}
			// Reached only when every helpdesk finished without an exception, which is what allows
			// the schedule to be suspended below.
			isScheduleCompleted = true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while migrating Work log Pick List in schedule", e);
		} finally {
			MDHThreadLocal.setHelpdeskId(originalHelpdeskId);
		}
		try {
			if (isScheduleCompleted) {
				AdminUtil.getInstance().suspendTask("WorklogPickListMigrationTemplate");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while suspending WorklogPickListMigrationTemplate: ", e);
		}
	}

	/**
	 * Does nothing; the run has no stop check and goes on until it finishes or fails.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {
	}

	/**
	 * Method to remove temporary columns after complete migration of UDF.
	 * 
	 * @param picklistDOB
	 * @param tableName
	 */
	private void cleanup(DataObject picklistDOB, String tableName) throws Exception {
		LOGGER.log(Level.INFO, "Going to cleanup {0} table", tableName);
		Iterator itr = picklistDOB.getRows("ColumnAliases");
		AlterTableQuery delCol = new AlterTableQueryImpl(tableName);
		while (itr.hasNext()) {
			Row r = (Row) itr.next();
			String columnName = r.getString("COLUMNNAME");
			// Only temporary columns that the helper reports as migrated are dropped. All removals
			// go out as a single ALTER TABLE.
			if (UDF_MIGRATION_UTIL.isColumnMigrated(tableName, "WORKLOGID", columnName)) {
				delCol.removeColumn(UDF_MIGRATION_UTIL.getTempColumnName(columnName), true);
			}
		}
		DataAccessUtil.getInstance().alterTable(delCol);
		LOGGER.log(Level.INFO, "Temp Columns removed from {0} table", tableName);
	}

}
