/*
 * Reads three application settings through AppSettings, and each one falls back to a built-in
 * default when the setting is absent.
 */
package com.adventnet.servicedesk.server.utils;

import com.calvodex.servicedesk.utils.AppSettings;

public class SDDataManager {

	private static final SDDataManager INSTANCE = new SDDataManager();

	public static SDDataManager getInstance() {
		return INSTANCE;
	}

	/** The product's name, shown in page titles (setting product.name). */
	public String getProductName() {
		return AppSettings.get("product.name", "Service Desk");
	}

	/** Whether this is the online demo build (setting demo.build), where integrations are off. */
	public boolean isDemoBuild() {
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other value,
		// including the "false" default, gives false.
		return Boolean.parseBoolean(AppSettings.get("demo.build", "false"));
	}

	/** The folder the program keeps its files in (setting server.root.dir). */
	public String getRootDir() {
		return AppSettings.get("server.root.dir", "target/server");
	}
}
