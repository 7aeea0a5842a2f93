/*
 * Pages an entity's records for migration. getTotalCount runs first, reading the run status that
 * getNextBatch then depends on. A normal run pages ids in ascending order after the last processed
 * one, inside the optional created-time window. A re-run pages the stored failed ids instead.
 * getData reads one record through this instance's API and renames its attributes.
 * getSubEntityIdList collects a record's child ids. Subclasses override the hook methods that
 * return defaults here.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Migrates the records of an entity to the cloud instance: counts and pages them (those created within the run's
 * time window when the entity names a created-time column), reads each through this instance's v3 API and shapes it
 * for the cloud instance, and lists the records of its sub-entities. EntityMetaDataHandler builds one per entity;
 * entity handlers override the steps.
 */
public class DefaultEntityMigrationHandler {

	protected EntityDetailsForm entityDetails;
	protected String entityName;
	/** Table and column of the entity's primary key definition ("Table:Column"). */
	protected String entityTableName;
	protected String entityColumnName;
	/** The created-time column of the entity's table (configuration "created_time_column"), or null. */
	protected String entityCreatedTimeField;
	/** The run's time window (epoch milliseconds): records created after startTime, up to endTime. */
	protected String startTime;
	protected String endTime;
	/** OPtoODConstants.MigrationStatus value of the run. */
	protected int migrationStatus;
	/** "ondemand_url": the cloud instance's base URL; "accessToken": the token it takes. */
	protected Map<String, String> odUrlMap;

	/** The path segment of the records on the cloud instance. */
	public String getPluralName() throws Exception {
		// The plural name comes from the Entity registered under entityName.
		return Entity.getByName(entityName).getPluralName();
	}

	/** The key of the record in getData's result. */
	public String getEntityJsonName() throws Exception {
		return entityName;
	}

