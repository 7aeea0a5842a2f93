/*
 * Constant tables read where workstation data must keep older field names and shapes. The outer
 * maps and lists are from Map.of and List.of and cannot be changed, while the inner HashMap and
 * ArrayList values can.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Workstation fields whose names or shapes changed: per sub-form, the field name kept to the name it replaces;
 * fields that are one object rather than a list, with the fields of that object when there is none.
 */
public final class BCAssetConstant {

	private BCAssetConstant() {
	}

	public static final Map<String, HashMap<String, String>> WORKSTATION_SUBENTITY_OLD_VS_NEW_FIELD_MAPPING = Map.of("monitors", new HashMap<>(Map.of("screen_size", "size")));

	/**
	 * operating_system appears here and in the empty-fields table below, which gives its name and
	 * version fields.
	 */
	public static final List<String> WORKSTATION_OBJ_FIELDS = List.of("operating_system");

	public static final Map<String, ArrayList<String>> WORKSTATION_BC_EMPTY_FIELDS = Map.of("operating_system", new ArrayList<>(List.of("name", "version")));
}
