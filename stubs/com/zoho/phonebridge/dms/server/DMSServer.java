/*
 * Stand-in for the PhoneBridge DMS message server, a small local HTTP server (JDK only):
 *   GET  /connect   a client's connection: the server writes "connected", then one line per message
 *                   (JSON), and a blank line every second while idle;
 *   POST /messages  a PhoneBridge message (JSON) for the program: delivered to every connected
 *                   client, or kept until one connects; replies {"delivered": n};
 *   POST /dms       a message from the program to PhoneBridge: kept, replies {"status":"received"};
 *   GET  /dms       the messages received from the program, as a JSON array.
 * Start: java -cp target/classes com.zoho.phonebridge.dms.server.DMSServer [port]; the port defaults
 * to telephony.dms.port (system property, else servicedesk.properties).
 */
package com.zoho.phonebridge.dms.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DMSServer {

	private static final String CLOSE = "\u0000close";
	private final HttpServer http;
	private final List<BlockingQueue<String>> clients = new CopyOnWriteArrayList<>();
	private final List<String> waiting = new ArrayList<>();
	private final List<String> received = new CopyOnWriteArrayList<>();

	public DMSServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/connect", this::connect);
		http.createContext("/messages", ex -> reply(ex, "{\"delivered\":" + deliver(line(ex)) + "}"));
		http.createContext("/dms", ex -> {
			if ("POST".equals(ex.getRequestMethod())) {
				received.add(line(ex));
				reply(ex, "{\"status\":\"received\"}");
			} else {
				reply(ex, "[" + String.join(",", received) + "]");
			}
		});
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "DMSServer");
			t.setDaemon(true);
			return t;
		}));
	}

	public static void main(String[] args) throws IOException {
		String port = args.length > 0 ? args[0] : System.getProperty("telephony.dms.port");
		if (port == null) {
			Properties settings = new Properties();
			try (InputStream in = DMSServer.class.getResourceAsStream("/servicedesk.properties")) {
				if (in != null) {
					settings.load(in);
				}
			}
			port = settings.getProperty("telephony.dms.port", "8095");
		}
		DMSServer server = new DMSServer(Integer.parseInt(port.trim()));
		server.start();
		System.out.println("DMS message server stand-in on port " + server.getPort());
	}

	public void start() {
		http.start();
	}

	public void stop() {
		dropClients();
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** Ends every client connection (the clients reconnect). */
	public void dropClients() {
		clients.forEach(q -> q.add(CLOSE));
	}

	public int getClientCount() {
		return clients.size();
	}

	/** The messages received from the program so far. */
	public List<String> getReceived() {
		return received;
	}

	private synchronized int deliver(String message) {
		if (clients.isEmpty()) {
			waiting.add(message);
		}
		clients.forEach(q -> q.add(message));
		return clients.size();
	}

	private void connect(HttpExchange ex) throws IOException {
		BlockingQueue<String> queue = new LinkedBlockingQueue<>();
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, 0);
		try (OutputStream out = ex.getResponseBody()) {
			out.write("connected\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			synchronized (this) {
				queue.addAll(waiting);
				waiting.clear();
				clients.add(queue);
			}
			while (true) {
				String message = queue.poll(1, TimeUnit.SECONDS);
				if (CLOSE.equals(message)) {
					break;
				}
				out.write(((message == null ? "" : message) + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		} finally {
			clients.remove(queue);
		}
	}

	/** The request body on one line (JSON may hold line breaks only between tokens). */
	private static String line(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("[\r\n]+", " ").trim();
		}
	}

	private static void reply(HttpExchange ex, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
