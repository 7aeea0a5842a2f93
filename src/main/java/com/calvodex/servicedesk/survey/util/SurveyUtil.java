/*
 * Drives surveys from start to answer. startSurvey and sendPeriodicSurvey create
 * Survey_Response_Main rows for the selected requesters or users and schedule SendSurveyMailTask
 * through startSendingMail; processResponseRow mails each row a link carrying the encrypted
 * response id. The survey page resolves that link through linkedResponse and reads the questions
 * in the visitor's language through getLangIdFromLocale, activeTranslation and translated. Ticket
 * and user criteria are kept as stored select queries: createTicketSelectQuery builds one from
 * JSON, and criteriaToJSON reads it back for createTicketCriteria, getUserGroupsList and
 * decomposeCriteria.
 */
package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.AppSettings;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The survey module's logic. A survey (Survey_Main) has a type (1-3: sent for the requests its ticket query selects,
 * 4: periodic, sent to the users its user query selects) and a status (1 started, 2 stopped). Each survey sent makes
 * a Survey_Response_Main row; SendSurveyMailTask mails its link (surveyData: portalID, userID and responseID,
 * encrypted) and the survey page fills it in. Translations (Survey_Translation, status 1 on, 2 off) give the
 * questions and options in a language of Survey_Language.
 */
public class SurveyUtil {

	private static final Logger LOGGER = Logger.getLogger(SurveyUtil.class.getName());
	private static final SurveyUtil INSTANCE = new SurveyUtil();
	/** The task-engine template of SendSurveyMailTask. */
	public static final String SEND_MAIL_TEMPLATE = "SendSurveyMailTemplate";

	public static SurveyUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Stores the query of the tickets (WorkOrder rows) a survey goes to and gives its id. Each
	 * criterion from startIndex on is {field, condition, values, logical_operator}: the field names
	 * the WorkOrder column (upper case without "_", with "ID" appended when the values are objects,
	 * whose "id" is then compared, e.g. status {"id":2} is WorkOrderStates.STATUSID = 2); several values are matched
	 * as a list; criteria join with AND unless logical_operator is "or". baseCriteria (may be null)
	 * comes first.
	 */
	public Long createTicketSelectQuery(JSONArray criteria, int startIndex, Criteria baseCriteria) throws Exception {
		// The join to WorkOrderStates lets a status criterion compare WorkOrderStates.STATUSID.
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		// Starting from baseCriteria, each criterion is attached to the running result without
		// precedence, so a AND b OR c means (a AND b) OR c. When baseCriteria is null, the first
		// criterion's logical_operator is ignored.
		Criteria result = baseCriteria;
		for (int i = startIndex; i < criteria.length(); i++) {
			JSONObject criterion = criteria.getJSONObject(i);
			String condition = criterion.optString("condition", "is");
			JSONArray values = criterion.optJSONArray("values", new JSONArray());
			boolean reference = false;
			Object[] columnValues = new Object[values.length()];
			for (int j = 0; j < values.length(); j++) {
				Object value = values.get(j);
				// One object among the values makes the whole criterion compare on the ID column.
				reference |= value instanceof JSONObject;
				// The id goes through String.valueOf, so 2 and "2" both work, while an id that is
				// not a number throws NumberFormatException. Plain values are shaped for the
				// condition by ListInfo.likeValue.
				columnValues[j] = value instanceof JSONObject ? Long.valueOf(String.valueOf(((JSONObject) value).get("id"))) : ListInfo.likeValue(condition, value);
			}
			// Example: created_time gives CREATEDTIME, and status with {"id":2} gives STATUSID.
			String column = criterion.getString("field").replace("_", "").toUpperCase() + (reference ? "ID" : "");
			// STATUSID is compared on WorkOrderStates and every other column on WorkOrder. One
			// value is compared on its own, and several values as an array.
			Criteria one = new Criteria(Column.getColumn("STATUSID".equals(column) ? "WorkOrderStates" : "WorkOrder", column), columnValues.length == 1 ? columnValues[0] : columnValues,
					ListInfo.getComparator(condition));
			result = result == null ? one : "or".equalsIgnoreCase(criterion.optString("logical_operator")) ? result.or(one) : result.and(one);
		}
		query.setCriteria(result);
		// Returns the id of the stored query; startSurvey later reuses its criteria.
		return QueryUtil.addSelectQuery(query);
	}

