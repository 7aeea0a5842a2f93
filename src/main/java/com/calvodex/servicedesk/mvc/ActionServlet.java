/*
 * The configuration is read once in init and only read after that. For each request the servlet
 * strips ".do" from the path and looks up its entry. It picks the action method, reuses one action
 * instance per path and fills a fresh form. It then builds a mapping, invokes the method and
 * follows the forward returned. All failures reach the container as ServletException, with an
 * action's own exception unwrapped.
 */
package com.calvodex.servicedesk.mvc;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Dispatcher for *.do (and other paths web.xml maps to it, taken whole): finds the path in the
 * action configuration (WEB-INF/actions.json), fills
 * the form the configuration names from the request parameters, calls the action's method named by
 * the "action" parameter (else execute) and follows the forward it returns; a null forward means
 * the action wrote the response.
 */
public class ActionServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Every action method needs this exact signature and must be public, because getMethod finds
	 * only public methods, inherited ones included.
	 */
	private static final Class<?>[] ACTION_PARAMS = {ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class};

	private JSONObject actions;
	private Map<String, String> globalForwards;
	/**
	 * One instance per path, made on the first request and then shared by concurrent requests, so
	 * an action must not keep per-request state in its fields.
	 */
	private final Map<String, Object> actionInstances = new ConcurrentHashMap<>();

	@Override
	public void init() throws ServletException {
		// A missing resource gives a null stream, whose read throws and is reported as the
		// ServletException below, so the servlet does not start.
		try (InputStream in = getServletContext().getResourceAsStream("/WEB-INF/actions.json")) {
			JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			actions = config.getJSONObject("actions");
			// global-forwards is optional and becomes an empty map when absent.
			globalForwards = toMap(config.optJSONObject("global-forwards"));
		} catch (Exception e) {
			throw new ServletException("Action configuration could not be read", e);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		String path = request.getServletPath();
		// For example, "/WorkOrder.do" is looked up as "/WorkOrder"; a path without ".do" is used
		// as given.
		path = path.endsWith(".do") ? path.substring(0, path.length() - ".do".length()) : path;
		JSONObject config = actions.optJSONObject(path);
		if (config == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, path);
			return;
		}
		// "dispatch": false in the configuration: the action reads the "action" parameter itself, execute always runs
		String methodName = config.optBoolean("dispatch", true) ? request.getParameter("action") : null;
		try {
			// If the constructor fails, nothing is cached, the request fails with a
			// ServletException, and the next request tries again.
			Object action = actionInstances.computeIfAbsent(path, p -> newInstance(config.getString("class")));
			Method method;
			try {
				// With no "action" parameter, execute runs; with action=delete, delete(mapping,
				// form, request, response) must exist.
				method = action.getClass().getMethod(methodName == null ? "execute" : methodName, ACTION_PARAMS);
			} catch (NoSuchMethodException e) {
				// An unknown method name gets a 400 before any form is made.
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action " + methodName);
				return;
			}
			// A new form is made for every request, so values never carry over between requests.
			ActionForm form = config.has("form") ? fillForm(config.getString("form"), request) : null;
			ActionMapping mapping = new ActionMapping(path, toMap(config.optJSONObject("forwards")), globalForwards);
			ActionForward forward = (ActionForward) method.invoke(action, mapping, form, request, response);
			// Nothing more happens if the action returned null or has already committed the
			// response.
			if (forward == null || response.isCommitted()) {
				return;
			}
			if (forward.getRedirect()) {
				// Redirect paths are relative to the web application, so the context path is added
				// in front.
				response.sendRedirect(request.getContextPath() + forward.getPath());
			} else {
				request.getRequestDispatcher(forward.getPath()).forward(request, response);
			}
		} catch (InvocationTargetException e) {
			// The action's own exception becomes the cause, not the reflection wrapper.
			throw new ServletException(e.getCause());
		} catch (ServletException e) {
			// Rethrown as it is, so the catch below does not wrap it a second time.
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	private static Object newInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Action " + className + " could not be made", e);
		}
	}

	/** A new form with each request parameter set through its String or boolean setter. */
	private static ActionForm fillForm(String className, HttpServletRequest request) throws Exception {
		ActionForm form = (ActionForm) Class.forName(className).getDeclaredConstructor().newInstance();
		for (Method setter : form.getClass().getMethods()) {
			String name = setter.getName();
			// Only one-argument methods named "set" plus at least one more letter count as
			// setters.
			if (!name.startsWith("set") || name.length() < 4 || setter.getParameterCount() != 1) {
				continue;
			}
			// The parameter name comes from the setter name, so setRequestId reads parameter
			// "requestId".
			String value = request.getParameter(Character.toLowerCase(name.charAt(3)) + name.substring(4));
			Class<?> type = setter.getParameterTypes()[0];
			if (value != null && type == String.class) {
				setter.invoke(form, value);
			} else if (value != null && type == boolean.class) {
				// "true" in any case or "on" gives true, and any other value gives false. Absent
				// parameters and setters of other types leave the form's defaults.
				setter.invoke(form, Boolean.parseBoolean(value) || "on".equals(value));
			}
		}
		return form;
	}

	private static Map<String, String> toMap(JSONObject json) {
		Map<String, String> map = new HashMap<>();
		if (json != null) {
			for (String key : json.keySet()) {
				// Every value must be a JSON string; any other type makes getString throw.
				map.put(key, json.getString(key));
			}
		}
		return map;
	}
}
