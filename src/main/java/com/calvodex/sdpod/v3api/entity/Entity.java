/*
 * Loads the definitions from every v3entities.json on the class path once, into a name-keyed map
 * shared by all callers. It then exposes each definition's properties, fields and related lookups.
 * Handler, transformer and validator instances are created by reflection on first request and
 * reused afterwards, each constructed with the entity. Listeners and beans use no-argument
 * constructors, and a fresh bean is made on every call. Lookups by plural name scan all
 * definitions in load order, and parent and extends links are resolved by name on every call.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.listener.EntityListener;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the v3 API, as defined in v3entities.json (every such resource on the class path is
 * read): name, plural, table, id column, fields, handler, transformer, validator, listener and bean
 * classes, history and system-log flags, the roles it needs and its parent entity.
 */
public class Entity {

	private static final String PKG = "com.calvodex.sdpod.v3api.";
	/**
	 * Stays null until the first successful all() call; from then on it holds every definition in
	 * load order and is never rebuilt.
	 */
	private static Map<String, Entity> byName;

	private final String name;
	private final JSONObject def;
	private final Map<String, Field> fields = new LinkedHashMap<>();
	/**
	 * The field whose column matches id_column; if several fields match, the last one in
	 * definition order wins.
	 */
	private Field identifierField;
	private Object handler;
	private EntityTransformer transformer;
	private DefaultEntityValidator validator;
	private List<EntityListener> listeners;

	private Entity(String name, JSONObject def) {
		this.name = name;
		this.def = def;
		JSONArray fieldDefs = def.getJSONArray("fields");
		for (int i = 0; i < fieldDefs.length(); i++) {
			// Field's constructor calls getIdColumn() on this entity, so def must already be
			// assigned before this loop runs.
			Field f = new Field(this, fieldDefs.getJSONObject(i));
			fields.put(f.getName(), f);
			if (f.isIdentifier()) {
				identifierField = f;
			}
		}
		if (identifierField == null) {
			// A definition whose fields do not include the id column still gets an identifier: a
			// long field named "id" on id_column. This field is kept out of the field map, so
			// getFields() never returns it.
			identifierField = new Field(this, new JSONObject().put("name", "id").put("column", getIdColumn()).put("type", "long"));
		}
	}

	/**
	 * Synchronized so that concurrent first calls read the resources only once. When a later
	 * resource defines a name again, its entity replaces the earlier one but keeps the original
	 * position in the map.
	 */
	private static synchronized Map<String, Entity> all() {
		if (byName == null) {
			Map<String, Entity> map = new LinkedHashMap<>();
			try {
				Enumeration<URL> urls = Entity.class.getClassLoader().getResources("v3entities.json");
				while (urls.hasMoreElements()) {
					try (InputStream in = urls.nextElement().openStream()) {
						JSONObject defs = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
						for (String n : defs.keySet()) {
							map.put(n, new Entity(n, defs.getJSONObject(n)));
						}
					}
				}
			} catch (Exception e) {
				// Any read or parse failure leaves byName null, so the next call retries the whole
				// load from the start.
				throw new IllegalStateException("Entity definitions could not be read", e);
			}
			byName = map;
		}
		return byName;
	}

	/** The entity of that name, or null. */
	public static Entity getByName(String name) {
		return name == null ? null : all().get(name);
	}

	/** A plain property of the definition (e.g. trash_column, history_table, history_column), or null. */
	public String getProperty(String key) {
		return def.optString(key, null);
	}

	/** The field that links a record to its parent in nested paths: the definition's parent_link field (in a mapping table), else the parent reference field. */
	public Field getNavigationRefField() {
		// A parent_link field is built anew on every call and is never part of the field map.
		return def.has("parent_link") ? new Field(this, def.getJSONObject("parent_link")) : getParentRefField();
	}

	/** The entity whose plural (path segment) is that, or null; one defined "nested_only" is reached only under its parent. */
	public static Entity getByPluralName(String plural) {
		for (Entity e : all().values()) {
			// The first match in load order wins; the result is null when nothing matches or when
			// every match is nested_only.
			if (e.getPluralName().equals(plural) && !e.def.optBoolean("nested_only")) {
				return e;
			}
		}
		return null;
	}

