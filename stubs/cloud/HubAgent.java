package cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.message.protocol.MessageTypes;
import com.message.protocol.RecordStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the cloud's hub-agent server (a server of the cloud, served by no registry), kept in
 * memory. Its REST part is an HttpHandler the cloud's HTTPS server calls for the hub API hosts:
 * POST /token grants agent OAuth tokens for an object_code the cloud issued (and refreshes them),
 * GET /socket hands out a one-use socket token with the address of the agent socket. The agent
 * socket is a TLS server speaking com.message.protocol records: it takes authenticate, sends a
 * receipt for each record, status 0 to start the panel's sync, answers ping with pong, keeps what
 * each hub reports and sends setDeviceAttributes. Each request and record prints one line.
 */
public class HubAgent implements HttpHandler {

	/** What the cloud knows of its hubs; implemented by the cloud. */
	public interface Hubs {
		/** The hub id for an object_code the cloud issued, or null. */
		String hubForCode(String objectCode);
		/** The panel reported its device list. */
		void devices(String hubId, List<Device> devices);
		/** A deviceState the panel reported. */
		void deviceState(String hubId, long deviceId, Map<Long, String> attributes);
	}

	public static class Device {
		public long id;
		public int type;
		public String name;
	}

	private static final String HOST = "hub-api.service.example";
	private static final String KEY_STORE = "stubs/certs/server.p12";
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final long TOKEN_LIFETIME = 24 * 60 * 60;
	private static final int MAX_FRAME = 1 << 20;

	private final Hubs hubs;
	private final SecureRandom random = new SecureRandom();

	// access token -> hub and expiry; refresh and socket tokens -> hub
	private final Map<String, AccessToken> accessTokens = new ConcurrentHashMap<String, AccessToken>();
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> socketTokens = new ConcurrentHashMap<String, String>();

	private final Map<String, Connection> connections = new ConcurrentHashMap<String, Connection>();
	private final Map<String, Hub> reported = new ConcurrentHashMap<String, Hub>();
	private volatile ServerSocket server;

	private static final class AccessToken {
		final String hubId;
		final long expires;

		AccessToken(String hubId, long expires) {
			this.hubId = hubId;
			this.expires = expires;
		}
	}

	/** What a hub last reported. */
	private static final class Hub {
		List<Device> devices = new ArrayList<Device>();
		final Map<Long, Map<Long, String>> deviceStates = new ConcurrentHashMap<Long, Map<Long, String>>();
		MessageTypes.GroupMessage[] groups = new MessageTypes.GroupMessage[0];
		MessageTypes.VersionInfoMessage versionInfo;
	}

	public HubAgent(Hubs hubs) {
		this.hubs = hubs;
	}

	/** The servers' TLS context: the key and full chain of stubs/certs/server.p12. */
	public static SSLContext ssl() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(KEY_STORE);
		try {
			keys.load(in, PASSWORD);
		} finally {
			in.close();
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	// ---- hub API (REST) ----

	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		int status;
		JsonObject reply;
		if("POST".equals(method) && "/token".equals(path)) {
			JsonObject request;
			try {
				request = Cloud.body(exchange);
			} catch(RuntimeException e) {
				request = null;
			}
			String grant = request != null ? Cloud.string(request, "grant_type") : null;
			String hubId = null;
			if("authorization_code".equals(grant)) {
				String code = Cloud.string(request, "code");
				hubId = code != null ? hubs.hubForCode(code) : null;
			} else if("refresh_token".equals(grant)) {
				String refresh = Cloud.string(request, "refresh_token");
				hubId = refresh != null ? refreshTokens.remove(refresh) : null;
			}
			if(request == null || (!"authorization_code".equals(grant) && !"refresh_token".equals(grant))) {
				status = 400;
				reply = Cloud.error("unsupported_grant_type", "grant_type must be authorization_code or refresh_token");
			} else if(hubId == null) {
				status = 400;
				reply = Cloud.error("invalid_grant", "the code or refresh token is not valid");
			} else {
				status = 200;
				reply = new JsonObject();
				reply.add("data", issueToken(hubId));
			}
		} else if("GET".equals(method) && "/socket".equals(path)) {
			String hubId = hubForBearer(exchange.getRequestHeaders().getFirst("Authorization"));
			ServerSocket socket = server;
			if(hubId == null) {
				status = 401;
				reply = Cloud.error("invalid_token", "the access token is not valid");
			} else if(socket == null) {
				status = 503;
				reply = Cloud.error("unavailable", "the agent socket is not open");
			} else {
				String token = newToken();
				socketTokens.put(token, hubId);
				status = 200;
				reply = new JsonObject();
				reply.addProperty("accessToken", token);
				reply.addProperty("ip", socket.getInetAddress().getHostAddress());
				reply.addProperty("port", String.valueOf(socket.getLocalPort()));
			}
		} else {
			status = 404;
			reply = Cloud.error("not_found", method + " " + path);
		}
		Cloud.reply(exchange, "hub-api", status, reply);
	}

