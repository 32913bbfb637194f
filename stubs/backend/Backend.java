/*
 * Stand-in for the app's backend, which can't be had here: one HTTPS server on 127.0.0.1:443 for
 * the three hosts the app calls (accounts.example and payments-app.example: /api/account;
 * payments-app.example: /api/checkout and /pay.html; prices.example: /api/price-rates). The JVM
 * finds it through stubs/backend/hosts (jdk.net.hosts.file) and trusts it through the trust store
 * the build makes (javax.net.ssl.trustStore); the app's code is unchanged.
 * Sign-in: one-time codes written to target/backend/backend.log, sessions with rotating refresh
 * tokens, profile, logout and a per-email rate limit. Billing: access is always unpaid and
 * checkout never pays. Prices: the country from -Dbackend.country (default US), rates from a
 * small table. Sync: each device's snapshot kept per account.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
	public static final Path LOG = Path.of("target", "backend", "backend.log");
	private static final Map<String, Double> RATES = Map.of("USD", 0.012, "EUR", 0.011, "GBP", 0.0094,
		"AED", 0.044, "SAR", 0.045, "PKR", 3.35, "BDT", 1.43, "MYR", 0.053, "TRY", 0.41, "EGP", 0.58);
	private static final SecureRandom RANDOM = new SecureRandom();
	private static HttpsServer server;
	// email -> {code, sentAt}; email -> user; access token -> user id; refresh token -> its access
	// token; user id -> device -> snapshot
	private static final Map<String, long[]> codes = new HashMap<>();
	private static final Map<String, JSONObject> users = new HashMap<>();
	private static final Map<String, String> access = new HashMap<>(), refresh = new HashMap<>();
	private static final Map<String, Map<String, JSONObject>> snapshots = new HashMap<>();

	public static synchronized void start() throws Exception {
		if (server == null) server = listen(Backend::handle);
	}

	/** Serves HTTPS for the three host names on 127.0.0.1:443 with the build's certificate. */
	public static HttpsServer listen(HttpHandler handler) throws Exception {
		char[] password = "backend".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (var input = new FileInputStream(System.getProperty("backend.keystore", "target/backend/server.p12"))) {
			keys.load(input, password);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", handler);
		https.start();
		return https;
	}

	/** Takes the backend down, as when the network or the servers fail. */
	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject reply;
		try {
			synchronized (Backend.class) {
				String path = exchange.getRequestURI().getPath();
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String bearer = exchange.getRequestHeaders().getFirst("Authorization");
				String token = bearer == null ? "" : bearer.replaceFirst("^Bearer ", "");
				if (path.equals("/api/account")) {
					JSONObject request = new JSONObject(body);
					reply = account(request.getString("action"), request.optJSONObject("payload"), token);
				} else if (path.equals("/api/checkout")) {
					reply = checkout(new JSONObject(body), access.get(token));
				} else if (path.equals("/api/price-rates")) {
					reply = price(exchange.getRequestURI().getQuery());
				} else if (path.equals("/pay.html")) {
					page(exchange, "<p>Payment stand-in: no payment is taken here and access stays unpaid.</p>");
					return;
				} else throw new Failure(404, "Not found");
			}
		} catch (Failure failure) {
			status = failure.status;
			reply = failure.body;
		} catch (Exception error) {
			status = 400;
			reply = message("Bad request");
		}
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		// No kept-alive connections, so a stop and a start leave no stale one behind.
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
	}

	private static JSONObject account(String action, JSONObject payload, String token) throws Exception {
		switch (action) {
			case "POST /otp": {
				String email = payload.getString("email").toLowerCase();
				long[] last = codes.get(email);
				long now = System.currentTimeMillis();
				if (last != null && now - last[1] < 60_000)
					throw new Failure(429, new JSONObject().put("error_code", "over_email_send_rate_limit")
						.put("msg", "Email rate limit exceeded"));
				long code = 100_000 + RANDOM.nextInt(900_000);
				codes.put(email, new long[]{code, now});
				Files.createDirectories(LOG.getParent());
				Files.writeString(LOG, "code for " + email + ": " + code + "\n", StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				return new JSONObject();
			}
			case "POST /verify": {
				String email = payload.getString("email").toLowerCase();
				long[] sent = codes.get(email);
				if (sent == null || !String.valueOf(sent[0]).equals(payload.optString("token"))
						|| System.currentTimeMillis() - sent[1] > 600_000)
					throw new Failure(400, "Token has expired or is invalid");
				codes.remove(email);
				JSONObject found = users.get(email);
				if (found == null) {
					found = new JSONObject().put("id", UUID.randomUUID().toString()).put("email", email)
						.put("user_metadata", new JSONObject());
					users.put(email, found);
				}
				return session(found.getString("id"));
			}
			case "POST /token?grant_type=refresh_token": {
				// Rotation: the refresh token and its access token are spent, a new pair is issued.
				String id = access.remove(refresh.remove(payload.optString("refresh_token")));
				if (id == null) throw new Failure(400, "Invalid Refresh Token");
				return session(id);
			}
			default:
		}
		String user = access.get(token);
		if (user == null) throw new Failure(401, "Invalid or expired token");
		JSONObject profile = byId(user);
		switch (action) {
			case "PUT /user":
				JSONObject data = payload.optJSONObject("data");
				if (data != null) for (var keys = data.keys(); keys.hasNext(); ) {
					String key = keys.next();
					profile.getJSONObject("user_metadata").put(key, data.get(key));
				}
				return profile;
			case "POST /logout?scope=local":
				// Ends this session: its refresh token no longer finds an access token.
				access.remove(token);
				return new JSONObject();
			case "POST /rest/v1/rpc/truth_access_status":
				// Billing is not rebuilt: every account stays unpaid.
				return new JSONObject().put("account", user)
					.put("serverTime", System.currentTimeMillis() / 1000).put("expiresAt", 0);
			case "POST /rest/v1/rpc/truth_tasbeeh_sync":
				Map<String, JSONObject> devices = snapshots.computeIfAbsent(user, key -> new LinkedHashMap<>());
				devices.put(payload.getString("p_device"), payload.getJSONObject("p_snapshot"));
				JSONArray all = new JSONArray();
				devices.forEach((device, snapshot) ->
					all.put(new JSONObject(Map.of("device", device, "snapshot", snapshot))));
				return new JSONObject().put("snapshots", all);
			default:
				throw new Failure(404, "Not found");
		}
	}

	private static JSONObject checkout(JSONObject request, String user) throws Exception {
		if (user == null) throw new Failure(401, "Invalid or expired token");
		JSONObject order = new JSONObject().put("paid", false).put("plan", request.optString("plan"));
		if (request.getString("action").equals("start")) {
			String id = UUID.randomUUID().toString();
			order.put("order", id).put("url", "https://payments-app.example/pay.html?order=" + id);
		}
		return order;
	}

	private static JSONObject price(String query) throws Exception {
		if (query == null) return new JSONObject().put("country", System.getProperty("backend.country", "US"));
		String currency = query.replaceFirst("^currency=", "");
		Double rate = RATES.get(currency);
		if (rate == null) throw new Failure(404, "No rate for " + currency);
		return new JSONObject().put("currency", currency).put("rate", rate);
	}

	private static JSONObject session(String id) throws Exception {
		String token = UUID.randomUUID().toString(), renewal = UUID.randomUUID().toString();
		access.put(token, id);
		refresh.put(renewal, token);
		return new JSONObject().put("access_token", token).put("refresh_token", renewal)
			.put("token_type", "bearer").put("expires_in", 3600).put("user", byId(id));
	}

	private static JSONObject byId(String id) {
		for (JSONObject user : users.values()) if (user.optString("id").equals(id)) return user;
		throw new IllegalStateException("No user " + id);
	}

	private static void page(HttpExchange exchange, String html) throws IOException {
		byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
	}

	private static final class Failure extends Exception {
		final int status;
		final JSONObject body;

		Failure(int status, JSONObject body) { this.status = status; this.body = body; }
		Failure(int status, String text) { this(status, message(text)); }
	}

	private static JSONObject message(String text) {
		return new JSONObject(Map.of("msg", text));
	}
}
