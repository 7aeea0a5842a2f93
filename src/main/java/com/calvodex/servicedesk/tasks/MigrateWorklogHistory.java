/*
 * Renames worklog entries in several history tables so that old OPERATION values and old diff
 * COLUMNNAME values take their new names. Each rename runs as repeated batches: a subquery picks
 * matching ids in descending order within a fixed range, an UPDATE changes the rows whose ids are
 * in that subquery, and the batch repeats until an update reports no rows. The steps run in a set
 * order: task history operations, project history, problem history, fixed diff column names, then
 * custom worklog field names from ColumnAliases, and last the change history diffs. executeTask
 * runs the whole migration and only then suspends its scheduler template.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduled task whose whole job is the one-time migration; the task engine calls executeTask, and
 * stopTask has no effect.
 */
public class MigrateWorklogHistory implements Task {

    private static final Logger LOGGER = Logger.getLogger(MigrateWorklogHistory.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            migrateHistory();
            // migrateHistory passes its exceptions on, so the template is suspended only when the
            // whole migration finished; a run that stopped part way is tried again on the next
            // schedule.
            AdminUtil.getInstance().suspendTask("WorklogHistoryMigrationTemplate");
        }
        catch (Exception e) {
            // The exception is logged and not rethrown, so executeTask returns normally to the
            // task engine even when the migration failed.
            LOGGER.log(Level.SEVERE, "Exception while migrating worklog history: {0}", e);
        }
    }

    private void migrateHistory() throws Exception {
        try {
            // One variable is reused by every batch in the first four phases; each loop iteration
            // builds a fresh query into it before updating.
            UpdateQuery operQuery;
            // Both the partial and the total duration logs are measured from this start time.
            long start = System.currentTimeMillis();
            LOGGER.log(Level.INFO, "Start Time: {0}", start);
            // Each module and operation pair is one rename, e.g. module "general" with op "UPDATE"
            // selects OPERATION "UPDATE_generaltaskworklog" and writes "base_worklog_edit"; module
            // "request" with op "DELETE" turns "DELETE_requesttaskworklog" into
            // "request_worklog_delete".
            String[] modules = new String[] { "general", "request", "problem", "change", "release" };
            String[] operationTypes = new String[] { "ADD", "UPDATE", "DELETE" };

            for(String mod : modules){
                for(String op : operationTypes){
                    LOGGER.log(Level.INFO, "Going to update {0} task history for operation {1}.", new Object[] { mod, op });
                    int updateCount = -1;
                    // The loop ends only once an update changes no rows. Renamed rows no longer
                    // match the select criteria, so each batch shrinks the set of remaining
                    // candidates.
                    while (updateCount != 0) {
                        SelectQuery operSelect = new SelectQueryImpl(Table.getTable("TaskDetailsHistory"));
                        operSelect.addSelectColumn(Column.getColumn("TaskDetailsHistory", "HISTORYID"));
                        operSelect.addSortColumn(new SortColumn(Column.getColumn("TaskDetailsHistory", "HISTORYID"), false));
                        // The range bounds how many ids one batch takes, so a large table is
                        // renamed in several smaller updates.
                        operSelect.setRange(new Range(0, 100000));
                        operSelect.setCriteria(new Criteria(Column.getColumn("TaskDetailsHistory", "OPERATION"), op + "_" + mod + "taskworklog", QueryConstants.EQUAL));

                        operQuery = new UpdateQueryImpl("TaskDetailsHistory");
                        // The update is limited to ids from the sorted, ranged subquery, so the
                        // batch size applies to the update and not just to the select.
                        operQuery.setCriteria(new Criteria(Column.getColumn("TaskDetailsHistory", "HISTORYID"), new DerivedColumn("HISTORYID", operSelect), QueryConstants.IN));

                        String operName = (op.equals("UPDATE") ? "edit" : op);
                        String operation = (mod.equals("general") ? "base" : mod) + "_worklog_"+operName.toLowerCase();
                        operQuery.setUpdateColumn("OPERATION",operation);
                        updateCount = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(operQuery);
                    }
                }
            }

            final HashMap<String, String[][]> operations = new HashMap<>();
            // The * in each pattern acts as the LIKE wildcard, so any OPERATION that starts with
            // ADD, DELETE or UPDATE and ends with worklog is renamed to the base name.
            operations.put("operation", new String[][] { { "ADD*worklog" , "base_worklog_add" }, { "DELETE*worklog" , "base_worklog_delete" }, { "UPDATE*worklog", "base_worklog_edit" }});

            for (final String[] operation : operations.get("operation")) {
                int updateCount = -1;
                while (updateCount != 0) {
                    SelectQuery operSelect = new SelectQueryImpl(Table.getTable("ProjectHistory"));
                    operSelect.addSelectColumn(Column.getColumn("ProjectHistory", "HISTORYID"));
                    operSelect.addSortColumn(new SortColumn(Column.getColumn("ProjectHistory", "HISTORYID"), false));
                    operSelect.setRange(new Range(0, 100000));
                    // Only rows with a TASKID are renamed, so the batch takes only those. Rows
                    // without one would fill a batch that renames nothing and end the loop before
                    // older matching rows.
                    operSelect.setCriteria(new Criteria(Column.getColumn("ProjectHistory", "OPERATION"), operation[0], QueryConstants.LIKE).and(new Criteria(Column.getColumn("ProjectHistory", "TASKID"), null, QueryConstants.NOT_EQUAL)));

                    operQuery = new UpdateQueryImpl("ProjectHistory");
                    // This repeats the TASKID condition already in the subquery, so the update's
                    // own criteria also excludes rows without a task.
                    final Criteria crit = new Criteria(Column.getColumn("ProjectHistory", "TASKID"), null, QueryConstants.NOT_EQUAL);
                    operQuery.setCriteria(crit.and(new Criteria(Column.getColumn("ProjectHistory", "HISTORYID"), new DerivedColumn("HISTORYID", operSelect), QueryConstants.IN)));

                    operQuery.setUpdateColumn("OPERATION", operation[1]);
                    updateCount = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(operQuery);
                }
            }

            final HashMap<String, String[][]> probOperations = new HashMap<>();
            probOperations.put("operation", new String[][] {
                     { "ADD_problemworklog", "problem_worklog_add" }, 
                     { "DELETE_problemworklog", "problem_worklog_delete" }, 
                     { "UPDATE_problemworklog", "problem_worklog_edit" }
                   }
            );

            // Problem history uses exact matches, so only the three listed OPERATION values are
            // renamed here.
            for (final String[] operation : probOperations.get("operation")) {
                int updateCount = -1;
                while (updateCount != 0) {
                    SelectQuery operSelect = new SelectQueryImpl(Table.getTable("ProblemHistory"));
                    operSelect.addSelectColumn(Column.getColumn("ProblemHistory", "HISTORYID"));
                    operSelect.addSortColumn(new SortColumn(Column.getColumn("ProblemHistory", "HISTORYID"), false));
                    operSelect.setRange(new Range(0, 100000));
                    // Unlike the project history step, this subquery has no TASKID condition, so
                    // every problem history row with the exact old name is renamed.
                    operSelect.setCriteria(new Criteria(Column.getColumn("ProblemHistory", "OPERATION"), operation[0], QueryConstants.EQUAL));

                    operQuery = new UpdateQueryImpl("ProblemHistory");
                    operQuery.setCriteria(new Criteria(Column.getColumn("ProblemHistory", "HISTORYID"), new DerivedColumn("HISTORYID", operSelect), QueryConstants.IN));

                    operQuery.setUpdateColumn("OPERATION", operation[1]);
                    updateCount = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(operQuery);
                }
            }

            // This duration covers only the three operation-renaming phases; the total for the run
            // is logged at the end.
            double duration = (System.currentTimeMillis() - start) / 60000.0;
            LOGGER.log(Level.INFO, "MigrateHistory took {0} minutes", duration);

            final HashMap<String, String[][]> columns = new HashMap<>();
            // Old diff column names on the left become new names on the right. Two old spellings
            // both map to include_nonoperational_hours, so after migration they read as one field.
            columns.put("column", new String[][] {
                     { "Technicianid", "owner" }, 
                     { "Ts_starttime", "start_time" }, 
                     { "Ts_endtime", "end_time" }, 
                     { "Tech_charge", "owner_cost" },
                     { "Other_charge", "other_cost" }, 
                     { "Total_charge", "total_cost" }, 
                     { "Inc_nonoper_hours", "include_nonoperational_hours" },
                     { "Inc_nonOperationalHours", "include_nonoperational_hours" }, 
                     { "Timespent", "time_spent" }, 
                     { "Worklogtypeid", "type" }, 
                     { "Description", "description" }
                   }
            );

            // ColumnAliases rows for every table whose name starts with WorkLog_Fields are read
            // once here. The same rows are then reused for each of the three diff tables.
            SelectQuery udfQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            udfQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            udfQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
            udfQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
            udfQuery.addSelectColumn(Column.getColumn("ColumnAliases", "HELPDESKID"));
            udfQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkLog_Fields*", QueryConstants.LIKE));
            DataObject udfDO = DataAccessUtil.getInstance().get(udfQuery);
            
            for (String table : new String[] { "TASKDETAILSHISTORYDIFF", "PROJECTHISTORYDIFF", "PROBLEMHISTORYDIFF"}) {
                // Dropping the last four characters gives the parent history table, e.g.
                // "PROJECTHISTORYDIFF" becomes "PROJECTHISTORY".
                final String parentTable = (String) table.subSequence(0, table.length() - 4);

                for (final String[] column : columns.get("column")) {
                    LOGGER.log(Level.INFO, "Going to update {0}  for table: {1}", new Object[] { column[0], table });
                    int updateCnt = -1;
                    while (updateCnt != 0) {
                        SelectQuery operSelect = new SelectQueryImpl(Table.getTable(table));
                        operSelect.addSelectColumn(Column.getColumn(table, "HISTORYDIFFID"));
                        operSelect.addSortColumn(new SortColumn(Column.getColumn(table, "HISTORYDIFFID"), false));
                        operSelect.setRange(new Range(0, 100000));
                        operSelect.setCriteria(new Criteria(Column.getColumn(table, "COLUMNNAME"), column[0], QueryConstants.EQUAL, true));
                        // Only Description is limited to diffs whose parent history row has a
                        // worklog operation, found by joining on HISTORYID. Every other listed
                        // name is renamed whatever the parent's operation.
                        if ("Description".equals(column[0])) {
                            operSelect.addJoin(new Join(table, parentTable, new String[] { "HISTORYID" }, new String[] { "HISTORYID" }, Join.LEFT_JOIN));
                            operSelect.setCriteria(operSelect.getCriteria().and(new Criteria(Column.getColumn(parentTable, "OPERATION"), "*worklog*", QueryConstants.LIKE)));
                        }

                        operQuery = new UpdateQueryImpl(table);
                        operQuery.setCriteria(new Criteria(Column.getColumn(table, "HISTORYDIFFID"), new DerivedColumn("HISTORYDIFFID", operSelect), QueryConstants.IN));
                        operQuery.setUpdateColumn("COLUMNNAME", column[1]);
                        updateCnt = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(operQuery);
                    }
                }

                // Each custom field alias is renamed per help desk, because the same alias name
                // can stand for different fields in different help desks.
                Iterator itr = udfDO.getRows("ColumnAliases");
                while(itr.hasNext()) {
                    Row UDFRow = (Row) itr.next();
                    Long helpDeskID = UDFRow.getLong("HELPDESKID");
                    String aliasName = UDFRow.getString("ALIASNAME");
                    LOGGER.log(Level.INFO, "Going to update {0}  for table: {1}", new Object[] { aliasName, table });
                    // Diff rows are matched against at most the first 30 characters of the alias
                    // name, so a 35-character alias is searched by its 30-character prefix.
                    if (aliasName.length() > 30) {
                    	aliasName = aliasName.substring(0, 30);
                    }
                    int updateCnt = -1;
                    while (updateCnt != 0) {
                    	SelectQuery columnSelect = new SelectQueryImpl(Table.getTable(table));
                        columnSelect.addSelectColumn(Column.getColumn(table, "HISTORYDIFFID"));
                        columnSelect.addSortColumn(new SortColumn(Column.getColumn(table, "HISTORYDIFFID"), false));
                        columnSelect.setRange(new Range(0, 100000));
                        columnSelect.addJoin(new Join(table, parentTable, new String[] { "HISTORYID" }, new String[] { "HISTORYID" }, Join.LEFT_JOIN));
                        Criteria crit;
                        // Problem diffs reach HELPDESKID through the Problem row by PROBLEMID, and
                        // the other two tables reach it through TaskDetails by TASKID. This keeps
                        // each alias rename within its own help desk.
                        if("PROBLEMHISTORYDIFF".equals(table)){
                        	columnSelect.addJoin(new Join(parentTable, "Problem", new String[] { "PROBLEMID" }, new String[] { "PROBLEMID" }, Join.LEFT_JOIN));
                        	crit = new Criteria(Column.getColumn("Problem", "HELPDESKID"), helpDeskID, QueryConstants.EQUAL);
                        }
                        else{
                        	columnSelect.addJoin(new Join(parentTable, "TaskDetails", new String[] { "TASKID" }, new String[] { "TASKID" }, Join.LEFT_JOIN));
                        	crit = new Criteria(Column.getColumn("TaskDetails", "HELPDESKID"), helpDeskID, QueryConstants.EQUAL);
                        }
                        crit = crit.and(new Criteria(Column.getColumn(table, "COLUMNNAME"), aliasName , QueryConstants.EQUAL));
                        // The worklog operation filter keeps a custom field diff with the same
                        // alias name from being renamed when it belongs to a non-worklog history
                        // entry.
                        columnSelect.setCriteria(crit.and(new Criteria(Column.getColumn(parentTable, "OPERATION"), "*worklog*", QueryConstants.LIKE)));
                        
                        UpdateQuery columnQuery = new UpdateQueryImpl(table);
                        columnQuery.setCriteria(new Criteria(Column.getColumn(table, "HISTORYDIFFID"), new DerivedColumn("HISTORYDIFFID", columnSelect), QueryConstants.IN));
                        // The new column name is the alias's API_NAME, taken from the same
                        // ColumnAliases row that supplied the help desk and the alias name.
                        columnQuery.setUpdateColumn("COLUMNNAME", UDFRow.getString("API_NAME"));
                        updateCnt = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(columnQuery);
                    }
                }
            }
            // Change history runs last, after every other phase has finished; any exception it
            // throws is logged in the catch below and passed on like the others.
            handleChangeWorklogHistoryMigration();
            long end = System.currentTimeMillis();
            duration = (end - start) / 60000.0;
            LOGGER.log(Level.INFO, "Total History migration took {0} minutes", duration);
        }
        catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while migrating worklog history {0}", e);
            // Rethrowing means executeTask skips suspending the template and logs the failure
            // again at SEVERE.
            throw e;
        }
    }
    
    /**
     * Renames ChangeHistoryDiff column names for change worklog add and delete entries:
     * "time_spent" becomes "Timespent" and "owner" becomes "Technicianid". Unlike the other
     * phases, each pair is one unbatched update, and its returned count is not used.
     */
    public void handleChangeWorklogHistoryMigration() throws Exception {
        String[] oldColumnName = { "time_spent", "owner" };
        String[] newColumnName = { "Timespent", "Technicianid" };
        String[] operations = { "ADD_changeworklog", "DELETE_changeworklog" };
        int oldColLength = oldColumnName.length;
        for(int i = 0; i < oldColLength; i++) {
            UpdateQuery columnQuery = new UpdateQueryImpl("ChangeHistoryDiff");
            columnQuery.addJoin(new Join("ChangeHistoryDiff", "ChangeHistory", new String[] { "HISTORYID" }, new String[] { "HISTORYID" }, Join.LEFT_JOIN));
            columnQuery.setCriteria(new Criteria(Column.getColumn("ChangeHistoryDiff", "COLUMNNAME"), oldColumnName[i], QueryConstants.EQUAL));
            // The second setCriteria replaces the first with the column name condition ANDed with
            // the operation list, so both conditions apply to the joined ChangeHistory row.
            columnQuery.setCriteria(columnQuery.getCriteria().and(new Criteria(Column.getColumn("ChangeHistory", "OPERATION"), operations, QueryConstants.IN)));
            columnQuery.setUpdateColumn("COLUMNNAME", newColumnName[i]);
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(columnQuery);
        }
    }

    /**
     * Stopping does nothing, so a migration that is running continues its batches until it
     * finishes or an exception ends it.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
       
    }
}
