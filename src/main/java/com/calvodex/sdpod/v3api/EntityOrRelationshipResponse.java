/*
 * Collects the outcome of one operation: a data value, optional list info and groups of messages.
 * getFinalStatus reduces the groups to success or failure, and getResultJSON builds the reply body
 * from all of them. A list (array or collection) is keyed by the entity's plural name, and a
 * single value by the response's own name.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The outcome of an operation on an entity (or a named relationship/operation): data and messages. */
public class EntityOrRelationshipResponse {

	private final String name;
	private Object data;
	private JSONObject listInfo;
	/**
	 * One entry per addMessages call; each group reports its own status.
	 */
	private final List<EntityMessages> messages = new ArrayList<>();

	public EntityOrRelationshipResponse(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** A JSONObject for one record, a JSONObject[] or collection for a list, or any JSON value. */
	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	/** The list_info of a list reply (has_more_rows, start_index, row_count). */
	public void setListInfo(JSONObject listInfo) {
		this.listInfo = listInfo;
	}

	public void addMessages(EntityMessages entityMessages) {
		messages.add(entityMessages);
	}

	public List<EntityMessages> getMessages() {
		return messages;
	}

	/** FAILED when any message failed, else SUCCESS. */
	public MessageType getFinalStatus() {
		// A single failed group fails the whole response; with no groups at all the result is
		// SUCCESS.
		for (EntityMessages m : messages) {
			if (m.getStatus() == MessageType.FAILED) {
				return MessageType.FAILED;
			}
		}
		return MessageType.SUCCESS;
	}

	/**
	 * The reply: {"response_status": {"status_code": 2000|4000, "status": "success"|"failed",
	 * "messages": [...]}, "<name>": {...}} or, for a list, "<plural>": [...] and "list_info".
	 */
	public JSONObject getResultJSON(EntityOperation operation) {
		boolean failed = getFinalStatus() == MessageType.FAILED;
		// The top-level code is only ever 2000 or 4000; finer codes such as 4007 are found only
		// inside the messages, which is where APIServlet reads them.
		JSONObject status = new JSONObject().put("status_code", failed ? 4000 : 2000).put("status", failed ? "failed" : "success");
		JSONArray all = new JSONArray();
		for (EntityMessages m : messages) {
			// Flattens every group's messages into one array, in the order they were added.
			all.putAll(m.getMessages());
		}
		// The "messages" key is left out entirely when there are none.
		if (!all.isEmpty()) {
			status.put("messages", all);
		}
		JSONObject result = new JSONObject().put("response_status", status);
		if (data instanceof Object[] || data instanceof Collection) {
			// A name that is no known entity, e.g. a relationship, is used as it stands for the
			// list key.
			Entity entity = Entity.getByName(name);
			result.put(entity != null ? entity.getPluralName() : name,
					new JSONArray(data instanceof Object[] ? Arrays.asList((Object[]) data) : (Collection<?>) data));
			// list_info is written only for list data, and only when it was set.
			if (listInfo != null) {
				result.put("list_info", listInfo);
			}
		} else if (data != null) {
			// Single data is keyed by the name, e.g. {"response_status": {...}, "request": {...}};
			// with null data the reply holds only response_status.
			result.put(name, data);
		}
		return result;
	}
}
