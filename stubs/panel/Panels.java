package panel;

import cloud.Cloud;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the other panels on the panel's network (devices that can't be had), all on this machine: each
 * answers the SSDP search for urn:wink-com:device:relay:2 (one responder on port 1900 of the ssdp.group
 * setting's address, as the app's SsdpSocket reads it, answers for every panel from the panel's own socket) with
 * its LOCATION and USN, is a hub of the account on the cloud stand-in (a wink_relay whose ip_address is the
 * panel's address and port), and talks on the intercom as the app's AudioSender does: the start byte, 320-byte
 * packets of PCM s16 stereo at 8 kHz (a tone), one each 10 ms, and the stop byte, as UDP broadcasts to port 10444
 * of this machine's loopback broadcast address (localhost's address with netmask 255.0.0.0, as the Wi-Fi
 * stand-in's DHCP info gives the app). Each SSDP search and each talk prints one line.
 */
public class Panels {
	static final String RELAY = "urn:wink-com:device:relay:2";
	static final int INTERCOM_PORT = 10444;

	/** One other panel: its name, its id (the USN's uuid) and its socket on this machine's address. */
	public static class Other {
		public final String name;
		public final String uuid = UUID.randomUUID().toString();
		final DatagramSocket socket;

		Other(String name) throws IOException {
			this.name = name;
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("localhost"), 0));
			socket.setBroadcast(true);
		}

		public String address() {
			return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
		}
	}

	private final Cloud cloud;
	private final Map<String, Other> panels = new LinkedHashMap<String, Other>();
	private DatagramSocket ssdp;

	public Panels(Cloud cloud) {
		this.cloud = cloud;
	}

	/** A panel NAME on the network: it answers SSDP from now on and is a hub of the account. */
	public synchronized Other add(String name) throws IOException {
		if(ssdp == null)
			listen();
		Other other = new Other(name);
		panels.put(name, other);
		cloud.otherPanel(name, other.uuid, other.address());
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
			String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://" + other.address() + "/\r\n"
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

	public synchronized void stop() {
		if(ssdp != null)
			ssdp.close();
		for(Other other : panels.values())
			other.socket.close();
	}
}
