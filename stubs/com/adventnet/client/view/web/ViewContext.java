// Stand-in for the web client framework's view context (com.adventnet.client): one request of a list view, with the
// view's state parameters, which are kept in the session per view and take the request's parameters as they come.
package com.adventnet.client.view.web;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ViewContext {

	private final ViewModel model;
	private final HttpServletRequest request;
	private final Map<String, Object> state;

	@SuppressWarnings("unchecked")
	public ViewContext(ViewModel model, HttpServletRequest request) {
		this.model = model;
		this.request = request;
		HttpSession session = request.getSession();
		String key = "VIEW_STATE_" + model.getViewName();
		Map<String, Object> kept = (Map<String, Object>) session.getAttribute(key);
		if (kept == null) {
			kept = new HashMap<>();
			session.setAttribute(key, kept);
		}
		state = kept;
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			state.put(name, request.getParameter(name));
		}
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public ViewModel getModel() {
		return model;
	}

	public Object getStateParameter(String name) {
		return state.get(name);
	}

	public void setStateParameter(String name, Object value) {
		state.put(name, value);
	}

	public void updateStateParameter(String name, Object value) {
		setStateParameter(name, value);
	}

	@Override
	public String toString() {
		return "ViewContext[" + model.getViewName() + "]";
	}
}
