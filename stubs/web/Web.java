package web;

import cloud.Cloud;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet's plain-HTTP servers the code calls with http:// (ip-api.com, firmware-images.example):
 * one HTTP server on port 80 of the address ip-api.com resolves to (build/hosts), answering each host name by the
 * Host header with the handler another stand-in registered for it.
 */
public class Web {
	private final HttpServer server;
	private final Map<String, HttpHandler> hosts = new LinkedHashMap<String, HttpHandler>();

	public Web() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("ip-api.com"), 80), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "web");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", exchange -> Cloud.dispatch(hosts, exchange));
	}

	/** This stand-in answers the http requests for this host name. */
	public void host(String name, HttpHandler handler) {
		hosts.put(name, handler);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
