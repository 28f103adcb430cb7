// Stand-in for the app's server, which is not rebuilt: serves the data folder stubs/server-data.
package io.kam.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's server (content API, images, and the Graph-like sign-in, friends and
 * photos calls), which is not rebuilt: a small HTTP server on 127.0.0.1 that answers from the
 * files of a data folder (stubs/server-data). A request for /a/b.json?k=v is answered by
 * a/b_k_v.json when that file exists, else by a/b.json, else 404; a Graph path such as /me or
 * /1001/photos, with no such file, is answered by me.json or 1001/photos.json. In JSON files,
 * {{base}} is replaced by this server's own address, so the URLs inside point back here.
 */
public class StandInServer {

	public static final File DATA = new File(System.getProperty("io.kam.stubs.data",
			"stubs/server-data"));
	private final HttpServer server;

	/**
	 * Binds 127.0.0.1 on the given port, or on a free one when port is 0.
	 */
	public StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		File file = null;
		if (query != null) {
			int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
			for (String pair : query.split("&")) {
				File variant = new File(DATA, path.substring(0, dot) + "_" + pair.replace('=', '_')
						+ path.substring(dot));
				if (variant.isFile()) {
					file = variant;
					break;
				}
			}
		}
		if (file == null)
			file = new File(DATA, path);
		if (!file.isFile())
			file = new File(DATA, path + ".json");
		byte[] body;
		int status = 200;
		if (!file.isFile()) {
			status = 404;
			body = "not found".getBytes(StandardCharsets.UTF_8);
		} else {
			body = Files.readAllBytes(file.toPath());
			if (file.getName().endsWith(".json")) {
				body = new String(body, StandardCharsets.UTF_8).replace("{{base}}", baseUrl())
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
			}
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