	/** A response row as the survey page needs it. */
	public static class SurveyResponseRowData {
		private final Row row;

		SurveyResponseRowData(Row row) {
			this.row = row;
		}

		/** Not answered yet: no RESPONSETIME. */
		public boolean isUnAnsweredSurvey() {
			// A null RESPONSETIME and one of zero or less both count as unanswered.
			return row.getLong("RESPONSETIME") == null || row.getLong("RESPONSETIME") <= 0;
		}

		public Long getSurveyId() {
			return row.getLong("SURVEYID");
		}

		public Long getSurveyTypeId() {
			return row.getLong("TYPEID");
		}
	}

	/**
	 * Callers use this on unique columns and treat null as no matching row.
	 */
	private static Row row(String table, String column, Object value) throws Exception {
		return DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL)).getRow(table);
	}

	/**
	 * Rows come sorted ascending by sortColumn. processResponseRow and getUserGroupList pass a
	 * null criteria here.
	 */
	private static Iterator<Row> rows(String table, Criteria criteria, String sortColumn) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, "*"));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn(table, sortColumn), true));
		return DataAccess.get(query).getRows(table);
	}

	/** The response of the id; fails with the invalid-link message when there is none. */
	public SurveyResponseRowData preLoadCheck(Long responseId) throws Exception {
		Row response = row("Survey_Response_Main", "RESPONSEID", responseId);
		if (response == null) {
			// The message uses the server's default locale, since the visitor's language is not
			// known at this point.
			throw new Exception(new SDResourceBundle(Locale.getDefault()).getString("sdp.admin.survey.fillsurvey.invalidurl"));
		}
		return new SurveyResponseRowData(response);
	}

	/** The response the encrypted link data names; a bad link fails with 4001. */
	private Row linkedResponse(String encSurveyData) throws Exception {
		Map<String, String> data = SecurityUtil.getInstance().decryptParamValues(encSurveyData);
		// A link that fails to decrypt, or one without responseID, ends as the 4001 error. A
		// responseID that is not a number throws NumberFormatException instead.
		Row response = data == null || data.get("responseID") == null ? null : row("Survey_Response_Main", "RESPONSEID", Long.valueOf(data.get("responseID")));
		if (response == null) {
			throw new SDPAPIException("sdp.admin.survey.fillsurvey.invalidurl", 4001, "surveyData");
		}
		return response;
	}

	/** The locale parameter when given, else the browser's language_country. */
	public String getLocale(String locale, String lang, String country) {
		// Example: with no locale, lang de and country DE give de_DE, and an empty country gives
		// de.
		if (locale != null && !locale.isBlank()) {
			return locale.trim();
		}
		return country == null || country.isEmpty() ? lang : lang + "_" + country;
	}

	/** The survey language of the locale (e.g. de_DE; else the first of its language, de); null when none. */
	public Long getLangIdFromLocale(String locale) throws Exception {
		if (locale == null || locale.isBlank()) {
			return null;
		}
		// The exact locale is tried first, with - turned into _, so de-DE looks up de_DE. Failing
		// that, the language part is matched with LIKE de_* and the lowest LANGUAGEID wins, so
		// pt_BR falls back to any pt_ language.
		Row language = row("Survey_Language", "LOCALE", locale.replace('-', '_'));
		if (language == null) {
			Iterator<Row> same = rows("Survey_Language", new Criteria(Column.getColumn("Survey_Language", "LOCALE"), locale.split("[_-]")[0] + "_*", QueryConstants.LIKE), "LANGUAGEID");
			language = same.hasNext() ? same.next() : null;
		}
		return language == null ? null : language.getLong("LANGUAGEID");
	}

	public String getLangNameFromId(long langId) throws Exception {
		Row language = row("Survey_Language", "LANGUAGEID", langId);
		return language == null ? null : language.getString("LANGUAGE");
	}

	/** The thanks shown after a survey of the type is filled, in the language (the default one when null). */
	public String showSuccessMsg(long surveyTypeId, Long langId) throws Exception {
		return message("sdp.admin.survey.fillsurvey.success", surveyTypeId, langId);
	}

	/** The message shown for a survey of the type that was answered already. */
	public String showFailureMsg(long surveyTypeId, Long langId) throws Exception {
		return message("sdp.admin.survey.fillsurvey.answered", surveyTypeId, langId);
	}

	private String message(String key, long surveyTypeId, Long langId) throws Exception {
		Row language = langId == null ? null : row("Survey_Language", "LANGUAGEID", langId);
		Locale locale = language == null ? Locale.getDefault() : Locale.forLanguageTag(language.getString("LOCALE").replace('_', '-'));
		// Type 4 (periodic) uses the .general key and every other type .request, e.g.
		// sdp.admin.survey.fillsurvey.success.general. A LOCALE such as de_DE becomes the tag
		// de-DE.
		return new SDResourceBundle(locale).getString(key + (surveyTypeId == 4 ? ".general" : ".request"));
	}

	/** The translation switched on for the survey in the language, or null. */
	private Long activeTranslation(Long surveyId, Long langId) throws Exception {
		if (langId == null) {
			return null;
		}
		// Only a translation with STATUSID 1 counts, so a switched-off one gives null, and the
		// survey then shows its own text.
		Row translation = DataAccess.get("Survey_Translation", new Criteria(Column.getColumn("Survey_Translation", "SURVEYID"), surveyId, QueryConstants.EQUAL)
				.and(Column.getColumn("Survey_Translation", "LANGUAGEID"), langId, QueryConstants.EQUAL)
				.and(Column.getColumn("Survey_Translation", "STATUSID"), 1L, QueryConstants.EQUAL)).getRow("Survey_Translation");
		return translation == null ? null : translation.getLong("TRANSLATIONID");
	}

	/** The text of the column in the translation table for the record, else the record's own. */
	private String translated(Row record, String i18nTable, String idColumn, String textColumn, Long translationId) throws Exception {
		// The fallback works per record: a question with no I18N row keeps its own text even when
		// the translation exists. Example: RADIOID 7 with translation 3 reads the
		// Survey_Radio_I18N row where RADIOID is 7 and TRANSLATIONID is 3.
		Row text = translationId == null ? null : DataAccess.get(i18nTable, new Criteria(Column.getColumn(i18nTable, idColumn), record.get(idColumn), QueryConstants.EQUAL)
				.and(Column.getColumn(i18nTable, "TRANSLATIONID"), translationId, QueryConstants.EQUAL)).getRow(i18nTable);
		return (text != null ? text : record).getString(textColumn);
	}

	/**
	 * The survey of the link's response with its questions in order, each with its options (radio values, or rating
	 * values with their rating), in the locale's language when the survey has that translation switched on.
	 */
	public JSONObject getSurveyDetailsForLocale(String encSurveyData, String locale) throws Exception {
		Row response = linkedResponse(encSurveyData);
		Long surveyId = response.getLong("SURVEYID");
		Long translationId = activeTranslation(surveyId, getLangIdFromLocale(locale));
		Row survey = row("Survey_Main", "SURVEYID", surveyId);
		JSONArray questions = new JSONArray();
		for (Iterator<Row> it = rows("Survey_Questions", new Criteria(Column.getColumn("Survey_Questions", "SURVEYID"), surveyId, QueryConstants.EQUAL), "QUESORDER"); it.hasNext();) {
			Row question = it.next();
			String type = question.getString("QUESTYPE");
			// rating questions take their options from Survey_Rating (RATINGID, RATINGVALUE);
			// every other type is looked up in Survey_Radio.
			String table = "rating".equals(type) ? "Survey_Rating" : "Survey_Radio";
			String prefix = "rating".equals(type) ? "RATING" : "RADIO";
			JSONArray options = new JSONArray();
			for (Iterator<Row> opts = rows(table, new Criteria(Column.getColumn(table, "QUESID"), question.get("QUESID"), QueryConstants.EQUAL), prefix + "ID"); opts.hasNext();) {
				Row option = opts.next();
				// Options come sorted by their id.
				options.put(new JSONObject().put("id", option.get(prefix + "ID")).put("value", translated(option, table + "_I18N", prefix + "ID", prefix + "VALUE", translationId))
						.put("rating", option.get("RATING")));
			}
			// properties use mode 1, so editable is true on the survey form.
			questions.put(new JSONObject().put("ques_id", question.get("QUESID")).put("ques_type", type)
					.put("question", translated(question, "Survey_Question_I18N", "QUESID", "QUESTION", translationId))
					.put("properties", getStaticProps(type, 1)).put("options", options));
		}
		// put drops null values, so a missing survey row leaves out name and is_comments_required
		// instead of sending null. translation_id is likewise absent when no translation applies.
		return new JSONObject().put("survey_id", surveyId).put("name", survey == null ? null : survey.get("SURVEYNAME")).put("translation_id", translationId)
				.put("is_comments_required", survey == null ? null : survey.get("IS_COMMENTS_REQUIRED")).put("questions", questions);
	}

	/** The languages whose translation of the link's survey is switched on. */
	public JSONArray getTranslationListFromSurveyData(String encSurveyData) throws Exception {
		Row response = linkedResponse(encSurveyData);
		JSONArray list = new JSONArray();
		// Ordered by TRANSLATIONID; the language row of each translation is then read one at a
		// time.
		for (Iterator<Row> it = rows("Survey_Translation", new Criteria(Column.getColumn("Survey_Translation", "SURVEYID"), response.get("SURVEYID"), QueryConstants.EQUAL)
				.and(Column.getColumn("Survey_Translation", "STATUSID"), 1L, QueryConstants.EQUAL), "TRANSLATIONID"); it.hasNext();) {
			Row language = row("Survey_Language", "LANGUAGEID", it.next().get("LANGUAGEID"));
			list.put(new JSONObject().put("language_id", language.get("LANGUAGEID")).put("language", language.get("LANGUAGE")).put("locale", language.get("LOCALE")));
		}
		return list;
	}

	/** Switches the translation on (STATUSID 1) or off (2); gives the message key of the outcome. */
	public String toggleTranslationStatus(DataObject translationDO, Long translationId) throws Exception {
		Row translation = translationDO.getRow("Survey_Translation");
		if (translation == null) {
			throw new SDPAPIException(4001, "id");
		}
		// 1 turns to 2, and any other value, including none, turns to 1. The status is read from
		// translationDO but written by translationId, so both must name the same row.
		long status = Long.valueOf(1).equals(translation.getLong("STATUSID")) ? 2 : 1;
		UpdateQuery update = new UpdateQueryImpl("Survey_Translation");
		update.setUpdateColumn("STATUSID", status);
		update.setCriteria(new Criteria(Column.getColumn("Survey_Translation", "TRANSLATIONID"), translationId, QueryConstants.EQUAL));
		DataAccess.update(update);
		return status == 1 ? "sdp.admin.survey.translation.enabled" : "sdp.admin.survey.translation.disabled";
	}

	/** Audits (AdminAuditHistory) the fields the update changes from the old record. */
	public void addAdminAuditHistoryForSurvey(EntityBeanObject oldBean, APIRequest request) throws Exception {
		EntityBeanObject newBean = request.inputData.getCurrentBeanObject();
		List<FieldDiff> diffs = new ArrayList<>();
		for (Field f : request.entity.getFields()) {
			Object before = f.toColumnValue(oldBean.opt(f.getName()));
			// With no new bean, before and after are equal, so nothing is audited.
			Object after = newBean == null ? before : f.toColumnValue(newBean.opt(f.getName()));
			// Values are compared after toColumnValue, so two forms that store the same column
			// value are not reported. Identifier fields are never audited.
			if (!f.isIdentifier() && !Objects.equals(before, after)) {
				diffs.add(new FieldDiff(f.getName(), before, after));
			}
		}
		// Only an update that changed something writes an audit entry.
		if (!diffs.isEmpty()) {
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(diffs, null,
					AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", request.entity.getName(), request.entityId, null));
		}
	}

	/** Adds an EntityHistory entry of the record with the description, by the current user, now. */
	public void addHistory(Long entityId, String description, String entityName, String operation) throws Exception {
		Row history = new Row("EntityHistory");
		history.set("ENTITYNAME", entityName);
		history.set("ENTITYID", entityId);
		history.set("OPERATION", operation);
		history.set("DESCRIPTION", description);
		history.set("USERID", APIContext.getLoggedInUserId());
		// The time is in epoch milliseconds.
		history.set("OPERATIONTIME", System.currentTimeMillis());
		DataObject dobj = new WritableDataObject();
		dobj.addRow(history);
		DataAccess.add(dobj);
	}

	/** How a question type is shown: its input and whether it has options (mode 1: on the survey form). */
	public JSONObject getStaticProps(String quesType, int mode) {
		// Example: rating gives input rating with options; text, or any other type, gives textarea
		// without options.
		String input = "rating".equals(quesType) || "radio".equals(quesType) ? quesType : "textarea";
		return new JSONObject().put("input_type", input).put("has_options", !"textarea".equals(input)).put("editable", mode == 1);
	}

	/** The criteria of the stored ticket query as [{field, condition, values, logical_operator}]. */
	public JSONArray createTicketCriteria(long queryId) {
		return criteriaToJSON(QueryUtil.getSelectQuery(queryId).getCriteria(), null, new JSONArray());
	}

	/** The criteria of a periodic survey's stored user query, as createTicketCriteria gives them. */
	public JSONArray getPeriodicCriteria(long queryId) {
		// Uses the same parser as the ticket criteria, so a user query's columns come back the
		// same way.
		return createTicketCriteria(queryId);
	}

	/** The names of the user groups a periodic survey's stored query names (USERGROUPID values). */
	public JSONArray getUserGroupsList(long queryId) throws Exception {
		JSONArray names = new JSONArray();
		for (Object c : criteriaToJSON(QueryUtil.getSelectQuery(queryId).getCriteria(), null, new JSONArray())) {
			// The usergroup field comes from a USERGROUPID column with numeric values, each read
			// back as {"id": n}.
			if ("usergroup".equals(((JSONObject) c).getString("field"))) {
				for (Object v : ((JSONObject) c).getJSONArray("values")) {
					Row group = row("UserGroupDefinition", "USERGROUPID", ((JSONObject) v).getLong("id"));
					// A group with no row stays in the list as JSON null, so there is one entry
					// per value.
					names.put(group == null ? JSONObject.NULL : group.get("GROUPNAME"));
				}
			}
		}
		return names;
	}

	/** The criteria as text, e.g. "status is 3 AND title contains printer". */
	public Object decomposeCriteria(Criteria criteria) {
		StringBuilder sb = new StringBuilder();
		for (Object o : criteriaToJSON(criteria, null, new JSONArray())) {
			JSONObject c = (JSONObject) o;
			List<String> values = new ArrayList<>();
			c.getJSONArray("values").forEach(v -> values.add(v instanceof JSONObject ? String.valueOf(((JSONObject) v).get("id")) : String.valueOf(v)));
			// The first criterion gets no joining word. Later ones use their logical_operator, and
			// AND when it is missing.
			sb.append(sb.length() == 0 ? "" : " " + c.optString("logical_operator", "and").toUpperCase() + " ")
					.append(c.getString("field")).append(' ').append(c.getString("condition")).append(' ').append(String.join(", ", values));
		}
		return sb.toString();
	}

	/** The inverse of createTicketSelectQuery: a column XID with numbers is field x with values {"id": n}. */
	private JSONArray criteriaToJSON(Criteria c, String operator, JSONArray out) {
		if (c == null) {
			return out;
		}
		// An operator marks a compound node. Its left side inherits the operator that joins this
		// node to what came before, and its right side takes this node's operator. Example: (a AND
		// b) OR c gives a with no operator, b with and, c with or.
		if (c.getOperator() != null) {
			criteriaToJSON(c.getLeftCriteria(), operator, out);
			return criteriaToJSON(c.getRightCriteria(), c.getOperator(), out);
		}
		String column = c.getColumn().getColumnName();
		// The value may be an array, a List or a single object, and all three become a list.
		List<?> values = c.getValue() instanceof Object[] ? Arrays.asList((Object[]) c.getValue()) : c.getValue() instanceof List ? (List<?>) c.getValue() : Collections.singletonList(c.getValue());
		// Example: STATUSID with 2 becomes field status with values [{"id":2}]. Other columns come
		// back as the lower-cased column name, so CREATEDTIME gives createdtime.
		boolean reference = column.endsWith("ID") && values.stream().allMatch(v -> v instanceof Number);
		String condition = "is";
		JSONArray json = new JSONArray();
		for (Object v : values) {
			String text = String.valueOf(v);
			int cmp = c.getComparator();
			if (cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE) {
				// A LIKE value *x* reads as contains, *x as ends with, and x* or plain x as starts
				// with; NOT_LIKE always reads as not contains. Leading and trailing stars are
				// stripped afterwards.
				condition = (cmp == QueryConstants.NOT_LIKE ? "not contains" : text.startsWith("*") ? text.endsWith("*") ? "contains" : "ends with" : "starts with");
				text = text.replaceAll("^\\*|\\*$", "");
			} else {
				// NOT_EQUAL and NOT_IN both read as is not; EQUAL, IN and any comparator not
				// listed read as is.
				condition = cmp == QueryConstants.NOT_EQUAL || cmp == QueryConstants.NOT_IN ? "is not" : cmp == QueryConstants.GREATER_THAN ? "greater than"
						: cmp == QueryConstants.GREATER_EQUAL ? "greater or equal" : cmp == QueryConstants.LESS_THAN ? "lesser than" : cmp == QueryConstants.LESS_EQUAL ? "lesser or equal" : "is";
			}
			json.put(reference ? new JSONObject().put("id", v) : v instanceof Number ? v : text);
		}
		JSONObject one = new JSONObject().put("field", (reference ? column.substring(0, column.length() - 2) : column).toLowerCase()).put("condition", condition).put("values", json);
		// Appends in walk order and returns the same array, so the recursive calls all fill one
		// out.
		return out.put(operator == null ? one : one.put("logical_operator", operator.toLowerCase()));
	}

	/**
	 * Starts the survey: a periodic one is sent now; others go to the requesters of the portal's requests that their
	 * ticket query selects (with the global rule one_survey_per_request, only requests not surveyed yet).
	 */
	public void startSurvey(Long surveyId) throws Exception {
		Row survey = row("Survey_Main", "SURVEYID", surveyId);
		// An unknown id does nothing, not even setting STARTTIME.
		if (survey == null) {
			return;
		}
		// Set before the type check, so periodic surveys get a start time too. A non-periodic
		// survey without a query stops right after this, with no responses.
		setSurveyColumn(surveyId, "STARTTIME", System.currentTimeMillis());
		if (Long.valueOf(4).equals(survey.getLong("TYPEID"))) {
			sendPeriodicSurvey(survey);
			return;
		}
		if (survey.get("QUERYID") == null) {
			return;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		// Only the stored query's criteria are reused, inside a fresh WorkOrder query joined as
		// createTicketSelectQuery joins it. Requests of other portals and requests without a
		// requester are left out.
		Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL)
				.and(Column.getColumn("WorkOrder", "REQUESTERID"), null, QueryConstants.NOT_EQUAL).and(QueryUtil.getSelectQuery(survey.getLong("QUERYID")).getCriteria());
		// Any value but the text false, including a missing rule, keeps only requests that have no
		// SURVEYSTATUS yet.
		if (!"false".equals(getGlobalRules().optString("one_survey_per_request"))) {
			criteria = criteria.and(Column.getColumn("WorkOrder", "SURVEYSTATUS"), null, QueryConstants.EQUAL);
		}
		query.setCriteria(criteria);
		DataObject requests = DataAccess.get(query);
		DataObject responses = new WritableDataObject();
		for (Iterator<Row> it = requests.getRows("WorkOrder"); it.hasNext();) {
			Row request = it.next();
			responses.addRow(newResponse(survey, request.getLong("REQUESTERID"), request.getLong("WORKORDERID")));
			// SURVEYSTATUS 1 keeps the request out of later starts while that rule holds.
			request.set("SURVEYSTATUS", 1);
			requests.updateRow(request);
		}
		// Responses are added before the requests are updated, and mailing is scheduled only after
		// both writes.
		DataAccess.add(responses);
		DataAccess.update(requests);
		startSendingMail(0);
	}

	/** Stops the survey: ENDTIME now, and out of the survey order. */
	public void stopSurvey(Long surveyId) throws Exception {
		setSurveyColumn(surveyId, "ENDTIME", System.currentTimeMillis());
		// Without an order row, only ENDTIME changes.
		DataObject order = DataAccess.get("Survey_Order", null);
		Row orderRow = order.getRow("Survey_Order");
		if (orderRow != null) {
			JSONArray rank = new JSONArray();
			// RANK holds a JSON array of survey ids. They are compared as text, so both 7 and "7"
			// are removed.
			for (Object id : new JSONArray(orderRow.getString("RANK"))) {
				if (!String.valueOf(id).equals(String.valueOf(surveyId))) {
					rank.put(id);
				}
			}
			orderRow.set("RANK", rank.toString());
			order.updateRow(orderRow);
			DataAccess.update(order);
			// The cached order is dropped, so the next read loads the shortened list.
			CacheManager.getCacheRepository().removeCachedData("SURVEY_ORDER");
		}
	}

	private static void setSurveyColumn(Long surveyId, String column, Object value) throws Exception {
		UpdateQuery update = new UpdateQueryImpl("Survey_Main");
		update.setUpdateColumn(column, value);
		update.setCriteria(new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyId, QueryConstants.EQUAL));
		DataAccess.update(update);
	}

	private static Row newResponse(Row survey, Long userId, Long workOrderId) {
		Row response = new Row("Survey_Response_Main");
		response.set("SURVEYID", survey.get("SURVEYID"));
		response.set("USERID", userId);
		// Null for a periodic survey, which has no request.
		response.set("WORKORDERID", workOrderId);
		response.set("TYPEID", survey.get("TYPEID"));
		response.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		return response;
	}

	/** Sends a periodic survey to the users its stored query selects (USERID; at most the user cap), now. */
	public void sendPeriodicSurvey(Row surveyMainRow) throws Exception {
		DataObject responses = new WritableDataObject();
		if (surveyMainRow.get("QUERYID") != null) {
			SelectQuery query = QueryUtil.getSelectQuery(surveyMainRow.getLong("QUERYID"));
			// Rows are read under the base table's alias, and each row must have a USERID column.
			String table = ((SelectQueryImpl) query).getBaseTable().getTableAlias();
			List<Long> users = new ArrayList<>();
			DataAccess.get(query).getRows(table).forEachRemaining(r -> users.add(r.getLong("USERID")));
			// Nulls and repeats are dropped before the cap. With the default cap of 1000, the
			// first 1000 distinct users in the query's order get the survey.
			for (Long user : users.stream().filter(Objects::nonNull).distinct().limit(getUserCapLimit()).toArray(Long[]::new)) {
				responses.addRow(newResponse(surveyMainRow, user, null));
			}
		}
		// Runs even without a query, so LASTSURVEYTIME is still set and mailing is scheduled with
		// no new responses.
		DataAccess.add(responses);
		setSurveyColumn(surveyMainRow.getLong("SURVEYID"), "LASTSURVEYTIME", System.currentTimeMillis());
		startSendingMail(0);
	}

	/** Runs SendSurveyMailTask in that many seconds (its schedule instance is enabled, or made). */
	public void startSendingMail(int delaySeconds) throws Exception {
		Row template = row("TaskEngine_Task", "TASK_NAME", SEND_MAIL_TEMPLATE);
		if (template == null) {
			LOGGER.log(Level.SEVERE, "No task template {0}", SEND_MAIL_TEMPLATE);
			return;
		}
		DataObject schedules = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "TASK_ID"), template.get("TASK_ID"), QueryConstants.EQUAL));
		Row schedule = schedules.getRow("Task_Input");
		// One Task_Input row per template is reused. A new row gets USER_OBJECT {"mode":1}, and an
		// existing one keeps its own.
		if (schedule == null) {
			schedule = new Row("Task_Input");
			schedule.set("TASK_ID", template.get("TASK_ID"));
			schedule.set("USER_OBJECT", "{\"mode\":1}");
			schedules.addRow(schedule);
		}
		// The long multiplier keeps the product from overflowing int; a delay of 60 gives now plus
		// 60000 ms.
		schedule.set("SCHEDULE_TIME", System.currentTimeMillis() + delaySeconds * 1000L);
		schedule.set("ADMIN_STATUS", 3);
		schedules.updateRow(schedule);
		DataAccess.update(schedules);
	}

	/**
	 * Mails the response's survey link to its user by SMTP (settings mail.smtp.host, mail.smtp.port, mail.from), with
	 * the first survey e-mail's subject and text ($SurveyName, $SurveyLink). A user without an e-mail address is
	 * skipped; a mail that cannot be sent fails.
	 */
	public void processResponseRow(Row response) throws Exception {
		SelectQuery contact = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		contact.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
		contact.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		contact.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), response.get("USERID"), QueryConstants.EQUAL));
		// Only the first contact's address is used.
		String to = (String) DataAccess.get(contact).getFirstValue("AaaContactInfo", "EMAILID");
		// Returns without throwing, so the caller sees no failure for this row.
		if (to == null || to.isBlank()) {
			LOGGER.log(Level.WARNING, "Survey response {0} not mailed: its user has no e-mail address", response.get("RESPONSEID"));
			return;
		}
		Row survey = row("Survey_Main", "SURVEYID", response.get("SURVEYID"));
		String name = survey == null ? "" : survey.getString("SURVEYNAME");
		Map<String, String> data = new LinkedHashMap<>();
		data.put("portalID", String.valueOf(response.get("HELPDESKID")));
		data.put("userID", String.valueOf(response.get("USERID")));
		data.put("responseID", String.valueOf(response.get("RESPONSEID")));
		// The Base64 text is URL-encoded again for the query string, and the page reads it back
		// through decryptParamValues.
		String link = AppSettings.get("server.url", "http://localhost:8080") + "/FillSurvey.do?action=loadSurvey&surveyData="
				+ URLEncoder.encode(SecurityUtil.getInstance().encryptParamValues(data), StandardCharsets.UTF_8);
		Iterator<Row> mails = rows("Survey_Email", null, "EMAILID");
		// The survey e-mail with the lowest EMAILID supplies the subject and text. Without one,
		// the subject is the survey name and the body is just the link.
		Row mail = mails.hasNext() ? mails.next() : null;
		String subject = mail == null ? name : mail.getString("SUBJECT").replace("$SurveyName", name);
		String body = mail == null ? "$SurveyLink" : mail.getString("DESCRIPTION").replace("$SurveyName", name);
		// A text without $SurveyLink gets the link on a new last line.
		body = body.contains("$SurveyLink") ? body.replace("$SurveyLink", link) : body + "\n" + link;
		Properties props = new Properties();
		props.put("mail.smtp.host", AppSettings.get("mail.smtp.host", "localhost"));
		props.put("mail.smtp.port", AppSettings.get("mail.smtp.port", "25"));
		// Ten-second connect and read timeouts keep an unresponsive SMTP server from holding the
		// caller indefinitely.
		props.put("mail.smtp.connectiontimeout", "10000");
		props.put("mail.smtp.timeout", "10000");
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(AppSettings.get("mail.from", "servicedesk@localhost")));
		// parse also accepts a comma-separated list, so every address in EMAILID gets the mail.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		// A send failure throws out of this method.
		Transport.send(message);
	}

	/** The most user groups a periodic survey may go to (GlobalConfig Survey/UserGroupLimit). */
	public int getUserGroupLimit() throws Exception {
		// Defaults to 10; a stored value that is not a number throws NumberFormatException.
		return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("UserGroupLimit", "Survey", "10"));
	}

	/** The most users one periodic survey is sent to (GlobalConfig Survey/UserCapLimit). */
	public int getUserCapLimit() throws Exception {
		// Defaults to 1000 and is parsed the same way.
		return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("UserCapLimit", "Survey", "1000"));
	}

	/** The global survey rules (GlobalConfig category SurveyGlobalRules). */
	public JSONObject getGlobalRules() throws Exception {
		return new JSONObject(GlobalConfigUtil.getInstance().getGlobalConfigValues("SurveyGlobalRules"));
	}

	/** The survey e-mails (one per language) as the survey_email entity renders them. */
	public JSONArray getEmailTranslationList() throws Exception {
		// Asks for at most 100 e-mails; a reply without survey_emails gives an empty array.
		APIRequest list = SDPAPIUtil.invokeListAPICall("survey_email", new JSONObject().put("row_count", 100), null, null, false, false);
		return list.result.getResultJSON(EntityOperation.GET).optJSONArray("survey_emails", new JSONArray());
	}

	/** Every user group: [{id, name}]. */
	public JSONArray getUserGroupList() throws Exception {
		JSONArray groups = new JSONArray();
		// Groups come sorted by USERGROUPID.
		rows("UserGroupDefinition", null, "USERGROUPID").forEachRemaining(g -> groups.put(new JSONObject().put("id", g.get("USERGROUPID")).put("name", g.get("GROUPNAME"))));
		return groups;
	}
}
