/*
 * Tells whether an outside service is switched on by reading the service's GlobalConfig value in
 * the Integrations category.
 */
package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** Integrations with outside services, each switched on or off in GlobalConfig (category Integrations, parameter = service name). */
public class IntegrationUtil {

	private static final IntegrationUtil INSTANCE = new IntegrationUtil();

	public static IntegrationUtil getInstance() {
		return INSTANCE;
	}

	public boolean isServiceEnabled(String serviceName) throws Exception {
		// Only the exact string true enables the service; null, TRUE or any other value reads as
		// off.
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(serviceName, "Integrations"));
	}
}
