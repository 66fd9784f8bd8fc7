package com.ralrevik.android.wink.start;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;

import com.norrefen.common.intercom.NetworkUtils;

/**
 * The start's network between machines. On a LAN each panel is a machine of its own, so each binds the intercom's
 * port 10444 and hears every broadcast to it; here the app and the stand-in panels share one machine, and the app's
 * AudioPlayer binds the port without address reuse, so no other socket could. Installed once per JVM as the
 * DatagramSocket factory, it makes every DatagramSocket and MulticastSocket of the JVM (the app's and the stand-ins')
 * a DatagramChannel's socket (which does not come back to the factory) with SO_REUSEADDR set before it binds: Linux
 * hands a broadcast or multicast datagram to every reuse socket bound to its port, as the LAN hands it to every
 * machine. It carries what the app and the stand-ins use: bind, send, receive (with SO_TIMEOUT), broadcast, TTL,
 * joining and leaving a group, and close. A socket bound to no address and port sends from the panel's own address.
 */
final class Network extends DatagramSocketImpl {
	private static boolean installed;

	static synchronized void install() {
		if(installed)
			return;
		try {
			DatagramSocket.setDatagramSocketImplFactory(Network::new);
		} catch(IOException e) {
			// already installed from another class loader of this JVM
		}
		installed = true;
	}

	private MulticastSocket socket;

	@Override
	protected void create() throws SocketException {
		try {
			socket = (MulticastSocket) DatagramChannel.open().socket();
		} catch(SocketException e) {
			throw e;
		} catch(IOException e) {
			throw new SocketException(e.toString());
		}
		socket.setReuseAddress(true);
	}

	@Override
	protected void bind(int port, InetAddress address) throws SocketException {
		// a socket on any address and port only sends (and takes replies): the device's stack sends from the panel's
		// own address, which the app takes for its own (the first one that is not loopback), not from loopback
		String own = NetworkUtils.getLocalIpAddress();
		if(port == 0 && address.isAnyLocalAddress() && own != null)
			address = new InetSocketAddress(own, 0).getAddress();
		socket.bind(new InetSocketAddress(address, port));
		localPort = socket.getLocalPort();
	}

	@Override
	protected void send(DatagramPacket packet) throws IOException {
		socket.send(packet);
	}

	@Override
	protected void receive(DatagramPacket packet) throws IOException {
		socket.receive(packet);
	}

	/** Only a connected socket peeks, and nothing connects one. */
	@Override
	protected int peek(InetAddress address) throws IOException {
		throw new SocketException("peek is not carried");
	}

	@Override
	protected int peekData(DatagramPacket packet) throws IOException {
		throw new SocketException("peek is not carried");
	}

	@Override
	@Deprecated
	protected void setTTL(byte ttl) throws IOException {
		socket.setTimeToLive(ttl & 0xff);
	}

	@Override
	@Deprecated
	protected byte getTTL() throws IOException {
		return (byte) socket.getTimeToLive();
	}

	@Override
	protected void setTimeToLive(int ttl) throws IOException {
		socket.setTimeToLive(ttl);
	}

	@Override
	protected int getTimeToLive() throws IOException {
		return socket.getTimeToLive();
	}

	@Override
	protected void join(InetAddress group) throws IOException {
		socket.joinGroup(new InetSocketAddress(group, 0), null);
	}

	@Override
	protected void leave(InetAddress group) throws IOException {
		socket.leaveGroup(new InetSocketAddress(group, 0), null);
	}

	@Override
	protected void joinGroup(SocketAddress group, NetworkInterface from) throws IOException {
		socket.joinGroup(group, from);
	}

	@Override
	protected void leaveGroup(SocketAddress group, NetworkInterface from) throws IOException {
		socket.leaveGroup(group, from);
	}

	@Override
	protected void close() {
		if(socket != null)
			socket.close();
	}

	@Override
	public void setOption(int option, Object value) throws SocketException {
		switch(option) {
		case SO_TIMEOUT: socket.setSoTimeout((Integer) value); break;
		case SO_BROADCAST: socket.setBroadcast((Boolean) value); break;
		case SO_REUSEADDR: socket.setReuseAddress((Boolean) value); break;
		default: throw new SocketException("option " + option + " is not carried");
		}
	}

	@Override
	public Object getOption(int option) throws SocketException {
		switch(option) {
		case SO_TIMEOUT: return socket.getSoTimeout();
		case SO_BROADCAST: return socket.getBroadcast();
		case SO_REUSEADDR: return socket.getReuseAddress();
		case SO_BINDADDR: return socket.getLocalAddress();
		default: throw new SocketException("option " + option + " is not carried");
		}
	}
}
