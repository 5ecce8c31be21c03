/*
 * Stand-in for the SDK's device-id server, for tests and tries on this machine; not the real
 * service. It answers from what it is sent, as DESIGN's Protocol says, and prints a line a call.
 * Start: java stubs/DidServer.java PORT [UPDATE_FILE UPDATE_VERSION]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DidServer {

	private static final byte[] AES_KEY = "PriderexCaesar16".getBytes(StandardCharsets.UTF_8);

	private static final String[] SENSITIVE_WORDS = {"gamble", "fraud", "drugs"};

	/** One line per call: the path and the posted fields. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/** session_id to device id. */
	public final Map<String, String> sessions = new ConcurrentHashMap<>();

	private final Map<String, String> uuids = new ConcurrentHashMap<>();

	private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();

	private final HttpServer server;

	private final File updateFile;

	private final String updateVersion;

	private final String updateMd5;

	public DidServer(int port, File updateFile, String updateVersion) throws Exception {
		this.updateFile = updateFile;
		this.updateVersion = updateVersion;
		this.updateMd5 = updateFile == null ? null : md5(Files.readAllBytes(updateFile.toPath()));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		boolean update = args.length > 2;
		new DidServer(Integer.parseInt(args[0]), update ? new File(args[1]) : null, update ? args[2] : null);
		System.out.println("did server on port " + args[0]);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> p = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String line = path + " " + p;
		System.out.println(line);
		calls.add(line);
		byte[] body;
		if (path.equals("/update.dex") && updateFile != null) {
			body = Files.readAllBytes(updateFile.toPath());
		} else {
			String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
			String reply = exchange.getRequestHeaders().getFirst("sign") == null ? error("104", "request not signed") : answer(path, p, host);
			body = reply.getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String answer(String path, Map<String, String> p, String host) {
		switch (path) {
			case "/rest/did":
				String deviceId = md5((p.get("package") + "|" + p.get("android_id") + "|" + p.get("brand") + "|"
						+ p.get("model") + "|" + p.get("fingerprint")).getBytes(StandardCharsets.UTF_8));
				String uuid = uuids.computeIfAbsent(deviceId, k -> UUID.randomUUID().toString());
				p.put("deviceId", deviceId);
				devices.put(uuid, p);
				return device(p, uuid);
			case "/rest/did/fast":
				Map<String, String> known = devices.get(String.valueOf(p.get("uuid")));
				return known == null ? error("302", "unknown uuid") : device(known, p.get("uuid"));
			case "/rest/update/sdk":
				if (updateVersion == null || compareVersions(updateVersion, p.get("dynamic_version")) <= 0) {
					return error("201", "no newer version");
				}
				return "{\"status\":\"1\",\"data\":{\"version\":" + quote(updateVersion) + ",\"url\":"
						+ quote(host + "/update.dex") + ",\"md5\":" + quote(updateMd5) + "}}";
			case "/rest/stat":
				return "{\"status\":\"1\",\"count\":" + countObjects(p.get("events")) + "}";
			case "/rest/crash":
			case "/rest/threaten":
				return "{\"status\":\"1\",\"count\":1}";
			case "/rest/text/filter":
				String text = String.valueOf(p.get("text"));
				for (String word : SENSITIVE_WORDS) {
					text = text.replaceAll("(?i)" + word, word.replaceAll(".", "*"));
				}
				return "{\"status\":\"1\",\"data\":" + quote(text) + "}";
			default:
				return error("404", "unknown path " + path);
		}
	}

	/**
	 * The reply for a known device: encrypted ids and a score from its fields.
	 */
	private String device(Map<String, String> fields, String uuid) {
		String sessionId = fields.get("session_id");
		if (sessionId != null && !sessionId.isEmpty()) {
			sessions.put(sessionId, fields.get("deviceId"));
		}
		int score = 100;
		if (String.valueOf(fields.get("fingerprint")).startsWith("generic")) {
			score -= 60;
		}
		if (String.valueOf(fields.get("android_id")).matches("|null")) {
			score -= 20;
		}
		return "{\"status\":\"1\",\"deviceId\":" + quote(encrypt(fields.get("deviceId"))) + ",\"uuid\":"
				+ quote(encrypt(uuid)) + ",\"repScore\":" + quote(encrypt(String.valueOf(score)))
				+ ",\"threaten\":" + (score < 60) + "}";
	}

	private static String error(String status, String message) {
		return "{\"status\":" + quote(status) + ",\"errorMessage\":" + quote(message) + "}";
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = String.valueOf(b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/** Top-level objects in a JSON array. */
	private static int countObjects(String json) {
		int depth = 0, count = 0;
		boolean inString = false;
		for (int i = 0; json != null && i < json.length(); i++) {
			char c = json.charAt(i);
			if (inString) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '{' && depth++ == 0) {
				count++;
			} else if (c == '}') {
				depth--;
			}
		}
		return count;
	}

	private static String encrypt(String value) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : String.valueOf(s).toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}
}
