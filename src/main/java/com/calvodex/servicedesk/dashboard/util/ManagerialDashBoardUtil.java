/*
 * Creates, edits, shares, lays out and deletes dashboards and computes their report charts. Each
 * operation loads the view by DVDID and checks permission first. Editing needs the owner or an
 * SDAdmin; viewing needs ownership, a public option or a matching share row. A dashboard's rows
 * are written definition first and deleted children first, and share_info and reports are
 * validated before anything is written. Per-user choices such as order, tabs, layout and colour
 * are kept as user preferences under the account id.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.zoho.authentication.AuthenticationUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.naming.NoPermissionException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dashboards (views of type DASHBOARD) and the stored parts of every dashboard view:
 * DashboardViewDefinition (name, type, owner), ManagerialDashboardDetails (view option, widget_info
 * JSON), DashboardViewToUserMapping (whom a view_option 4 view is shared to) and DashboardViewReports
 * (report widgets: the module's records of the portal counted by the GROUPBY column). A user sees a
 * view he owns, a public one (view option 3) or one shared to him; only its owner or an SDAdmin
 * changes or deletes it. The dashboard settings of a user are his user preferences.
 */
public class ManagerialDashBoardUtil {

	private static final ManagerialDashBoardUtil INSTANCE = new ManagerialDashBoardUtil();
	private static final String DEF = "DashboardViewDefinition";
	private static final String DETAILS = "ManagerialDashboardDetails";
	private static final String MAPPING = "DashboardViewToUserMapping";
	private static final String REPORTS = "DashboardViewReports";
	/** The table of each report module. */
	private static final Map<String, String> MODULE_TABLES = new TreeMap<>(Map.of("Request", "WorkOrder", "Problem", "Problem", "Task", "TaskDetails"));
	/**
	 * The reference tables a share row may name, the same five that HdManagerialDashBoardViewUtil
	 * resolves for a user.
	 */
	private static final List<String> SHARE_TABLES = List.of("SDUSER", "ORGROLE", "USERROLE", "SUPPORTGROUP", "USERGROUP");

	public static ManagerialDashBoardUtil getInstance() {
		return INSTANCE;
	}

	/** The dashboards tab is shown to technicians. */
	public boolean doShowDashboardHeaderTab() throws Exception {
		// Any other user type, or none, hides the tab.
		return "Technician".equals(ServiceDeskUtil.getInstance().getUserType());
	}

	/** The org roles the user holds (UserOrgRoleMapping). */
	public ArrayList<Long> getOrgRolesForUser(Long userId) throws Exception {
		ArrayList<Long> ids = new ArrayList<>();
		// An empty list when the user holds no org role.
		DataAccess.get("UserOrgRoleMapping", new Criteria(Column.getColumn("UserOrgRoleMapping", "USERID"), userId, QueryConstants.EQUAL))
				.getRows("UserOrgRoleMapping").forEachRemaining(r -> ids.add(r.getLong("ORGROLEID")));
		return ids;
	}

	/** Adds a private (unless share_info says otherwise) dashboard of the user from {name, description, share_info, reports}; -1 for invalid input. */
	public long addDashboardView(HttpServletRequest request, JSONObject input) throws Exception {
		// A missing name becomes empty and is then rejected after trimming.
		String name = input.optString("name").trim();
		// Without share_info the dashboard is private (view option 1) and has no shares.
		JSONObject shareInfo = input.optJSONObject("share_info", new JSONObject().put("view_option", "1"));
		JSONArray reports = input.optJSONArray("reports", new JSONArray());
		// All input is validated before any row is written, so invalid input leaves no partial
		// dashboard.
		if (name.isEmpty() || !isValidShare(shareInfo) || !areValidReports(reports)) {
			return -1;
		}
		DataObject dobj = DataAccess.constructDataObject();
		Row view = new Row(DEF);
		view.set("VIEWNAME", name);
		view.set("VIEWTYPE", "DASHBOARD");
		view.set("DESCRIPTION", input.optString("description", null));
		view.set("CREATEDBY", ServiceDeskUtil.getInstance().getLoggedInUserID(request));
		dobj.addRow(view);
		// The definition is stored first, so its generated DVDID can be read from the row and used
		// for the details and report rows.
		DataAccess.add(dobj);
		long id = view.getLong("DVDID");
		// The layout starts as an empty diminfo.
		saveViewDetails(id, shareInfo, new JSONObject().put("diminfo", new JSONObject()));
		saveReports(id, reports);
		return id;
	}

