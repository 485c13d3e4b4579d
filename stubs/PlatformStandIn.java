/*
 * A small stand-in for the data platform's REST API, written from the calls that CpdApiAutomationApp
 * makes; it is not the platform. It holds the accounts, users, service instances and catalogs of a JSON
 * file in memory, serves them over HTTPS with the key store stubs/localhost.p12 (password changeit,
 * certificate for localhost and 127.0.0.1) and prints each member it adds to an instance or a catalog as one line.
 * A catalog may list the uids of its present "members"; adding one of them again is refused with 409.
 *
 * Start it from the project's root, after the build:
 *   java -cp target/cpd-api-automation-1.0.jar stubs/PlatformStandIn.java PORT stubs/platform.json
 * PORT 0 takes a free port; the first line printed names the port it listens on.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Every request goes through handle. The login call issues a token, and every other call needs
 * that token as a Bearer header. handle then picks the reply by method and path and turns any
 * runtime error into a 400 with the error's message.
 */
public class PlatformStandIn {

	private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

	private static JSONObject data;
	private static final Set<String> tokens = new HashSet<>();

	public static void main(String[] args) throws Exception {
		data = new JSONObject(Files.readString(Paths.get(args[1])));

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/localhost.p12")) {
			keyStore.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEY_STORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", PlatformStandIn::handle);
		server.start();
		System.out.println("platform stand-in listening on port " + server.getAddress().getPort());
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

			if (method.equals("POST") && path.equals("/icp4d-api/v1/authorize")) {
				JSONObject login = new JSONObject(body);
				JSONObject account = find("accounts", "username", login.optString("username"));
				if (account != null && account.getString("password").equals(login.optString("password"))) {
					String token = UUID.randomUUID().toString();
					synchronized (tokens) {
						tokens.add(token);
					}
					send(exchange, 200, new JSONObject().put("token", token));
					return;
				}
				send(exchange, 401, new JSONObject().put("message", "wrong username or password"));
				return;
			}

			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			boolean known;
			synchronized (tokens) {
				known = authorization != null && authorization.startsWith("Bearer ") && tokens.contains(authorization.substring(7));
			}
			if (!known) {
				send(exchange, 401, new JSONObject().put("message", "missing or unknown token"));
				return;
			}

			if (method.equals("GET") && path.equals("/v2/catalogs")) {
				JSONArray catalogs = new JSONArray();
				for (Object o : data.getJSONArray("catalogs")) {
					JSONObject catalog = (JSONObject) o;
					catalogs.put(new JSONObject().put("href", "/v2/catalogs/" + catalog.getString("id"))
							.put("entity", new JSONObject().put("name", catalog.getString("name"))));
				}
				send(exchange, 200, new JSONObject().put("catalogs", catalogs));
			} else if (method.equals("GET") && path.equals("/zen-data/v3/service_instances")) {
				Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
				JSONArray instances = new JSONArray();
				for (Object o : data.getJSONArray("service_instances")) {
					JSONObject instance = (JSONObject) o;
					if (instance.getString("addon_type").equals(query.get("addon_type"))
							&& (!query.containsKey("provision_status") || instance.getString("provision_status").equals(query.get("provision_status")))) {
						instances.put(new JSONObject().put("id", instance.getString("id")));
					}
				}
				send(exchange, 200, new JSONObject().put("service_instances", instances));
			} else if (method.equals("GET") && path.startsWith("/icp4d-api/v1/users/")) {
				JSONObject user = find("users", "username", path.substring("/icp4d-api/v1/users/".length()));
				if (user == null) {
					send(exchange, 404, new JSONObject().put("message", "user not found"));
					return;
				}
				JSONObject userInfo = new JSONObject().put("uid", user.getString("uid")).put("username", user.getString("username"));
				if (user.has("displayName")) {
					userInfo.put("displayName", user.getString("displayName"));
				}
				send(exchange, 200, new JSONObject().put("UserInfo", userInfo));
			} else if (method.equals("POST") && path.equals("/zen-data/v2/serviceInstance/users")) {
				JSONObject request = new JSONObject(body);
				String instanceId = request.getString("serviceInstanceID");
				if (find("service_instances", "id", instanceId) == null) {
					send(exchange, 404, new JSONObject().put("_messageCode_", "not_found").put("message", "service instance not found"));
					return;
				}
				for (Object o : request.getJSONArray("users")) {
					JSONObject user = (JSONObject) o;
					// Users added to an instance are only printed and never stored in the data, so
					// a later request for the same user succeeds again, unlike the platform, which
					// keeps the users it adds.
					System.out.println("instance " + instanceId + ": uid " + user.getString("uid")
							+ " (" + user.getString("username") + ", display name " + user.getString("display_name") + ") added as " + user.getString("role"));
				}
				send(exchange, 200, new JSONObject().put("_messageCode_", "success").put("message", "users added"));
			} else if (method.equals("POST") && path.matches("/v2/catalogs/[^/]+/members")) {
				String catalogId = path.split("/")[3];
				JSONObject catalog = find("catalogs", "id", catalogId);
				if (catalog == null) {
					send(exchange, 404, new JSONObject().put("message", "catalog not found"));
					return;
				}
				JSONArray added = new JSONArray();
				for (Object o : new JSONObject(body).getJSONArray("members")) {
					JSONObject member = (JSONObject) o;
					if (catalog.optJSONArray("members", new JSONArray()).toList().contains(member.getString("user_iam_id"))) {
						send(exchange, 409, new JSONObject().put("message", "already a member"));
						return;
					}
					// The added member is not put into the catalog's members list, so only uids
					// already listed in the file give 409. A uid added here can be added again by
					// a later request, unlike the platform, which keeps the members it adds.
					System.out.println("catalog " + catalogId + ": member " + member.getString("user_iam_id") + " added as " + member.getString("role"));
					added.put(member);
				}
				send(exchange, 200, new JSONObject().put("members", added));
			} else {
				send(exchange, 404, new JSONObject().put("message", "no such call"));
			}
		} catch (RuntimeException e) {
			send(exchange, 400, new JSONObject().put("message", String.valueOf(e.getMessage())));
		}
	}

	private static JSONObject find(String list, String key, String value) {
		for (Object o : data.getJSONArray(list)) {
			if (((JSONObject) o).getString(key).equals(value)) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
