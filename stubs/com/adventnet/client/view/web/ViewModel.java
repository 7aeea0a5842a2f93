// Stand-in for the web client framework's view model (com.adventnet.client): a list view's name, its configuration
// and the data compiled from it (e.g. COLUMN_OBJECTS, the column transformers), kept across requests of the view.
package com.adventnet.client.view.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.persistence.DataObject;

public class ViewModel {

	private final String viewName;
	private final DataObject viewConfiguration;
	private final Map<String, Object> compiledData = new ConcurrentHashMap<>();

	public ViewModel(String viewName, DataObject viewConfiguration) {
		this.viewName = viewName;
		this.viewConfiguration = viewConfiguration;
	}

	public String getViewName() {
		return viewName;
	}

	public DataObject getViewConfiguration() {
		return viewConfiguration;
	}

	/** Keeps the value under the key; a null value drops what was kept. */
	public void addCompiledData(String key, Object value) {
		if (value == null) {
			compiledData.remove(key);
		} else {
			compiledData.put(key, value);
		}
	}

	public Object getCompiledData(String key) {
		return compiledData.get(key);
	}
}
