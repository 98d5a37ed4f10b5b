// Stand-in for the publisher's platform server (login, payment orders at /platform) and the game's
// push server (/push/service/client/queryAll, over HTTPS): those servers are not rebuilt here. It
// listens on 127.0.0.1 only; tests and the run start it on the port the shipped settings name.
package com.bravalio.stub;

import com.bravalio.platform.android.XinydMid;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The servers shared by tests and the run. Platform calls are form posts told apart by their "mid"
 * (XinydMid); push queries are JSON posts answered with the messages given to addPushMessage.
 */
public class PlatformServer {

	static final String PUSH_PATH = "/push/service/client/queryAll";
	private static final String APP_NAME = "AGM Game";
	private static final String[] PAY_FIELDS = {"uid", "server_id", "payment_id", "currency_name",
		"pay_amount", "game_data", "extra_data"};

	private static HttpServer server;
	private static HttpsServer pushServer;
	private static final char[] KEY_PASSWORD = "agmtest".toCharArray();
	private static final List<String> pushMessages = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<String, Map<String, String>> received = new ConcurrentHashMap<String, Map<String, String>>();
	private static final AtomicLong orderSeq = new AtomicLong();

	/** Starts listening on 127.0.0.1:port; does nothing when already started. */
	public static synchronized void start(int port) throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/platform", PlatformServer::platform);
		server.start();
	}

	/**
	 * Starts the push server on 127.0.0.1:port over HTTPS, with the key and certificate of
	 * https/server.p12 (for "localhost"); does nothing when already started.
	 */
	public static synchronized void startPush(int port) throws Exception {
		if (pushServer != null) {
			return;
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys(), KEY_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		pushServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pushServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		pushServer.createContext(PUSH_PATH, PlatformServer::push);
		pushServer.start();
	}

	/** The HTTPS key and certificate (test data https/server.p12). */
	public static KeyStore keys() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = PlatformServer.class.getResourceAsStream("/https/server.p12")) {
			keys.load(in, KEY_PASSWORD);
		}
		return keys;
	}

	/** Stops the servers and forgets push messages and received requests. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		if (pushServer != null) {
			pushServer.stop(0);
			pushServer = null;
		}
		pushMessages.clear();
		received.clear();
	}

	/** Adds a push message (its JSON text) that every later query answers. */
	public static void addPushMessage(String json) {
		pushMessages.add(json);
	}

	/** The fields of the last request to path (form fields, or the top-level JSON fields of a push query), or null. */
	public static Map<String, String> lastParams(String path) {
		return received.get(path);
	}

	private static void platform(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer(exchange, 405, "");
			return;
		}
		Map<String, String> form = parseForm(readBody(exchange));
		received.put(exchange.getRequestURI().getPath(), form);
		String mid = form.get("mid");
		JSONObject result;
		try {
			if (XinydMid.mid("cnchannel_login").equals(mid)) {
				result = login(form);
			} else if (XinydMid.mid("cnchannel_pay").equals(mid)) {
				result = payOrder(form, exchange.getRequestHeaders().getFirst("Host"));
			} else {
				result = new JSONObject().put("error_code", 1).put("error_msg", "unknown mid " + mid);
			}
		} catch (JSONException e) {
			answer(exchange, 400, "");
			return;
		}
		answer(exchange, 200, result.toString());
	}

	/** {"uid": id derived from the 360 access token}, or {} without a token. */
	private static JSONObject login(Map<String, String> form) throws JSONException {
		String info = form.get("login_info");
		String token = info == null || info.isEmpty() ? "" : new JSONObject(info).optString("access_token");
		JSONObject result = new JSONObject();
		if (!token.isEmpty()) {
			result.put("uid", String.valueOf(Long.parseLong(sha1(token).substring(0, 12), 16)));
		}
		return result;
	}

	/** A new order for the request, with what the 360 billing needs in initial_res. */
	private static JSONObject payOrder(Map<String, String> form, String host) throws JSONException {
		for (String field : PAY_FIELDS) {
			String value = form.get(field);
			if (value == null || value.isEmpty()) {
				return new JSONObject().put("error_code", 1).put("error_msg", "missing " + field);
			}
		}
		int amount;
		try {
			amount = Integer.parseInt(form.get("pay_amount"));
		} catch (NumberFormatException e) {
			return new JSONObject().put("error_code", 1).put("error_msg", "bad pay_amount");
		}
		String giftbag = form.get("giftbag_id");
		String uid = form.get("uid");
		JSONObject initial = new JSONObject()
			.put("qihoo_user_id", uid)
			.put("pay_amount", amount)
			.put("product_name", amount + " " + form.get("currency_name"))
			.put("product_id", giftbag == null || giftbag.isEmpty() ? form.get("payment_id") : giftbag)
			.put("notify_uri", "http://" + host + "/platform/notify/qihoo")
			.put("app_name", APP_NAME)
			.put("user_name", "player" + uid);
		String order = String.format("%d%06d", System.currentTimeMillis(), orderSeq.incrementAndGet() % 1000000);
		return new JSONObject().put("error_code", 0).put("order_sn", order).put("initial_res", initial);
	}

	/** {"totalCount":N,"list":[message JSON text, ...]} for a JSON query. */
	private static void push(HttpExchange exchange) throws IOException {
		String body = readBody(exchange);
		JSONObject result;
		try {
			JSONObject query = new JSONObject(body);
			Map<String, String> fields = new HashMap<String, String>();
			Iterator<String> keys = query.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				fields.put(key, query.optString(key));
			}
			received.put(PUSH_PATH, fields);
			JSONArray list = new JSONArray();
			synchronized (pushMessages) {
				for (String message : pushMessages) {
					list.put(message);
				}
			}
			result = new JSONObject().put("totalCount", list.length()).put("list", list);
		} catch (JSONException e) {
			answer(exchange, 400, "");
			return;
		}
		answer(exchange, 200, result.toString());
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			body.write(buffer, 0, n);
		}
		return body.toString("UTF-8");
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return form;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String sha1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
