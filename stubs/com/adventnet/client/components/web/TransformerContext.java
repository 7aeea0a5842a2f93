// Stand-in for the web client framework's cell context (com.adventnet.client): one column of a list view while its
// cells render: the column's configuration, the values of the current row by column alias, and the attributes the
// column's transformer renders for the current cell (VALUE, LINK, LINK_ATTR, ...).
package com.adventnet.client.components.web;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class TransformerContext {

	private final ViewContext viewContext;
	private final Row columnConfigRow;
	private final DataObject columnConfiguration = DataAccess.constructDataObject();
	private final Map<String, Object> rowValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Object> renderedAttributes = new HashMap<>();

	public TransformerContext(ViewContext viewContext, Row columnConfigRow) throws Exception {
		this.viewContext = viewContext;
		this.columnConfigRow = columnConfigRow;
		columnConfiguration.addRow(columnConfigRow);
	}

	public ViewContext getViewContext() {
		return viewContext;
	}

	/** The column's alias: the row value the column shows. */
	public String getPropertyName() {
		return (String) columnConfigRow.get("COLUMNALIAS");
	}

	/** The column's ACColumnConfiguration row, as a data object. */
	public DataObject getColumnConfiguration() {
		return columnConfiguration;
	}

	public Row getColumnConfigRow() {
		return columnConfigRow;
	}

	/** The current row's value of the column alias (case ignored), or null. */
	public Object getAssociatedPropertyValue(String alias) {
		return rowValues.get(alias);
	}

	/** The current row's value of this column. */
	public Object getValue() {
		return getAssociatedPropertyValue(getPropertyName());
	}

	public Map<String, Object> getRenderedAttributes() {
		return renderedAttributes;
	}

	/** Moves to the next cell: the row's values, and no rendered attributes yet. */
	public void setRowValues(Map<String, Object> values) {
		rowValues.clear();
		rowValues.putAll(values);
		renderedAttributes.clear();
	}
}
