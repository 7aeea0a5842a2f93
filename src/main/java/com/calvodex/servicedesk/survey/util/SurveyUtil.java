package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.calvodex.sdpod.v3api.ListInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/** The survey module's logic. */
public class SurveyUtil {

	private static final SurveyUtil INSTANCE = new SurveyUtil();

	public static SurveyUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Stores the query of the tickets (WorkOrder rows) a survey goes to and gives its id. Each
	 * criterion from startIndex on is {field, condition, values, logical_operator}: the field names
	 * the WorkOrder column (upper case without "_", with "ID" appended when the values are objects,
	 * whose "id" is then compared, e.g. status {"id":2} is STATUSID = 2); several values are matched
	 * as a list; criteria join with AND unless logical_operator is "or". baseCriteria (may be null)
	 * comes first.
	 */
	public Long createTicketSelectQuery(JSONArray criteria, int startIndex, Criteria baseCriteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		Criteria result = baseCriteria;
		for (int i = startIndex; i < criteria.length(); i++) {
			JSONObject criterion = criteria.getJSONObject(i);
			String condition = criterion.optString("condition", "is");
			JSONArray values = criterion.optJSONArray("values", new JSONArray());
			boolean reference = false;
			Object[] columnValues = new Object[values.length()];
			for (int j = 0; j < values.length(); j++) {
				Object value = values.get(j);
				reference |= value instanceof JSONObject;
				columnValues[j] = value instanceof JSONObject ? Long.valueOf(String.valueOf(((JSONObject) value).get("id"))) : ListInfo.likeValue(condition, value);
			}
			String column = criterion.getString("field").replace("_", "").toUpperCase() + (reference ? "ID" : "");
			Criteria one = new Criteria(Column.getColumn("WorkOrder", column), columnValues.length == 1 ? columnValues[0] : columnValues,
					ListInfo.getComparator(condition));
			result = result == null ? one : "or".equalsIgnoreCase(criterion.optString("logical_operator")) ? result.or(one) : result.and(one);
		}
		query.setCriteria(result);
		return QueryUtil.addSelectQuery(query);
	}
}
