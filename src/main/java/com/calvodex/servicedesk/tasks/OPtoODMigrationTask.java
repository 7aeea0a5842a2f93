/*
 * Runs one migration pass under the user object's user_id, signing in only when no credential is
 * present. The shared CoreConfig, locked for the whole pass, decides from its stored window and
 * status whether to start afresh or re-send only failed records. Entities are visited in
 * dependency order, then read batch by batch. Each record is sent with its sub-entities' records,
 * recursively, and the ids of records where any part failed are stored back on the entity form.
 * stopTask sets a flag that is checked between entities and between batches.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.handlers.DefaultEntityMigrationHandler;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler.CoreConfig;
import com.calvodex.servicedesk.optood.util.OPtoODConstants.MigrationStatus;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.utils.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Migrates this instance's records to the cloud instance of the settings (optood.ondemand.url, none: nothing is
 * done; optood.access.token), as the user of the user object's user_id (none: the System user): entity by entity,
 * each after the configured entities its handler depends on, it counts the records created within the time window, reads them in batches, sends each one (data and
 * meta data) and then its sub-entities' records, and keeps the ids of the records that failed. The user object gives
 * the window (start_time, end_time: epoch milliseconds; end_time defaults to the time of the run): a run with a new
 * window starts afresh, a run with the same window re-sends only the records that failed.
 */
public class OPtoODMigrationTask implements Task {

	private static final Logger LOGGER = Logger.getLogger(OPtoODMigrationTask.class.getName());

