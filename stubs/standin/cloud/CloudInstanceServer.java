// Stand-in for the cloud instance that the migration (optood) sends records to, which can't be had here: its v3
// API over HTTP. A POST or PUT of /api/v3/<path> keeps each record of input_data (an object, or each object of an
// array) under that path (a new UDF field gets a field_key); a GET of /api/v3/<path> lists the records kept there,
// paged, searched and sorted as input_data's list_info says. Requests must carry "Authorization: Bearer <token>"
// when a token is given. Needs only org.json, so it also starts as a single source file:
//   java -cp <json jar> stubs/standin/cloud/CloudInstanceServer.java PORT [ACCESS_TOKEN]
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudInstanceServer {

	private final HttpServer server;
	private final String accessToken;
	private final Map<String, List<JSONObject>> records = new LinkedHashMap<>();
	private final List<String> received = new ArrayList<>();
	private int fieldKeys;

	/** Listens on the loopback port (0: a free one). */
	public CloudInstanceServer(int port, String accessToken) throws IOException {
		this.accessToken = accessToken;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/v3/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		CloudInstanceServer s = new CloudInstanceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8097, args.length > 1 ? args[1] : null);
		System.out.println("Cloud instance stand-in on http://127.0.0.1:" + s.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The records kept under the path, in the order received. */
	public synchronized List<JSONObject> getRecords(String path) {
		return new ArrayList<>(records.getOrDefault(path, List.of()));
	}

	/** "METHOD path" of every write, in order. */
	public synchronized List<String> getReceived() {
		return new ArrayList<>(received);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		JSONObject reply;
		try {
			String path = exchange.getRequestURI().getPath().substring("/api/v3/".length()).replaceAll("/+$", "");
			Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
			params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			JSONObject input = new JSONObject(params.getOrDefault("input_data", "{}"));
			if (accessToken != null && !("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				code = 401;
				reply = status(4000, "Invalid access token");
			} else if ("GET".equals(exchange.getRequestMethod())) {
				reply = list(path, input.optJSONObject("list_info", new JSONObject()));
			} else {
				// PUT is handled the same way as POST here: its records are appended under the
				// full path, so a PUT to a path that ends in a record id adds a record rather than
				// changing the kept one, as the real API's PUT does.
				reply = store(exchange.getRequestMethod() + " " + path, path, input);
			}
		} catch (RuntimeException e) {
			code = 400;
			reply = status(4000, e.toString());
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private JSONObject store(String request, String path, JSONObject input) {
		if (input.isEmpty()) {
			throw new IllegalArgumentException("input_data is missing");
		}
		received.add(request);
		List<JSONObject> kept = records.computeIfAbsent(path, k -> new ArrayList<>());
		JSONObject reply = status(2000, null);
		for (String key : input.keySet()) {
			Object value = input.get(key);
			for (Object item : value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value)) {
				// Records are kept as sent, with no id assigned, and the reply echoes them,
				// whereas the real API gives each new record an id in its reply.
				JSONObject record = (JSONObject) item;
				if (path.endsWith("udf_fields") && !record.has("field_key")) {
					record.put("field_key", "udf_" + ++fieldKeys);
				}
				kept.add(record);
			}
			reply.put(key, value);
		}
		return reply;
	}

	private JSONObject list(String path, JSONObject listInfo) {
		List<JSONObject> found = new ArrayList<>();
		Object sc = listInfo.opt("search_criteria");
		JSONArray criteria = sc instanceof JSONArray ? (JSONArray) sc : sc == null ? new JSONArray() : new JSONArray().put(sc);
		for (JSONObject record : records.getOrDefault(path, List.of())) {
			if (matches(record, criteria)) {
				found.add(record);
			}
		}
		JSONArray sort = listInfo.optJSONArray("sort_fields", new JSONArray());
		for (int i = sort.length() - 1; i >= 0; i--) {
			String field = sort.getJSONObject(i).getString("field");
			Comparator<JSONObject> c = Comparator.comparing(r -> String.format("%20s", value(r, field)));
			found.sort("desc".equals(sort.getJSONObject(i).optString("order")) ? c.reversed() : c);
		}
		int start = Math.max(1, listInfo.optInt("start_index", 1));
		int end = Math.min(found.size(), start - 1 + listInfo.optInt("row_count", 100));
		List<JSONObject> page = start - 1 < end ? found.subList(start - 1, end) : List.of();
		JSONObject info = new JSONObject().put("has_more_rows", end < found.size()).put("start_index", start).put("row_count", page.size());
		if (listInfo.optBoolean("get_total_count")) {
			info.put("total_count", found.size());
		}
		return status(2000, null).put(path.substring(path.lastIndexOf('/') + 1), new JSONArray(page)).put("list_info", info);
	}

	/** Whether the record's (dotted) field is (or, for "is not", is not) the value or one of the values of each criterion. */
	private static boolean matches(JSONObject record, JSONArray criteria) {
		for (int i = 0; i < criteria.length(); i++) {
			JSONObject c = criteria.getJSONObject(i);
			JSONArray values = c.has("values") ? c.getJSONArray("values") : new JSONArray().put(c.opt("value"));
			String v = value(record, c.getString("field"));
			boolean any = false;
			for (Object x : values) {
				any |= v.equals(String.valueOf(x));
			}
			// Every condition other than "is not" is taken as an exact match here, while the real
			// API also has conditions such as "contains" that match part of a value.
			if (any == "is not".equals(c.optString("condition"))) {
				return false;
			}
		}
		return true;
	}

	private static String value(JSONObject record, String field) {
		return String.valueOf(record.optQuery("/" + field.replace('.', '/')));
	}

	private static JSONObject status(int code, String message) {
		JSONObject status = new JSONObject().put("status_code", code).put("status", code == 2000 ? "success" : "failed");
		if (message != null) {
			status.put("messages", new JSONArray().put(new JSONObject().put("status_code", 4001).put("message", message)));
		}
		return new JSONObject().put("response_status", status);
	}

	private static Map<String, String> form(String text) {
		Map<String, String> params = new HashMap<>();
		for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}
}
