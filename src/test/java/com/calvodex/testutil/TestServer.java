/*
 * Runs the web application from src/main/webapp in an embedded Jetty, started lazily and kept for
 * the whole JVM, and sends HTTP requests to it. Each request carries Basic auth made of the login
 * name and an empty password. start is synchronized and returns at once once the server exists.
 * call, location and get each call it first, so tests need not start it themselves.
 */
package com.calvodex.testutil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** The web application as web.xml joins it, in an embedded Jetty on a free local port (one per JVM). */
public final class TestServer {

	private static Server server;
	private static int port;

	private TestServer() {
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		// Port 0 binds any free port; the actual one is read from the first connector after start.
		server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// The test classpath's classes win over any copies in the webapp, so the program and test
		// code share the same classes.
		context.setParentLoaderPriority(true);
		// JSP pages, as jetty:run serves them.
		context.setAttribute("org.eclipse.jetty.containerInitializers", List.of(new ContainerInitializer(new JettyJasperInitializer(), null)));
		// Jasper asks the context for an InstanceManager when it creates JSP and tag instances.
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		// Runs the registered container initializers, the Jasper one included, when the context
		// starts.
		context.addBean(new ServletContainerInitializersStarter(context), true);
		server.setHandler(context);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** Sends a request signed in as the login name (null: nobody); returns "status body". */
	public static String call(String method, String login, String pathAndQuery) throws Exception {
		start();
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
		conn.setRequestMethod(method);
		if (login != null) {
			// Encodes "login:" with an empty password, for example "administrator:".
			String token = Base64.getEncoder().encodeToString((login + ":").getBytes(StandardCharsets.UTF_8));
			conn.setRequestProperty("Authorization", "Basic " + token);
		}
		int status = conn.getResponseCode();
		// For 400 and above the body is in the error stream, which can be null, hence the check
		// below.
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
			in.close();
		}
		// Example: "200 <html>..."; get strips the status back off at the first space.
		return status + " " + out.toString(StandardCharsets.UTF_8);
	}

	/** The Location a request signed in as the login name is redirected to, or null. */
	public static String location(String login, String pathAndQuery) throws Exception {
		start();
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
		// Redirects are not followed, so the first response's Location stays readable. A response
		// that is not a redirect gives null.
		conn.setInstanceFollowRedirects(false);
		if (login != null) {
			conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":").getBytes(StandardCharsets.UTF_8)));
		}
		conn.getResponseCode();
		return conn.getHeaderField("Location");
	}

	/** GET signed in as the login name; returns the body. */
	public static String get(String login, String pathAndQuery) throws Exception {
		String reply = call("GET", login, pathAndQuery);
		return reply.substring(reply.indexOf(' ') + 1);
	}
}