	/** Changes the name, description, share_info and reports that the input gives; -1 for invalid input or no such dashboard. */
	public long updateDashboardView(HttpServletRequest request, long id, JSONObject input) throws Exception {
		// A missing id, or a view of another type, returns -1 before any permission check.
		DataObject dobj = DataAccess.get(DEF, idCriteria(DEF, id));
		Row view = dobj.getRow(DEF);
		if (view == null || !"DASHBOARD".equals(view.getString("VIEWTYPE"))) {
			return -1;
		}
		// A permission failure throws rather than returning -1, and it is checked before the input
		// is validated.
		checkEditPermission(view, ServiceDeskUtil.getInstance().getLoggedInUserID(request));
		JSONObject shareInfo = input.optJSONObject("share_info");
		JSONArray reports = input.optJSONArray("reports");
		// Only keys present in the input change anything; a present but blank name is rejected and
		// an absent one keeps the old name, so {"name":"  "} gives -1 while {} returns the id
		// unchanged.
		String name = input.has("name") ? input.optString("name").trim() : null;
		if ("".equals(name) || shareInfo != null && !isValidShare(shareInfo) || reports != null && !areValidReports(reports)) {
			return -1;
		}
		if (name != null) {
			view.set("VIEWNAME", name);
		}
		if (input.has("description")) {
			view.set("DESCRIPTION", input.optString("description", null));
		}
		// Name and description are written here; sharing and reports are written separately after
		// it.
		DataAccess.update(dobj);
		if (shareInfo != null) {
			// A null widget_info keeps the stored layout, so only the option and shares are
			// replaced.
			saveViewDetails(id, shareInfo, null);
		}
		if (reports != null) {
			saveReports(id, reports);
		}
		return id;
	}