	/** The child entity (one whose parent is this) with that plural, or null. */
	public Entity getChildByPluralName(String plural) {
		for (Entity e : all().values()) {
			// Comparing by identity works because all() always returns the same Entity instances.
			if (this == e.getParentEntity() && e.getPluralName().equals(plural)) {
				return e;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public String getPluralName() {
		return def.getString("plural");
	}

	public String getTableName() {
		return def.getString("table");
	}

	public String getIdColumn() {
		return def.getString("id_column");
	}

	public Field getIdentifierField() {
		return identifierField;
	}

	public List<Field> getFields() {
		// Returns a new list on each call, so callers may change it without affecting the entity's
		// own fields.
		return new ArrayList<>(fields.values());
	}

	Map<String, Field> getFieldMap() {
		return Collections.unmodifiableMap(fields);
	}

	/** The field that names a record (in history and reference objects), or null. */
	public Field getNameField() {
		return fields.get(def.optString("name_field", ""));
	}

	public Entity getParentEntity() {
		return getByName(def.optString("parent", null));
	}

	/** The field of this entity that refers to its parent, or null. */
	public Field getParentRefField() {
		for (Field f : fields.values()) {
			// Only the first field, in definition order, whose ref names the parent entity is
			// returned.
			if (f.getRefEntityName() != null && f.getRefEntityName().equals(def.optString("parent", null))) {
				return f;
			}
		}
		return null;
	}

	/** Tables holding more of each record, 1:1 by the id column, joined (LEFT) to the entity's queries. */
	public JSONArray getJoinedTables() {
		return def.optJSONArray("joined_tables", new JSONArray());
	}

	/**
	 * Lists of child records kept with each record: {"<key>": {"entity": child entity, "column": the
	 * child table's column holding this record's id}}. They are rendered as arrays under the key and
	 * written from such arrays in the input (elements with an id change that child, others are added,
	 * children not listed are deleted).
	 */
	public JSONObject getChildLists() {
		return def.optJSONObject("child_lists", new JSONObject());
	}

	/** Whether the convenience operation is open to callers who are not signed in (its input carries its own proof). */
	public boolean isPublicOperation(String operation) {
		// A null operation, as on a plain add, get, update or delete, is never public.
		return operation != null && def.optJSONArray("public_operations", new JSONArray()).toList().contains(operation);
	}

	public boolean isHistoryNeeded() {
		return def.optBoolean("history");
	}

	public boolean isSysLogEnabled() {
		return def.optBoolean("system_log");
	}

	/** The roles of which the user needs one (empty: any signed-in user). */
	public JSONArray getRoles() {
		return def.optJSONArray("roles", new JSONArray());
	}

	/** The handler (DefaultEntityHandler or the entity's own), one per entity. */
	public synchronized Object getHandlerInstance() throws Exception {
		if (handler == null) {
			// The default handler is named as a class name; casting it to DefaultEntityHandler is
			// left to callers.
			handler = create(def.optString("handler", PKG + "handlerimpl.DefaultEntityHandler"), true);
		}
		return handler;
	}

	public synchronized EntityTransformer getTransformer() throws Exception {
		if (transformer == null) {
			transformer = (EntityTransformer) create(def.optString("transformer", PKG + "transformer.DefaultEntityTransformer"), true);
		}
		return transformer;
	}

	public synchronized DefaultEntityValidator getValidator() throws Exception {
		if (validator == null) {
			validator = (DefaultEntityValidator) create(def.optString("validator", PKG + "entity.validator.DefaultEntityValidator"), true);
		}
		return validator;
	}

	/** The listeners in the order the definition lists them. */
	public synchronized List<EntityListener> getListeners() throws Exception {
		if (listeners == null) {
			List<EntityListener> list = new ArrayList<>();
			JSONArray names = def.optJSONArray("listeners", new JSONArray());
			for (int i = 0; i < names.length(); i++) {
				// A listener class that cannot be loaded or built throws here, and because
				// listeners stays null, every later call tries again.
				list.add((EntityListener) create(names.getString(i), false));
			}
			listeners = list;
		}
		return listeners;
	}

	/** A new, empty bean of the entity's bean class. */
	public EntityBeanObject newBean() throws Exception {
		return (EntityBeanObject) create(def.optString("bean", PKG + "bean.EntityBeanObject"), false);
	}

	private Object create(String className, boolean withEntity) throws Exception {
		Class<?> c = Class.forName(className);
		// Handlers, transformers and validators need a public constructor taking Entity; listeners
		// and beans need a public no-argument constructor.
		return withEntity ? c.getConstructor(Entity.class).newInstance(this) : c.getConstructor().newInstance();
	}

	@Override
	public String toString() {
		return name;
	}

	/** The path of the entity's records in the API: /<plural>. */
	public String getPath() {
		return "/" + getPluralName();
	}

	/** Whether this entity is the other one or extends it (the definition's "extends", followed up). */
	public boolean isDescendantOf(Entity other) {
		// Follows the extends chain by name, one definition at a time; the walk stops when the
		// name is missing or unknown.
		for (Entity e = this; e != null; e = getByName(e.def.optString("extends", null))) {
			if (e == other) {
				return true;
			}
		}
		return false;
	}
}
