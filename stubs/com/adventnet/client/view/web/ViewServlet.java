// Stand-in for the web client framework's view servlet (com.adventnet.client): /view/<view name> builds the view
// context from the request, asks the view's retriever for its select query (fetchAndCacheSelectQuery), runs it and
// writes an HTML table in which each cell is rendered by its column's transformer.
package com.adventnet.client.view.web;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.components.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class ViewServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Map<String, ViewModel> MODELS = new ConcurrentHashMap<>();

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String viewName = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		try {
			ViewModel model = MODELS.get(viewName);
			if (model == null) {
				DataObject config = ViewDefinitions.getViewConfiguration(viewName);
				if (config == null) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND, "No view " + viewName);
					return;
				}
				model = MODELS.computeIfAbsent(viewName, n -> new ViewModel(n, config));
			}
			ViewContext viewCtx = new ViewContext(model, request);
			String retrieverClass = (String) model.getViewConfiguration().getFirstValue("ACTableViewConfig", "RETRIEVER");
			TableRetrieverAction retriever = (TableRetrieverAction) Class.forName(retrieverClass).getDeclaredConstructor().newInstance();
			SelectQuery query = retriever.fetchAndCacheSelectQuery(viewCtx);
			List<TransformerContext> cells = new ArrayList<>();
			for (Iterator<Row> it = model.getViewConfiguration().getRows("ACColumnConfiguration"); it.hasNext();) {
				cells.add(new TransformerContext(viewCtx, it.next()));
			}
			List<DefaultTransformer> transformers = columnObjects(model, cells);
			StringBuilder html = new StringBuilder("<html><head><title>").append(DefaultTransformer.escape(String.valueOf(retriever.getTitle(viewCtx))))
					.append("</title></head><body>\n<table id=\"").append(viewName).append("\">\n<tr>");
			for (int i = 0; i < cells.size(); i++) {
				transformers.get(i).initCellRendering(cells.get(i));
				html.append("<th>").append(cells.get(i).getColumnConfigRow().get("DISPLAYNAME")).append("</th>");
			}
			html.append("</tr>\n");
			for (Map<String, Object> row : rows(query)) {
				html.append("<tr>");
				for (int i = 0; i < cells.size(); i++) {
					TransformerContext cell = cells.get(i);
					cell.setRowValues(row);
					transformers.get(i).renderCell(cell);
					appendCell(html, cell.getRenderedAttributes());
				}
				html.append("</tr>\n");
			}
			response.setContentType("text/html; charset=UTF-8");
			response.getWriter().write(html.append("</table>\n</body></html>\n").toString());
		} catch (Exception e) {
			throw new ServletException("View " + viewName + " failed", e);
		}
	}

	/** The column transformers, kept in the model as COLUMN_OBJECTS until something drops them. */
	@SuppressWarnings("unchecked")
	private static List<DefaultTransformer> columnObjects(ViewModel model, List<TransformerContext> cells) throws Exception {
		List<DefaultTransformer> transformers = (List<DefaultTransformer>) model.getCompiledData("COLUMN_OBJECTS");
		if (transformers == null) {
			transformers = new ArrayList<>();
			for (TransformerContext cell : cells) {
				String cls = (String) cell.getColumnConfigRow().get("TRANSFORMER");
				transformers.add(cls == null ? new DefaultTransformer() : (DefaultTransformer) Class.forName(cls).getDeclaredConstructor().newInstance());
			}
			model.addCompiledData("COLUMN_OBJECTS", transformers);
		}
		return transformers;
	}

	/** The rows of the query, each a map of column alias (else column name) to value. */
	private static List<Map<String, Object>> rows(SelectQuery query) throws Exception {
		List<Object> params = new ArrayList<>();
		List<Column> columns = new ArrayList<>();
		RelationalAPI api = RelationalAPI.getInstance();
		String sql = api.select(query, params, columns);
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Connection conn = api.getConnection(); PreparedStatement ps = RelationalAPI.prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 0; i < columns.size(); i++) {
					Column c = columns.get(i);
					row.put(c.getColumnAlias() == null ? c.getColumnName() : c.getColumnAlias(), rs.getObject(i + 1));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** A cell: its (trimmed) value, in a link to LINK (ACTION_LINK for trimmed cells) with LINK_ATTR unless NOLINK. */
	private static void appendCell(StringBuilder html, Map<String, Object> a) {
		Object text = a.containsKey("TRIMMED_VALUE") ? a.get("TRIMMED_VALUE") : a.get("VALUE");
		Object link = a.get("ACTION_LINK") != null ? a.get("ACTION_LINK") : a.get("LINK");
		html.append(a.containsKey("ACTUAL_VALUE") ? "<td title=\"" + a.get("ACTUAL_VALUE") + "\">" : "<td>");
		if (link != null && a.get("NOLINK") == null) {
			Object attrs = a.get("LINK_ATTR");
			html.append("<a href=\"").append(link.toString().replace("\"", "&quot;")).append('"')
					.append(attrs == null || attrs.toString().isEmpty() ? "" : " " + attrs).append('>').append(text).append("</a>");
		} else {
			html.append(text == null ? "" : text);
		}
		html.append("</td>");
	}
}