	/** {"<entity>": {...}, "response_status": {...}}: the record as this instance's v3 API gives it, transformed. */
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		// The record read is the one whose id is held in entityDetails as the primary key value.
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), null, null, null, null,
				entityDetails.getApiFramework());
		return getTransformedEntityData(entityData);
	}

	/** Renames the record's attributes as getOPtoODAtrributeMap says. */
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The nested record object is renamed in place, and the outer object holding it is
		// returned.
		JSONObject entityJSON = entityData.optJSONObject(entityName);
		Map<String, String> renames = getOPtoODAtrributeMap();
		// With no rename map or no nested record, the loop runs over an empty set and the data is
		// returned unchanged.
		for (Map.Entry<String, String> e : renames == null || entityJSON == null ? Map.<String, String>of().entrySet() : renames.entrySet()) {
			// Renames whose source key is absent are skipped, so a map entry subject to title
			// changes only records that have a subject.
			if (entityJSON.has(e.getKey())) {
				entityJSON.put(e.getValue(), entityJSON.remove(e.getKey()));
			}
		}
		return entityData;
	}

	/** What the cloud instance's importer needs besides the record: its entity and the URL it goes to. */
	public JSONObject getMetaDataJSON(String url, String entityName) {
		return new JSONObject().put("entity", entityName).put("url", url);
	}

	/** This instance's attribute names to the cloud instance's; none by default. */
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		return null;
	}

	/** Text fields of the record that are sent through convertToODSDPSafeString. */
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		return new ArrayList<>();
	}

	/** The entity's UDF modules ({module, tablename: a pattern of ColumnAliases.TABLENAME}), from configuration "udf_module". */
	public List<Map<String, String>> getUdfModuleList() throws Exception {
		List<Map<String, String>> modules = new ArrayList<>();
		JSONArray config = entityDetails.getConfig().optJSONArray("udf_module", new JSONArray());
		for (int i = 0; i < config.length(); i++) {
			Map<String, String> module = new HashMap<>();
			config.getJSONObject(i).toMap().forEach((k, v) -> module.put(k, String.valueOf(v)));
			modules.add(module);
		}
		return modules;
	}

	/** The ColumnAliases rows of the entity's UDFs: those of the first UDF module's tables. */
	public Criteria getUDFCriteria() throws Exception {
		// Uses only the first module and throws when no udf_module is configured.
		return new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), getUdfModuleList().get(0).get("tablename"), QueryConstants.LIKE);
	}

	/** The query of the entity's records (on entityTableName); handlers add joins and criteria. */
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		return sql;
	}

	/** The entities migrated before this one. */
	public List<String> getDependentsList() throws Exception {
		return new ArrayList<>();
	}

	/** The cloud instance keeps this instance's UDF keys; handlers of modules where it does not read them here. */
	public void setUdfFieldsMap() throws Exception {
	}

	/** The number of records to send: in a re-run, the failed ones. Runs before getNextBatch. */
	public Long getTotalCount() throws Exception {
		// The status is stored in a field because getNextBatch reads it, which is why
		// getTotalCount must run first.
		migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
		if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
			// In a re-run the total is the number of failed ids, and the database is not queried.
			return entityDetails.getFailureCount();
		}
		SelectQueryImpl sql = getRecordQuery();
		sql.addSelectColumn(Column.getColumn(entityTableName, entityColumnName).count());
		return DButilities.getInstance().executeAndGetCountFromDB(sql, 1);
	}

	/** The ids of the next BATCH_SIZE records after the last processed one, in id order (in a re-run, of the failed ones); empty at the end. */
	public List<Long> getNextBatch() throws Exception {
		// Null before the first batch, so paging starts from the first id.
		Long last = entityDetails.getLastProcessedID();
		if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
			List<Long> failed = entityDetails.getFailedIDs();
			// For example, with failed ids [5, 9, 12] and last id 9, from is 2 and the batch is
			// [12]. A last id not in the list gives indexOf -1, so paging restarts at 0.
			int from = last == null ? 0 : failed.indexOf(last) + 1;
			// Copied, so later changes to the failed list do not change a batch already returned.
			return new ArrayList<>(failed.subList(from, Math.min(failed.size(), from + OPtoODConstants.BATCH_SIZE)));
		}
		SelectQueryImpl sql = getRecordQuery();
		Column id = Column.getColumn(entityTableName, entityColumnName);
		sql.addSelectColumn(id);
		if (last != null) {
			// Ids above the last processed one are combined with the window and handler criteria,
			// so paging relies on ids rising in the sort order below.
			sql.setCriteria(new Criteria(id, last, QueryConstants.GREATER_THAN).and(sql.getCriteria()));
		}
		sql.addSortColumn(new SortColumn(id, true));
		// The first BATCH_SIZE rows of the ascending sort; an empty list ends the paging.
		sql.setRange(new Range(1, OPtoODConstants.BATCH_SIZE));
		List<Long> ids = new ArrayList<>();
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get(sql).getRows(entityTableName); rows.hasNext();) {
			ids.add(rows.next().getLong(entityColumnName));
		}
		return ids;
	}

	/** getEntitySelectQuery with the run's time window on the configured created-time column. */
	private SelectQueryImpl getRecordQuery() throws Exception {
		// Without created_time_column the whole table, as narrowed by the handler, is migrated.
		String timeColumn = entityDetails.getConfig().optString("created_time_column", null);
		SelectQueryImpl sql = getEntitySelectQuery(new SelectQueryImpl(Table.getTable(entityTableName)));
		if (timeColumn != null) {
			// Records are kept when created after startTime and up to endTime. With startTime
			// "1000" and endTime "2000", a record created at 1000 is left out and one at 2000 is
			// kept. Both times must be numeric strings.
			Criteria window = new Criteria(Column.getColumn(entityTableName, timeColumn), Long.valueOf(startTime), QueryConstants.GREATER_THAN)
					.and(Column.getColumn(entityTableName, timeColumn), Long.valueOf(endTime), QueryConstants.LESS_EQUAL);
			// The window is combined with whatever criteria the handler's getEntitySelectQuery
			// set.
			sql.setCriteria(window.and(sql.getCriteria()));
		}
		return sql;
	}

	/**
	 * The ids of the sub-entity's records of the current record: the sub-entity's primary key column of the rows of its
	 * table whose "parent_column" is the current record's id (and whose columns have the "criteria" values). With
	 * "map_column", the sub-entity's transient "map_transient" maps each id to that column's value.
	 */
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
		JSONObject config = subEntityDetails.getConfig();
		// The sub-entity's "Table:Column" split into table name and id column; the sub-entity must
		// define pk.
		String[] pk = subEntityDetails.getPrimaryKeyDefinition().split(":");
		// "parent_column" is required and is matched against the current record's id.
		Criteria criteria = new Criteria(Column.getColumn(pk[0], config.getString("parent_column")), entityDetails.getPrimaryKeyValue(), QueryConstants.EQUAL);
		JSONObject values = config.optJSONObject("criteria", new JSONObject());
		for (String column : values.keySet()) {
			// Each "criteria" entry adds an equality test on that column.
			criteria = criteria.and(Column.getColumn(pk[0], column), values.get(column), QueryConstants.EQUAL);
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(pk[0]));
		sql.addSelectColumn(Column.getColumn(pk[0], "*"));
		sql.setCriteria(criteria);
		sql.addSortColumn(new SortColumn(pk[0], pk[1], true));
		ArrayList<Long> ids = new ArrayList<>();
		Map<Long, Long> idMap = new HashMap<>();
		for (Iterator<Row> rows = DataAccessUtil.getInstance().get(sql).getRows(pk[0]); rows.hasNext();) {
			Row row = rows.next();
			// An id repeated across rows is listed once, at its first position in the id order.
			if (!ids.contains(row.getLong(pk[1]))) {
				ids.add(row.getLong(pk[1]));
			}
			if (config.has("map_column")) {
				// For an id seen more than once, the last row's map_column value wins.
				idMap.put(row.getLong(pk[1]), row.getLong(config.getString("map_column")));
			}
		}
		if (config.has("map_column")) {
			// map_transient must be configured whenever map_column is, because it names the key
			// the map is stored under.
			subEntityDetails.setTransientValue(config.getString("map_transient"), idMap);
		}
		return ids;
	}

	/** An option text as the cloud instance takes it: without quotes, backslashes, commas, semicolons and angle brackets. */
	public String removeInvalidCharsInUDFOptions(String value) {
		// For example, "a,b;<c>" becomes "abc", and leading and trailing spaces are trimmed.
		return value == null ? null : value.replaceAll("[\"\\\\,;<>]", "").trim();
	}

	/** A text as the cloud instance takes it: without control characters (but line breaks and tabs), with < and > escaped. */
	public String convertToODSDPSafeString(String value) {
		// For example, "a<b>" followed by a bell character becomes "a&lt;b&gt;"; line breaks and
		// tabs are kept.
		return value == null ? null : value.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", "").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** UDF types the cloud instance has no field for. */
	public List<String> getUnsupportedUDFFieldTypes() {
		return List.of("Formula", "Auto Number", "Attachment");
	}

	/** The cloud instance's UDFs of the module (udf_module, e.g. "REQUEST"): name to field_key. */
	public JSONObject getODUdfFieldsJSON(String module) throws Exception {
		JSONObject keys = new JSONObject();
		// Pages of 100, starting at 1, 101, 201 and so on, until the reply says there are no more
		// rows.
		for (int start = 1;; start += 100) {
			JSONObject listInfo = new JSONObject().put("row_count", 100).put("start_index", start)
					.put("search_criteria", new JSONObject().put("field", "udf_module").put("condition", "is").put("value", module));
			JSONObject reply = OPtoODMigrationUtil.getInstance().getResponseJSON(odUrlMap.get("ondemand_url") + "/api/v3/udf_fields",
					new JSONObject().put("list_info", listInfo).toString(), odUrlMap.get("accessToken"), "GET", null, true);
			JSONArray fields = reply.optJSONArray("udf_fields", new JSONArray());
			for (int i = 0; i < fields.length(); i++) {
				// A name that occurs again in a later field overwrites the earlier field_key.
				keys.put(fields.getJSONObject(i).getString("name"), fields.getJSONObject(i).optString("field_key"));
			}
			// A reply without list_info or has_more_rows also ends the loop.
			if (!reply.optJSONObject("list_info", new JSONObject()).optBoolean("has_more_rows")) {
				return keys;
			}
		}
	}
}