	/**
	 * Volatile so that a stopTask call made on another thread is seen by the running loops.
	 */
	private volatile boolean stopped;

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		String url = AppSettings.get("optood.ondemand.url", "");
		if (url.isEmpty()) {
			return;
		}
		// A user object that is not a Map counts as empty, so every value takes its default.
		Map<?, ?> input = taskContext.getUserObject() instanceof Map ? (Map<?, ?>) taskContext.getUserObject() : Map.of();
		// Only a credential set here is cleared in finally, so a caller's own credential is left
		// in place.
		boolean signIn = AuthUtil.getUserCredential() == null;
		if (signIn) {
			Object user = input.get("user_id");
			// A user_id that is not a Number throws ClassCastException here, outside the try, so
			// it is not wrapped in TaskExecutionException.
			AuthUtil.setUserCredential(new Credential(user == null ? ServiceDeskUtil.getInstance().getSystemUser() : ((Number) user).longValue(), null, null));
		}
		try {
			Map<String, String> odUrlMap = new HashMap<>();
			odUrlMap.put("ondemand_url", url);
			odUrlMap.put("accessToken", AppSettings.get("optood.access.token", ""));
			migrate(input, odUrlMap);
		} catch (Exception e) {
			throw new TaskExecutionException("The migration to the cloud instance failed", e);
		} finally {
			if (signIn) {
				AuthUtil.setUserCredential(null);
			}
		}
	}

	@Override
	public void stopTask() {
		stopped = true;
	}

	private void migrate(Map<?, ?> input, Map<String, String> odUrlMap) throws Exception {
		CoreConfig config = EntityMetaDataHandler.getCoreConfig();
		// Holding the shared config keeps two passes from interleaving their window and status
		// updates.
		synchronized (config) {
			Long start = input.get("start_time") == null ? 0L : ((Number) input.get("start_time")).longValue();
			Long end = input.get("end_time") == null ? null : ((Number) input.get("end_time")).longValue();
			// With a stored window of 0..1000, a run with start_time 0 and no end_time is not
			// fresh, because a missing end is never compared. It re-sends only failed records. A
			// run with start_time 500 is fresh.
			boolean fresh = config.getMigrationStatus() == MigrationStatus.NOT_STARTED.intValue() || !start.equals(config.getStartTime())
					|| end != null && !end.equals(config.getEndTime());
			List<EntityDetailsForm> entities = EntityMetaDataHandler.getEntityDetailsList(fresh);
			if (fresh) {
				// A missing end is stored as now, so later runs without end_time still match this
				// window.
				config.setTimeWindow(start, end == null ? System.currentTimeMillis() : end);
				config.setMigrationStatus(MigrationStatus.RUNNING);
			} else if (entities.stream().allMatch(e -> e.getFailedIDs().isEmpty())) {
				return;
			} else {
				config.setMigrationStatus(MigrationStatus.RE_RUNNING);
			}
			for (Map.Entry<EntityDetailsForm, DefaultEntityMigrationHandler> e : inDependencyOrder(entities, odUrlMap).entrySet()) {
				if (!stopped) {
					migrateEntity(e.getKey(), e.getValue(), odUrlMap);
				}
			}
			// Also reached when a stop skipped the remaining entities.
			config.setMigrationStatus(MigrationStatus.COMPLETED);
		}
	}

	/** The entities with their handlers, each after the configured entities it depends on, else in configured order. */
	private Map<EntityDetailsForm, DefaultEntityMigrationHandler> inDependencyOrder(List<EntityDetailsForm> entities, Map<String, String> odUrlMap)
			throws Exception {
		Map<String, EntityDetailsForm> pending = new LinkedHashMap<>();
		Map<String, DefaultEntityMigrationHandler> handlers = new HashMap<>();
		for (EntityDetailsForm entity : entities) {
			pending.put(entity.getEntityName(), entity);
			// Each handler is built once here and then reused by migrateEntity for the same
			// entity.
			handlers.put(entity.getEntityName(), EntityMetaDataHandler.getHandler(entity, odUrlMap));
		}
		Map<EntityDetailsForm, DefaultEntityMigrationHandler> ordered = new LinkedHashMap<>();
		// Each pass takes the first pending entity whose handler's dependents name no pending
		// entity. For example, with [A, B] where A depends on B, B goes first. If every entity
		// still waits on another (a cycle), the first pending one is taken, so every pass removes
		// one entity and the loop ends. Dependents outside the configured list are ignored.
		while (!pending.isEmpty()) {
			String next = pending.keySet().iterator().next();
			for (String name : pending.keySet()) {
				if (Collections.disjoint(handlers.get(name).getDependentsList(), pending.keySet())) {
					next = name;
					break;
				}
			}
			ordered.put(pending.remove(next), handlers.get(next));
		}
		return ordered;
	}

	private void migrateEntity(EntityDetailsForm entity, DefaultEntityMigrationHandler handler, Map<String, String> odUrlMap) throws Exception {
		try {
			handler.setUdfFieldsMap();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "UDF keys of {0} not read from the cloud instance: {1}", new Object[] { entity.getEntityName(), e.toString() });
		}
		Long total = handler.getTotalCount();
		List<Long> failed = new ArrayList<>();
		// Cleared, then set to each batch's last id, so each getNextBatch call sees on the form
		// where the previous batch ended.
		entity.setLastProcessedID(null);
		// Ends on an empty batch or a stop. Records left unread after a stop are not added to the
		// failed list.
		for (List<Long> batch = handler.getNextBatch(); !batch.isEmpty() && !stopped; batch = handler.getNextBatch()) {
			for (Long id : batch) {
				if (!migrateRecord(entity, handler, id, null, "", "", odUrlMap)) {
					failed.add(id);
				}
			}
			entity.setLastProcessedID(batch.get(batch.size() - 1));
		}
		// Replaces the previous list; migrate reads these lists to decide whether a same-window
		// run has anything to re-send.
		entity.setFailedIDs(failed);
		LOGGER.log(Level.INFO, "Migration of {0}: {1} records, {2} failed", new Object[] { entity.getEntityName(), total, failed.size() });
	}

	/**
	 * Sends the record (unless its entity has no handler, only sub-entities) and then its sub-entities' records;
	 * false when any of them failed. opPath and odPath: the parent record's path on this and on the cloud instance.
	 */
	private boolean migrateRecord(EntityDetailsForm entity, DefaultEntityMigrationHandler handler, Long id, EntityDetailsForm parent, String opPath,
			String odPath, Map<String, String> odUrlMap) {
		// Set first so that the row read, the transients and the handler calls below all refer to
		// this record.
		entity.setPrimaryKeyValue(id);
		try {
			JSONObject config = entity.getConfig();
			JSONObject rowTransients = config.optJSONObject("row_transients", new JSONObject());
			// Each row_transients entry maps a transient name to a column. The row is read from
			// table T where column C equals the id, taken from a primary key definition "T:C".
			if (!rowTransients.isEmpty()) {
				String[] pk = entity.getPrimaryKeyDefinition().split(":");
				Row row = DataAccessUtil.getInstance().get(pk[0], new Criteria(Column.getColumn(pk[0], pk[1]), id, QueryConstants.EQUAL)).getRow(pk[0]);
				rowTransients.keySet().forEach(key -> entity.setTransientValue(key, row.get(rowTransients.getString(key))));
			}
			String segment = config.optString("path", entity.getEntityName());
			// Path on this instance. With opPath "", segment "x" and id 5 this is "x/5/", and a
			// sub-entity record 7 under it gets "x/5/y/7/".
			entity.setTransientValue("entity_url_path", opPath + segment + "/" + id + "/");
			// An entity without a handler key sends nothing itself and only sets paths and walks
			// its sub-entities.
			if (config.has("handler")) {
				JSONObject data = handler.getData(parent);
				// response_status is removed before sending. Empty data, or a status object whose
				// status_code is not 2000, is treated as a failed read.
				Object status = data.remove("response_status");
				if (data.isEmpty() || status instanceof JSONObject && ((JSONObject) status).optInt("status_code") != 2000) {
					throw new IllegalStateException("not read: " + status);
				}
				JSONObject record = data.optJSONObject(handler.getEntityJsonName());
				// Only fields present as strings in the entity's JSON object are converted.
				for (String field : handler.getODSDPSafeStrFields()) {
					if (record != null && record.opt(field) instanceof String) {
						record.put(field, handler.convertToODSDPSafeString(record.getString(field)));
					}
				}
				// Cloud path segment: the plural name, or else the JSON name plus "s". It is also
				// used to build the sub-entities' cloud path.
				segment = handler.getPluralName().isEmpty() ? handler.getEntityJsonName() + "s" : handler.getPluralName();
				JSONObject meta = handler.getMetaDataJSON(odPath + segment, entity.getEntityName());
				// Sent with PUT when the meta data marks a custom operation, otherwise with POST;
				// the meta data goes along as meta_data.
				OPtoODMigrationUtil.getInstance().getResponseJSON(odUrlMap.get("ondemand_url") + "/api/v3/" + meta.getString("url"), data.toString(),
						odUrlMap.get("accessToken"), "true".equals(meta.optString("isCustomOperation")) ? "PUT" : "POST", Map.of("meta_data", meta.toString()), true);
			}
			boolean migrated = true;
			for (EntityDetailsForm sub : entity.getSubEntities()) {
				DefaultEntityMigrationHandler subHandler = EntityMetaDataHandler.getHandler(sub, odUrlMap);
				// &= keeps trying every sub-record after a failure, and any failed sub-record
				// marks this record's id as failed.
				for (Long subId : handler.getSubEntityIdList(sub)) {
					migrated &= migrateRecord(sub, subHandler, subId, entity, (String) entity.getTransientValue("entity_url_path"), odPath + segment + "/" + id + "/",
							odUrlMap);
				}
			}
			return migrated;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "{0} {1} not migrated: {2}", new Object[] { entity.getEntityName(), String.valueOf(id), e.toString() });
			return false;
		}
	}
}
