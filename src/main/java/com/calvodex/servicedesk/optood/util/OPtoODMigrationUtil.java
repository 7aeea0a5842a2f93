/*
 * Reads local records through the in-process v3 API and calls the cloud instance's REST API over
 * HTTP. Both are reached through a single shared instance.
 */
package com.calvodex.servicedesk.optood.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Reads of this instance's records through its v3 API, and calls of the cloud instance's v3 API, for the migration. */
public class OPtoODMigrationUtil {

	private static final OPtoODMigrationUtil INSTANCE = new OPtoODMigrationUtil();
	/**
	 * One shared client for every cloud call, with a 10-second connect timeout.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	public static OPtoODMigrationUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * A record as this instance's API (apiFramework, "v3") gives it to the signed-in user: {"<entity>": {...},
	 * "response_status": {...}}. Its path is api/<apiFramework>/[<parent plural>/<parent id>/]<plural>/<id>, unless a
	 * path is given; the transient values (with OPTOOD_MIGRATION_FLOW) go with the call.
	 */
	public JSONObject getResponseJSON(String entityName, Long entityId, String parentEntityName, Long parentEntityId, String path,
			Map<String, Object> transientValues, String apiFramework) throws Exception {
		if (path == null) {
			// Example: entity id 5 under parent id 7 gives "<parent plural>/7/<entity plural>/5",
			// with the plural names taken from Entity.getByName.
			path = (parentEntityName == null ? "" : Entity.getByName(parentEntityName).getPluralName() + "/" + parentEntityId + "/")
					+ Entity.getByName(entityName).getPluralName() + "/" + entityId;
		}
		// The caller's map is copied, so adding the flag never changes it.
		Map<String, Object> transients = transientValues == null ? new HashMap<>() : new HashMap<>(transientValues);
		transients.put("OPTOOD_MIGRATION_FLOW", true);
		return SDPAPIUtil.invokeGetAPI(entityName, entityId, "api/" + apiFramework + "/" + path, ServiceDeskUtil.getInstance().getUserId(), true, false, false,
				transients).result.getResultJSON(EntityOperation.GET);
	}

	/**
	 * Calls the cloud instance: url (absolute) with the input_data text, the other parameters and the access token;
	 * GET sends them in the query, other methods as a form. Gives the reply (empty when it has no body); with
	 * failOnError, an HTTP error or a failed response_status throws.
	 */
	public JSONObject getResponseJSON(String url, String inputData, String accessToken, String method, Map<String, String> parameters, boolean failOnError)
			throws Exception {
		// A null input_data is sent as "{}". Values are URL-encoded but parameter names are
		// appended as they are.
		StringBuilder form = new StringBuilder("input_data=").append(URLEncoder.encode(inputData == null ? "{}" : inputData, StandardCharsets.UTF_8));
		if (parameters != null) {
			parameters.forEach((k, v) -> form.append('&').append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
		}
		// The comparison is case-sensitive, so "get" is sent as a method with a form body.
		boolean get = "GET".equals(method);
		// For GET, the encoded form becomes the query string. Every request waits at most 60
		// seconds for a reply.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(get ? url + "?" + form : url)).timeout(Duration.ofSeconds(60))
				.header("Authorization", "Bearer " + accessToken);
		if (!get) {
			request.header("Content-Type", "application/x-www-form-urlencoded").method(method, HttpRequest.BodyPublishers.ofString(form.toString()));
		}
		HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// A non-blank body that is not a JSON object makes the constructor throw, whatever
		// failOnError says.
		JSONObject reply = response.body().isBlank() ? new JSONObject() : new JSONObject(response.body());
		JSONObject status = reply.optJSONObject("response_status", new JSONObject());
		// Example: HTTP 200 whose body carries status_code 4001 throws, while a reply with no
		// status_code counts as 2000 and passes. Without failOnError, the reply comes back even on
		// errors.
		if (failOnError && (response.statusCode() >= 400 || status.optInt("status_code", 2000) >= 4000)) {
			throw new IllegalStateException("The cloud instance refused " + method + " " + url + ": " + response.body());
		}
		return reply;
	}
}
