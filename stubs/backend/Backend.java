import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's backend, a Drupal-style REST service (sessions, CSRF token, JSON) that
 * can't be had here. JDK only: run it with `java stubs/backend/Backend.java [port]` (default 8080);
 * it listens on 127.0.0.1. Users, sessions, tokens, device bindings, devices, password resets and
 * feedback live in memory; the catalogue and the media are read from data/ beside this file, where
 * "{base}" stands for this server's own address as the request names it.
 */
@SuppressWarnings("unchecked")
public class Backend {

	static final String API_KEY = "lannovia-android";
	/** The 16-byte AES key the app decrypts sections with (MSWApplication.getDecryptKey()). */
	static final byte[] SECTION_KEY = "lannovia-section".getBytes(StandardCharsets.UTF_8);
	static final String SESSION_NAME = "SESSlannovia";

	final Path data;
	final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
	final Map<Object, String> boundDevices = new HashMap<>();
	final Map<String, Object[]> sessions = new HashMap<>(); // sessid -> {user, token}
	final List<Map<String, String>> devices = new ArrayList<>();
	final List<Map<String, String>> resets = new ArrayList<>();
	final List<Map<String, String>> feedback = new ArrayList<>();

	Backend(Path data) throws IOException {
		this.data = data;
		for (Object user : (List<?>) catalog("").get("users")) {
			users.put((String) ((Map<?, ?>) user).get("name"), new HashMap<>((Map<String, Object>) user));
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Backend backend = new Backend(Path.of(System.getProperty("backend.data", "stubs/backend/data")));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				synchronized (backend) {
					backend.handle(exchange);
				}
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		System.out.println("Backend listening on http://127.0.0.1:" + port);
	}

	void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		String base = "http://" + ex.getRequestHeaders().getFirst("Host");
		Map<String, String> form = "POST".equals(ex.getRequestMethod()) ? form(ex) : Collections.emptyMap();
		System.out.println(ex.getRequestMethod() + " " + path);
		if (path.startsWith("/files/")) {
			send(ex, 200, "image/png", Files.readAllBytes(data.resolve(path.substring(7).replace("/", ""))));
			return;
		}
		if (!API_KEY.equals(ex.getRequestHeaders().getFirst("X-API-Key"))) {
			json(ex, 403, List.of("API key required"));
			return;
		}
		Map<String, Object> catalog = catalog(base);
		Object[] session = session(ex);
		boolean authorized = session != null && session[1].equals(ex.getRequestHeaders().getFirst("X-CSRF-Token"));
		if (path.equals("/rest/user/app_login.json")) {
			Map<String, Object> user = user(form.get("username"));
			if (user == null || !user.get("pass").equals(form.get("password"))) {
				json(ex, 401, List.of("Wrong username or password."));
			} else if (!form.get("uuid").equals(boundDevices.getOrDefault(user.get("uid"), form.get("uuid")))) {
				json(ex, 406, List.of("This account is bound to another device."));
			} else {
				boundDevices.put(user.get("uid"), form.get("uuid"));
				String sessid = UUID.randomUUID().toString().replace("-", "");
				sessions.put(sessid, new Object[] { user, UUID.randomUUID().toString() });
				json(ex, 200, Map.of("sessid", sessid, "session_name", SESSION_NAME,
						"user", Map.of("uid", String.valueOf(user.get("uid")), "name", user.get("name"))));
			}
		} else if (path.equals("/services/session/token")) {
			if (session == null) {
				json(ex, 401, List.of("No session."));
			} else {
				send(ex, 200, "text/plain", ((String) session[1]).getBytes(StandardCharsets.UTF_8));
			}
		} else if (path.equals("/rest/user/app_forget_password.json")) {
			Map<String, Object> user = user(form.get("name"));
			if (user == null) {
				json(ex, 406, List.of("用户名或邮箱不存在！"));
			} else {
				resets.add(Map.of("uid", String.valueOf(user.get("uid")), "uuid", form.get("uuid")));
				json(ex, 200, List.of(true));
			}
		} else if (path.equals("/rest/feedback.json")) {
			feedback.add(form);
			json(ex, 200, List.of(true));
		} else if (path.equals("/rest/version.json")) {
			json(ex, 200, Map.of("android", catalog.get("android_version")));
		} else if (path.equals("/rest/item/iphone.json")) {
			json(ex, 200, Map.of("items", catalog.get("items")));
		} else if (path.startsWith("/show/")) {
			Map<String, Object> product = product(catalog, path.substring(6));
			send(ex, 200, "text/plain", lines((String) product.get("show_page"), (List<?>) product.get("show_audios")));
		} else if (!authorized) {
			json(ex, 401, List.of("Access denied for user anonymous"));
		} else if (path.equals("/rest/user/device.json")) {
			devices.add(form);
			json(ex, 200, List.of(true));
		} else if (path.equals("/rest/user/app_update_password.json")) {
			Map<String, Object> user = (Map<String, Object>) session[0];
			if (!user.get("pass").equals(form.get("password"))) {
				json(ex, 406, List.of("原密码错误！"));
			} else {
				user.put("pass", form.get("new_password"));
				json(ex, 200, List.of(true));
			}
		} else if (path.equals("/rest/product.json")) {
			json(ex, 200, catalog.get("products"));
		} else if (path.startsWith("/rest/product/")) {
			Map<String, Object> product = product(catalog, path.substring(14).replace(".json", ""));
			product.put("access", product.get("p_free"));
			json(ex, 200, product);
		} else if (path.startsWith("/section/")) {
			section(ex, catalog, path.substring(9));
		} else {
			json(ex, 404, List.of("Not found"));
		}
	}

