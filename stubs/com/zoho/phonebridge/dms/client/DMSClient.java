/*
 * Stand-in for the PhoneBridge DMS client library: keeps a connection to the DMS message server
 * stand-in (com.zoho.phonebridge.dms.server.DMSServer), reconnecting every second while it is
 * away. It tells the registered ConnectionNotifier of each connect and loss and hands it each
 * JSON message line; plain-text lines go to the PBMessage listener, which also gets the reply to
 * each message sent.
 */
package com.zoho.phonebridge.dms.client;

import com.zoho.onpremise.interfaces.ConnectionNotifier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DMSClient {

	private static final Logger LOGGER = Logger.getLogger(DMSClient.class.getName());
	private static final DMSClient INSTANCE = new DMSClient();

	private Thread thread;
	private volatile boolean running;
	private volatile String connectedUrl;
	private PBMessage pbMessage;

	public static DMSClient getInstance() {
		return INSTANCE;
	}

	/** Connects to the server at the URL the supplier gives (read again at each connect) and keeps connected until stop(). */
	public synchronized void start(Supplier<String> serverUrl, ConnectionNotifier notifier, PBMessage pbMessage) {
		if (thread != null) {
			return;
		}
		this.pbMessage = pbMessage;
		running = true;
		thread = new Thread(() -> {
			while (running) {
				listen(serverUrl, notifier);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "DMSClient");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	private void listen(Supplier<String> serverUrl, ConnectionNotifier notifier) {
		String url = serverUrl.get();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url + "/connect").openConnection();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
				connectedUrl = url;
				try {
					notifier.onConnect();
					String line;
					// The server sends a blank line every second while idle; the URL setting is checked then.
					while (running && (line = in.readLine()) != null && url.equals(serverUrl.get())) {
						if (line.startsWith("{")) {
							notifier.messageFromPB(new JSONObject(line));
						} else if (!line.isBlank()) {
							pbMessage.messageFromDMS(line);
						}
					}
				} finally {
					connectedUrl = null;
					notifier.onDisconnect();
				}
			}
		} catch (IOException e) {
			LOGGER.log(Level.FINE, "DMS server at {0} not reachable: {1}", new Object[] {url, e.getMessage()});
		}
	}

	/** Sends a message to the server; its reply goes to the PBMessage listener and is returned. Fails when not connected. */
	public JSONObject send(JSONObject message) throws IOException {
		String url = connectedUrl;
		if (url == null) {
			throw new IOException("Not connected to the DMS server");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url + "/dms").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(message.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream()) {
			JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			pbMessage.receiveMessage(reply);
			return reply;
		}
	}
}
