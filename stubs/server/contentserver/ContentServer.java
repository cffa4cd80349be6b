// Stand-in for the app's content server: serves a folder of content (manifest, RSS feeds, images,
// pages), answers the version check, and takes the analytics events and diagnostics reports.
// Start: java stubs/server/contentserver/ContentServer.java [port] [content folder] [max-age seconds]
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ContentServer {

	private static final Pattern VERSION = Pattern.compile(
			"<name>\\s*version\\s*</name>\\s*<itemvalue>\\s*<value[^>]*>\\s*(\\d+)\\s*<", Pattern.CASE_INSENSITIVE);

	private final HttpServer server;
	/** The content folder served. */
	public final Path folder;
	/** The max-age of the Cache-Control header of each answer, in seconds. */
	public volatile int maxAge;
	/** Each analytics event and diagnostics report received, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** The path of each file served, in order. */
	public final List<String> served = Collections.synchronizedList(new ArrayList<String>());

	public ContentServer(int port, Path folder, int maxAge) throws IOException {
		this.folder = folder.toAbsolutePath().normalize();
		this.maxAge = maxAge;
		this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		this.server.createContext("/", this::Handle);
	}

	public ContentServer Start() {
		server.start();
		return this;
	}

	public void Stop() {
		server.stop(0);
	}

	private void Handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			if (path.startsWith("/analytics")) {
				Log("analytics " + Decode(query));
				Send(exchange, 200, new byte[0], "text/plain");
			} else if (path.startsWith("/diagnostics")) {
				byte[] body = exchange.getRequestBody().readAllBytes();
				Log("diagnostics " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
						+ new String(body, StandardCharsets.UTF_8));
				Send(exchange, 200, new byte[0], "text/plain");
			} else {
				Path file = folder.resolve(path.substring(1)).normalize();
				if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
					Send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8), "text/plain");
					return;
				}
				byte[] content = Files.readAllBytes(file);
				String manifestId = Param(query, "manifest_id");
				if (manifestId != null) {
					// The version check: the manifest only when it is newer than the app's.
					Integer version = Version(content);
					boolean newer = version != null && version > Double.parseDouble(manifestId);
					Log("version check " + manifestId + " -> " + (newer ? "update " + version : "no update"));
					Send(exchange, 200, newer ? content : new byte[0], "text/xml; charset=utf-8");
				} else {
					served.add(path);
					Send(exchange, 200, content, Files.probeContentType(file));
				}
			}
		} catch (RuntimeException e) {
			Send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	private void Log(String line) {
		received.add(line);
		System.out.println("[content server] " + line);
	}

	private void Send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Date",
				DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
		exchange.getResponseHeaders().set("Cache-Control", "max-age=" + maxAge);
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Integer Version(byte[] manifest) {
		Matcher m = VERSION.matcher(new String(manifest, StandardCharsets.UTF_8));
		return m.find() ? Integer.valueOf(m.group(1)) : null;
	}

	static String Param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return Decode(pair.substring(name.length() + 1));
				}
			}
		}
		return null;
	}

	private static String Decode(String text) {
		return text == null ? "" : URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/content");
		int maxAge = args.length > 2 ? Integer.parseInt(args[2]) : 300;
		new ContentServer(port, folder, maxAge).Start();
		System.out.println("[content server] serving " + folder.toAbsolutePath() + " on http://localhost:" + port + "/");
	}
}
