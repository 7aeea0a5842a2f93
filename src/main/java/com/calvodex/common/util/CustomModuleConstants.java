/*
 * Groups shared names for the modules' custom fields; at present it holds only the mapping between
 * each display type text and its enum constant.
 */
package com.calvodex.common.util;

/** Names shared by the custom fields of the modules. */
public class CustomModuleConstants {

	/** How a custom field is shown; the field name is its metainfo display_type. */
	public enum CustomFieldType {
		PICK_LIST("Pick List"), RADIO("Radio"), MULTI_SELECT("Multi Select"), CHECK_BOX("Checkbox"), DATE("Date"), DATE_TIME("Date/Time"),
		MULTI_LINE("Multi Line"), SINGLE_LINE("Single Line");

		private final String fieldName;

		CustomFieldType(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getFieldName() {
			return fieldName;
		}

		/** The type shown as displayType, or null. */
		public static CustomFieldType fromFieldName(String displayType) {
			for (CustomFieldType t : values()) {
				if (t.fieldName.equalsIgnoreCase(displayType)) {
					return t;
				}
			}
			return null;
		}
	}
}
