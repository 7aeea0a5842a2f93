// Stand-in for the persistence framework's query API (com.adventnet.ds.query): a condition on a column, or an
// AND/OR of two conditions. Renders as parameterised SQL and also filters in-memory rows.
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;

public class Criteria {

	private final Column column;
	private final Object value;
	private final int comparator;
	private final boolean caseSensitive;
	private final Criteria left;
	private final Criteria right;
	private final String operator;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	/** caseSensitive false compares strings without regard to case (LIKE always ignores case). */
	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.left = null;
		this.right = null;
		this.operator = null;
	}

	private Criteria(Criteria left, Criteria right, String operator) {
		this.column = null;
		this.value = null;
		this.comparator = -1;
		this.caseSensitive = true;
		this.left = left;
		this.right = right;
		this.operator = operator;
	}

	/** This AND other; other null gives this criteria. */
	public Criteria and(Criteria other) {
		return other == null ? this : new Criteria(this, other, "AND");
	}

	public Criteria and(Column col, Object val, int cmp) {
		return and(new Criteria(col, val, cmp));
	}

	/** This OR other; other null gives this criteria. */
	public Criteria or(Criteria other) {
		return other == null ? this : new Criteria(this, other, "OR");
	}

	/** The column of this condition (of the first condition of an AND/OR). */
	public Column getColumn() {
		return column != null ? column : left.getColumn();
	}

	public Object getValue() {
		return value;
	}

	public int getComparator() {
		return comparator;
	}

	/** The first part of an AND/OR (null for a single condition). */
	public Criteria getLeftCriteria() {
		return left;
	}

	public Criteria getRightCriteria() {
		return right;
	}

	/** "AND" or "OR" for a combination, null for a single condition. */
	public String getOperator() {
		return operator;
	}

	/** Appends this criteria as SQL with "?" for every value, adding the values to params. */
	public void appendSQL(StringBuilder sb, List<Object> params) {
		if (operator != null) {
			sb.append('(');
			left.appendSQL(sb, params);
			sb.append(' ').append(operator).append(' ');
			right.appendSQL(sb, params);
			sb.append(')');
			return;
		}
		String col = column.toSQL();
		List<Object> values = values();
		int cmp = comparator;
		if (values != null && cmp == QueryConstants.EQUAL) {
			cmp = QueryConstants.IN;
		} else if (values != null && cmp == QueryConstants.NOT_EQUAL) {
			cmp = QueryConstants.NOT_IN;
		}
		boolean upper = !caseSensitive && (value instanceof String || values != null && !values.isEmpty() && values.get(0) instanceof String);
		String lhs = upper ? "UPPER(" + col + ")" : col;
		String ph = upper ? "UPPER(?)" : "?";
		if (value instanceof DerivedColumn) {
			sb.append(col).append(cmp == QueryConstants.NOT_IN || cmp == QueryConstants.NOT_EQUAL ? " NOT IN (" : " IN (");
			((SelectQueryImpl) ((DerivedColumn) value).getSubQuery()).appendSQL(sb, params, null, true);
			sb.append(')');
			return;
		}
		switch (cmp) {
		case QueryConstants.IN:
		case QueryConstants.NOT_IN:
			List<Object> list = values == null ? single(value) : values;
			if (list.isEmpty()) {
				sb.append(cmp == QueryConstants.IN ? "1=0" : "1=1");
				return;
			}
			sb.append(lhs).append(cmp == QueryConstants.IN ? " IN (" : " NOT IN (");
			for (int i = 0; i < list.size(); i++) {
				sb.append(i == 0 ? "" : ", ").append(ph);
				params.add(list.get(i));
			}
			sb.append(')');
			return;
		case QueryConstants.BETWEEN:
			if (values == null || values.size() != 2) {
				throw new IllegalArgumentException("BETWEEN needs two values: " + this);
			}
			sb.append(col).append(" BETWEEN ? AND ?");
			params.addAll(values);
			return;
		case QueryConstants.LIKE:
		case QueryConstants.NOT_LIKE:
			if (value == null) {
				sb.append(col).append(cmp == QueryConstants.LIKE ? " IS NULL" : " IS NOT NULL");
				return;
			}
			sb.append("CAST(").append(col).append(" AS VARCHAR)").append(cmp == QueryConstants.LIKE ? "" : " NOT")
					.append(" ILIKE ? ESCAPE '\\'");
			params.add(String.valueOf(plain(value)).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%'));
			return;
		default:
			if (value == null && (cmp == QueryConstants.EQUAL || cmp == QueryConstants.NOT_EQUAL)) {
				sb.append(col).append(cmp == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
				return;
			}
			sb.append(lhs).append(' ').append(sqlOperator(cmp)).append(' ').append(ph);
			params.add(plain(value));
		}
	}

	private static String sqlOperator(int cmp) {
		switch (cmp) {
		case QueryConstants.EQUAL: return "=";
		case QueryConstants.NOT_EQUAL: return "<>";
		case QueryConstants.GREATER_EQUAL: return ">=";
		case QueryConstants.GREATER_THAN: return ">";
		case QueryConstants.LESS_EQUAL: return "<=";
		case QueryConstants.LESS_THAN: return "<";
		default: throw new IllegalArgumentException("Unknown comparator " + cmp);
		}
	}

	/** Whether the row's values satisfy this criteria (columns are read by name; table aliases are not checked). */
	public boolean matches(Row row) {
		if (operator != null) {
			return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
		}
		Object v = plain(row.get(column.getColumnName()));
		List<Object> values = values();
		switch (comparator) {
		case QueryConstants.IN:
		case QueryConstants.NOT_IN:
			boolean found = false;
			for (Object o : values == null ? single(value) : values) {
				found |= v != null && compare(v, o) == 0;
			}
			return comparator == QueryConstants.IN ? found : v != null && !found;
		case QueryConstants.BETWEEN:
			return v != null && compare(v, values.get(0)) >= 0 && compare(v, values.get(1)) <= 0;
		case QueryConstants.LIKE:
		case QueryConstants.NOT_LIKE:
			boolean like = value == null ? v == null : v != null && likePattern(String.valueOf(plain(value))).matcher(v.toString()).matches();
			return comparator == QueryConstants.LIKE ? like : !like;
		default:
			if (values != null && (comparator == QueryConstants.EQUAL || comparator == QueryConstants.NOT_EQUAL)) {
				boolean in = new Criteria(column, value, QueryConstants.IN, caseSensitive).matches(row);
				return comparator == QueryConstants.EQUAL ? in : !in;
			}
			if (value == null || v == null) {
				boolean bothNull = value == null && v == null;
				return comparator == QueryConstants.EQUAL ? bothNull : comparator == QueryConstants.NOT_EQUAL && !bothNull;
			}
			int c = compare(v, value);
			switch (comparator) {
			case QueryConstants.EQUAL: return c == 0;
			case QueryConstants.NOT_EQUAL: return c != 0;
			case QueryConstants.GREATER_EQUAL: return c >= 0;
			case QueryConstants.GREATER_THAN: return c > 0;
			case QueryConstants.LESS_EQUAL: return c <= 0;
			case QueryConstants.LESS_THAN: return c < 0;
			default: throw new IllegalArgumentException("Unknown comparator " + comparator);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private int compare(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
			} catch (NumberFormatException e) {
				// compared as text below
			}
		}
		if (a instanceof Comparable && a.getClass() == b.getClass() && !(a instanceof String && !caseSensitive)) {
			return ((Comparable<Object>) a).compareTo(b);
		}
		boolean ignoreCase = !caseSensitive || a instanceof Boolean || b instanceof Boolean;
		return ignoreCase ? a.toString().compareToIgnoreCase(b.toString()) : a.toString().compareTo(b.toString());
	}

	private static Pattern likePattern(String p) {
		StringBuilder re = new StringBuilder();
		for (String part : p.split("\\*", -1)) {
			re.append(re.length() == 0 ? "" : ".*").append(Pattern.quote(part));
		}
		return Pattern.compile(re.toString().replace("\\Q\\E", ""), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	private static Object plain(Object o) {
		return o instanceof UniqueValueHolder ? ((UniqueValueHolder) o).getValue() : o;
	}

	private static List<Object> single(Object o) {
		List<Object> l = new ArrayList<>();
		l.add(plain(o));
		return l;
	}

	/** The values of an array or collection value, else null. */
	private List<Object> values() {
		if (value == null || !(value instanceof Collection || value.getClass().isArray())) {
			return null;
		}
		List<Object> l = new ArrayList<>();
		if (value instanceof Collection) {
			for (Object o : (Collection<?>) value) {
				l.add(plain(o));
			}
		} else {
			for (int i = 0; i < Array.getLength(value); i++) {
				l.add(plain(Array.get(value, i)));
			}
		}
		return l;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		List<Object> params = new ArrayList<>();
		appendSQL(sb, params);
		return sb + " " + params;
	}
}
