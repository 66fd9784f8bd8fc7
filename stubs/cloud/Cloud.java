package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.message.protocol.MessageTypes;
import com.message.protocol.RecordStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;


/**
 * Stand-in for the cloud the panel talks to (a server that can't be had): one HTTPS server on port 443 of the
 * address the cloud's host names resolve to (build/hosts), answering each https host name by the Host header,
 * with the project's own server certificate from stubs/certs (full chain). Its REST API keeps users (password
 * check, OAuth tokens with the password, refresh_token and authorization_code grants, their settings such as units
 * by PUT /users/{id}), the Terms of Service and their acceptance, hubs and the objects of each account, in memory,
 * empty at each start and built only from the requests and the start's commands. The hub API and the hub-agent
 * socket are {@link HubAgent}'s; what the panel reports there becomes the account's objects here, and a change made
 * through REST to a panel's device goes to the panel on its socket. Each request prints one line: host, method,
 * path, status.
 */
public class Cloud implements HubAgent.Hubs {
	static final String TOS_TEXT = "Terms of Service\n\nBy using the panel you agree to these terms.";
	static final String BAD_PASSWORD = "Either your email or password is incorrect";
	private static final String[] API_HOSTS = {"api.example", "staging.api.example", "integration.api.example",
			"staging-api.example", "api-integration.example"};

	private HttpsServer server;
	private final Map<String, HttpHandler> hosts = new LinkedHashMap<String, HttpHandler>();
	public final HubAgent agent = new HubAgent(this);

	private final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>(); // by e-mail
	private final Map<String, String> passwords = new LinkedHashMap<String, String>(); // by e-mail
	private final Map<String, String> accessTokens = new LinkedHashMap<String, String>(); // token -> e-mail
	private final Map<String, String> refreshTokens = new LinkedHashMap<String, String>(); // token -> e-mail
	// objects by plural type, then by id; each carries "owner" (the user's e-mail), not sent
	private final Map<String, Map<String, JsonObject>> objects = new LinkedHashMap<String, Map<String, JsonObject>>();
	private final Map<String, String> hubCodes = new LinkedHashMap<String, String>(); // object_code -> hub id
	private final List<JsonObject> activities = new ArrayList<JsonObject>(); // each carries "owner", not sent
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>(); // firmware-images.example's, by name
	private final Map<String, String> localTokens = new LinkedHashMap<String, String>(); // token -> local_control_id
	private int nextId = 1;

	public Cloud() {
		HttpHandler api = this::api;
		for(String host : API_HOSTS)
			hosts.put(host, api);
		hosts.put("hub-api.service.example", agent);
		hosts.put("hub-api-staging.service.example", agent);
		hosts.put("firmware-images.example", this::files);
	}

	/** Another stand-in answers the https requests for this host name. */
	public void host(String name, HttpHandler handler) {
		hosts.put(name, handler);
	}

