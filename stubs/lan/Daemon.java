package lan;

import cloud.HubAgent;

import com.message.protocol.MessageTypes;
import com.message.protocol.RecordStore;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the panel's own local-control daemon (a program of the panel's firmware, served by no
 * registry), which lets phones on the LAN control the panel. A plain TCP server on port 9876 of the address
 * this machine's name resolves to (the app connects to InetAddress.getLocalHost()), speaking the
 * com.message.protocol records: the first must be authenticate with the token "aau"; it sends a receipt for
 * every record and status 0 to start the panel's sync, keeps the devices, states and groups the panel sends,
 * answers the cloud's localControlIDRequest and clientLocalControlTokenSet the panel forwards (ids and tokens
 * in memory, cleared by the command resetIdAndTokens), and sends setDeviceAttributes as a phone would. Each
 * record prints one line.
 */
public class Daemon {
	private static final int PORT = 9876;
	private static final String TOKEN = "aau";

	private final Map<Long, String> devices = new LinkedHashMap<Long, String>();
	private final Map<Long, Map<Long, String>> states = new LinkedHashMap<Long, Map<Long, String>>();
	private final Map<Long, String> groups = new LinkedHashMap<Long, String>();
	private final Map<String, String> ids = new LinkedHashMap<String, String>(); // local id -> remote id
	private final Map<String, String> tokens = new LinkedHashMap<String, String>();
	private volatile ServerSocket server;
	private volatile Socket panel;
	private OutputStream out;

	public synchronized void start() throws IOException {
		if(server != null)
			return;
		final ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLocalHost(), PORT));
		server = socket;
		System.out.println("lan: daemon on " + socket.getInetAddress().getHostAddress() + ":" + PORT);
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while(!socket.isClosed()) {
					try {
						serve(socket.accept());
					} catch(IOException e) {
						// stopped
					}
				}
			}
		}, "lan-daemon");
		accept.setDaemon(true);
		accept.start();
	}

	public synchronized void stop() {
		try {
			if(server != null)
				server.close();
			if(panel != null)
				panel.close();
		} catch(IOException ignored) {
		}
		if(server != null)
			System.out.println("lan: daemon stopped");
		server = null;
		panel = null;
		// a daemon started again starts empty
		devices.clear();
		states.clear();
		groups.clear();
		ids.clear();
		tokens.clear();
	}

	/** A phone on the LAN sets a device's attributes; none toggles a relay. */
	public boolean setDeviceAttributes(long deviceId, Map<Long, String> attributes) {
		return send(HubAgent.setDeviceAttributes(deviceId, attributes));
	}

	public synchronized Map<Long, String> state(long deviceId) {
		return states.get(deviceId);
	}

	/** The cloud's id of a device the daemon was asked to map, or null. */
	public synchronized String remoteId(String localId) {
		return ids.get(localId);
	}

	/** Reads the panel's records until it closes: one panel at a time, as the daemon serves its own panel. */
	private void serve(Socket socket) {
		synchronized(this) {
			panel = socket;
			out = null;
		}
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] head = new byte[20];
			boolean authenticated = false;
			while(true) {
				in.readFully(head);
				RecordStore.Header header = RecordStore.readHeader(head);
				if(header == null || header.offset < 4 || header.offset > 1 << 20) {
					System.out.println("lan: <- bad frame header");
					break;
				}
				byte[] data = new byte[(int) header.offset];
				in.readFully(data);
				RecordStore.Record record = header.toRecord(data);
				if(record == null)
					continue;
				System.out.println("lan: <- " + HubAgent.describe(record));
				if(!authenticated) {
					if(!(record.type instanceof MessageTypes.AuthenticateMessage)
							|| !TOKEN.equals(((MessageTypes.AuthenticateMessage) record.type).token))
						break;
					authenticated = true;
					synchronized(this) {
						out = socket.getOutputStream();
					}
					receipt(record);
					MessageTypes.StatusMessage status = new MessageTypes.StatusMessage();
					status.statusText = "";
					status.statusDetail = "";
					send(status.createRecord("status"));
					continue;
				}
				if(!(record.type instanceof MessageTypes.ReceiptMessage))
					receipt(record);
				record.accept(listener);
			}
		} catch(IOException e) {
			// the panel or stop() closed the socket
		} finally {
			try {
				socket.close();
			} catch(IOException ignored) {
			}
			System.out.println("lan: panel disconnected");
		}
	}

	private void receipt(RecordStore.Record record) {
		MessageTypes.ReceiptMessage receipt = new MessageTypes.ReceiptMessage();
		receipt.receiptId = record.header.sequenceNumber;
		send(receipt.createRecord("receipt"));
	}

	private synchronized boolean send(RecordStore.Record record) {
		if(out == null || panel == null || panel.isClosed())
			return false;
		System.out.println("lan: -> " + HubAgent.describe(record));
		try {
			out.write(record.toBytes());
			out.flush();
		} catch(IOException e) {
			return false;
		}
		return true;
	}

	private final MessageTypes.MessageListener listener = new MessageTypes.MessageListener() {
		@Override
		public void onDevices(RecordStore.Record record, MessageTypes.DevicesMessage message) {
			synchronized(Daemon.this) {
				devices.clear();
				for(MessageTypes.DeviceBasicMessage device : message.devices)
					devices.put(device.deviceId, device.name);
			}
		}

		@Override
		public void onDeviceState(RecordStore.Record record, MessageTypes.DeviceStateMessage message) {
			synchronized(Daemon.this) {
				states.put(message.flags, HubAgent.attributes(message.attributes));
			}
		}

		@Override
		public void onGroups(RecordStore.Record record, MessageTypes.GroupsMessage message) {
			synchronized(Daemon.this) {
				groups.clear();
				for(MessageTypes.GroupMessage group : message.groups)
					groups.put(group.groupId, group.name);
			}
		}

		/** The cloud asks for the daemon's id of a device: the daemon gives its own and keeps the cloud's. */
		@Override
		public void onLocalControlIDRequest(RecordStore.Record record, MessageTypes.LocalControlIdRequestMessage message) {
			MessageTypes.LocalControlIdResponseMessage response = new MessageTypes.LocalControlIdResponseMessage();
			synchronized(Daemon.this) {
				ids.put(message.localId, message.remoteId);
				response.controllerId = "lan-" + ids.size();
			}
			response.requestId = message.requestId;
			response.localId = message.localId;
			response.remoteId = message.remoteId;
			send(response.createRecord("localControlIDResponse"));
		}

		@Override
		public void onClientLocalControlTokenSet(RecordStore.Record record, MessageTypes.ClientLocalControlTokenListMessage message) {
			synchronized(Daemon.this) {
				for(MessageTypes.ClientLocalControlTokenMessage token : message.tokens)
					tokens.put(message.tokenPrefix + token.tokenId, token.tokenValue);
			}
			MessageTypes.ClientLocalControlTokenListMessage response = new MessageTypes.ClientLocalControlTokenListMessage();
			response.requestId = message.requestId;
			response.tokenPrefix = message.tokenPrefix;
			response.tokens = message.tokens;
			send(response.createRecord("clientLocalControlTokenResponse"));
		}

		@Override
		public void onLocalControlCommand(RecordStore.Record record, MessageTypes.LocalControlCommandMessage message) {
			if("resetIdAndTokens".equals(message.arguments) || "resetIdAndTokens".equals(message.command)) {
				synchronized(Daemon.this) {
					ids.clear();
					tokens.clear();
				}
				System.out.println("lan: ids and tokens reset");
			}
		}
	};
}
