/*
 * Constant lookup tables, keyed by v3 entity or sub-form name, that other code reads when shaping
 * asset data. The outer maps and lists come from Map.of and List.of and cannot be changed, while
 * the inner HashMap and ArrayList values can.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How an asset's fields differ on the cloud instance, by the v3 entity (product type, with those below it) they
 * apply to: fields it does not take, renamed fields (old to new name), memory objects sent as their base value,
 * fields grouped into an object (group to members, named as after renaming), and the same for computer sub-forms.
 */
public final class AssetConstant {

	/**
	 * Private constructor: only the static tables are used.
	 */
	private AssetConstant() {
	}

	public static final Map<String, List<String>> OP2OD_ASSET_ENTITY_EXCLUDED_FIELDS = Map.of("asset_asset", List.of("asset_tag"));

	/**
	 * A flat list of the SNMP fields, not keyed by entity like the other tables.
	 */
	public static final List<String> OP2OD_ASSET_SNMP_FIELDS = List.of("snmp_community", "snmp_version");

	/**
	 * The new name serial_number is the one the computer_system grouping lists, since groups use
	 * the names as they are after renaming.
	 */
	public static final Map<String, HashMap<String, String>> OP2OD_ASSET_ENTITY_FIELD_NAME_CHANGES = Map.of("asset_computer", new HashMap<>(Map.of("service_tag", "serial_number")));

	public static final Map<String, ArrayList<String>> OP2OD_ASSET_ENTITY_MEMORY_FIELDS = Map.of("asset_computer", new ArrayList<>(List.of("physical_memory")));

	public static final Map<String, HashMap<String, ArrayList<String>>> OP2OD_ASSET_ENTITY_FIELDS_GROUPING = Map.of("asset_computer",
			new HashMap<>(Map.of("computer_system", new ArrayList<>(List.of("serial_number", "physical_memory")))));

	/**
	 * Sub-form name to its memory fields, the sub-form counterpart of the entity memory table
	 * above.
	 */
	public static final Map<String, ArrayList<String>> OP2OD_COMPUTER_SUB_FORM_MEMORY_FIELDS = Map.of("memory_modules", new ArrayList<>(List.of("capacity")));

	/** Values of sub-form fields that are null. */
	public static final Map<String, Map<String, Object>> OP2OD_COMPUTER_SUB_FORM_DEFAULT_VALUES = Map.of("hard_disks", Map.of("capacity", 0));

	/**
	 * Sub-form name to the fields it does not take, as the entity-level excluded table does for
	 * entities.
	 */
	public static final Map<String, List<String>> OP2OD_COMPUTER_SUBFORM_EXCLUDED_FIELDS = Map.of("hard_disks", List.of("serial_number"));
}