	public void start() throws Exception {
		agent.start();
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(HubAgent.ssl()));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "cloud");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", exchange -> dispatch(hosts, exchange));
		server.start();
	}

	public void stop() {
		if(server != null)
			server.stop(0);
		agent.stop();
	}

	/** Answers a request with the handler for its Host header (the cloud's and web.Web's hosts). */
	public static void dispatch(Map<String, HttpHandler> hosts, HttpExchange exchange) {
		try {
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			HttpHandler handler = hosts.get(host);
			if(handler != null)
				handler.handle(exchange);
			else
				reply(exchange, host, 404, error("not_found", "no such host"));
		} catch(Throwable e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	// ---- helpers the stand-ins share ----

	public static JsonObject body(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(out);
		String text = out.toString("UTF-8").trim();
		if(text.isEmpty())
			return new JsonObject();
		JsonElement element = JsonParser.parseString(text);
		return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
	}

	public static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> query = new LinkedHashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if(raw != null)
			for(String pair : raw.split("&"))
				if(!pair.isEmpty())
					query.put(URLDecoder.decode(pair.replaceFirst("=.*", ""), "UTF-8"),
							pair.contains("=") ? URLDecoder.decode(pair.replaceFirst("^[^=]*=", ""), "UTF-8") : "");
		return query;
	}

	/** Sends the reply and prints the request's line. */
	public static void reply(HttpExchange exchange, String name, int status, JsonElement body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if(bytes.length > 0)
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		System.out.println(name + ": " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
	}

	public static JsonObject error(String error, String description) {
		JsonObject json = new JsonObject();
		json.addProperty("error", error);
		json.addProperty("error_description", description);
		return json;
	}

	static JsonObject data(JsonElement data) {
		JsonObject json = new JsonObject();
		json.add("data", data);
		json.add("errors", new JsonArray());
		return json;
	}

	static String bearer(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		return authorization != null && authorization.toLowerCase().startsWith("bearer ") ? authorization.substring(7).trim() : null;
	}

	// ---- the REST API ----

	private synchronized void api(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath().replaceAll("(.)/+$", "$1");
		String[] parts = path.substring(1).split("/");
		JsonObject body = "GET".equals(method) || "DELETE".equals(method) ? new JsonObject() : body(exchange);
		int status = 200;
		JsonElement result;
		if(path.equals("/oauth2/token")) {
			JsonObject token = token(body);
			status = token.has("error") ? 400 : 200;
			result = token.has("error") ? token : data(token);
		} else if(path.equals("/users") && method.equals("POST")) {
			String email = string(body, "email");
			if(users.containsKey(email)) {
				status = 422;
				result = data(new JsonObject());
				((JsonObject) result).getAsJsonArray("errors").add("Email has already been taken");
			} else {
				result = createUser(email, body);
			}
		} else if(parts.length == 3 && parts[0].equals("users") && parts[2].equals("reset") && method.equals("POST")) {
			System.out.println("cloud: password reset e-mail to " + parts[1] + (users.containsKey(parts[1]) ? "" : " (no such user)"));
			result = data(new JsonObject());
		} else {
			String email = userFor(bearer(exchange));
			String hub = email == null ? agent.hubForAccessToken(bearer(exchange)) : null;
			if(email == null && hub == null) {
				reply(exchange, "cloud", 401, error("invalid_token", "The access token is invalid"));
				return;
			}
			if(hub != null) {
				// the hub agent's own token reads its hub
				JsonObject found = path.equals("/hubs/me") ? find("hubs", hub, null) : null;
				reply(exchange, "cloud", found != null ? 200 : 404, data(found != null ? found : new JsonObject()));
				return;
			}
			result = userRequest(email, method, path, parts, body, query(exchange));
			if(result == null) {
				status = 404;
				result = data(new JsonObject());
			}
		}
		reply(exchange, "cloud", status, result);
	}

	private JsonObject token(JsonObject body) {
		String grant = string(body, "grant_type");
		String email;
		if("password".equals(grant)) {
			email = string(body, "email");
			if(email == null || !String.valueOf(string(body, "password")).equals(passwords.get(email)))
				return error("invalid_grant", BAD_PASSWORD);
		} else if("refresh_token".equals(grant)) {
			email = refreshTokens.get(string(body, "refresh_token"));
			if(email == null)
				return error("invalid_grant", "The refresh token is invalid or revoked");
			if("local_control".equals(string(body, "scope")))
				return localToken(email, string(body, "local_control_id"));
		} else {
			return error("unsupported_grant_type", "The grant type is not supported");
		}
		return issue(email);
	}

	private JsonObject issue(String email) {
		JsonObject token = new JsonObject();
		String access = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		accessTokens.put(access, email);
		refreshTokens.put(refresh, email);
		token.addProperty("access_token", access);
		token.addProperty("refresh_token", refresh);
		token.addProperty("token_type", "bearer");
		return token;
	}

	private JsonObject createUser(String email, JsonObject body) {
		String password = string(body, "new_password");
		JsonObject user = new JsonObject();
		user.addProperty("object_type", "user");
		user.addProperty("object_id", String.valueOf(nextId));
		user.addProperty("user_id", String.valueOf(nextId++));
		user.addProperty("email", email);
		user.addProperty("first_name", string(body, "first_name"));
		user.addProperty("last_name", string(body, "last_name"));
		user.addProperty("locale", string(body, "locale"));
		user.addProperty("tos_accepted", false);
		user.add("desired_state", new JsonObject());
		user.add("last_reading", new JsonObject());
		users.put(email, user);
		passwords.put(email, password);
		activity(email, "user_sign_up", user, "user_sign_up");
		JsonObject reply = user.deepCopy();
		reply.add("oauth2", issue(email));
		return data(reply);
	}

	private String userFor(String token) {
		return token == null ? null : accessTokens.get(token);
	}

	private JsonElement userRequest(String email, String method, String path, String[] parts, JsonObject body, Map<String, String> query) {
		JsonObject user = users.get(email);
		if(path.equals("/users/me"))
			return data(user);
		if(parts.length == 2 && parts[0].equals("users") && parts[1].equals(string(user, "user_id")) && method.equals("PUT")) {
			update(user, body); // the user's settings, such as units, are its desired state
			return data(user);
		}
		if(path.equals("/users/me/tos")) {
			JsonObject tos = new JsonObject();
			tos.addProperty("text", TOS_TEXT);
			return data(tos);
		}
		if(path.equals("/users/me/tos/accept") && method.equals("POST")) {
			user.addProperty("tos_accepted", true);
			return data(user);
		}
		if(parts.length == 4 && path.startsWith("/users/me/mobiles/") && method.equals("DELETE"))
			return data(new JsonObject());
		if(path.equals("/users/me/activities") && method.equals("GET"))
			return data(activities(email, query));
		if(parts.length == 3 && parts[0].equals("users") && parts[1].equals("me")) {
			String plural = parts[2];
			if(method.equals("GET"))
				return data(list(email, plural));
			if(method.equals("POST"))
				return data(create(email, plural, body));
			return null;
		}
		if(parts.length >= 2 && objects.containsKey(parts[0])) {
			JsonObject object = find(parts[0], parts[1], email);
			if(object == null)
				return null;
			if(parts.length == 2 && method.equals("GET"))
				return data(object);
			if(parts.length == 2 && method.equals("PUT")) {
				update(object, body);
				return data(object);
			}
			if(parts.length == 2 && method.equals("DELETE")) {
				objects.get(parts[0]).remove(parts[1]);
				return data(new JsonObject());
			}
			if(parts.length == 3 && parts[0].equals("robots") && parts[2].equals("activate") && method.equals("POST"))
				return data(object);
			if(parts.length == 3 && parts[2].equals("desired_state") && method.equals("PUT")) {
				update(object, body);
				return data(object);
			}
			if(parts.length == 3 && parts[0].equals("scenes") && parts[2].equals("activate") && method.equals("POST")) {
				// the scene's members take their desired states, as a PUT of each would
				for(JsonElement member : object.getAsJsonArray("members")) {
					JsonObject device = find(string(member.getAsJsonObject(), "object_type") + (string(member.getAsJsonObject(), "object_type").endsWith("h") ? "es" : "s"),
							string(member.getAsJsonObject(), "object_id"), email);
					JsonObject put = new JsonObject();
					put.add("desired_state", member.getAsJsonObject().get("desired_state"));
					if(device != null)
						update(device, put);
				}
				return data(sent(object));
			}
			if(parts.length == 3 && parts[0].equals("hubs") && parts[2].equals("update_firmware") && method.equals("POST")) {
				// the hub is told where its new firmware is, on its agent socket
				String name = update == null ? null : update.getFileName().toString();
				if(name != null)
					object.getAsJsonObject("last_reading").addProperty("updating_firmware", true);
				if(name == null || !agent.updateFirmware(parts[1], "http://firmware-images.example/" + name, released.get(name)))
					System.out.println("cloud: no firmware update sent to hub " + parts[1]);
				return data(sent(object));
			}
			if(parts.length == 3 && parts[0].equals("robots") && parts[2].equals("activate") && method.equals("POST"))
				return data(object); // a robot the panel ran itself: its lights are already switched (locally_activated_objects)
		}
		return null;
	}

	private JsonArray list(String email, String plural) {
		JsonArray list = new JsonArray();
		for(Map.Entry<String, Map<String, JsonObject>> type : objects.entrySet())
			if(type.getKey().equals(plural) || plural.equals("wink_devices") && !type.getKey().equals("robots"))
				for(JsonObject object : type.getValue().values())
					if(email.equals(string(object, "owner")))
						list.add(sent(object));
		return list;
	}

	private JsonObject find(String plural, String id, String email) {
		Map<String, JsonObject> byId = objects.get(plural);
		JsonObject object = byId != null ? byId.get(id) : null;
		return object != null && (email == null || email.equals(string(object, "owner"))) ? object : null;
	}

	/** A new object of the account from the posted one: a hub gets an object_code for its agent. */
	private JsonObject create(String email, String plural, JsonObject body) {
		JsonObject object = body.deepCopy();
		object.remove("nonce");
		String type = plural.equals("hubs") ? "hub" : plural.replaceFirst("es$", "").replaceFirst("s$", "");
		if(plural.equals("binary_switches"))
			type = "binary_switch";
		if(plural.equals("linked_services"))
			type = "linked_service";
		String id = add(email, plural, type, object);
		if(plural.equals("hubs")) {
			activity(email, "device_provisioning", object, "device_provisioning");
			// the hub's firmware is current until the start says otherwise
			object.getAsJsonObject("last_reading").addProperty("update_needed", false);
			String code = UUID.randomUUID().toString();
			hubCodes.put(code, id);
			JsonObject oauth = new JsonObject();
			oauth.addProperty("object_code", code);
			JsonObject reply = sent(object);
			reply.add("oauth2", oauth);
			return reply;
		}
		return sent(object);
	}

	private String add(String email, String plural, String type, JsonObject object) {
		String id = String.valueOf(nextId++);
		object.addProperty("object_type", type);
		object.addProperty("object_id", id);
		object.addProperty(type + "_id", id);
		object.addProperty("owner", email);
		if(!object.has("desired_state") || !object.get("desired_state").isJsonObject())
			object.add("desired_state", new JsonObject());
		if(!object.has("last_reading") || !object.get("last_reading").isJsonObject())
			object.add("last_reading", new JsonObject());
		objects.computeIfAbsent(plural, k -> new LinkedHashMap<String, JsonObject>()).put(id, object);
		return id;
	}

	/** What goes out: the object less its owner. */
	private static JsonObject sent(JsonObject object) {
		JsonObject copy = object.deepCopy();
		copy.remove("owner");
		return copy;
	}

	/**
	 * A PUT: the name and the desired state. A desired state for a device on a panel goes to the panel; the
	 * others (and the panel's settings, such as powering_mode) take effect at once.
	 */
	private void update(JsonObject object, JsonObject body) {
		if(body.has("name") && !body.get("name").isJsonNull())
			object.addProperty("name", body.get("name").getAsString());
		if(body.has("credentials") && body.get("credentials").isJsonObject())
			object.add("credentials", body.get("credentials")); // a linked service's new tokens
		if(!body.has("desired_state") || !body.get("desired_state").isJsonObject())
			return;
		JsonObject desired = body.getAsJsonObject("desired_state");
		JsonObject reading = object.getAsJsonObject("last_reading");
		Map<Long, String> attributes = new LinkedHashMap<Long, String>();
		for(Map.Entry<String, JsonElement> entry : desired.entrySet()) {
			if(entry.getValue().isJsonNull())
				continue;
			object.getAsJsonObject("desired_state").add(entry.getKey(), entry.getValue());
			String key = entry.getKey();
			boolean bulb = "light_bulb".equals(string(object, "object_type"));
			if(key.equals("powered") && object.has("local_id"))
				attributes.put(bulb ? 1L : 2L, entry.getValue().getAsBoolean() ? (bulb ? "ON" : "TRUE") : (bulb ? "OFF" : "FALSE"));
			else if(key.equals("brightness") && bulb && object.has("local_id"))
				attributes.put(2L, String.valueOf(Math.round(entry.getValue().getAsDouble() * 255)));
			else
				reading.add(key, entry.getValue());
		}
		if(!attributes.isEmpty() && object.has("local_id"))
			agent.setDeviceAttributes(string(object, "hub_id"), Long.parseLong(string(object, "local_id").replaceFirst("\\..*", "")), attributes);
	}

	static String string(JsonObject object, String key) {
		JsonElement value = object.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	// ---- what the hub agent reports ----

	@Override
	public synchronized String hubForCode(String objectCode) {
		return hubCodes.get(objectCode);
	}

	/**
	 * The panel's devices become the account's objects, as the cloud keeps them: the relays binary_switches with
	 * local ids 1 and 2, its sensor a sensor_pod (local id 3), the buttons buttons with local ids 4 and 5, the
	 * Zigbee devices light_bulbs.
	 */
	@Override
	public synchronized void devices(String hubId, List<HubAgent.Device> devices) {
		JsonObject hub = find("hubs", hubId, null);
		if(hub == null)
			return;
		String email = string(hub, "owner");
		for(HubAgent.Device device : devices) {
			String plural = device.id == 1 || device.id == 2 ? "binary_switches" : device.id == 3 ? "sensor_pods"
					: device.id == 4 || device.id == 5 ? "buttons" : device.id > 5 ? "light_bulbs" : null;
			if(plural == null || deviceObject(hubId, device.id) != null)
				continue;
			JsonObject object = new JsonObject();
			object.addProperty("name", device.name);
			object.addProperty("hub_id", hubId);
			object.addProperty("local_id", String.valueOf(device.id));
			object.addProperty("radio_type", device.id > 5 ? "zigbee" : "project_one");
			if(plural.equals("sensor_pods")) {
				object.addProperty("manufacturer_device_model", "wink_relay_sensor"); // the panel's own sensor
				// what it reads: device 3's attributes 1 and 2
				object.add("capabilities", JsonParser.parseString("{\"fields\":[{\"field\":\"temperature\",\"type\":\"float\"},"
						+ "{\"field\":\"humidity\",\"type\":\"percentage\"}]}"));
			}
			add(email, plural, plural.equals("binary_switches") ? "binary_switch" : plural.equals("buttons") ? "button"
					: plural.equals("sensor_pods") ? "sensor_pod" : "light_bulb", object);
			activity(email, "device_provisioning", object, "device_provisioning");
		}
	}

	@Override
	public synchronized void deviceState(String hubId, long deviceId, Map<Long, String> attributes) {
		JsonObject object = deviceObject(hubId, deviceId);
		if(object == null)
			return;
		JsonObject reading = object.getAsJsonObject("last_reading");
		String type = string(object, "object_type");
		for(Map.Entry<Long, String> attribute : attributes.entrySet()) {
			String value = attribute.getValue();
			if(type.equals("binary_switch") && attribute.getKey() == 2) {
				if(!reading.has("powered") || reading.get("powered").getAsBoolean() != "TRUE".equals(value))
					activity(string(object, "owner"), "reading", object, "TRUE".equals(value) ? "turned_on" : "turned_off");
				reading.addProperty("powered", "TRUE".equals(value));
			}
			else if(type.equals("button") && attribute.getKey() == 1) {
				if(!reading.has("pressed") || reading.get("pressed").getAsBoolean() != "TRUE".equals(value))
					reading.addProperty("pressed_updated_at", System.currentTimeMillis() / 1000.0);
				reading.addProperty("pressed", "TRUE".equals(value));
				if("TRUE".equals(value))
					runScenes(object);
			}
			else if(type.equals("light_bulb") && attribute.getKey() == 1)
				reading.addProperty("powered", "ON".equals(value) || "TRUE".equals(value));
			else if(type.equals("light_bulb") && attribute.getKey() == 2)
				reading.addProperty("brightness", Integer.parseInt(value) / 255.0);
		}
	}

	private JsonObject deviceObject(String hubId, long deviceId) {
		for(String plural : new String[] {"binary_switches", "sensor_pods", "buttons", "light_bulbs"})
			if(objects.containsKey(plural))
				for(JsonObject object : objects.get(plural).values())
					if(hubId.equals(string(object, "hub_id")) && String.valueOf(deviceId).equals(string(object, "local_id")))
						return object;
		return null;
	}

	/** Another panel on the network (panel.Panels) becomes a hub of the account of the first user: a wink_relay at its address. */
	public synchronized void otherPanel(String name, String uuid, String address) {
		if(users.isEmpty())
			return;
		JsonObject hub = new JsonObject();
		hub.addProperty("name", name);
		hub.addProperty("manufacturer_device_model", "wink_relay");
		JsonObject reading = new JsonObject();
		reading.addProperty("ip_address", address);
		reading.addProperty("local_control_id", uuid);
		reading.addProperty("connection", true);
		reading.addProperty("update_needed", false);
		hub.add("last_reading", reading);
		add(users.keySet().iterator().next(), "hubs", "hub", hub);
	}

	/** A token for the local hub API of the account's hub with this local_control_id (held by panel.Panels). */
	private JsonObject localToken(String email, String localControlId) {
		JsonObject hub = localHub(localControlId);
		if(hub == null || !email.equals(string(hub, "owner")))
			return error("invalid_grant", "No such hub");
		JsonObject token = new JsonObject();
		String access = UUID.randomUUID().toString();
		localTokens.put(access, localControlId);
		token.addProperty("access_token", access);
		token.addProperty("refresh_token", UUID.randomUUID().toString());
		token.addProperty("token_type", "bearer");
		return token;
	}

	/** The local_control_id a local token was given for, or null. */
	public synchronized String localControlId(String token) {
		return localTokens.get(token);
	}

	private JsonObject localHub(String localControlId) {
		if(objects.containsKey("hubs"))
			for(JsonObject hub : objects.get("hubs").values())
				if(localControlId != null && localControlId.equals(string(hub.getAsJsonObject("last_reading"), "local_control_id")))
					return hub;
		return null;
	}

	/** The hub with this local_control_id serves the local hub API with the certificate of this SHA-256 hash. */
	public synchronized void localHub(String localControlId, String keyHash) {
		JsonObject hub = localHub(localControlId);
		if(hub != null)
			hub.getAsJsonObject("last_reading").addProperty("local_control_public_key_hash", keyHash);
	}

	/** A light paired to the hub with this local_control_id: a light_bulb of the hub's account. */
	public synchronized void otherLight(String localControlId, String name, String localId) {
		JsonObject hub = localHub(localControlId);
		if(hub == null)
			return;
		JsonObject light = new JsonObject();
		light.addProperty("name", name);
		light.addProperty("hub_id", string(hub, "object_id"));
		light.addProperty("local_id", localId);
		light.addProperty("radio_type", "zigbee");
		add(string(hub, "owner"), "light_bulbs", "light_bulb", light);
	}

	/**
	 * The cloud revokes the tokens it gave to "users" (a refresh answers invalid_grant), to "hubs" (the agents' socket
	 * closes, and their refresh answers 400), or to both (null).
	 */
	public synchronized void revoke(String whose) {
		if(!"hubs".equals(whose)) {
			accessTokens.clear();
			refreshTokens.clear();
		}
		if(!"users".equals(whose))
			agent.revoke();
		System.out.println("cloud: tokens revoked" + (whose != null ? " (" + whose + ")" : ""));
	}

	/** What the user's phone app does to add a Zigbee device: each hub opens its radio (device 0, attribute 1 "ZIGBEE"). */
	public synchronized void pair() {
		Map<Long, String> zigbee = new LinkedHashMap<Long, String>();
		zigbee.put(1L, "ZIGBEE");
		if(objects.containsKey("hubs"))
			for(String hubId : objects.get("hubs").keySet())
				agent.setDeviceAttributes(hubId, 0, zigbee);
	}

	// ---- what the user's phone app does, through the cloud (the start's cloud commands) ----

	/**
	 * A change the user makes in the phone app, as the cloud hands it to each hub's agent socket:
	 * set DEVICE [ATTRIBUTE VALUE]... (no attribute: an empty list), delete DEVICE, group add NAME, group attach
	 * GROUP DEVICE, group set GROUP ATTRIBUTE VALUE, group delete GROUP, lan id LOCAL REMOTE, lan token ID VALUE,
	 * lan command ARGUMENTS; expire (the hub's agent tokens), drop (its socket); scene BUTTON (a shortcut of
	 * the account's lights, run by a tapt robot on the panel's button BUTTON, 4 or 5); scene NAME DEVICE on|off;
	 * update FILE (a firmware release), script FILE (the factory script); revoke. False for another line.
	 */
	public synchronized boolean command(String line) {
		String[] words = line.trim().split("\\s+");
		List<RecordStore.Record> records = new ArrayList<RecordStore.Record>();
		int n = words.length;
		if(words[0].equals("set") && n >= 2 && n % 2 == 0) {
			MessageTypes.DeviceStateMessage message = new MessageTypes.DeviceStateMessage();
			message.name = "";
			message.flags = Long.parseLong(words[1]);
			message.value = 1;
			message.attributes = agentAttributes(words, 2);
			records.add(message.createRecord("setDeviceAttributes"));
		} else if(words[0].equals("delete") && n == 2) {
			MessageTypes.DeviceOperationMessage message = new MessageTypes.DeviceOperationMessage();
			message.deviceId = words[1];
			records.add(message.createRecord("deleteDevice"));
		} else if(words[0].equals("group") && n == 3 && words[1].equals("add")) {
			MessageTypes.AddGroupMessage message = new MessageTypes.AddGroupMessage();
			message.name = words[2];
			message.label = words[2];
			records.add(message.createRecord("addGroup"));
		} else if(words[0].equals("group") && n == 4 && words[1].equals("attach")) {
			MessageTypes.AddDeviceToGroupMessage message = new MessageTypes.AddDeviceToGroupMessage();
			message.name = "";
			message.groupId = Long.parseLong(words[2]);
			message.deviceId = Long.parseLong(words[3]);
			records.add(message.createRecord("addDeviceToGroup"));
		} else if(words[0].equals("group") && n == 5 && words[1].equals("set")) {
			MessageTypes.SetGroupAttributesMessage message = new MessageTypes.SetGroupAttributesMessage();
			message.name = "";
			message.interval = Long.parseLong(words[2]); // the group id goes in this slot
			message.attributes = agentAttributes(words, 3);
			records.add(message.createRecord("setGroupAttributes"));
		} else if(words[0].equals("group") && n == 3 && words[1].equals("delete")) {
			MessageTypes.DeleteGroupMessage message = new MessageTypes.DeleteGroupMessage();
			message.name = "";
			message.groupId = Long.parseLong(words[2]);
			records.add(message.createRecord("deleteGroup"));
		} else if(words[0].equals("lan") && n == 4 && words[1].equals("id")) {
			MessageTypes.LocalControlIdRequestMessage message = new MessageTypes.LocalControlIdRequestMessage();
			message.requestId = nextId++;
			message.localId = words[2];
			message.remoteId = words[3];
			records.add(message.createRecord("localControlIDRequest"));
		} else if(words[0].equals("lan") && n == 4 && words[1].equals("token")) {
			MessageTypes.ClientLocalControlTokenMessage token = new MessageTypes.ClientLocalControlTokenMessage();
			token.tokenId = words[2];
			token.tokenValue = words[3];
			MessageTypes.ClientLocalControlTokenListMessage message = new MessageTypes.ClientLocalControlTokenListMessage();
			message.requestId = nextId++;
			message.tokenPrefix = "";
			message.tokens = new MessageTypes.ClientLocalControlTokenMessage[] {token};
			records.add(message.createRecord("clientLocalControlTokenSet"));
		} else if(words[0].equals("lan") && n == 3 && words[1].equals("command")) {
			MessageTypes.LocalControlCommandMessage message = new MessageTypes.LocalControlCommandMessage();
			message.commandId = nextId++;
			message.command = "";
			message.arguments = words[2];
			records.add(message.createRecord("localControlCommand"));
		} else if(words[0].equals("scene") && n == 2) {
			return scene(words[1]);
		} else if(words[0].equals("scene") && n == 4) {
			System.out.println(scene(words[1], words[2], words[3].equals("on")));
			return true;
		} else if((words[0].equals("update") || words[0].equals("script")) && n == 2) {
			try {
				System.out.println(words[0].equals("update") ? update(words[1]) : script(words[1]));
			} catch(IOException e) {
				System.out.println("! " + e);
			}
			return true;
		} else if(words[0].equals("revoke") && n <= 2) {
			revoke(n == 2 ? words[1] : null);
			return true;
		} else if(!(words[0].equals("expire") || words[0].equals("drop")) || n != 1) {
			return false;
		}
		if(objects.containsKey("hubs"))
			for(String hubId : objects.get("hubs").keySet()) {
				if(words[0].equals("expire"))
					agent.expire(hubId);
				if(words[0].equals("expire") || words[0].equals("drop"))
					agent.drop(hubId);
				for(RecordStore.Record record : records)
					agent.send(hubId, record);
			}
		return true;
	}

	private static MessageTypes.DeviceAttributeMessage[] agentAttributes(String[] words, int from) {
		MessageTypes.DeviceAttributeMessage[] attributes = new MessageTypes.DeviceAttributeMessage[(words.length - from) / 2];
		for(int i = 0; i < attributes.length; i++) {
			attributes[i] = new MessageTypes.DeviceAttributeMessage();
			attributes[i].sequence = Long.parseLong(words[from + 2 * i]);
			attributes[i].name = words[from + 2 * i + 1];
		}
		return attributes;
	}

	/** The user makes a shortcut that powers on the account's lights and puts it on the panel button's tapt robot. */
	private boolean scene(String buttonId) {
		JsonObject button = null;
		for(String hubId : objects.containsKey("hubs") ? objects.get("hubs").keySet() : new ArrayList<String>())
			if(button == null)
				button = deviceObject(hubId, Long.parseLong(buttonId));
		if(button == null || !"button".equals(string(button, "object_type")))
			return false;
		String email = string(button, "owner");
		JsonArray members = new JsonArray();
		for(JsonObject bulb : objects.containsKey("light_bulbs") ? objects.get("light_bulbs").values() : new ArrayList<JsonObject>()) {
			if(!email.equals(string(bulb, "owner")))
				continue;
			JsonObject member = new JsonObject();
			member.addProperty("object_type", "light_bulb");
			member.addProperty("object_id", string(bulb, "object_id"));
			JsonObject desired = new JsonObject();
			desired.addProperty("powered", true);
			member.add("desired_state", desired);
			members.add(member);
		}
		JsonObject scene = new JsonObject();
		scene.addProperty("name", "Lights on");
		scene.add("members", members);
		String sceneId = add(email, "scenes", "scene", scene);
		JsonObject cause = new JsonObject();
		cause.addProperty("observed_object_type", "button");
		cause.addProperty("observed_object_id", string(button, "object_id"));
		cause.addProperty("observed_field", "pressed");
		cause.addProperty("operator", "==");
		cause.addProperty("value", "true");
		JsonObject effect = new JsonObject();
		effect.add("scene", sent(scene));
		JsonObject robot = new JsonObject();
		robot.addProperty("name", "Button " + buttonId + " shortcut");
		robot.addProperty("automation_mode", "tapt");
		robot.addProperty("enabled", true);
		JsonArray causes = new JsonArray();
		causes.add(cause);
		robot.add("causes", causes);
		JsonArray effects = new JsonArray();
		effects.add(effect);
		robot.add("effects", effects);
		add(email, "robots", "robot", robot);
		System.out.println("cloud: scene " + sceneId + " on button " + buttonId);
		return true;
	}

	/** The last reading of the panel's device with this local id, or null. */
	public synchronized JsonObject reading(long deviceId) {
		for(String hubId : objects.containsKey("hubs") ? objects.get("hubs").keySet() : new ArrayList<String>())
			if(deviceObject(hubId, deviceId) != null)
				return deviceObject(hubId, deviceId).getAsJsonObject("last_reading").deepCopy();
		return null;
	}

	/** A button pressed runs the scenes of the tapt robots on it: their members' desired states. */
	private void runScenes(JsonObject button) {
		if(!objects.containsKey("robots"))
			return;
		for(JsonObject robot : objects.get("robots").values()) {
			JsonArray causes = robot.has("causes") && robot.get("causes").isJsonArray() ? robot.getAsJsonArray("causes") : new JsonArray();
			JsonArray effects = robot.has("effects") && robot.get("effects").isJsonArray() ? robot.getAsJsonArray("effects") : new JsonArray();
			boolean on = false;
			for(JsonElement cause : causes)
				on |= cause.isJsonObject() && String.valueOf(string(button, "object_id")).equals(string(cause.getAsJsonObject(), "observed_object_id"));
			for(JsonElement effect : effects) {
				JsonObject scene = on && effect.getAsJsonObject().has("scene") ? find("scenes", string(effect.getAsJsonObject().getAsJsonObject("scene"), "scene_id"), null) : null;
				if(scene == null)
					continue;
				System.out.println("cloud: robot " + string(robot, "object_id") + " runs scene " + string(scene, "object_id"));
				for(JsonElement member : scene.getAsJsonArray("members")) {
					JsonObject object = find(string(member.getAsJsonObject(), "object_type") + "s", string(member.getAsJsonObject(), "object_id"), null);
					if(object != null) {
						JsonObject body = new JsonObject();
						body.add("desired_state", member.getAsJsonObject().get("desired_state"));
						update(object, body);
					}
				}
			}
		}
	}
	// ---- what the start adds: scenes, activities, firmware ----

	/** What the user's phone app does to make a shortcut: a scene NAME setting the account's DEVICE on or off. */
	public synchronized String scene(String name, String device, boolean powered) {
		String email = users.keySet().iterator().hasNext() ? users.keySet().iterator().next() : null;
		JsonObject member = null;
		for(String plural : new String[] {"light_bulbs", "binary_switches"})
			for(JsonObject object : objects.getOrDefault(plural, new LinkedHashMap<String, JsonObject>()).values())
				if(member == null && String.valueOf(device).equalsIgnoreCase(string(object, "name"))) {
					member = new JsonObject();
					member.addProperty("object_type", string(object, "object_type"));
					member.addProperty("object_id", string(object, "object_id"));
					JsonObject desired = new JsonObject();
					desired.addProperty("powered", powered);
					member.add("desired_state", desired);
				}
		if(email == null || member == null)
			return "! cloud scene NAME DEVICE on|off: no such user or device";
		JsonObject scene = new JsonObject();
		scene.addProperty("name", name);
		JsonArray members = new JsonArray();
		members.add(member);
		scene.add("members", members);
		return "cloud: scene " + add(email, "scenes", "scene", scene) + " " + name;
	}

	private void activity(String email, String category, JsonObject object, String action) {
		JsonObject activity = new JsonObject();
		String id = String.valueOf(nextId++);
		activity.addProperty("object_type", "activity");
		activity.addProperty("object_id", id);
		activity.addProperty("activity_id", id);
		activity.addProperty("category", category);
		activity.addProperty("created_at", System.currentTimeMillis() / 1000.0);
		JsonObject target = new JsonObject();
		target.addProperty("object_id", string(object, "object_id"));
		target.addProperty("object_type", string(object, "object_type"));
		target.addProperty("object_name", string(object, "name") != null ? string(object, "name") : string(object, "email"));
		JsonObject act = target.deepCopy();
		act.addProperty("action_type", action);
		activity.add("action", act);
		activity.add("object", target);
		activity.addProperty("owner", email);
		activities.add(activity);
	}

	/** The account's activities in the categories asked, older than until (seconds), newest first, at most limit. */
	private JsonArray activities(String email, Map<String, String> query) {
		List<String> categories = query.containsKey("categories") ? java.util.Arrays.asList(query.get("categories").split(",")) : null;
		double until = query.containsKey("until") ? Double.parseDouble(query.get("until")) : Double.MAX_VALUE;
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
		List<JsonObject> found = new ArrayList<JsonObject>();
		for(JsonObject activity : activities)
			if(email.equals(string(activity, "owner")) && activity.get("created_at").getAsDouble() < until
					&& (categories == null || categories.contains(string(activity, "category"))))
				found.add(activity);
		found.sort((a, b) -> Double.compare(b.get("created_at").getAsDouble(), a.get("created_at").getAsDouble()));
		if(!"desc".equals(query.get("sort")))
			java.util.Collections.reverse(found);
		JsonArray list = new JsonArray();
		for(JsonObject activity : found.subList(0, Math.min(limit, found.size())))
			list.add(sent(activity));
		return list;
	}

	private java.nio.file.Path update;
	private final Map<String, String> released = new LinkedHashMap<String, String>(); // each release's MD5, by file name

	/**
	 * An operator's release: the hubs are marked update_needed and the file is served as their new firmware. A file
	 * under a name released before only replaces the file served (an upload): the release keeps its MD5.
	 */
	public synchronized String update(String file) throws IOException {
		update = java.nio.file.Paths.get(file);
		String name = update.getFileName().toString();
		files.put(name, java.nio.file.Files.readAllBytes(update));
		released.putIfAbsent(name, md5(files.get(name)));
		for(JsonObject hub : objects.getOrDefault("hubs", new LinkedHashMap<String, JsonObject>()).values()) {
			hub.getAsJsonObject("last_reading").addProperty("update_needed", true);
			hub.getAsJsonObject("last_reading").addProperty("update_needed_updated_at", System.currentTimeMillis() / 1000);
		}
		String served = md5(files.get(name));
		return "cloud: update " + name + " md5 " + released.get(name) + (served.equals(released.get(name)) ? "" : " (served: md5 " + served + ")");
	}

	/** The factory script served at https://firmware-images.example/edison.sh. */
	public synchronized String script(String file) throws IOException {
		files.put("edison.sh", java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file)));
		return "cloud: edison.sh md5 " + md5(files.get("edison.sh"));
	}

	static String md5(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for(byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch(java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** firmware-images.example (http and https): the files the start gave. */
	public synchronized void files(HttpExchange exchange) throws IOException {
		byte[] bytes = files.get(exchange.getRequestURI().getPath().substring(1));
		int status = bytes == null ? 404 : 200;
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
		if(bytes != null)
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		System.out.println("firmware-images: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
	}
}
