// Stand-in for the persistence framework's query API (com.adventnet.ds.query): a join of a (possibly aliased)
// table onto a table or alias already in the query.
package com.adventnet.ds.query;

public class Join {

	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final String baseTable;
	private final String refTable;
	private final String[] baseColumns;
	private final String[] refColumns;
	private final String baseAlias;
	private final String refAlias;
	private final int joinType;

	public Join(String baseTable, String refTable, String[] baseColumns, String[] refColumns, int joinType) {
		this(baseTable, refTable, baseColumns, refColumns, baseTable, refTable, joinType);
	}

	/** baseAlias names the side already in the query; refAlias names the joined copy of refTable. */
	public Join(String baseTable, String refTable, String[] baseColumns, String[] refColumns, String baseAlias, String refAlias, int joinType) {
		if (baseColumns.length != refColumns.length) {
			throw new IllegalArgumentException("Join columns differ in number: " + baseTable + " / " + refTable);
		}
		this.baseTable = baseTable;
		this.refTable = refTable;
		this.baseColumns = baseColumns;
		this.refColumns = refColumns;
		this.baseAlias = baseAlias == null ? baseTable : baseAlias;
		this.refAlias = refAlias == null ? refTable : refAlias;
		this.joinType = joinType;
	}

	public String getBaseTableName() {
		return baseTable;
	}

	public String getReferencedTableName() {
		return refTable;
	}

	public String getBaseTableAlias() {
		return baseAlias;
	}

	public String getReferencedTableAlias() {
		return refAlias;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(joinType == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ").append(refTable);
		if (!refAlias.equalsIgnoreCase(refTable)) {
			sb.append(' ').append(refAlias);
		}
		for (int i = 0; i < baseColumns.length; i++) {
			sb.append(i == 0 ? " ON " : " AND ").append(baseAlias).append('.').append(baseColumns[i]).append(" = ")
					.append(refAlias).append('.').append(refColumns[i]);
		}
		return sb.toString();
	}
}
