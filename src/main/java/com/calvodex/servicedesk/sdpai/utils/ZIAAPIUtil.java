/*
 * Reads one parser-settings row for a module and copies it into a ZiaParserBean. The row is found
 * by module plus the helpdesk of the current thread, and the zia_parser entity's field list
 * decides which columns are copied and under which names.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.ZiaParserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

/** The Zia records of the current portal. */
public class ZIAAPIUtil {

	/**
	 * Created eagerly and shared; the class keeps no state of its own.
	 */
	private static final ZIAAPIUtil INSTANCE = new ZIAAPIUtil();

	public static ZIAAPIUtil getInstance() {
		return INSTANCE;
	}

	/** The parser settings of the module (ZIA_PARSER, as the zia_parser entity names its fields), or null. */
	public ZiaParserBean getZiaParserBean(String module) throws Exception {
		Entity entity = Entity.getByName("zia_parser");
		Row row = DataAccess.get(entity.getTableName(), new Criteria(Column.getColumn(entity.getTableName(), "MODULE"), module, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(entity.getTableName(), "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL))).getRow(entity.getTableName());
		if (row == null) {
			return null;
		}
		ZiaParserBean bean = new ZiaParserBean();
		// The primary key is stored under id, apart from the entity's own fields.
		bean.put("id", row.get(entity.getIdColumn()));
		for (Field f : entity.getFields()) {
			// An empty column is stored as JSONObject.NULL rather than a Java null.
			bean.put(f.getName(), row.get(f.getColumnName()) == null ? JSONObject.NULL : row.get(f.getColumnName()));
		}
		return bean;
	}
}
