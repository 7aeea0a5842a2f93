/*
 * Reads service-desk commands from the body of an incoming mail and applies them to a module
 * record, using a per-portal vocabulary built by training. trainParser builds that vocabulary
 * through the subclass's constructModuleDataJson, merges it with any saved copy, writes it to a
 * JSON file and caches it in a static map keyed by module and helpdesk; getParserJson reloads the
 * file on demand. processZiaCommands masks quotes, splits the text into sentences, matches each
 * against keys, operations and learnt value names, lets the subclass filter the result and
 * resolves names to ids. It then applies properties and operations through the abstract hooks
 * while running as the sender, and mails an acknowledgement. Until a training has saved data,
 * every mail falls through to normal handling.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.zlabs.ml.nlp.signatureremoval.HTMLParser;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parser ("bot") of the commands mailed for a module; RequestZiaParser is the request module's.
 * Its data, per portal, is built from the module's records by training and kept in
 * <root>/ZIA/bot/parser_<module>_<portal>.json: the names of each field's values with their ids, the
 * words that name fields, sub-entities and operations (keys, splkeys, halfwords) and the fields that
 * take dates. The mail flow reads the commands of a mail with it, cleans them up, applies them to the
 * record the mail is about (or to a new one) through the subclass's hooks, and answers the sender.
 */
public abstract class ZiaParser {

