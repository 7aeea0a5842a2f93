// Stand-in for the web client framework's view configuration (com.adventnet.client): the list views and their
// columns, the custom views whose queries they start from, and the menu actions that cell links use, all read once
// from /listviews.json on the class path.
package com.adventnet.client.view.web;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public final class ViewDefinitions {

	private static JSONObject config;

	private ViewDefinitions() {
	}

	private static synchronized JSONObject config() throws Exception {
		if (config == null) {
			try (InputStream in = ViewDefinitions.class.getResourceAsStream("/listviews.json")) {
				config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return config;
	}

	/**
	 * The view's configuration: an ACTableViewConfig row (NAME, CVNAME, RETRIEVER, TITLE) and one
	 * ACColumnConfiguration row per column in order (COLUMNALIAS, DISPLAYNAME, TRANSFORMER, ACTIONNAME, TRIM_LENGTH);
	 * null for an unknown view.
	 */
	public static DataObject getViewConfiguration(String viewName) throws Exception {
		JSONObject view = config().getJSONObject("views").optJSONObject(viewName);
		if (view == null) {
			return null;
		}
		DataObject d = DataAccess.constructDataObject();
		Row r = new Row("ACTableViewConfig");
		r.set("NAME", viewName);
		r.set("CVNAME", view.optString("cvname", null));
		r.set("RETRIEVER", view.getString("retriever"));
		r.set("TITLE", view.optString("title", viewName));
		d.addRow(r);
		JSONArray columns = view.getJSONArray("columns");
		for (int i = 0; i < columns.length(); i++) {
			JSONObject c = columns.getJSONObject(i);
			Row cr = new Row("ACColumnConfiguration");
			cr.set("COLUMNALIAS", c.getString("alias"));
			cr.set("DISPLAYNAME", c.optString("name", c.getString("alias")));
			cr.set("TRANSFORMER", c.optString("transformer", null));
			cr.set("ACTIONNAME", c.optString("action", null));
			cr.set("TRIM_LENGTH", c.has("trim") ? Integer.valueOf(c.getInt("trim")) : null);
			d.addRow(cr);
		}
		return d;
	}

	/** The query of the custom view: its table, its LEFT joins ("T.C=R.C") and its columns ("T.C" or "T.C AS alias"). */
	public static SelectQuery getCustomViewQuery(String cvName) throws Exception {
		JSONObject cv = config().getJSONObject("customviews").optJSONObject(cvName);
		if (cv == null) {
			throw new IllegalArgumentException("No custom view " + cvName);
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(cv.getString("table")));
		JSONArray joins = cv.optJSONArray("joins");
		for (int i = 0; joins != null && i < joins.length(); i++) {
			String[] sides = joins.getString(i).split("=");
			String[] base = sides[0].trim().split("\\.");
			String[] ref = sides[1].trim().split("\\.");
			query.addJoin(new Join(base[0], ref[0], new String[] {base[1]}, new String[] {ref[1]}, Join.LEFT_JOIN));
		}
		JSONArray columns = cv.getJSONArray("columns");
		for (int i = 0; i < columns.length(); i++) {
			String[] parts = columns.getString(i).split(" AS ");
			String[] col = parts[0].trim().split("\\.");
			query.addSelectColumn(Column.getColumn(col[0], col[1], parts.length > 1 ? parts[1].trim() : null));
		}
		return query;
	}

	/** The menu action: a WebMenuItem row (ACTIONNAME, ACTIONLINK) and an ACParams row (NAME, VALUE) per parameter. */
	public static DataObject getMenuItem(String actionName) throws Exception {
		JSONObject menu = config().getJSONObject("menus").optJSONObject(actionName);
		if (menu == null) {
			throw new IllegalArgumentException("No menu action " + actionName);
		}
		DataObject d = DataAccess.constructDataObject();
		Row item = new Row("WebMenuItem");
		item.set("ACTIONNAME", actionName);
		item.set("ACTIONLINK", menu.getString("link"));
		d.addRow(item);
		JSONObject params = menu.optJSONObject("params");
		for (String name : params == null ? new String[0] : JSONObject.getNames(params)) {
			Row p = new Row("ACParams");
			p.set("NAME", name);
			p.set("VALUE", params.getString(name));
			d.addRow(p);
		}
		return d;
	}
}
