package panel;

import cloud.Cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the other panels on the panel's network (devices that can't be had), all on this machine: each
 * answers the SSDP search for urn:wink-com:device:relay:2 (one responder on port 1900 of the ssdp.group
 * setting's address, as the app's SsdpSocket reads it, answers for every panel from the panel's own socket) with
 * its LOCATION and USN, is a hub of the account on the cloud stand-in (a wink_relay whose ip_address is the
 * panel's address and port), and talks on the intercom as the app's AudioSender does: the start byte, 320-byte
 * packets of PCM s16 stereo at 8 kHz (a tone), one each 10 ms, and the stop byte, as UDP broadcasts to port 10444
 * of this machine's loopback broadcast address (localhost's address with netmask 255.0.0.0, as the Wi-Fi
 * stand-in's DHCP info gives the app). Each SSDP search and each talk prints one line. Each panel's player listens
 * on port 10444 (with address reuse, as each machine of the LAN has the port to itself; the start's network hands
 * every such socket each broadcast) and prints what it hears from the others, its own packets left out: the start
 * and its sender, then at the stop the audio packets of 320 bytes with their level (the highest sample), or after
 * 3 s of silence what it had. Each panel is also a
 * local hub for the lights it holds: its local hub API (HTTPS at its LOCATION with its own self-signed key,
 * stubs/certs/panel.p12, whose SHA-256 the cloud lists as the hub's local_control_public_key_hash) takes the
 * local tokens the cloud gave for its local_control_id: GET /hubs/me, GET /devices, PUT
 * /light_bulbs/{local id}/desired_state and the event stream GET /updates; each request prints one line.
 */
public class Panels {
	static final String RELAY = "urn:wink-com:device:relay:2";
	static final int INTERCOM_PORT = 10444;

	/** One other panel: its name, its id (the USN's uuid) and its socket on this machine's address. */
	public static class Other {
		public final String name;
		public final String uuid = UUID.randomUUID().toString();
		final DatagramSocket socket;
		final DatagramSocket intercom; // its player's
		final HttpsServer server;
		final Map<String, JsonObject> lights = new LinkedHashMap<String, JsonObject>(); // by local id
		final List<OutputStream> updates = new ArrayList<OutputStream>();

		Other(String name) throws Exception {
			this.name = name;
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("localhost"), 0));
			socket.setBroadcast(true);
			intercom = new DatagramSocket(null);
			intercom.setReuseAddress(true);
			intercom.bind(new InetSocketAddress(INTERCOM_PORT));
			intercom.setSoTimeout(3000);
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl()));
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread thread = new Thread(r, "panel " + name);
				thread.setDaemon(true);
				return thread;
			}));
		}

		public String address() {
			return socket.getLocalAddress().getHostAddress() + ":" + server.getAddress().getPort();
		}
	}

	private static final String KEY_STORE = "stubs/certs/panel.p12";
	private static final char[] PASSWORD = "changeit".toCharArray();

	static SSLContext ssl() throws Exception {
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys(), PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	static KeyStore keys() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(KEY_STORE)) {
			keys.load(in, PASSWORD);
		}
		return keys;
	}

	/** The SHA-256 of the panels' certificate, in hex, as the cloud lists it. */
	static String keyHash() throws Exception {
		Certificate certificate = keys().getCertificate("panel");
		StringBuilder hex = new StringBuilder();
		for(byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private final Cloud cloud;
	private final Map<String, Other> panels = new LinkedHashMap<String, Other>();
	private DatagramSocket ssdp;

	public Panels(Cloud cloud) {
		this.cloud = cloud;
	}

	/** A panel NAME on the network: it answers SSDP from now on and is a hub of the account. */
	public synchronized Other add(String name) throws Exception {
		if(ssdp == null)
			listen();
		Other other = new Other(name);
		other.server.createContext("/", exchange -> serve(other, exchange));
		other.server.start();
		panels.put(name, other);
		hear(other);
		cloud.otherPanel(name, other.uuid, other.address());
		cloud.localHub(other.uuid, keyHash());
		System.out.println("panel " + name + ": on the network at " + other.address());
		return other;
	}

	private void listen() throws IOException {
		InetAddress group = InetAddress.getByName(System.getProperty("ssdp.group", "239.255.255.250"));
		ssdp = new DatagramSocket(null);
		ssdp.setReuseAddress(true);
		ssdp.bind(new InetSocketAddress(group, 1900));
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[1024];
			while(!ssdp.isClosed()) {
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					ssdp.receive(packet);
					answer(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), packet);
				} catch(IOException e) {
					// closed
				}
			}
		}, "ssdp");
		thread.setDaemon(true);
		thread.start();
	}

	private synchronized void answer(String request, DatagramPacket from) throws IOException {
		String target = request.replaceFirst("(?s).*\r\nST: *([^\r\n]*).*", "$1");
		if(!request.startsWith("M-SEARCH") || !target.equals(RELAY) && !target.equals("ssdp:all")) {
			System.out.println("ssdp: M-SEARCH " + target + " (no panel)");
			return;
		}
		for(Other other : panels.values()) {
			String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: https://" + other.address() + "/\r\n"
					+ "SERVER: Linux UPnP/1.0 relay/2\r\nST: " + RELAY + "\r\nUSN: uuid:" + other.uuid + "::" + RELAY + "\r\n\r\n";
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			other.socket.send(new DatagramPacket(bytes, bytes.length, from.getSocketAddress()));
		}
		System.out.println("ssdp: M-SEARCH " + target + " from " + from.getSocketAddress() + ": " + panels.keySet());
	}

	/** The panel's person holds its talk key for SECONDS: start, the tone, and the stop unless cut (the link drops). */
	public void talk(String name, double seconds, boolean cut) throws IOException {
		Other other = panels.get(name);
		if(other == null)
			throw new IllegalArgumentException("no panel " + name);
		byte[] local = InetAddress.getByName("localhost").getAddress();
		InetAddress broadcast = InetAddress.getByAddress(new byte[] {local[0], (byte) 255, (byte) 255, (byte) 255});
		Thread thread = new Thread(() -> {
			try {
				send(other, broadcast, new byte[] {Byte.MAX_VALUE});
				System.out.println("panel " + name + ": -> start");
				int packets = (int) (seconds * 100);
				byte[] audio = new byte[320];
				for(int i = 0; i < packets; i++) {
					for(int frame = 0; frame < 80; frame++) {
						// a 440 Hz tone, the same on both channels, little-endian
						short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i * 80 + frame) / 8000.0));
						for(int channel = 0; channel < 2; channel++) {
							audio[frame * 4 + channel * 2] = (byte) sample;
							audio[frame * 4 + channel * 2 + 1] = (byte) (sample >> 8);
						}
					}
					send(other, broadcast, audio);
					Thread.sleep(10);
				}
				System.out.println("panel " + name + ": -> " + packets + " audio packets of 320 bytes");
				if(!cut) {
					send(other, broadcast, new byte[] {Byte.MIN_VALUE});
					System.out.println("panel " + name + ": -> stop");
				}
			} catch(IOException | InterruptedException e) {
				System.out.println("panel " + name + ": ! " + e);
			}
		}, "panel " + name);
		thread.setDaemon(true);
		thread.start();
	}

	private static void send(Other other, InetAddress broadcast, byte[] data) throws IOException {
		other.socket.send(new DatagramPacket(data, data.length, broadcast, INTERCOM_PORT));
	}

	/** The panel's player: what it hears on port 10444 from the others, as a line each start and stop. */
	private void hear(Other other) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[321];
			String from = null;
			int packets = 0;
			int level = 0;
			while(!other.intercom.isClosed()) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					other.intercom.receive(packet);
				} catch(SocketTimeoutException e) {
					if(from != null)
						System.out.println("panel " + other.name + ": <- " + packets + " audio packets of 320 bytes, level " + level + ", then silence");
					from = null;
					continue;
				} catch(IOException e) {
					continue; // closed
				}
				if(packet.getSocketAddress().equals(other.socket.getLocalSocketAddress()))
					continue; // its own
				if(packet.getLength() == 1 && buffer[0] == Byte.MAX_VALUE) {
					from = sender(packet);
					packets = 0;
					level = 0;
					System.out.println("panel " + other.name + ": <- start from " + from);
				} else if(packet.getLength() == 320 && from != null) {
					packets++;
					for(int i = 0; i < 320; i += 2)
						level = Math.max(level, Math.abs((short) (buffer[i] & 0xff | buffer[i + 1] << 8)));
				} else if(packet.getLength() == 1 && buffer[0] == Byte.MIN_VALUE && from != null) {
					System.out.println("panel " + other.name + ": <- " + packets + " audio packets of 320 bytes, level " + level + ", stop");
					from = null;
				}
			}
		}, "panel " + other.name + " intercom");
		thread.setDaemon(true);
		thread.start();
	}

	/** A stand-in panel's name, else the sender's address and port (this panel's). */
	private synchronized String sender(DatagramPacket packet) {
		for(Other other : panels.values())
			if(packet.getSocketAddress().equals(other.socket.getLocalSocketAddress()))
				return other.name;
		return packet.getAddress().getHostAddress() + ":" + packet.getPort();
	}

	public synchronized void stop() {
		if(ssdp != null)
			ssdp.close();
		for(Other other : panels.values()) {
			other.socket.close();
			other.intercom.close();
			other.server.stop(0);
		}
	}

	// ---- the local hub ----

	/** The panel NAME holds a light LIGHT (a Zigbee bulb paired to it): the cloud lists it on the panel's hub. */
	public synchronized void light(String name, String light) {
		Other other = other(name);
		String localId = String.valueOf(other.lights.size() + 1);
		JsonObject device = new JsonObject();
		device.addProperty("object_type", "hub_device");
		device.addProperty("hub_device_id", localId);
		device.addProperty("local_id", localId);
		device.addProperty("name", light);
		JsonObject state = new JsonObject();
		state.addProperty("powered", false);
		state.addProperty("brightness", 1.0);
		device.add("desired_state", state);
		device.add("last_reading", state.deepCopy());
		other.lights.put(localId, device);
		cloud.otherLight(other.uuid, light, localId);
		System.out.println("panel " + name + ": holds the light " + light + " (local id " + localId + ")");
	}

	/** The panel NAME leaves the network: its local hub API answers no more. */
	public synchronized void gone(String name) {
		Other other = panels.remove(other(name).name);
		other.server.stop(0);
		other.socket.close();
		other.intercom.close();
		System.out.println("panel " + name + ": gone");
	}

	private Other other(String name) {
		Other other = panels.get(name);
		if(other == null)
			throw new IllegalArgumentException("no panel " + name);
		return other;
	}

	private void serve(Other other, HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		String name = "panel " + other.name;
		try {
			if(!other.uuid.equals(cloud.localControlId(authorization.replaceFirst("(?i)^bearer ", "")))) {
				Cloud.reply(exchange, name, 401, Cloud.error("invalid_token", "not a local token of this hub"));
			} else if(method.equals("GET") && parts.length == 2 && parts[0].equals("hubs") && parts[1].equals("me")) {
				JsonObject hub = new JsonObject();
				hub.addProperty("lci_server_version", "1.0");
				hub.addProperty("model_name", "wink_relay");
				hub.addProperty("bundle_id", "relay");
				JsonArray devices = new JsonArray();
				devices.add("light_bulbs");
				hub.add("supported_devices", devices);
				JsonArray attributes = new JsonArray();
				attributes.add("powered");
				attributes.add("brightness");
				hub.add("supported_attributes", attributes);
				Cloud.reply(exchange, name, 200, hub);
			} else if(method.equals("GET") && parts.length == 1 && parts[0].equals("devices")) {
				JsonArray devices = new JsonArray();
				synchronized(this) {
					for(JsonObject device : other.lights.values())
						devices.add(device.deepCopy());
				}
				JsonObject data = new JsonObject();
				data.add("data", devices);
				Cloud.reply(exchange, name, 200, data);
			} else if(method.equals("PUT") && parts.length == 3 && parts[0].equals("light_bulbs") && parts[2].equals("desired_state")
					&& other.lights.containsKey(parts[1])) {
				JsonObject desired = Cloud.body(exchange).getAsJsonObject("desired_state");
				JsonObject device;
				synchronized(this) {
					device = other.lights.get(parts[1]);
					for(String key : new String[] {"powered", "brightness"})
						if(desired != null && desired.has(key) && !desired.get(key).isJsonNull()) {
							device.getAsJsonObject("desired_state").add(key, desired.get(key));
							device.getAsJsonObject("last_reading").add(key, desired.get(key));
						}
					device = device.deepCopy();
				}
				JsonObject data = new JsonObject();
				data.add("data", device);
				Cloud.reply(exchange, name, 200, data);
				System.out.println(name + ": " + device.get("name").getAsString() + " powered "
						+ device.getAsJsonObject("last_reading").get("powered"));
				update(other, data);
			} else if(method.equals("GET") && parts.length == 1 && parts[0].equals("updates")) {
				exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
				exchange.sendResponseHeaders(200, 0);
				System.out.println(name + ": GET /updates 200 (stream)");
				OutputStream out = exchange.getResponseBody();
				synchronized(other.updates) {
					other.updates.add(out);
				}
				// a comment line now and then, so the app's 15 s read timeout does not end the stream
				while(send(other, out, ": keep-alive\n\n"))
					Thread.sleep(10000);
			} else {
				Cloud.reply(exchange, name, 404, Cloud.error("not_found", "no such resource"));
			}
		} catch(InterruptedException e) {
			// the panel stops
		}
	}

	/** A light changed: each open /updates stream gets a put event with the device. */
	private static void update(Other other, JsonObject data) {
		synchronized(other.updates) {
			for(OutputStream out : new ArrayList<OutputStream>(other.updates))
				send(other, out, "event: put\ndata: " + data + "\n\n");
		}
	}

	private static boolean send(Other other, OutputStream out, String event) {
		synchronized(other.updates) {
			try {
				out.write(event.getBytes(StandardCharsets.UTF_8));
				out.flush();
				return true;
			} catch(IOException e) {
				other.updates.remove(out);
				return false;
			}
		}
	}
}
