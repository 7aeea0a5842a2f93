// Stand-in for the persistence framework's generated-key holder (com.adventnet.persistence.internal): the key of a
// new row before it is stored; it holds the generated value once the row is added.
package com.adventnet.persistence.internal;

public class UniqueValueHolder {

	private final String tableName;
	private final String columnName;
	private Object value;

	public UniqueValueHolder(String tableName, String columnName) {
		this.tableName = tableName;
		this.columnName = columnName;
	}

	/** The generated value, null until the row is stored. */
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value != null ? value.toString() : "UVH@" + tableName + "." + columnName + "@" + Integer.toHexString(hashCode());
	}
}
