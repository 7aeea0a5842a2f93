/*
 * Loads the entity list from the classpath resource once, caches it in a static list, and builds
 * one handler per entity by reflection. The handler class is looked up from its configured simple
 * name within this package. Each new handler gets the entity's table, key column and created-time
 * column, plus the shared CoreConfig's status and time window and the cloud URL map. CoreConfig is
 * a single mutable instance, and getHandler copies its values when the handler is built. So the
 * window and status must be set before handlers are created, because later changes do not reach
 * existing handlers.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODConstants.MigrationStatus;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The migration's configuration: the state of the run (CoreConfig) and the entities to migrate, from
 * optood-entities.json in configured order. Each entity names its handler (a class of this package; none: an entity
 * that is not sent itself but groups sub-entities), its primary key "Table:Column", its created-time column (the time
 * window applies to it), its path segment on both instances ("path"), and its sub-entities with the column that
 * links them to the parent record ("parent_column"), fixed column values ("criteria"), an id map to hand on
 * ("map_column", "map_transient"), transients read from their row ("row_transients": name to column) and the shift
 * of task template ids under them ("task_temp_key").
 */
public class EntityMetaDataHandler {

	private static final CoreConfig CORE_CONFIG = new CoreConfig();
	/**
	 * Replaced as a whole, never changed in place; reads and reloads go through the synchronized
	 * getter.
	 */
	private static List<EntityDetailsForm> entityDetailsList = new ArrayList<>();

	public static CoreConfig getCoreConfig() {
		return CORE_CONFIG;
	}

	/** The entities in configured order, kept between runs; fresh (without progress or failures) when reset. */
	public static synchronized List<EntityDetailsForm> getEntityDetailsList(boolean reset) throws Exception {
		// An empty configured list counts as not loaded, so it is read again on every call.
		if (reset || entityDetailsList.isEmpty()) {
			try (InputStream in = EntityMetaDataHandler.class.getResourceAsStream("/optood-entities.json")) {
				// The whole resource is read as UTF-8 text; its top-level object must hold an
				// "entities" array or getJSONArray throws.
				JSONArray entities = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("entities");
				List<EntityDetailsForm> list = new ArrayList<>();
				for (int i = 0; i < entities.length(); i++) {
					// One form per array element, kept in file order.
					list.add(new EntityDetailsForm(entities.getJSONObject(i), null));
				}
				// Assigned only after every entry has parsed, so a failing reload leaves the
				// previous list in place.
				entityDetailsList = list;
			}
		}
		return entityDetailsList;
	}

	/** A new handler of the entity for the run, towards the cloud instance of odUrlMap. */
	public static DefaultEntityMigrationHandler getHandler(EntityDetailsForm form, Map<String, String> odUrlMap) throws Exception {
		// For example, "handler": "Foo" loads the class Foo of this package. The class needs a
		// no-argument constructor and must extend DefaultEntityMigrationHandler, or the cast
		// throws.
		String name = form.getConfig().optString("handler", DefaultEntityMigrationHandler.class.getSimpleName());
		DefaultEntityMigrationHandler handler = (DefaultEntityMigrationHandler) Class.forName(EntityMetaDataHandler.class.getPackageName() + "." + name)
				.getDeclaredConstructor().newInstance();
		handler.entityDetails = form;
		handler.entityName = form.getEntityName();
		String pk = form.getPrimaryKeyDefinition();
		// The key is split at its first colon, so "Request:ID" gives table "Request" and column
		// "ID". A key without a colon makes substring(0, -1) throw. Without a key, the table and
		// column stay unset.
		if (pk != null) {
			handler.entityTableName = pk.substring(0, pk.indexOf(':'));
			handler.entityColumnName = pk.substring(pk.indexOf(':') + 1);
		}
		handler.entityCreatedTimeField = form.getConfig().optString("created_time_column", null);
		// String.valueOf on an unset Long yields the text "null", not a null reference.
		handler.startTime = String.valueOf(CORE_CONFIG.getStartTime());
		handler.endTime = String.valueOf(CORE_CONFIG.getEndTime());
		handler.migrationStatus = CORE_CONFIG.getMigrationStatus();
		handler.odUrlMap = odUrlMap;
		return handler;
	}

	/** The state of the migration: its status and time window (epoch milliseconds). */
	public static class CoreConfig {

		/**
		 * Held as the enum's int code, so it starts at 0.
		 */
		private int migrationStatus = MigrationStatus.NOT_STARTED.intValue();
		private Long startTime;
		private Long endTime;

		public int getMigrationStatus() {
			return migrationStatus;
		}

		public void setMigrationStatus(MigrationStatus status) {
			this.migrationStatus = status.intValue();
		}

		public Long getStartTime() {
			return startTime;
		}

		public Long getEndTime() {
			return endTime;
		}

		public void setTimeWindow(Long startTime, Long endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}
	}
}
