/*
 * Stand-in for the app's content server, which cannot be had here: a small HTTP server on loopback
 * that serves the files of one folder (tab settings, map config, GPX, JSON for contacts and events,
 * images, pages), answers HEAD with the same headers, and takes POSTs (push token, image upload,
 * waypoint), which it records with their headers and body and answers 200.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StubServer {
	/** One request the server took: method, path with query, request headers and body. */
	public static final class Request {
		public final String method, path;
		public final Map<String, List<String>> headers;
		public final byte[] body;

		Request(String method, String path, Map<String, List<String>> headers, byte[] body) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
		}

		public String header(String name) {
			List<String> values = headers.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}
	}

	private final HttpServer server;
	private final File root;
	public final List<Request> requests = new CopyOnWriteArrayList<>();

	/** Serves root on 127.0.0.1 at the given port (0: any free port). */
	public StubServer(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The POSTs taken so far. */
	public List<Request> posts() {
		List<Request> posts = new CopyOnWriteArrayList<>();
		for (Request request : requests) {
			if (request.method.equals("POST")) {
				posts.add(request);
			}
		}
		return posts;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		requests.add(new Request(method, exchange.getRequestURI().toString(), exchange.getRequestHeaders(), body));
		try (OutputStream out = exchange.getResponseBody()) {
			if (method.equals("POST")) {
				System.out.println("stub: POST " + exchange.getRequestURI() + " (" + body.length + " bytes)");
				exchange.sendResponseHeaders(200, 2);
				out.write("ok".getBytes());
				return;
			}
			File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
			if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
			if (method.equals("HEAD")) {
				exchange.sendResponseHeaders(200, -1);
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, data.length);
			out.write(data);
		}
	}

	private static String contentType(String name) {
		if (name.endsWith(".json")) return "application/json";
		if (name.endsWith(".html")) return "text/html";
		if (name.endsWith(".pdf")) return "application/pdf";
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".gpx")) return "application/gpx+xml";
		return "application/octet-stream";
	}

	/** Runs the server on its own: java stubs.StubServer FOLDER [PORT]. */
	public static void main(String[] args) throws IOException {
		StubServer server = new StubServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
		System.out.println("stub: serving " + server.root + " at " + server.url("/"));
	}
}
