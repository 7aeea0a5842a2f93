/*
 * Builds the additional fields of an entity from the ColumnAliases rows for the udf field's table
 * in the current helpdesk. Each row becomes one Field, keyed by its API name and carrying the
 * row's column name and default value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Additional (user-defined) fields: those of a table are its ColumnAliases rows in the current portal. */
public final class UDFValueHandler {

	private UDFValueHandler() {
	}

	/** The additional fields held by the entity's udf_fields field, by API name (none without such a field). */
	public static Map<String, Field> getDynamicFields(Field udfField) throws Exception {
		Map<String, Field> fields = new LinkedHashMap<>();
		// No udf field gives an empty map without running any query.
		if (udfField == null) {
			return fields;
		}
		Entity entity = udfField.getEntity();
		Iterator<Row> rows = DataAccess.get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfField.getTableName(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ColumnAliases", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL))).getRows("ColumnAliases");
		while (rows.hasNext()) {
			Row r = rows.next();
			// A null default is stored as JSONObject.NULL because org.json's put drops a key given
			// null. A repeated API name keeps the later row's Field, at the position of the first
			// in the LinkedHashMap.
			fields.put(r.getString("API_NAME"), new Field(entity, new JSONObject().put("name", r.getString("API_NAME")).put("column", r.getString("COLUMNNAME"))
					.put("default", r.get("DEFAULTVALUE") == null ? JSONObject.NULL : r.get("DEFAULTVALUE"))));
		}
		return fields;
	}
}
