/*
 * Extends DefaultTransformer for request list columns. initCellRendering runs the base setup, then
 * the initLinkForActionName hook, which does nothing unless a subclass overrides it. renderCell
 * adds a link to the row's request and, for values longer than TRIM_LENGTH, a cut HTML-encoded
 * form plus the full encoded text.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.Map;

/**
 * Column transformer of request lists. Before the column's cells render it lets a subclass load what its links need
 * (initLinkForActionName). Each cell links to the request of its row (WOID); a value longer than the column's
 * TRIM_LENGTH shows trimmed (TRIMMED_VALUE), the full text kept as ACTUAL_VALUE.
 */
public class WorkOrderColumnTransformer extends DefaultTransformer {

	@Override
	public void initCellRendering(TransformerContext tableContext) throws Exception {
		// The base setup runs first, so the hook sees a prepared context.
		super.initCellRendering(tableContext);
		initLinkForActionName(tableContext, tableContext.getColumnConfigRow());
	}

	/** Hook: loads what the column's links need from its configuration row. */
	protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception {
	}

	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		// The base attributes are set first, and the keys below then add to or replace them.
		super.renderCell(tableContext);
		Map<String, Object> attributes = tableContext.getRenderedAttributes();
		Object woId = tableContext.getAssociatedPropertyValue("WOID");
		// LINK_ATTR is cleared on every cell. LINK is set only when the row has a WOID.
		attributes.put("LINK_ATTR", "");
		if (woId != null) {
			attributes.put("LINK", "/WorkOrder.do?woMode=viewWO&woID=" + woId);
		}
		// The column's TRIM_LENGTH, if set; null leaves the value untrimmed.
		Integer trimLength = (Integer) tableContext.getColumnConfigRow().get("TRIM_LENGTH");
		Object value = tableContext.getValue();
		// A value exactly TRIM_LENGTH long is not trimmed.
		if (trimLength != null && value != null && value.toString().length() > trimLength) {
			XSSEncoder encoder = XSSEncoder.getInstance();
			// With TRIM_LENGTH 10 and a 14-character value, the first 10 characters are encoded
			// and "..." is added. Cutting before encoding keeps an entity from being split.
			attributes.put("TRIMMED_VALUE", encoder.encodeHTML(value.toString().substring(0, trimLength)) + "...");
			attributes.put("ACTUAL_VALUE", encoder.encodeHTML(value.toString()));
		}
	}
}
