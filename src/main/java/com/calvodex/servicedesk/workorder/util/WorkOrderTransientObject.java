/*
 * Mutable holder with public fields; operation starts null, while templateTaskIds starts empty so
 * callers can add to it directly.
 */
package com.calvodex.servicedesk.workorder.util;

import java.util.ArrayList;
import java.util.List;

/** What a request add or edit carries besides the request: the life-cycle operation and the template's task ids. */
public class WorkOrderTransientObject {

	public String operation;
	public List<Long> templateTaskIds = new ArrayList<>();
}
