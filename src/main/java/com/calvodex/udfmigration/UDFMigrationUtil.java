/*
 * Helpers for moving a UDF table's pick-list columns from stored text to option ids. Option
 * lookups go through getPickListValuesMap, keyed by column and then by lower-cased text. Texts
 * with no option are gathered by the caller as orphans, keyed "fieldId|column" and then by text,
 * each with the primary keys of its rows. addDeletedOptions inserts them, and updateOrphanOptions
 * needs the rows it returned together with the same orphan map, so that it can write the new ids
 * into the data rows and extend the lookup map. isColumnMigrated tells whether a column needs no
 * more work.
 */
package com.calvodex.udfmigration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Pick-list fields of a UDF table that move from text to option ids. The fields are the
 * ColumnAliases rows of the table with FIELDTYPE "PickList"; their options are UDF_PickListValues
 * rows (PICKLISTID, COLUMNALIASESID, OPTIONVALUE, ISDELETED). While a field moves, its old text sits in
 * the temporary column TEMP_&lt;column&gt;.
 */
public class UDFMigrationUtil {

	private static final UDFMigrationUtil INSTANCE = new UDFMigrationUtil();

	public static UDFMigrationUtil getInstance() {
		return INSTANCE;
	}

	public String getTempColumnName(String columnName) {
		return "TEMP_" + columnName;
	}

	/** The ColumnAliases rows of the table's pick-list fields. */
	public DataObject getSelectableFieldDetails(String tableName) throws Exception {
		return DataAccess.get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0)
				.and(new Criteria(Column.getColumn("ColumnAliases", "FIELDTYPE"), "PickList", 0)));
	}

	/** Column name to (option text in lower case to option id), over the table's fields. */
	@SuppressWarnings("unchecked")
	public Map<String, HashMap<String, Long>> getPickListValuesMap(String tableName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
		query.addSelectColumn(Column.getColumn("UDF_PickListValues", "PICKLISTID"));
		query.addSelectColumn(Column.getColumn("UDF_PickListValues", "OPTIONVALUE"));
		query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
		query.addJoin(new Join("UDF_PickListValues", "ColumnAliases", new String[] { "COLUMNALIASESID" }, new String[] { "COLUMNALIASESID" }, 2));
		query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0));
		// The lambda reads every row into the map; put overwrites, so options "Red" and "red" of
		// the same column collapse to the key "red" with the id of the row read last. Callers must
		// lower-case a text before looking it up.
		return (Map<String, HashMap<String, Long>>) SDQueryExecutor.execQuery(query, ds -> {
			Map<String, HashMap<String, Long>> options = new HashMap<>();
			while (ds.next()) {
				options.computeIfAbsent(ds.getString("COLUMNNAME"), k -> new HashMap<>()).put(ds.getString("OPTIONVALUE").toLowerCase(), ds.getAsLong("PICKLISTID"));
			}
			return options;
		});
	}

	/**
	 * Adds each orphan text (keyed "fieldId|column", then text) as a deleted option of its field;
	 * returns the added UDF_PickListValues rows with their ids.
	 */
	public DataObject addDeletedOptions(String tableName, Map<String, Map<String, List<Long>>> orphanOptions) throws Exception {
		DataObject options = DataAccess.constructDataObject();
		for (Map.Entry<String, Map<String, List<Long>>> field : orphanOptions.entrySet()) {
			// The key is split on a literal pipe (escaped, as split takes a regex), so
			// "12|UDF_CHAR1" gives field id 12; the column part is not used here.
			Long fieldId = Long.valueOf(field.getKey().split("\\|")[0]);
			for (String text : field.getValue().keySet()) {
				Row row = new Row("UDF_PickListValues");
				row.set("COLUMNALIASESID", fieldId);
				row.set("OPTIONVALUE", text);
				// Each distinct orphan text of a field becomes one option marked deleted;
				// DataAccess.add returns the rows with their generated PICKLISTIDs, which
				// updateOrphanOptions reads.
				row.set("ISDELETED", true);
				options.addRow(row);
			}
		}
		return DataAccess.add(options);
	}

	/**
	 * Sets the rows of each orphan text to its new option, makes the option known to later lookups
	 * and empties the orphans.
	 */
	public void updateOrphanOptions(DataObject addedOptions, String tableName, String pkColumn, Map<String, Map<String, List<Long>>> orphanOptions,
			Map<String, HashMap<String, Long>> optionsMap) throws Exception {
		// Every added option is tried against every orphan field, so the work grows with options
		// times fields.
		Iterator<Row> rows = addedOptions.getRows("UDF_PickListValues");
		while (rows.hasNext()) {
			Row option = rows.next();
			for (Map.Entry<String, Map<String, List<Long>>> field : orphanOptions.entrySet()) {
				String[] key = field.getKey().split("\\|");
				List<Long> ids = field.getValue().get(option.getString("OPTIONVALUE"));
				// Both the field id and the exact text must match: the id is compared as a string
				// with the key's first part, and the text is looked up as stored, not lower-cased,
				// since the orphan map keeps texts in their original case. The same text orphaned
				// under another field is skipped here and handled by that field's own option row.
				if (!key[0].equals(option.getString("COLUMNALIASESID")) || ids == null) {
					continue;
				}
				UpdateQuery update = new UpdateQueryImpl(tableName);
				// One update per field and text sets every row listed for that text, by primary
				// key, to the new option's id in the column named by the key's second part.
				update.setCriteria(new Criteria(Column.getColumn(tableName, pkColumn), ids.toArray(new Long[0]), 8));
				update.setUpdateColumn(key[1], option.getLong("PICKLISTID"));
				DataAccess.update(update);
				// Adds the lower-cased text, as getPickListValuesMap would, so later lookups in
				// this run find the option without another query.
				optionsMap.computeIfAbsent(key[1], k -> new HashMap<>()).put(option.getString("OPTIONVALUE").toLowerCase(), option.getLong("PICKLISTID"));
			}
		}
		// The caller's orphan map is emptied, so it can collect the next batch.
		orphanOptions.clear();
	}

	/** True when the column's temporary column exists and no row has text there without an option id. */
	public boolean isColumnMigrated(String tableName, String pkColumn, String columnName) throws Exception {
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
		// Table column names are compared in upper case, so column "udf_char1" looks for
		// "TEMP_UDF_CHAR1"; a missing table definition or temporary column means false.
		if (td == null || !td.getColumnNames().contains(getTempColumnName(columnName).toUpperCase())) {
			return false;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, pkColumn));
		query.setCriteria(new Criteria(Column.getColumn(tableName, getTempColumnName(columnName)), null, 1)
				.and(new Criteria(Column.getColumn(tableName, columnName), null, 0)));
		// One matching row is enough to answer, so the query stops at the first.
		query.setRange(new Range(1, 1));
		// A row found means work is left, hence the negation.
		return !(Boolean) SDQueryExecutor.execQuery(query, ds -> ds.next());
	}
}
