/*
 * Scans the request entity's fields in order and collects the distinct table names of those marked
 * as custom (UDF).
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

/** The custom fields of requests. */
public class RequestUDFUtil {

	private static final RequestUDFUtil INSTANCE = new RequestUDFUtil();

	public static RequestUDFUtil getInstance() {
		return INSTANCE;
	}

	/** The tables of the request's custom fields, which list views may show (all of them here). */
	public ArrayList<String> getTablesallowedForListView() throws Exception {
		ArrayList<String> tables = new ArrayList<>();
		for (Field f : Entity.getByName("request").getFields()) {
			// The contains check keeps each table once when several custom fields share it, and
			// keeps first-seen order.
			if (f.isUDF() && !tables.contains(f.getTableName())) {
				tables.add(f.getTableName());
			}
		}
		return tables;
	}
}