	/** The view: id, name, description, view_type, created_by, share_info {view_option, share_type}, widget_info and reports. */
	public JSONObject getDashboardViewDetails(long id) throws Exception {
		Row view = viewRow(id);
		// With no details row the view counts as private and its widget_info is empty.
		Row details = DataAccess.get(DETAILS, idCriteria(DETAILS, id)).getRow(DETAILS);
		JSONArray shareType = new JSONArray();
		DataAccess.get(MAPPING, idCriteria(MAPPING, id)).getRows(MAPPING).forEachRemaining(r -> shareType.put(new JSONObject()
				.put("reference_table", r.getString("REFERENCE_TABLE")).put("reference_id", r.getLong("REFERENCE_ID"))));
		Long owner = view.getLong("CREATEDBY");
		// The owner's display name is his FIRST_NAME in AaaUser; created_by is JSON null when the
		// view has no owner.
		Object ownerName = owner == null ? null : DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), owner, QueryConstants.EQUAL), "FIRST_NAME");
		JSONObject shareInfo = new JSONObject().put("view_option", details == null ? "1" : details.getString("VIEWOPTION")).put("share_type", shareType);
		return new JSONObject().put("id", id).put("name", view.getString("VIEWNAME")).put("description", view.getString("DESCRIPTION"))
				.put("view_type", view.getString("VIEWTYPE")).put("created_by", owner == null ? JSONObject.NULL : new JSONObject().put("id", owner).put("name", ownerName))
				.put("share_info", shareInfo).put("widget_info", widgetInfo(details)).put("reports", reports(id, null));
	}

	public String getDashboardViewName(long id) throws Exception {
		// Throws IllegalArgumentException for an unknown id; the name is returned untranslated.
		return viewRow(id).getString("VIEWNAME");
	}

	/**
	 * Stores the widget layout (new_config: widget id to its dimensions) as the view's
	 * widget_info.diminfo (its URL widgets, urlinfo, stay). A widget id that is no report of the view is a new widget: its "report"
	 * {name, module, group_by, chart_type} is added. Returns {new widget id: report id}.
	 */
	public String saveCustomization(HttpServletRequest request, long id, String newConfig) throws Exception {
		// Only the owner or an SDAdmin may change the layout.
		checkEditPermission(viewRow(id), ServiceDeskUtil.getInstance().getLoggedInUserID(request));
		JSONObject config = new JSONObject(newConfig);
		List<String> reportIds = new ArrayList<>();
		// Report ids are compared as strings because the layout's keys are strings.
		reports(id, null).forEach(r -> reportIds.add(String.valueOf(((JSONObject) r).getLong("id"))));
		// Every key is checked before anything is written, so one bad widget rejects the whole
		// layout; an unknown key passes only when it carries a valid report.
		for (String key : config.keySet()) {
			if (!reportIds.contains(key) && !isValidReport(config.getJSONObject(key).optJSONObject("report"))) {
				throw new IllegalArgumentException("Widget " + key + " is no report of the view");
			}
		}
		JSONObject diminfo = new JSONObject();
		JSONObject dummyVsActual = new JSONObject();
		for (String key : config.keySet()) {
			JSONObject widget = config.getJSONObject(key);
			String actual = key;
			// Example: a key "tmp1" with a report becomes a new DashboardViewReports row; if its
			// generated id is 57, the layout is stored under "57" and the result holds
			// {"tmp1":57}.
			if (!reportIds.contains(key)) {
				DataObject dobj = DataAccess.constructDataObject();
				// remove takes the report out of the widget JSON, so diminfo keeps only the
				// dimensions.
				Row report = reportRow(id, (JSONObject) widget.remove("report"));
				dobj.addRow(report);
				DataAccess.add(dobj);
				actual = report.getString("REPORTMAPPINGID");
				dummyVsActual.put(key, report.getLong("REPORTMAPPINGID"));
			}
			// Reports of the view that are missing from new_config keep their rows but lose their
			// layout entry.
			diminfo.put(actual, widget);
		}
		JSONObject widgetInfo = widgetInfo(DataAccess.get(DETAILS, idCriteria(DETAILS, id)).getRow(DETAILS));
		// The previous urlinfo is carried over; when there was none, put with a null value adds no
		// key.
		diminfo.put("urlinfo", widgetInfo.optJSONObject("diminfo", new JSONObject()).opt("urlinfo"));
		widgetInfo.put("diminfo", diminfo);
		// A null share_info leaves sharing as it is, and other keys of the stored widget_info are
		// kept.
		saveViewDetails(id, null, widgetInfo);
		return dummyVsActual.toString();
	}

	/** The view as its page shows it: name, site, report widgets and whether request or change reports are among them. */
	public JSONObject getDashboardWidgetJsonForView(HttpServletRequest request, Long viewId, String siteId, SDResourceBundle bnd) throws Exception {
		Row view = viewRow(viewId);
		// Viewing needs ownership, a public option, or a share row that covers the user.
		checkViewPermission(view, ServiceDeskUtil.getInstance().getLoggedInUserID(request));
		// Report names are translated through the bundle.
		JSONArray widgets = reports(viewId, bnd);
		boolean requestReports = false;
		boolean changeReports = false;
		for (int i = 0; i < widgets.length(); i++) {
			// Each flag is true when at least one widget belongs to that module.
			requestReports |= "Request".equals(widgets.getJSONObject(i).getString("module"));
			changeReports |= "Change".equals(widgets.getJSONObject(i).getString("module"));
		}
		return new JSONObject().put("id", viewId).put("name", bnd.getString(view.getString("VIEWNAME"))).put("site_id", siteId).put("widgets", widgets)
				.put("hasRequestModuleReports", requestReports).put("hasChangeModuleReports", changeReports);
	}

	/** The stored widget layout (widget_info.diminfo) of the view. */
	public String getDashboardCustomizationJSON(Long viewId) throws Exception {
		return widgetInfo(DataAccess.get(DETAILS, idCriteria(DETAILS, viewId)).getRow(DETAILS)).optJSONObject("diminfo", new JSONObject()).toString();
	}

	/**
	 * The chart of a report widget: the count of the module's records of the portal per value of the
	 * group-by column. A "table" report is shown as a matrix: its data goes to the request attribute
	 * "chartdata" and null is returned.
	 */
	public JSONObject getChartDataForDashboardViewReport(HttpServletRequest request, Long viewId, String reportMappingId) throws Exception {
		checkViewPermission(viewRow(viewId), ServiceDeskUtil.getInstance().getLoggedInUserID(request));
		// The criteria includes the view id, so a report id that belongs to another view is not
		// found; a non-numeric id fails in Long.valueOf.
		Row report = DataAccess.get(REPORTS, idCriteria(REPORTS, viewId)
				.and(new Criteria(Column.getColumn(REPORTS, "REPORTMAPPINGID"), Long.valueOf(reportMappingId), QueryConstants.EQUAL))).getRow(REPORTS);
		if (report == null) {
			throw new IllegalArgumentException("No report " + reportMappingId + " in dashboard " + viewId);
		}
		// The report's module picks the table; the group-by column is stored upper-case.
		String table = MODULE_TABLES.get(report.getString("MODULE"));
		String column = report.getString("GROUPBY");
		Map<String, Integer> counts = new TreeMap<>();
		// Only the current portal's records (HELPDESKID of the thread's help desk) are counted;
		// each value is turned into a string, so missing values count under the label "null".
		DataAccess.get(table, new Criteria(Column.getColumn(table, "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL)).getRows(table)
				.forEachRemaining(r -> counts.merge(String.valueOf(r.get(column)), 1, Integer::sum));
		JSONArray data = new JSONArray();
		// Labels come out sorted as strings: statuses Open, Closed, Open give
		// [{Closed,1},{Open,2}].
		counts.forEach((label, count) -> data.put(new JSONObject().put("label", label).put("count", count)));
		JSONObject chart = reportJSON(report, null).put("data", data);
		// For a table chart the data goes to the request attribute for the page, and the null
		// return tells the caller not to draw a chart.
		if ("table".equals(chart.getString("chart_type"))) {
			request.setAttribute("chartdata", chart);
			return null;
		}
		return chart;
	}

	/** What the create page offers: report modules with their group-by columns, chart types, view options and share types. */
	public JSONObject getDataForCreateDashboardView() {
		JSONObject modules = new JSONObject();
		// The group-by choices are every column name of the module's table, the same names
		// isValidReport accepts.
		MODULE_TABLES.forEach((module, table) -> modules.put(module, new JSONArray(MetaDataUtil.getTableDefinitionByName(table).getColumnNames())));
		// The view options offered are 1 (private), 3 (public) and 4 (shared), the same ones
		// isValidShare accepts.
		return new JSONObject().put("modules", modules).put("chart_types", new JSONArray(List.of("bar", "pie", "line", "table")))
				.put("view_options", new JSONArray(List.of(1, 3, 4))).put("share_types", new JSONArray(SHARE_TABLES));
	}

	/** The create page's data with the view ("view") to edit. */
	public JSONObject getDataForEditDashboardView(Long viewId) throws Exception {
		// Takes the current user from ServiceDeskUtil rather than from a request, and throws when
		// that user may not edit.
		checkEditPermission(viewRow(viewId), ServiceDeskUtil.getInstance().getUserId());
		return getDataForCreateDashboardView().put("view", getDashboardViewDetails(viewId));
	}

	/**
	 * The dashboards the user may see, in his order (the rest by id), each marked selected (shown as a
	 * tab; all when he chose none), with his layout and background colour.
	 */
	public JSONObject getAllDashboardViews(SDResourceBundle bnd) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Both preferences are null when never saved, which is not the same as a saved empty list.
		List<Long> ordered = preferenceList("DASHBOARD-ORDERED-VIEWS");
		List<Long> selected = preferenceList("DASHBOARD-SELECTED-VIEWS");
		List<JSONObject> views = new ArrayList<>();
		// Every dashboard is read and then filtered by canView, each check reading that view's
		// details and sharing rows.
		Iterator<Row> rows = DataAccess.get(DEF, new Criteria(Column.getColumn(DEF, "VIEWTYPE"), "DASHBOARD", QueryConstants.EQUAL)).getRows(DEF);
		while (rows.hasNext()) {
			Row view = rows.next();
			Long id = view.getLong("DVDID");
			if (canView(view, userId)) {
				// selected is true for every view when no selection was saved; a saved empty list
				// selects none.
				views.add(new JSONObject().put("id", id).put("name", bnd.getString(view.getString("VIEWNAME"))).put("description", view.getString("DESCRIPTION"))
						.put("view_option", viewOption(id)).put("is_owner", Objects.equals(view.getLong("CREATEDBY"), userId))
						.put("selected", selected == null || selected.contains(id)));
			}
		}
		List<Long> order = ordered == null ? List.of() : ordered;
		// Views in the saved order come first, by position, and the rest follow by id: order [7,3]
		// over views 3, 5, 7, 9 gives 7, 3, 5, 9.
		views.sort(Comparator.comparingInt((JSONObject v) -> order.contains(v.getLong("id")) ? order.indexOf(v.getLong("id")) : Integer.MAX_VALUE)
				.thenComparingLong(v -> v.getLong("id")));
		// An unset colour gives 0, and an unset layout gives false because
		// Boolean.parseBoolean(null) is false.
		String color = preference("DASHBOARD-BGCOLOR");
		return new JSONObject().put("views", new JSONArray(views)).put("wide_layout", Boolean.parseBoolean(preference("DASHBOARD-WIDE-LAYOUT")))
				.put("bgcolor", color == null ? 0 : Integer.parseInt(color));
	}

	/** Deletes the dashboard with its details, sharing and reports. */
	public void removeDashboardView(Long viewId) throws Exception {
		// The child rows are deleted before the definition they refer to.
		checkEditPermission(viewRow(viewId), ServiceDeskUtil.getInstance().getUserId());
		removeViewDetails(viewId);
		DataAccess.delete(idCriteria(DEF, viewId));
	}

	public void saveUserDashboardOrderedViews(JSONArray viewIds) throws Exception {
		// ids() turns every entry into a number; an entry that cannot be read as a long throws.
		setPreference("DASHBOARD-ORDERED-VIEWS", ids(viewIds).toString());
	}

	public void saveUserDashboardSelectedViews(JSONArray viewIds) throws Exception {
		setPreference("DASHBOARD-SELECTED-VIEWS", ids(viewIds).toString());
	}

	public void setDashboardLayout(boolean wide) throws Exception {
		setPreference("DASHBOARD-WIDE-LAYOUT", String.valueOf(wide));
	}

	public void setDashboardBGColor(int color) throws Exception {
		setPreference("DASHBOARD-BGCOLOR", String.valueOf(color));
	}

	/** Stores the view's option and sharing (share_info, when given) and its widget_info (when given). */
	public void saveViewDetails(Long viewId, JSONObject shareInfo, JSONObject widgetInfo) throws Exception {
		// Only the details row is loaded; sharing rows are replaced by a direct delete, and the
		// new rows are added to this object.
		DataObject dobj = DataAccess.get(DETAILS, idCriteria(DETAILS, viewId));
		Row details = dobj.getRow(DETAILS);
		// A view without details gets a row with the private option and an empty layout before the
		// given values are applied.
		if (details == null) {
			details = new Row(DETAILS);
			details.set("DVDID", viewId);
			details.set("VIEWOPTION", 1);
			details.set("WIDGETINFO", "{\"diminfo\":{}}");
			dobj.addRow(details);
		}
		// A null argument keeps the stored value: null widgetInfo keeps the layout and null
		// shareInfo keeps the option and shares.
		if (widgetInfo != null) {
			details.set("WIDGETINFO", widgetInfo.toString());
		}
		if (shareInfo != null) {
			// view_option is read through toString, so 4 and "4" are stored alike.
			details.set("VIEWOPTION", Integer.valueOf(shareInfo.get("view_option").toString()));
			// Existing shares are deleted at once; the new ones are written only by the update
			// below.
			DataAccess.delete(idCriteria(MAPPING, viewId));
			JSONArray shareType = shareInfo.optJSONArray("share_type", new JSONArray());
			for (int i = 0; i < shareType.length(); i++) {
				Row mapping = new Row(MAPPING);
				mapping.set("DVDID", viewId);
				mapping.set("REFERENCE_TABLE", shareType.getJSONObject(i).getString("reference_table"));
				mapping.set("REFERENCE_ID", shareType.getJSONObject(i).getLong("reference_id"));
				dobj.addRow(mapping);
			}
		}
		DataAccess.update(dobj);
	}

	/** Deletes the view's details, sharing and reports. */
	public void removeViewDetails(Long viewId) throws Exception {
		// Sharing and reports are deleted before details; the definition row is left to the
		// caller.
		for (String table : new String[] {MAPPING, REPORTS, DETAILS}) {
			DataAccess.delete(idCriteria(table, viewId));
		}
	}

	private Row viewRow(long id) throws Exception {
		// Any view type is accepted here; updateDashboardView is the method that also checks
		// VIEWTYPE.
		Row view = DataAccess.get(DEF, idCriteria(DEF, id)).getRow(DEF);
		if (view == null) {
			throw new IllegalArgumentException("No dashboard view " + id);
		}
		return view;
	}

	private static Criteria idCriteria(String table, Object viewId) {
		return new Criteria(Column.getColumn(table, "DVDID"), viewId, QueryConstants.EQUAL);
	}

	private String viewOption(Long viewId) throws Exception {
		// Missing details count as option "1", private.
		Object option = DataAccess.get(DETAILS, idCriteria(DETAILS, viewId)).getFirstValue(DETAILS, "VIEWOPTION");
		return option == null ? "1" : option.toString();
	}

	/** Its owner, a public view (option 3), or one shared to the user. */
	private boolean canView(Row view, Long userId) throws Exception {
		Long id = view.getLong("DVDID");
		// Ownership and the public option are checked first, so sharing rows are read only when
		// neither holds.
		return Objects.equals(view.getLong("CREATEDBY"), userId) || "3".equals(viewOption(id))
				|| HdManagerialDashBoardViewUtil.getInstance().isDashboardViewShared(DataAccess.get(MAPPING, idCriteria(MAPPING, id)).getRows(MAPPING), userId);
	}

	private void checkViewPermission(Row view, Long userId) throws Exception {
		if (!canView(view, userId)) {
			throw new NoPermissionException("Dashboard " + view.getLong("DVDID") + " is not shared to user " + userId);
		}
	}

	private void checkEditPermission(Row view, Long userId) throws Exception {
		// The owner passes without a role lookup; anyone else needs SDAdmin.
		if (!Objects.equals(view.getLong("CREATEDBY"), userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
			throw new NoPermissionException("Only the owner or an administrator may change dashboard " + view.getLong("DVDID"));
		}
	}

	/** view_option 1 (private), 3 (public) or 4 (shared, with share_type entries of known tables). */
	private static boolean isValidShare(JSONObject shareInfo) {
		// The option may be a number or a string; its string form is what gets compared.
		String option = String.valueOf(shareInfo.opt("view_option"));
		JSONArray shareType = shareInfo.optJSONArray("share_type", new JSONArray());
		// Option 4 needs at least one share entry, and options 1 and 3 must have none, so
		// {"view_option":"3"} with a share entry is rejected.
		if (!List.of("1", "3", "4").contains(option) || "4".equals(option) == shareType.isEmpty()) {
			return false;
		}
		for (int i = 0; i < shareType.length(); i++) {
			JSONObject share = shareType.optJSONObject(i);
			// Each entry needs a known reference table and a non-negative reference_id; a missing
			// id defaults to -1 and fails.
			if (share == null || !SHARE_TABLES.contains(share.optString("reference_table")) || share.optLong("reference_id", -1) < 0) {
				return false;
			}
		}
		return true;
	}

	/** A report of a known module, grouped by a column of its table. */
	private static boolean isValidReport(JSONObject report) {
		// A null report or an unknown module fails.
		String table = report == null ? null : MODULE_TABLES.get(report.optString("module"));
		// group_by is upper-cased before the lookup, so "status" matches a STATUS column.
		return table != null && MetaDataUtil.getTableDefinitionByName(table).getColumnNames().contains(report.optString("group_by").toUpperCase());
	}

	private static boolean areValidReports(JSONArray reports) {
		// An empty list is valid.
		for (int i = 0; i < reports.length(); i++) {
			if (!isValidReport(reports.optJSONObject(i))) {
				return false;
			}
		}
		return true;
	}

	/** Makes the view's reports those of the list: an entry with the id of one of them changes it, one without is added, the others are deleted. */
	private void saveReports(Long viewId, JSONArray reports) throws Exception {
		// Only this view's reports are loaded, so an entry carrying another view's report id
		// matches nothing and is added as new.
		DataObject dobj = DataAccess.get(REPORTS, idCriteria(REPORTS, viewId));
		List<Row> old = new ArrayList<>();
		dobj.getRows(REPORTS).forEachRemaining(old::add);
		for (int i = 0; i < reports.length(); i++) {
			JSONObject report = reports.getJSONObject(i);
			// An entry without an id looks up -1, which matches no row.
			Row row = dobj.getRow(REPORTS, new Criteria(Column.getColumn(REPORTS, "REPORTMAPPINGID"), report.optLong("id", -1), QueryConstants.EQUAL));
			if (row == null) {
				dobj.addRow(reportRow(viewId, report));
			} else {
				// A matched row is taken off the delete list and updated in place.
				old.remove(row);
				row.set("REPORTNAME", report.optString("name"));
				row.set("MODULE", report.getString("module"));
				row.set("GROUPBY", report.getString("group_by").toUpperCase());
				row.set("CHARTTYPE", report.optString("chart_type", "bar"));
			}
		}
		// Rows that no entry named are deleted, so an empty list removes every report.
		for (Row row : old) {
			dobj.deleteRow(row);
		}
		// Additions, changes and deletions go in one update.
		DataAccess.update(dobj);
	}

	private static Row reportRow(Long viewId, JSONObject report) {
		Row row = new Row(REPORTS);
		row.set("DVDID", viewId);
		row.set("REPORTNAME", report.optString("name"));
		row.set("MODULE", report.getString("module"));
		row.set("GROUPBY", report.getString("group_by").toUpperCase());
		// chart_type defaults to bar, and a missing name is stored as an empty string.
		row.set("CHARTTYPE", report.optString("chart_type", "bar"));
		return row;
	}

	/** The view's reports; names through the bundle when one is given. */
	private JSONArray reports(Long viewId, SDResourceBundle bnd) throws Exception {
		List<JSONObject> reports = new ArrayList<>();
		Iterator<Row> rows = DataAccess.get(REPORTS, idCriteria(REPORTS, viewId)).getRows(REPORTS);
		while (rows.hasNext()) {
			reports.add(reportJSON(rows.next(), bnd));
		}
		// Sorted by id ascending, so the order is the same on every call.
		reports.sort(Comparator.comparingLong(r -> r.getLong("id")));
		return new JSONArray(reports);
	}

	private static JSONObject reportJSON(Row report, SDResourceBundle bnd) {
		String name = report.getString("REPORTNAME");
		return new JSONObject().put("id", report.getLong("REPORTMAPPINGID")).put("name", bnd == null ? name : bnd.getString(name))
				.put("module", report.getString("MODULE")).put("group_by", report.getString("GROUPBY")).put("chart_type", report.getString("CHARTTYPE"));
	}

	private static JSONObject widgetInfo(Row details) {
		String json = details == null ? null : details.getString("WIDGETINFO");
		// A missing row or column gives an empty object.
		return new JSONObject(json == null ? "{}" : json);
	}

	private static JSONArray ids(JSONArray viewIds) {
		JSONArray ids = new JSONArray();
		for (int i = 0; i < viewIds.length(); i++) {
			// getLong also converts numeric strings, so ["7"] is stored as [7].
			ids.put(viewIds.getLong(i));
		}
		return ids;
	}

	private String preference(String key) throws Exception {
		// Preferences are keyed by the signed-in account's id.
		return ServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID(), key);
	}

	/** The view ids of the preference, or null when the user has none. */
	private List<Long> preferenceList(String key) throws Exception {
		String value = preference(key);
		// Null rather than empty when the preference is unset, so callers can tell "never saved"
		// from "saved empty".
		List<Long> ids = value == null ? null : new ArrayList<>();
		for (Object id : value == null ? List.of() : new JSONArray(value).toList()) {
			// The stored values are the numbers that ids() wrote.
			ids.add(((Number) id).longValue());
		}
		return ids;
	}

	private void setPreference(String key, String value) throws Exception {
		HdServiceDeskUtil.getInstance().setUserPreference(AuthenticationUtil.getAccountID(), key, value);
	}
}