	/** An agent token for the hub: {access_token, refresh_token, token_type, expires_in}. */
	private JsonObject issueToken(String hubId) {
		String access = newToken();
		String refresh = newToken();
		accessTokens.put(access, new AccessToken(hubId, System.currentTimeMillis() + TOKEN_LIFETIME * 1000));
		refreshTokens.put(refresh, hubId);
		JsonObject token = new JsonObject();
		token.addProperty("access_token", access);
		token.addProperty("refresh_token", refresh);
		token.addProperty("token_type", "bearer");
		token.addProperty("expires_in", TOKEN_LIFETIME);
		return token;
	}

	/** The hub an agent access token was issued for, or null: the cloud's REST API takes these tokens too. */
	public String hubForAccessToken(String token) {
		return token == null ? null : hubForBearer("Bearer " + token);
	}

	private String hubForBearer(String authorization) {
		if(authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7))
			return null;
		AccessToken token = accessTokens.get(authorization.substring(7).trim());
		if(token == null)
			return null;
		if(token.expires < System.currentTimeMillis()) {
			accessTokens.values().remove(token);
			return null;
		}
		return token.hubId;
	}

	private String newToken() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for(byte b : bytes)
			token.append(String.format("%02x", b & 0xFF));
		return token.toString();
	}

	// ---- agent socket ----

	/** Opens the agent socket on the hub API host's address, on a free port. */
	public void start() throws Exception {
		final SSLServerSocket socket = (SSLServerSocket) ssl().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName(HOST));
		// TLS 1.2 only: under Robolectric the panel's Conscrypt socket hands a TLS 1.3 server chain to the SunX509
		// trust manager HubAgentService builds with authType GENERIC, which that manager refuses
		socket.setEnabledProtocols(new String[] { "TLSv1.2" });
		server = socket;
		System.out.println("agent: socket on " + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort());
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while(!socket.isClosed()) {
					try {
						Connection connection = new Connection(socket.accept());
						Thread reader = new Thread(connection, "agent-connection");
						reader.setDaemon(true);
						reader.start();
					} catch(IOException e) {
						if(!socket.isClosed())
							System.out.println("agent: accept failed: " + e.getMessage());
					}
				}
			}
		}, "agent-accept");
		accept.setDaemon(true);
		accept.start();
	}

	/** Sends setDeviceAttributes to the hub's socket; false when the hub has none. */
	public boolean setDeviceAttributes(String hubId, long deviceId, Map<Long, String> attributes) {
		Connection connection = connections.get(hubId);
		return connection != null && connection.send(setDeviceAttributes(deviceId, attributes));
	}

	/** The setDeviceAttributes record for a device (the cloud's and the LAN daemon's). */
	public static RecordStore.Record setDeviceAttributes(long deviceId, Map<Long, String> attributes) {
		MessageTypes.DeviceStateMessage message = new MessageTypes.DeviceStateMessage();
		message.name = "";
		message.flags = deviceId;
		message.value = 1;
		message.attributes = new MessageTypes.DeviceAttributeMessage[attributes.size()];
		int i = 0;
		for(Map.Entry<Long, String> entry : attributes.entrySet()) {
			MessageTypes.DeviceAttributeMessage attribute = new MessageTypes.DeviceAttributeMessage();
			attribute.sequence = entry.getKey();
			attribute.name = entry.getValue();
			message.attributes[i++] = attribute;
		}
		return message.createRecord("setDeviceAttributes");
	}

	/** The cloud drops its hubs: their tokens are no longer valid and their sockets are closed. */
	public void revoke() {
		accessTokens.clear();
		refreshTokens.clear();
		socketTokens.clear();
		for(Connection connection : connections.values())
			connection.close();
	}

	/** Sends a record to the hub's socket; false when the hub has none. */
	public boolean send(String hubId, RecordStore.Record record) {
		Connection connection = connections.get(hubId);
		return connection != null && connection.send(record);
	}

	/** The hub's agent tokens run out: its next GET /socket gets a 401 and refreshes. */
	public void expire(String hubId) {
		for(Map.Entry<String, AccessToken> token : accessTokens.entrySet())
			if(token.getValue().hubId.equals(hubId))
				accessTokens.remove(token.getKey());
		System.out.println("agent: tokens of hub " + hubId + " expired");
	}

	/** What a hub last reported of a device (attribute id to value), or null. */
	public Map<Long, String> reported(long deviceId) {
		for(Hub hub : reported.values())
			if(hub.deviceStates.containsKey(deviceId))
				return hub.deviceStates.get(deviceId);
		return null;
	}

	/** The server drops the hub's socket. */
	public void drop(String hubId) {
		Connection connection = connections.get(hubId);
		if(connection != null)
			connection.close();
	}

	/** Sends updateFirmware (url, checksum) to the hub's socket; false when the hub has none. */
	public boolean updateFirmware(String hubId, String url, String checksum) {
		MessageTypes.UpdateFirmwareMessage message = new MessageTypes.UpdateFirmwareMessage();
		message.deviceId = "";
		message.version = "";
		message.url = url;
		message.checksum = checksum;
		return send(hubId, message.createRecord("updateFirmware"));
	}

	public void stop() {
		ServerSocket socket = server;
		server = null;
		if(socket != null) {
			try {
				socket.close();
			} catch(IOException ignored) {
			}
		}
		for(Connection connection : connections.values())
			connection.close();
	}

	public static Map<Long, String> attributes(MessageTypes.DeviceAttributeMessage[] attributes) {
		Map<Long, String> map = new LinkedHashMap<Long, String>();
		for(MessageTypes.DeviceAttributeMessage attribute : attributes)
			map.put(attribute.sequence, attribute.name);
		return map;
	}

	/** A record for one line of output: its name, and the device and attributes of a device state. */
	public static String describe(RecordStore.Record record) {
		if(record.type instanceof MessageTypes.DeviceStateMessage) {
			MessageTypes.DeviceStateMessage message = (MessageTypes.DeviceStateMessage) record.type;
			return record.key + " device " + message.flags + " " + attributes(message.attributes);
		}
		if(record.type instanceof MessageTypes.StatusMessage) {
			MessageTypes.StatusMessage message = (MessageTypes.StatusMessage) record.type;
			return record.key + " " + message.statusCode + " flags " + message.statusFlags;
		}
		if(record.type instanceof MessageTypes.LocalControlCommandMessage)
			return record.key + " " + ((MessageTypes.LocalControlCommandMessage) record.type).arguments;
		return record.key;
	}

	/** One panel's socket: the reader thread; writes are synchronized on the connection. */
	private final class Connection implements Runnable {
		private final Socket socket;
		private OutputStream out;
		private volatile String hubId;

		Connection(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				synchronized(this) {
					out = socket.getOutputStream();
				}
				byte[] head = new byte[20];
				while(true) {
					in.readFully(head);
					RecordStore.Header header = RecordStore.readHeader(head);
					if(header == null || header.offset < 4 || header.offset > MAX_FRAME) {
						System.out.println("agent: <- bad frame header" + hub());
						break;
					}
					byte[] data = new byte[(int) header.offset];
					in.readFully(data);
					RecordStore.Record record = header.toRecord(data);
					if(record == null) {
						System.out.println("agent: <- unreadable record, id " + header.type + hub());
						continue;
					}
					System.out.println("agent: <- " + describe(record) + hub());
					if(hubId == null) {
						if(!authenticate(record))
							break;
						continue;
					}
					if(!(record.type instanceof MessageTypes.ReceiptMessage))
						receipt(record);
					record.accept(listener);
				}
			} catch(IOException e) {
				// the panel or stop() closed the socket
			} finally {
				close();
				System.out.println("agent: closed" + hub());
			}
		}

		/** The first record must be authenticate with a socket token this server gave out. */
		private boolean authenticate(RecordStore.Record record) {
			if(!(record.type instanceof MessageTypes.AuthenticateMessage))
				return false;
			String hub = socketTokens.remove(((MessageTypes.AuthenticateMessage) record.type).token);
			if(hub == null)
				return false;
			hubId = hub;
			if(!reported.containsKey(hub))
				reported.put(hub, new Hub());
			Connection old = connections.put(hub, this);
			if(old != null)
				old.close();
			receipt(record);
			MessageTypes.StatusMessage status = new MessageTypes.StatusMessage();
			status.statusCode = 0;
			status.statusText = "";
			status.statusFlags = 0;
			status.statusDetail = "";
			send(status.createRecord("status"));
			return true;
		}

		private void receipt(RecordStore.Record record) {
			MessageTypes.ReceiptMessage receipt = new MessageTypes.ReceiptMessage();
			receipt.receiptId = record.header.sequenceNumber;
			send(receipt.createRecord("receipt"));
		}

		synchronized boolean send(RecordStore.Record record) {
			if(out == null || socket.isClosed())
				return false;
			try {
				out.write(record.toBytes());
				out.flush();
			} catch(IOException e) {
				close();
				return false;
			}
			System.out.println("agent: -> " + describe(record) + hub());
			return true;
		}

		void close() {
			if(hubId != null)
				connections.remove(hubId, this);
			try {
				socket.close();
			} catch(IOException ignored) {
			}
		}

		private String hub() {
			return hubId != null ? " (hub " + hubId + ")" : "";
		}

		private final MessageTypes.MessageListener listener = new MessageTypes.MessageListener() {
			@Override
			public void onPing(RecordStore.Record record, MessageTypes.PingMessage message) {
				MessageTypes.PongMessage pong = new MessageTypes.PongMessage();
				pong.payload = message.payload;
				send(pong.createRecord("pong"));
			}

			@Override
			public void onDevices(RecordStore.Record record, MessageTypes.DevicesMessage message) {
				List<Device> devices = new ArrayList<Device>();
				for(MessageTypes.DeviceBasicMessage basic : message.devices) {
					Device device = new Device();
					device.id = basic.deviceId;
					device.type = (int) basic.type;
					device.name = basic.name;
					devices.add(device);
				}
				reported.get(hubId).devices = devices;
				hubs.devices(hubId, devices);
			}

			@Override
			public void onDeviceState(RecordStore.Record record, MessageTypes.DeviceStateMessage message) {
				Map<Long, String> state = attributes(message.attributes);
				Hub hub = reported.get(hubId);
				hub.deviceStates.put(message.flags, state);
				hubs.deviceState(hubId, message.flags, state);
				boolean known = message.flags == 0;
				for(Device device : hub.devices)
					known |= device.id == message.flags;
				if(!known) {
					// a device new to the cloud: the panel's device list names it
					MessageTypes.GetDevicesMessage request = new MessageTypes.GetDevicesMessage();
					request.name = "";
					send(request.createRecord("get_devices"));
				}
			}

			@Override
			public void onGroups(RecordStore.Record record, MessageTypes.GroupsMessage message) {
				reported.get(hubId).groups = message.groups;
			}

			@Override
			public void onVersionInfo(RecordStore.Record record, MessageTypes.VersionInfoMessage message) {
				reported.get(hubId).versionInfo = message;
			}
		};
	}
}
