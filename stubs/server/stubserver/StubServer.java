/*
 * Stand-in for the servers the app calls and that can't be had here: the update server
 * (update.appstore.example), the push servers (update.example, update.pelvodex.com), the MD5 server
 * (md5.downloads.example) and the download server (down.example). It answers from what it is asked
 * and from stubs/server/catalog.tsv and the files under stubs/server/files.
 *
 * Start: java stubs/server/stubserver/StubServer.java [port, default 80] [folder, default stubs/server]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

	/** One line of catalog.tsv. */
	static class App {
		String id, packageName, file, title, message;
		int versionCode;
		long frequency;
	}

	private static HttpServer running;
	private final File folder;
	private final List<App> apps = new ArrayList<>();

	StubServer(File folder) throws IOException {
		this.folder = folder;
		for (String line : Files.readAllLines(new File(folder, "catalog.tsv").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.split("\t");
			App app = new App();
			app.id = f[0];
			app.packageName = f[1];
			app.versionCode = Integer.parseInt(f[2]);
			app.frequency = Long.parseLong(f[3]);
			app.file = f[4];
			app.title = f[5];
			app.message = f[6];
			apps.add(app);
		}
	}

	/** Starts the server once in this JVM. */
	public static synchronized void start(int port, String folder) throws IOException {
		if (running != null)
			return;
		StubServer stub = new StubServer(new File(folder));
		running = HttpServer.create(new InetSocketAddress(port), 0);
		running.createContext("/", exchange -> {
			try {
				stub.handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				stub.reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		running.setExecutor(Executors.newCachedThreadPool());
		running.start();
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80, args.length > 1 ? args[1] : "stubs/server");
		System.out.println("stub server on port " + running.getAddress().getPort());
	}

	void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		Map<String, String> form = readForm(exchange);
		if (path.startsWith("/files/")) {
			File file = new File(new File(folder, "files"), path.substring(7));
			if (!path.substring(7).matches("[\\w.-]+") || !file.isFile()) {
				reply(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
			reply(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
		} else if (path.startsWith("/a/")) {
			App app = byId(path.substring(3));
			if (app == null) {
				reply(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			exchange.getResponseHeaders().set("Location", base + "/files/" + app.file);
			reply(exchange, 302, "text/plain", new byte[0]);
		} else if (path.equals("/update/index/jsonmap")) {
			String asker = field(form.get("jsonmap"), "packagename");
			int askedVersion = Integer.parseInt(field(form.get("jsonmap"), "versioncode"));
			App newest = null;
			for (App app : apps)
				if (app.packageName.equals(asker) && (newest == null || app.versionCode > newest.versionCode))
					newest = app;
			if (newest == null) {
				reply(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			json(exchange, "url", base + "/files/" + newest.file, "title", newest.title, "message", newest.message,
					"versioncode", newest.versionCode, "open", newest.versionCode > askedVersion ? 1 : 0);
		} else if (path.equals("/update/push/jsonmap") || path.equals("/update/push")) {
			App pushed = null;
			String asker = field(form.get("jsonmap"), "packagename");
			for (App app : apps)
				if (pushed == null && app.frequency > 0 && !app.packageName.equals(asker))
					pushed = app;
			if (pushed == null) {
				reply(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			if (path.equals("/update/push"))
				json(exchange, "title", pushed.title, "url", base + "/files/" + pushed.file, "message", pushed.message);
			else
				json(exchange, "url", base + "/files/" + pushed.file, "title", pushed.title, "message", pushed.message,
						"open", 1, "frequency", pushed.frequency, "id", pushed.id);
		} else if (path.equals("/md5.php")) {
			String url = form.getOrDefault("url", "");
			File file = new File(new File(folder, "files"), url.substring(url.lastIndexOf('/') + 1));
			if (!url.contains("/files/") || !file.isFile()) {
				json(exchange, "status", 0);
				return;
			}
			reply(exchange, 200, "application/json; charset=utf-8",
					("{\"status\":1,\"data\":{\"md5\":\"" + md5(file) + "\"}}").getBytes(StandardCharsets.UTF_8));
		} else {
			reply(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private App byId(String id) {
		for (App app : apps)
			if (app.id.equals(id))
				return app;
		return null;
	}

	/** A string or number field of the JSON text, or "" where the text has none. */
	static String field(String json, String name) {
		if (json == null)
			return "";
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		Map<String, String> form = new HashMap<>();
		for (String pair : body.toString(StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	/** Replies with a JSON object of the given name and value pairs. */
	private void json(HttpExchange exchange, Object... pairs) throws IOException {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2) {
			if (i > 0)
				sb.append(',');
			sb.append('"').append(pairs[i]).append("\":");
			if (pairs[i + 1] instanceof String)
				sb.append('"').append(((String) pairs[i + 1]).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			else
				sb.append(pairs[i + 1]);
		}
		reply(exchange, 200, "application/json; charset=utf-8", sb.append('}').toString().getBytes(StandardCharsets.UTF_8));
	}

	private void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String md5(File file) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
