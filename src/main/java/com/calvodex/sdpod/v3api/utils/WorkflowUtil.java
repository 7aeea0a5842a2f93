/*
 * Reads a workflow bean's statements and connectors and turns stored port indexes into port names.
 * A caller takes the statements once with getStatements, finds each connector's source and target
 * statement among them, and passes each statement with its stored port to the transform methods.
 * getInstance returns the same object for every module.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Workflows (module, statements, connectors). A connector joins a port of its source statement to a
 * port of its target statement; ports are stored as their index and shown by name: a decision has
 * the source ports "yes" and "no", a switch one per entry of its "cases", an approval "approved"
 * and "rejected", any other statement "out"; every target port is "in".
 */
public class WorkflowUtil {

	private static final WorkflowUtil INSTANCE = new WorkflowUtil();
	/**
	 * Types not listed get the single port out; switch is handled apart, from its cases.
	 */
	private static final Map<String, List<String>> SOURCE_PORTS = Map.of("decision", List.of("yes", "no"), "approval", List.of("approved", "rejected"));

	/** The util of the module's workflows (all modules name their ports alike). */
	public static WorkflowUtil getInstance(String module) {
		// The module is not read.
		return INSTANCE;
	}

	public static String getModule(WorkflowBean workflow) {
		return workflow.optString("module", null);
	}

	public static Long getWorkflowId(WorkflowBean workflow) {
		return workflow.getId();
	}

	public static List<StatementBean> getStatements(WorkflowBean workflow) {
		List<StatementBean> statements = new ArrayList<>();
		// Each element must be a StatementBean or the cast fails; a missing statements key makes
		// getJSONArray throw.
		for (Object s : workflow.getJSONArray("statements")) {
			statements.add((StatementBean) s);
		}
		return statements;
	}

	public static StatementBean getSourceStatement(ConnectorBean connector, List<StatementBean> statements) {
		// The connector must hold a source object; with no matching statement the result is null.
		return find(connector.getJSONObject("source"), statements);
	}

	public static StatementBean getTargetStatement(ConnectorBean connector, List<StatementBean> statements) {
		return find(connector.getJSONObject("target"), statements);
	}

	public static Object getSourcePort(ConnectorBean connector) {
		// opt gives null when the port is absent.
		return connector.getJSONObject("source").opt("source_port");
	}

	public static Object getTargetPort(ConnectorBean connector) {
		return connector.getJSONObject("target").opt("target_port");
	}

	private static StatementBean find(JSONObject end, List<StatementBean> statements) {
		for (StatementBean s : statements) {
			// Ids are compared as text, so a statement_id stored as the string 12 matches id 12.
			// Statements without an id never match, and with duplicate ids the first one wins.
			if (s.getId() != null && String.valueOf(s.getId()).equals(String.valueOf(end.opt("statement_id")))) {
				return s;
			}
		}
		return null;
	}

	/** The name of the statement's source port at that index (the port as it is when it names none). */
	public Object getTransformedConnectorSourcePort(StatementBean statement, Object port) {
		if (statement == null) {
			return port;
		}
		JSONArray cases = statement.optJSONArray("cases");
		// A switch uses its cases in order as names, whatever they hold; a switch without cases
		// falls to the table and gets out. Example: a decision with port 1 gives no.
		List<?> names = "switch".equals(statement.optString("type")) && cases != null ? cases.toList()
				: SOURCE_PORTS.getOrDefault(statement.optString("type"), List.of("out"));
		return name(names, port);
	}

	/** The name of the statement's target port at that index: "in". */
	public Object getTransformedConnectorTargetPort(StatementBean statement, Object port) {
		// With no statement the port is returned unchanged, so a connector whose statement was not
		// found keeps its index.
		return statement == null ? port : name(List.of("in"), port);
	}

	private static Object name(List<?> names, Object port) {
		// Only a Number within the list's range is replaced; strings, negatives and indexes past
		// the end come back as given, so an already named port passes through. intValue drops
		// fractions, so 1.7 reads as 1.
		return port instanceof Number && ((Number) port).intValue() >= 0 && ((Number) port).intValue() < names.size() ? names.get(((Number) port).intValue()) : port;
	}
}
