/*
 * Replacement for the native UPnP control library htdmc, which Controller loads and which can't
 * be had here. It is a Robolectric shadow (registered in robolectric.properties) of the natives
 * that the app calls on the Controller that nScreenApplication creates. It finds the renderers
 * that the setting htdmc.renderers names (their addresses on this machine, comma-separated), asks
 * each for its description and reports it through onDeviceAdded from a thread of its own, reports
 * a renderer that goes away (or all of them on stopUpnp) through onDeviceRemoved, and passes the
 * renderers' TransportState changes to onStateUpdate. It talks to the stand-in renderer
 * (StubRenderer) over that program's own small protocol.
 */
package com.ht.dmc.stub;

import com.ht.dmc.services.Controller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(Controller.class)
public class ShadowController {
	public static final String RENDERERS_PROPERTY = "htdmc.renderers";
	private static final int RENDERER_TYPE = 1;
	private static final int SCAN_INTERVAL = 500;
	private static final int CONNECT_TIMEOUT = 2000;

	/** The device list that the native stack keeps: each discovered renderer's UDN and address. */
	private static final Map<String, String> addresses = new ConcurrentHashMap<String, String>();
	/** The interface that startUpnp and updateLatestIP name; requests go out from it. */
	private static volatile String localAddress;

	@RealObject
	private Controller controller;
	private Discovery discovery;

	@Implementation
	protected synchronized void startUpnp(String ipAddress) {
		localAddress = ipAddress;
		stopUpnp();
		discovery = new Discovery();
		discovery.start();
	}

	@Implementation
	protected synchronized void refreshDevices() {
		if (discovery != null) {
			discovery.refresh();
		}
	}

	@Implementation
	protected synchronized void stopUpnp() {
		if (discovery != null) {
			discovery.halt();
			discovery = null;
		}
	}

	@Implementation
	protected void updateLatestIP(String ipAddress) {
		localAddress = ipAddress;
	}

	static Socket connect(String host) throws IOException {
		Socket socket = new Socket();
		try {
			if (localAddress != null && !localAddress.equals("127.0.0.1")) {
				socket.bind(new InetSocketAddress(localAddress, 0));
			}
			socket.connect(new InetSocketAddress(host, StubRenderer.CONTROL_PORT), CONNECT_TIMEOUT);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return socket;
	}

	/** Sends one action to the renderer with that UDN; null when it can't be reached. */
	static String[] request(String udn, String... fields) {
		String host = addresses.get(udn);
		if (host == null) {
			return null;
		}
		try (Socket socket = connect(host)) {
			PrintWriter out = new PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
			out.println(String.join("\t", fields));
			String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
			return line == null ? null : line.split("\t", -1);
		} catch (IOException e) {
			return null;
		}
	}

	private class Discovery extends Thread {
		private final Map<String, Link> links = new ConcurrentHashMap<String, Link>();
		private volatile boolean running = true;
		private boolean refresh;

		public void run() {
			while (running) {
				boolean announceAll;
				synchronized (this) {
					announceAll = refresh;
					refresh = false;
				}
				for (String host : System.getProperty(RENDERERS_PROPERTY, "").split(",")) {
					host = host.trim();
					if (host.isEmpty() || !running) {
						continue;
					}
					Link link = links.get(host);
					if (link == null) {
						link = Link.open(this, host);
						if (link == null) {
							continue;
						}
						links.put(host, link);
						link.start();
					} else if (!announceAll) {
						continue;
					}
					addresses.put(link.udn, host);
					controller.onDeviceAdded(RENDERER_TYPE, host, link.udn, link.friendlyName, link.modelNumber);
				}
				synchronized (this) {
					try {
						if (running && !refresh) {
							wait(SCAN_INTERVAL);
						}
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}

		synchronized void refresh() {
			refresh = true;
			notifyAll();
		}

		void halt() {
			running = false;
			synchronized (this) {
				notifyAll();
			}
			for (Link link : links.values()) {
				link.close();
			}
		}

		void stateChanged(String udn, String transportState) {
			controller.onStateUpdate("TransportState", transportState, udn);
		}

		/** The renderer went away, or discovery stopped. */
		void lost(String host, Link link) {
			links.remove(host, link);
			addresses.remove(link.udn, host);
			controller.onDeviceRemoved(RENDERER_TYPE, link.udn);
		}
	}

	/** One renderer's description and its open event connection. */
	private static class Link extends Thread {
		private final Discovery discovery;
		private final String host;
		private final Socket socket;
		private final BufferedReader in;
		final String udn;
		final String friendlyName;
		final String modelNumber;

		private Link(Discovery discovery, String host, Socket socket, BufferedReader in, String[] description) {
			this.discovery = discovery;
			this.host = host;
			this.socket = socket;
			this.in = in;
			this.udn = description[0];
			this.friendlyName = description[1];
			this.modelNumber = description[2];
		}

		static Link open(Discovery discovery, String host) {
			Socket socket = null;
			try {
				socket = connect(host);
				new PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true).println("DESCRIBE");
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line = in.readLine();
				String[] description = line == null ? new String[0] : line.split("\t", -1);
				if (description.length == 3) {
					return new Link(discovery, host, socket, in, description);
				}
			} catch (IOException e) {
				// nothing answers there now
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
			return null;
		}

		public void run() {
			try {
				String line;
				while ((line = in.readLine()) != null) {
					String[] event = line.split("\t", -1);
					if (event.length == 2 && event[0].equals("STATE")) {
						discovery.stateChanged(udn, event[1]);
					}
				}
			} catch (IOException e) {
				// closed
			}
			close();
			discovery.lost(host, this);
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