	/**
	 * A section, encrypted as the app decrypts it. An ebook section is its Base64 page and then
	 * its Base64 audio clips; an audio file is its Base64 audio and then one Base64 image or text
	 * for each resource, in play_time order. Paid products' sections are refused.
	 */
	void section(HttpExchange ex, Map<String, Object> catalog, String id) throws Exception {
		for (Object p : (List<?>) catalog.get("products")) {
			Map<?, ?> product = (Map<?, ?>) p;
			List<Map<?, ?>> sections = new ArrayList<>();
			if (product.get("ebook") != null) {
				for (Object c : (List<?>) ((Map<?, ?>) product.get("ebook")).get("catalogs")) {
					sections.addAll((List<Map<?, ?>>) ((Map<?, ?>) c).get("sections"));
				}
			}
			if (product.get("audio") != null) {
				sections.addAll((List<Map<?, ?>>) ((Map<?, ?>) product.get("audio")).get("audios"));
			}
			for (Map<?, ?> section : sections) {
				if (!id.equals(String.valueOf(section.get("ecs_id"))) && !id.equals(String.valueOf(section.get("af_id")))) {
					continue;
				}
				if (((Number) product.get("p_free")).intValue() != 1) {
					json(ex, 403, List.of("Not purchased."));
					return;
				}
				byte[] plain;
				if (section.get("page") != null) {
					plain = lines((String) section.get("page"), (List<?>) section.get("audios"));
				} else {
					List<Map<?, ?>> resources = new ArrayList<>((List<Map<?, ?>>) section.get("file_resources"));
					resources.sort((a, b) -> ((String) a.get("play_time")).compareTo((String) b.get("play_time")));
					StringBuilder text = new StringBuilder(base64(Files.readAllBytes(data.resolve((String) section.get("audio")))));
					for (Map<?, ?> resource : resources) {
						byte[] content = "image".equals(resource.get("play_type"))
								? Files.readAllBytes(data.resolve((String) resource.get("file")))
								: ((String) resource.get("content")).getBytes(StandardCharsets.UTF_8);
						text.append('\n').append(base64(content));
					}
					plain = text.toString().getBytes(StandardCharsets.UTF_8);
				}
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SECTION_KEY, "AES"), new IvParameterSpec(new byte[16]));
				send(ex, 200, "application/octet-stream", cipher.doFinal(plain));
				return;
			}
		}
		json(ex, 404, List.of("Not found"));
	}

	/** A Base64 HTML page, then one line for each named audio clip, Base64 too. */
	byte[] lines(String page, List<?> audios) throws IOException {
		StringBuilder text = new StringBuilder(base64(page.getBytes(StandardCharsets.UTF_8)));
		for (Object audio : audios) {
			text.append('\n').append(base64(Files.readAllBytes(data.resolve((String) audio))));
		}
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}

	Map<String, Object> user(String nameOrMail) {
		for (Map<String, Object> user : users.values()) {
			if (user.get("name").equals(nameOrMail) || user.get("mail").equals(nameOrMail)) {
				return user;
			}
		}
		return null;
	}

	Object[] session(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !cookie.startsWith(SESSION_NAME + "=")) {
			return null;
		}
		return sessions.get(cookie.substring(SESSION_NAME.length() + 1).trim());
	}

	Map<String, Object> product(Map<String, Object> catalog, String nid) {
		for (Object product : (List<?>) catalog.get("products")) {
			if (nid.equals(String.valueOf(((Map<?, ?>) product).get("nid")))) {
				return (Map<String, Object>) product;
			}
		}
		throw new IllegalArgumentException("No product " + nid);
	}

	Map<String, Object> catalog(String base) throws IOException {
		String text = Files.readString(data.resolve("catalog.json")).replace("{base}", base);
		return (Map<String, Object>) new Json(text).value();
	}

	static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static String base64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	static void json(HttpExchange ex, int status, Object value) throws IOException {
		send(ex, status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Just enough JSON: objects, arrays, strings, numbers, true, false and null. */
	static class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				while (skip() != '}') {
					String key = (String) value();
					skip();
					i++; // ':'
					map.put(key, value());
					if (skip() == ',') {
						i++;
					}
				}
				i++;
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				i++;
				while (skip() != ']') {
					list.add(value());
					if (skip() == ',') {
						i++;
					}
				}
				i++;
				return list;
			}
			if (c == '"') {
				StringBuilder out = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char ch = s.charAt(i);
					if (ch == '\\') {
						ch = s.charAt(++i);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else if (ch == 'n') {
							ch = '\n';
						}
					}
					out.append(ch);
				}
				i++;
				return out.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String word = s.substring(start, i);
			if (word.equals("true") || word.equals("false")) {
				return Boolean.valueOf(word);
			}
			if (word.equals("null")) {
				return null;
			}
			// Unlike JSON, a number with an exponent but no dot, such as 1e5, goes to Long.valueOf
			// and throws NumberFormatException. A value such as 2.0 becomes a Double, and 2
			// becomes a Long.
			return word.contains(".") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
		}

		char skip() {
			while (Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			return s.charAt(i);
		}

		static String write(Object value) {
			if (value instanceof Map) {
				StringBuilder out = new StringBuilder("{");
				for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
					out.append(out.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
				}
				return out.append('}').toString();
			}
			if (value instanceof List) {
				StringBuilder out = new StringBuilder("[");
				for (Object item : (List<?>) value) {
					out.append(out.length() > 1 ? "," : "").append(write(item));
				}
				return out.append(']').toString();
			}
			if (value instanceof String) {
				StringBuilder out = new StringBuilder("\"");
				for (char c : ((String) value).toCharArray()) {
					out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
				}
				return out.append('"').toString();
			}
			return String.valueOf(value);
		}
	}
}