	private static final Logger LOGGER = Logger.getLogger(ZiaParser.class.getName());
	/**
	 * Parser data per module and portal, keyed as dataKey builds it. It is static, so every
	 * instance and thread of a portal reads the same object once it is loaded or trained.
	 */
	private static final Map<String, JSONObject> PARSER_DATA = new ConcurrentHashMap<>();
	/** command field : share API field : label key. */
	protected static final String[] SHARE_REQUEST_FIELDS = {"technician:technicians:sdp.common.technician", "requester:users:sdp.header.requester",
			"site:sites:sdp.requests.common.site", "department:departments:sdp.requests.common.dept", "group:groups:sdp.common.queue"};
	/**
	 * The payload keys a share sentence collects, in this order; each gets an array of the values
	 * found.
	 */
	private static final String[] PERSON_FIELDS = {"technician", "requester", "site", "department", "group"};
	/**
	 * A straight double-quoted or curly-quoted span; group 1 or group 2 holds the inner text,
	 * depending on which form matched.
	 */
	private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"|\u201c([^\u201d]*)\u201d");
	/**
	 * The placeholder parseCommands puts in place of the n-th quote: its index between two
	 * private-use characters, so the quote's words drop out of phrase matching while its position
	 * stays.
	 */
	private static final Pattern MARK = Pattern.compile("\uE000(\\d+)\uE001");
	/**
	 * Matches an hour, optional minutes, am or pm, then an optional day word. It expects lowercase
	 * text, which is why parseTime is fed the lowered sentence. For 5:30 pm tomorrow the groups
	 * are 5, 30, pm and tomorrow.
	 */
	private static final Pattern TIME = Pattern.compile("\\b(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)\\b(?:\\s+(today|tomorrow|yesterday))?");

	/**
	 * Always the request parser.
	 */
	public static ZiaParser getInstance() {
		return RequestZiaParser.getInstance();
	}

	public static ZiaParser getInstance(String module) {
		// Only the request module has a parser; any other name, including null, throws.
		if (!"request".equals(module)) {
			throw new IllegalArgumentException("No parser for the module " + module);
		}
		return RequestZiaParser.getInstance();
	}

	protected abstract String getModule();

	public abstract Map<String, Map<String, Object>> supportedActions();

	public abstract HashMap<String, String> supportedFields(boolean getFromCache);

	public abstract Map<String, Object> getActionMapDetailsFromString(String actionInternalName);

	public abstract String getPredictedJsonAsString(ParserBean bean);

	public abstract String getUnappliedJsonAsString(JSONObject predictedJson);

	public abstract String getPerformedJsonAsString(ParserBean parserBean);

	/** The parser data of the module built from its records (empty when a delta training finds nothing new); trParams takes the span read. */
	protected abstract JSONObject constructModuleDataJson(JSONObject customData, boolean deltaConstruct, TrainingParameter trParams) throws Exception;

	protected abstract void excludeFields(JSONObject emailProperties);

	protected abstract void excludeActions(JSONObject emailProperties);

	protected abstract void addConversation(IncomingMail incomingMail) throws Exception;

	protected abstract void handleParserCommandFailure(IncomingMail incomingMail);

	/** Finds the record the commands apply to and checks the sender's rights; FetcherException 424 sends the mail the normal way. */
	protected abstract void authorizeAndSetEntityId(IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject) throws FetcherException;

	protected abstract JSONObject addEntityForMail(IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject) throws FetcherException;

	/** Applies the properties to the record; FetcherException 425 adds the mail to the record as a conversation instead. */
	protected abstract JSONObject editEntityForMail(IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject) throws FetcherException;

	protected abstract void loadZiaParserPropertiesIntoBean(IncomingMail incomingMail, HashMap transientMap, EntityBeanObject entityBeanObject) throws Exception;

	public abstract JSONArray getSampleSentences();

	public abstract void performAction(ParserBean parserBean, String actionName, JSONObject actionJson) throws Exception;

	/**
	 * For module request on helpdesk 7 this gives request_7, which names both the cache entry and
	 * parser_request_7.json.
	 */
	private String dataKey() {
		return getModule() + "_" + MDHThreadLocal.getHelpdesk();
	}

	private File dataFile() {
		return new File(SDDataManager.getInstance().getRootDir(), "ZIA/bot/parser_" + dataKey() + ".json");
	}

	/** The saved parser data of the current portal, or null when none is saved. */
	public JSONObject readParserDataJson() throws Exception {
		File file = dataFile();
		// A missing file means the parser was never trained. An existing file that is not valid
		// JSON makes the JSONObject constructor throw.
		return file.exists() ? new JSONObject(Files.readString(file.toPath())) : null;
	}

	/** Loads the saved parser data of the current portal, when there is any. */
	public void loadParserDataIfExists() throws Exception {
		JSONObject data = readParserDataJson();
		if (data != null) {
			// Nothing is put when no file exists, so isBotInitialised stays false and the next
			// getParserJson reads the disk again.
			PARSER_DATA.put(dataKey(), data);
		}
	}

	/** Whether the parser data of the current portal is loaded. */
	public boolean isBotInitialised() {
		return PARSER_DATA.containsKey(dataKey());
	}

	/** The parser data in use for the current portal (loaded from its file when not yet); fails when the parser is not trained. */
	public JSONObject getParserJson() throws Exception {
		if (!isBotInitialised()) {
			loadParserDataIfExists();
		}
		JSONObject data = PARSER_DATA.get(dataKey());
		// When neither the cache nor the file has data, this throw is what processZiaCommands
		// turns into false, sending the mail the normal way.
		if (data == null) {
			throw new Exception("The parser of " + getModule() + " is not trained");
		}
		return data;
	}

	/**
	 * Builds the parser data of the current portal from the module's records, saves and loads it. A
	 * delta training (when data is saved) reads the records added since and keeps the values learnt
	 * before. Gives the span read, or null when nothing was new.
	 */
	public synchronized TrainingParameter trainParser(boolean deltaConstruct) throws Exception {
		TrainingParameter trParams = new TrainingParameter();
		// A delta run with no saved file falls back to a full build, because
		// constructModuleDataJson is told delta only when old data exists.
		JSONObject old = deltaConstruct ? readParserDataJson() : null;
		JSONObject data = constructModuleDataJson(new JSONObject(), old != null, trParams);
		// An empty result, such as a delta run that found no new records, leaves both the file and
		// the cache unchanged.
		if (data.isEmpty()) {
			return null;
		}
		if (old != null) {
			// Values merge per field: a name learnt now keeps its new id, and a name found only in
			// the old data is carried over with its old id. Old fields absent from the new build
			// are kept whole.
			JSONObject values = data.getJSONObject(getModule());
			JSONObject oldValues = old.optJSONObject(getModule(), new JSONObject());
			for (String field : oldValues.keySet()) {
				JSONObject names = values.has(field) ? values.getJSONObject(field) : new JSONObject();
				oldValues.getJSONObject(field).toMap().forEach((name, id) -> names.put(name, names.has(name) ? names.get(name) : id));
				values.put(field, names);
			}
			// Halfwords are rebuilt from the merged names so old values can still be named by one
			// word; custom halfwords are not reapplied here.
			data.put("halfwords", getHalfWords(data, new JSONObject()));
			// The span keeps the first record of the original training. When the saved data has
			// none, it uses the new first record, or 0 if that is null.
			trParams.setFirstRecord(old.optJSONObject("training", new JSONObject()).optLong("first_record", trParams.getFirstRecord() == null ? 0 : trParams.getFirstRecord()));
		}
		data.put("training", new JSONObject().put("first_record", trParams.getFirstRecord()).put("last_record", trParams.getLastRecord()).put("row_count", trParams.getRowCount()));
		File file = dataFile();
		// Creates ZIA/bot under the root directory if it is missing.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), data.toString());
		// The cache is replaced only after the file is written, so a failed write leaves the
		// previous data in use.
		PARSER_DATA.put(dataKey(), data);
		return trParams;
	}

	/** The last record the saved training read (0 when none). */
	protected Long getLastTrainedRecord(TrainingParameter trParams) throws Exception {
		// A span already filled in during this run wins over the saved one.
		if (trParams.getLastRecord() != null) {
			return trParams.getLastRecord();
		}
		JSONObject saved = readParserDataJson();
		return saved == null ? 0L : saved.optJSONObject("training", new JSONObject()).optLong("last_record", 0L);
	}

	/** The user the training's list calls run as: the System user. */
	protected Long getUserIdForAPI() {
		return ServiceDeskUtil.getInstance().getSystemUser();
	}

	/** The names of several words (or hyphenated) among the keys, each with the key it names; then customData's splkeys. */
	protected Object getSplKeys(JSONObject moduleJson, JSONObject customData) {
		JSONObject splKeys = new JSONObject();
		JSONObject keys = moduleJson.optJSONObject("keys", new JSONObject());
		for (String key : keys.keySet()) {
			for (Object phrase : keys.getJSONArray(key)) {
				// Only phrases containing a space or hyphen qualify, for example due by or
				// first-response, and each is mapped in lowercase to its key. Single-word phrases
				// are skipped.
				if (phrase.toString().matches(".*[\\s-].*")) {
					splKeys.put(phrase.toString().toLowerCase(), key);
				}
			}
		}
		JSONObject custom = customData.optJSONObject("splkeys", new JSONObject());
		// Custom entries are applied last and override computed ones with the same lowercase
		// phrase.
		custom.keySet().forEach(k -> splKeys.put(k.toLowerCase(), custom.get(k)));
		return splKeys;
	}

	/** For each field, each word of a value name of several words with that name (a word two names share is left out); then customData's halfwords. */
	protected Object getHalfWords(JSONObject moduleJson, JSONObject customData) {
		JSONObject halfWords = new JSONObject();
		JSONObject values = moduleJson.optJSONObject(getModule(), new JSONObject());
		for (String field : values.keySet()) {
			JSONObject words = new JSONObject();
			Set<String> shared = new HashSet<>();
			for (String name : values.getJSONObject(field).keySet()) {
				String[] parts = name.toLowerCase().split("\\s+");
				// The parts.length check skips single-word names, since the whole name already
				// matches them.
				for (int i = 0; parts.length > 1 && i < parts.length; i++) {
					// A word of three or more letters already seen under a different name is
					// marked shared. A shorter word is never marked and keeps the last name that
					// used it. With Network Team and Network Ops, network is dropped while team
					// and ops remain.
					if (parts[i].length() > 2 && words.has(parts[i]) && !name.equals(words.get(parts[i]))) {
						shared.add(parts[i]);
					}
					words.put(parts[i], name);
				}
			}
			shared.forEach(words::remove);
			if (!words.isEmpty()) {
				halfWords.put(field, words);
			}
		}
		JSONObject custom = customData.optJSONObject("halfwords", new JSONObject());
		// A custom entry replaces the computed entry for the same key entirely, not word by word.
		custom.keySet().forEach(k -> halfWords.put(k, custom.get(k)));
		return halfWords;
	}

	/** The module's field of that key: {field, isUDF, isRefer, fieldType (of a custom field)}; empty for an unknown key. */
	protected Map<String, Object> getFieldDetails(String fieldKey) {
		Map<String, Object> details = new HashMap<>();
		Field field = EntityFields.getFieldByName(Entity.getByName(getModule()), fieldKey);
		if (field != null) {
			details.put("field", field);
			details.put("isUDF", field.isUDF());
			// isRefer holds only for custom fields whose lookup entity is a record entity rather
			// than an option list.
			details.put("isRefer", field.isUDF() && isReferField(field.getRefEntityName()));
			// fieldType is left out when the display type maps to no CustomFieldType.
			CustomFieldType type = CustomFieldType.fromFieldName(field.getDisplayType());
			if (type != null) {
				details.put("fieldType", type);
			}
		}
		return details;
	}

	/** Whether a field looking up that entity refers to records (not to options of a pick list). */
	protected boolean isReferField(String lookupEntity) {
		Entity entity = Entity.getByName(lookupEntity);
		// An unknown entity name counts as not referring.
		return entity != null && !entity.isDescendantOf(Entity.getByName("option"));
	}

	/** Cleans the parsed commands before they are applied: property texts are trimmed, empty ones dropped. */
	protected void modifyZiaCommands(JSONObject parsedProperties) {
		JSONObject properties = parsedProperties == null ? null : parsedProperties.optJSONObject("properties");
		// Keys are copied into a list first because properties are removed while looping. A null
		// input or a missing properties object does nothing.
		for (String key : properties == null ? new ArrayList<String>() : new ArrayList<>(properties.keySet())) {
			// Only text values are trimmed; resolved objects and other types pass through
			// unchanged.
			if (properties.get(key) instanceof String) {
				String value = properties.getString(key).trim();
				if (value.isEmpty()) {
					properties.remove(key);
				} else {
					properties.put(key, value);
				}
			}
		}
	}

	/** A line telling the action: its label with the value, the people or places named, and the time. */
	protected String explainAction(String action, JSONObject payload) {
		Map<String, Object> details = getActionMapDetailsFromString(action);
		// Without action details, the raw action name serves as the label.
		StringBuilder sb = new StringBuilder(details == null ? action : SDResourceBundle.getI18nMsg((String) details.get("ACTION_DISPLAY_KEY")));
		if (!payload.optString("value").isEmpty()) {
			sb.append(" - ").append(payload.optString("value"));
		}
		for (String key : new String[] {"technician", "requester", "site", "department", "group", "mention"}) {
			Object names = payload.opt(key);
			// A key may hold one object or an array of them; anything else gives an empty loop,
			// and entries without a name are skipped.
			for (Object o : names instanceof JSONArray ? (JSONArray) names : names instanceof JSONObject ? new JSONArray().put(names) : new JSONArray()) {
				if (o instanceof JSONObject && !((JSONObject) o).optString("name").isEmpty()) {
					sb.append(" - ").append(((JSONObject) o).optString("name"));
				}
			}
		}
		if (payload.optJSONObject("time") != null) {
			sb.append(" - ").append(payload.getJSONObject("time").optString("text"));
		}
		return sb.toString();
	}

	/** The user's first and last name (AaaUser). */
	protected String getFullName(long userId) throws Exception {
		Row user = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)).getRow("AaaUser");
		if (user == null) {
			throw new Exception("No user " + userId);
		}
		// Missing name parts become empty and the result is trimmed, so a user with only the first
		// name Ann gives Ann.
		return ((user.getString("FIRST_NAME") == null ? "" : user.getString("FIRST_NAME")) + " " + (user.getString("LAST_NAME") == null ? "" : user.getString("LAST_NAME"))).trim();
	}

	/** {"id": the signed-in user}. */
	protected JSONObject getActionPerformedByAsJson() {
		return new JSONObject().put("id", MDHUsers.getInstance().getUserId());
	}

	/** Records the action as done. */
	public void postSuccess(ParserBean parserBean, String actionName, JSONObject actionJson) {
		parserBean.addAction(actionName, actionJson);
		LOGGER.log(Level.INFO, "Zia parser did: {0}", getShortContent(actionName, actionJson));
	}

	/** Records the action as not done (failure_operations). */
	public void postFailure(ParserBean parserBean, String actionName, JSONObject actionJson) {
		// append creates the failure_operations array on the first failure.
		parserBean.failureJson.append("failure_operations", new JSONObject().put(actionName, actionJson));
	}

	/** A short text of the action. */
	public String getShortContent(String actionName, JSONObject actionJson) {
		return explainAction(actionName, actionJson);
	}

	/**
	 * The mail flow: reads the commands of the mail (when the parser of the portal is trained and the
	 * subject carries the parser's subject mark, if one is set), cleans them up, finds the record and
	 * checks the sender's rights, adds or edits the record, performs each operation and answers the
	 * sender with what was done. Runs as the sender. Gives false when the mail is to go the normal way
	 * (no commands, or a failure code 424), true when the commands took it (a failed edit, code 425,
	 * adds the mail as a conversation instead).
	 */
	public boolean processZiaCommands(IncomingMail incomingMail) throws Exception {
		String subjectMark = EmailCommandConfig.getEmailCommandConfig().getZiaParserSubjectId();
		// The subject mark is required only when one is configured. In that case a missing subject
		// also sends the mail the normal way.
		if (!MailUtilities.isNullOrEmptyString(subjectMark) && (incomingMail.subject == null || !incomingMail.subject.contains(subjectMark))) {
			return false;
		}
		JSONObject data;
		try {
			data = getParserJson();
		} catch (Exception e) {
			return false;
		}
		JSONObject commands = parseCommands(incomingMail.content, data);
		// The order matters: the subclass first filters fields and actions, texts are trimmed
		// next, and only what survives is resolved to ids.
		excludeFields(commands);
		excludeActions(commands);
		modifyZiaCommands(commands);
		resolveProperties(commands, data);
		// If nothing is left to set or do after cleaning, the mail is not treated as a command
		// mail.
		if (commands.optJSONObject("properties").isEmpty() && commands.optJSONArray("operations", new JSONArray()).isEmpty()) {
			return false;
		}
		ParserBean bean = new ParserBean(commands);
		incomingMail.setEmailCommands(commands, bean);
		incomingMail.parsingMethod = "ZIA_PARSER";
		// The caller's credential is saved here and restored in the finally block. Every hook
		// below runs as the mail's sender, and the thread is reset even on an early return.
		Credential caller = AuthUtil.getUserCredential();
		AuthUtil.setUserCredential(new Credential(incomingMail.userId, null, null));
		try {
			HashMap<String, Object> transientMap = new HashMap<>();
			transientMap.put("WORKORDER_TRANSIENT_OBJECT", new WorkOrderTransientObject());
			EntityBeanObject entityBean = EntityBeanObject.getNewBeanObject(Entity.getByName(getModule()));
			try {
				authorizeAndSetEntityId(incomingMail, transientMap, entityBean);
				// If authorizeAndSetEntityId finds no record, the mail creates one. An existing
				// record is edited only when the mail carries parser properties.
				bean.setEntityCreateOperation(bean.entityId == null);
				if (bean.entityId == null) {
					addEntityForMail(incomingMail, transientMap, entityBean);
				} else if (incomingMail.hasZiaParserProperties()) {
					editEntityForMail(incomingMail, transientMap, entityBean);
				}
				JSONObject applied = commands.getJSONObject("properties");
				// Properties are copied into the bean only after add or edit returned without a
				// FetcherException.
				applied.keySet().forEach(k -> bean.propsMap.put(k, applied.get(k)));
			} catch (FetcherException e) {
				LOGGER.log(Level.INFO, "Zia parser commands not applied: {0}", e.getMessage());
				// With code 425, processing continues: the mail is added as a conversation and the
				// properties are noted as unapplied. Any other code, such as 424, hands the mail
				// back to normal processing.
				if (e.getErrorCode() != 425) {
					handleParserCommandFailure(incomingMail);
					return false;
				}
				bean.failureJson.put("failure_properties", commands.getJSONObject("properties"));
				addConversation(incomingMail);
			}
			for (Object operation : commands.optJSONArray("operations", new JSONArray())) {
				// An operation is either {name: payload} or a bare name string, which runs with an
				// empty payload.
				String name = operation instanceof JSONObject ? ((JSONObject) operation).keys().next() : operation.toString();
				JSONObject payload = operation instanceof JSONObject ? ((JSONObject) operation).optJSONObject(name, new JSONObject()) : new JSONObject();
				try {
					performAction(bean, name, payload);
					postSuccess(bean, name, payload);
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Zia parser action " + name + " failed", e);
					postFailure(bean, name, payload);
				}
			}
			acknowledge(incomingMail, bean);
			return true;
		} finally {
			AuthUtil.setUserCredential(caller);
		}
	}

	/** Mails the sender what was done (and what not), when acknowledgements are on. */
	private void acknowledge(IncomingMail incomingMail, ParserBean bean) throws Exception {
		// No acknowledgement is sent when it is turned off or there is no sender address to reply
		// to.
		if (!EmailCommandConfig.getEmailCommandConfig().isZpAckEnabled() || MailUtilities.isNullOrEmptyString(incomingMail.fromAddress)) {
			return;
		}
		String text = getPerformedJsonAsString(bean);
		// If nothing was performed, the reply shows what was predicted instead.
		text = text.isEmpty() ? getPredictedJsonAsString(bean) : text;
		String unapplied = getUnappliedJsonAsString(bean.failureJson);
		if (!unapplied.isEmpty()) {
			text += "\n\n" + SDResourceBundle.getI18nMsg("zia.parser.result.unapplied") + "\n\n" + unapplied;
		}
		NotificationUtil.getInstance().send("Request", bean.entityId, "ZiaParserAcknowledgement", incomingMail.fromAddress,
				"Re: " + (incomingMail.subject == null ? "" : incomingMail.subject), text);
	}

	/**
	 * The commands in the text (its quoted reply and signature left out), sentence by sentence:
	 * {module, entity (a "request 12" named), properties (field: text), operations ([{action: payload}])}.
	 * A sentence naming a sub-entity (notes, task, worklog, reminder) adds it with the quoted text (or
	 * the text after ":") as value, the people named and the time; one naming the resolution sets it;
	 * close, pickup and cancel are done; share shares with the people, sites and groups named; else
	 * each field named takes the value of it named (a value learnt by training, also by one word of
	 * it), a new request takes the quoted text as subject, and "assign ... to <name>" the technician.
	 */
	protected JSONObject parseCommands(String text, JSONObject data) throws Exception {
		JSONObject commands = new JSONObject().put("module", getModule()).put("properties", new JSONObject()).put("operations", new JSONArray());
		// Only the text before the first line that starts a quoted reply is read: a line beginning
		// with >, On ... wrote:, or a dashed Original Message.
		text = HTMLParser.parseHTML(text == null ? "" : text).split("(?m)^(>|On .* wrote:|-+ ?Original Message)")[0];
		List<String> quotes = new ArrayList<>();
		Matcher q = QUOTED.matcher(text);
		StringBuffer marked = new StringBuffer();
		// Quotes are replaced by numbered markers before splitting, so punctuation inside a quote
		// does not end a sentence and its words do not match phrases. The n-th quote is stored at
		// index n.
		while (q.find()) {
			quotes.add(q.group(1) != null ? q.group(1) : q.group(2));
			q.appendReplacement(marked, "\uE000" + (quotes.size() - 1) + "\uE001");
		}
		q.appendTail(marked);
		Map<String, String> phrases = new HashMap<>();
		JSONObject keys = data.optJSONObject("keys", new JSONObject());
		// Phrases map in lowercase to their key. A splkey that shares a phrase with a key
		// overrides it, because it is put last.
		keys.keySet().forEach(k -> keys.getJSONArray(k).forEach(p -> phrases.put(p.toString().toLowerCase(), k)));
		JSONObject spl = data.optJSONObject("splkeys", new JSONObject());
		spl.keySet().forEach(p -> phrases.put(p, spl.getString(p)));
		Map<String, String> operations = new HashMap<>();
		JSONObject ops = data.optJSONObject("operations", new JSONObject());
		ops.keySet().forEach(k -> ops.getJSONArray(k).forEach(p -> operations.put(p.toString().toLowerCase(), k)));
		// Every word of a key or operation phrase is reserved, so a command word never counts as
		// one word of a value name.
		Set<String> reserved = new HashSet<>();
		for (String phrase : phrases.keySet()) {
			reserved.addAll(Arrays.asList(phrase.split("[\\s-]+")));
		}
		for (String phrase : operations.keySet()) {
			reserved.addAll(Arrays.asList(phrase.split("[\\s-]+")));
		}
		// Sentences end at a line break, with any trailing . ! ? or ;, or at such punctuation
		// followed by whitespace. Close it. Pick up gives two sentences.
		for (String sentence : marked.toString().split("[.!?;]*\\s*\\n\\s*|[.!?;]+\\s+")) {
			parseSentence(sentence.trim(), quotes, phrases, operations, data, commands, reserved);
		}
		return commands;
	}

	private void parseSentence(String sentence, List<String> quotes, Map<String, String> phrases, Map<String, String> operations, JSONObject data, JSONObject commands,
			Set<String> reserved) {
		// Markers become spaces in the lowered text, so matching never sees quoted words.
		String lower = MARK.matcher(sentence.toLowerCase()).replaceAll(" ");
		if (lower.isBlank()) {
			return;
		}
		Matcher quoted = MARK.matcher(sentence);
		// The sentence's value is its first quote, else the text after the first colon, else null.
		// Add notes: call back gives call back.
		String value = quoted.find() ? quotes.get(Integer.parseInt(quoted.group(1))) : sentence.contains(":") ? sentence.substring(sentence.indexOf(':') + 1).trim() : null;
		// Finds a module phrase followed by an optional id, no. or number, an optional : or #,
		// then digits; request #12 gives 12. Only the first sentence with such a reference sets
		// the entity.
		Matcher id = Pattern.compile("\\b(?:" + phrasesOf(phrases, getModule()) + ")\\s*(?:id|no\\.?|number)?\\s*[:#]?\\s*(\\d+)").matcher(lower);
		if (id.find() && !commands.has("entity")) {
			commands.put("entity", id.group(1));
		}
		JSONObject properties = commands.getJSONObject("properties");
		JSONArray actions = commands.getJSONArray("operations");
		String operation = firstMatch(lower, operations, null);
		List<String> subEntities = new ArrayList<>();
		// Sub-entity names come from the trained data for this module, and resolution is always
		// added, so firstMatch below returns only one of these.
		data.optJSONObject("subentity", new JSONObject()).optJSONArray(getModule(), new JSONArray()).forEach(s -> subEntities.add(s.toString()));
		subEntities.add("resolution");
		String action = firstMatch(lower, phrases, subEntities);
		// Branch order decides the outcome. A sub-entity or resolution sentence wins over any
		// operation word in it, then come close, pickup and cancel, then share, and finally field
		// setting.
		if ("resolution".equals(action)) {
			if (value != null) {
				properties.put("resolution", value);
			}
		} else if (action != null) {
			JSONObject payload = new JSONObject();
			if (value != null) {
				payload.put("value", value);
			}
			if ("notes".equals(action)) {
				JSONArray mentions = new JSONArray();
				for (String field : new String[] {"technician", "requester"}) {
					// Technicians and requesters found are merged as mentions, skipping any whose
					// id is already present.
					findValues(lower, field, data, reserved).stream().filter(v -> mentions.toList().stream().noneMatch(m -> v.get("id").equals(((Map<?, ?>) m).get("id"))))
							.forEach(mentions::put);
				}
				if (!mentions.isEmpty()) {
					payload.put("mention", mentions);
				}
			} else if (!findValues(lower, "technician", data, reserved).isEmpty()) {
				payload.put("technician", findValues(lower, "technician", data, reserved).get(0));
			}
			// A time is attached only for actions listed in datekeys whose sentence mentions a
			// time.
			if (data.optJSONArray("datekeys", new JSONArray()).toList().contains(action) && parseTime(lower) != null) {
				payload.put("time", parseTime(lower));
			}
			// A sub-entity sentence with no value, technician, mention or time adds nothing.
			if (!payload.isEmpty()) {
				actions.put(new JSONObject().put(action, payload));
			}
		} else if ("close".equals(operation) || "pickup".equals(operation) || "cancel".equals(operation)) {
			actions.put(new JSONObject().put(operation, new JSONObject()));
		} else if ("share".equals(operation)) {
			JSONObject payload = new JSONObject();
			for (String field : PERSON_FIELDS) {
				List<JSONObject> found = findValues(lower, field, data, reserved);
				if (!found.isEmpty()) {
					payload.put(field, new JSONArray(found));
				}
			}
			// share is added even when no people, sites or groups were found, with an empty
			// payload.
			actions.put(new JSONObject().put("share", payload));
		} else {
			boolean set = false;
			// An add sentence that names the module and has a value sets the property under the
			// module's own key.
			if ("add".equals(operation) && value != null && firstMatch(lower, phrases, List.of(getModule())) != null) {
				properties.put(getModule(), value);
				set = true;
			}
			JSONObject values = data.optJSONObject(getModule(), new JSONObject());
			// Each field is visited once, in no fixed order. A field with learnt values takes the
			// first value found; a field without learnt values takes the sentence's value, so
			// several such fields can all get the same text.
			for (String field : new HashSet<>(phrases.values())) {
				if (field.equals(getModule()) || subEntities.contains(field) || firstMatch(lower, phrases, List.of(field)) == null) {
					continue;
				}
				List<JSONObject> found = findValues(lower, field, data, reserved);
				if (!found.isEmpty()) {
					properties.put(field, found.get(0).getString("name"));
					set = true;
				} else if (!values.has(field) && value != null) {
					properties.put(field, value);
					set = true;
				}
			}
			// Assign ... to a name sets the technician only when nothing else in the sentence was
			// set.
			if (!set && "assign".equals(operation) && !findValues(lower, "technician", data, reserved).isEmpty()) {
				properties.put("technician", findValues(lower, "technician", data, reserved).get(0).getString("name"));
			}
		}
	}

	/** The phrases of the key as regex alternatives (the key itself when it has none). */
	private static String phrasesOf(Map<String, String> phrases, String key) {
		StringJoiner alternatives = new StringJoiner("|");
		phrases.forEach((p, k) -> {
			if (k.equals(key)) {
				alternatives.add(Pattern.quote(p));
			}
		});
		// A key with no phrases matches its own name, quoted literally.
		return alternatives.length() == 0 ? Pattern.quote(key) : alternatives.toString();
	}

	/** The key (among only, when given) of the phrase found first in the text (a longer one first at the same place); words may take an s, es, d or ed. */
	private static String firstMatch(String lower, Map<String, String> phrases, List<String> only) {
		String found = null;
		int at = Integer.MAX_VALUE, length = 0;
		for (Map.Entry<String, String> p : phrases.entrySet()) {
			if (only != null && !only.contains(p.getValue())) {
				continue;
			}
			// Spaces inside a phrase match any run of whitespace, even none, and one trailing s,
			// es, d or ed is allowed, so note also matches notes and noted.
			Matcher m = Pattern.compile("\\b" + Pattern.quote(p.getKey()).replace(" ", "\\E\\s*\\Q") + "(?:s|es|d|ed)?\\b").matcher(lower);
			// The earliest match wins. At the same start the longer phrase wins, so due by beats
			// due when both begin there.
			if (m.find() && (m.start() < at || m.start() == at && p.getKey().length() > length)) {
				found = p.getValue();
				at = m.start();
				length = p.getKey().length();
			}
		}
		return found;
	}

	/** The values of the field named in the text, longest names first ({id, name}); a word of a name (halfwords) names it too, unless it is a word of the keys or operations. */
	private List<JSONObject> findValues(String lower, String field, JSONObject data, Set<String> reserved) {
		List<JSONObject> found = new ArrayList<>();
		JSONObject names = data.optJSONObject(getModule(), new JSONObject()).optJSONObject(field, new JSONObject());
		JSONObject halfWords = data.optJSONObject("halfwords", new JSONObject()).optJSONObject(field, new JSONObject());
		List<String> candidates = new ArrayList<>(names.keySet());
		// Names are tried longest first, and each match is blanked out of rest, so a matched
		// Network Team Lead does not also count as Network Team.
		candidates.sort((a, b) -> b.length() - a.length());
		String rest = lower;
		for (String name : candidates) {
			Matcher m = Pattern.compile("\\b" + Pattern.quote(name.toLowerCase()) + "\\b").matcher(rest);
			if (m.find()) {
				found.add(new JSONObject().put("id", names.get(name)).put("name", name));
				rest = m.replaceAll(" ");
			}
		}
		for (String word : halfWords.keySet()) {
			String name = halfWords.getString(word);
			// A halfword counts only if it is not reserved, still appears after full names are
			// blanked, names a value that exists, and that value was not already found.
			if (!reserved.contains(word) && Pattern.compile("\\b" + Pattern.quote(word) + "\\b").matcher(rest).find() && names.has(name) && found.stream().noneMatch(f -> name.equals(f.get("name")))) {
				found.add(new JSONObject().put("id", names.get(name)).put("name", name));
			}
		}
		return found;
	}

	/** {text, timestamp: {from, to (epoch ms as text), isDiff}} of the times in the text ("9AM yesterday", "5:30 pm"), or null. */
	private static JSONObject parseTime(String lower) {
		Matcher m = TIME.matcher(lower);
		List<Long> times = new ArrayList<>();
		StringBuilder text = new StringBuilder();
		while (m.find()) {
			// The hour is taken mod 12 and pm adds 12: 12 am gives 0, 12 pm gives 12 and 5 pm
			// gives 17.
			int hour = Integer.parseInt(m.group(1)) % 12 + ("pm".equals(m.group(3)) ? 12 : 0);
			// Dates are relative to today in the system zone; with no day word the time falls
			// today.
			LocalDate day = LocalDate.now().plusDays("tomorrow".equals(m.group(4)) ? 1 : "yesterday".equals(m.group(4)) ? -1 : 0);
			times.add(day.atTime(hour, m.group(2) == null ? 0 : Integer.parseInt(m.group(2))).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
			text.append(text.length() == 0 ? "" : " - ").append(m.group().trim());
		}
		// from is the first time and to the last, both as epoch milliseconds in text. isDiff is
		// true when more than one time was found, as in 9 am - 5 pm.
		return times.isEmpty() ? null : new JSONObject().put("text", text.toString()).put("timestamp",
				new JSONObject().put("from", times.get(0).toString()).put("to", times.get(times.size() - 1).toString()).put("isDiff", times.size() > 1));
	}

	/** Turns each property's text into {value, id}: the id of the value of that name learnt by training (custom fields also carry udf_display_name). */
	private void resolveProperties(JSONObject commands, JSONObject data) {
		JSONObject properties = commands.optJSONObject("properties", new JSONObject());
		JSONObject values = data.optJSONObject(getModule(), new JSONObject());
		for (String key : new ArrayList<>(properties.keySet())) {
			// Properties that are already resolved are skipped.
			if (properties.get(key) instanceof JSONObject) {
				continue;
			}
			String text = properties.get(key).toString();
			JSONObject value = new JSONObject().put("value", text);
			JSONObject names = values.optJSONObject(key, new JSONObject());
			for (String name : names.keySet()) {
				// Matching ignores case and replaces the text with the stored spelling and its id.
				// A text with no learnt name keeps only its value.
				if (name.equalsIgnoreCase(text)) {
					value.put("value", name).put("id", names.get(name));
				}
			}
			// udf_display_name is set to the key itself for custom fields.
			if (Boolean.TRUE.equals(getFieldDetails(key).get("isUDF"))) {
				value.put("udf_display_name", key);
			}
			properties.put(key, value);
		}
	}
}
