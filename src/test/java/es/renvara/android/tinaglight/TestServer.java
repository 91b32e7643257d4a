package es.renvara.android.tinaglight;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server inside a test: answers the registered paths with pages captured from the
 * servers under src/test/resources/pages, behind Basic auth, and records the bodies posted to it.
 */
public class TestServer {

	public static final String USER = "nagiosadmin";
	public static final String PASSWORD = "secret";

	public final List<String> posts = new CopyOnWriteArrayList<String>();
	private final Map<String, String> pages = new ConcurrentHashMap<String, String>();
	private final HttpServer server;

	public TestServer() throws IOException {
		// Port 0 lets the system pick a free port, so servers of several tests never clash; url()
		// reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One context for "/" sends every path to handle, which answers 404 for any path and query
		// not registered with page().
		server.createContext("/", this::handle);
		server.start();
	}

	/** A server with the captured host and service lists of the Nagios demo server. */
	public static TestServer nagios() throws IOException {
		return new TestServer()
				.page("/nagios4/cgi-bin/status.cgi?hostgroup=all&style=hostdetail&limit=0", "nagios-hostlist-flags.html")
				.page("/nagios4/cgi-bin/status.cgi?host=all&limit=0", "nagios-servicelist-flags.html");
	}

	/** The account URL to enter in the app. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/nagios4";
	}

	/** Answers the path with its query, as the app requests it, with a page under pages/. */
	public TestServer page(String pathAndQuery, String resource) {
		pages.put(pathAndQuery, resource);
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String auth = "Basic " + java.util.Base64.getEncoder()
				.encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
		// The key is the raw path plus the raw query, so a registered key must match the request
		// byte for byte, with the same encoding and parameter order.
		String key = exchange.getRequestURI().getRawPath()
				+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String resource = pages.get(key);
		int status = 200;
		byte[] answer = new byte[0];
		// Only this exact header passes; a missing or different one gets 401 with a Basic
		// challenge, before the path is looked up.
		if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Nagios Access\"");
		} else if (resource == null) {
			status = 404;
		} else {
			// Only POSTs that pass auth to a registered path are recorded in posts.
			if (exchange.getRequestMethod().equals("POST")) {
				posts.add(new String(body, StandardCharsets.UTF_8));
			}
			try (InputStream in = TestServer.class.getResourceAsStream("/pages/" + resource)) {
				answer = in.readAllBytes();
			}
		}
		// With HttpServer, a length of -1 means no body, while 0 would mean a chunked body, so
		// empty 401 and 404 replies send -1.
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
