/*
 * Stand-in for a DLNA renderer, the device that the app mirrors to. It is a plain program, not a
 * renderer: it listens on a loopback address given to it, describes itself (UDN, friendly name,
 * model number), keeps a transport state and a current URI and answers the AVTransport actions of
 * the control library's replacement (ShadowAVTransport) from them, reports each state change to
 * the controllers that discovered it, takes the frame stream on TCP port 50043 and writes each
 * JPEG it receives into a folder. The protocol with the replacement is this project's own: one
 * tab-separated request line and one answer line on the control port.
 *
 * Run: java -cp target/test-classes com.ht.dmc.stub.StubRenderer ADDRESS [FRAME_FOLDER [MODEL]]
 * and type "stop" to stop playback, which it reports as STOPPED.
 */
package com.ht.dmc.stub;

import java.io.BufferedReader;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubRenderer implements Closeable {
	public static final int STREAM_PORT = 50043;
	public static final int CONTROL_PORT = 50044;

	private final String udn;
	private final String friendlyName;
	private final String modelNumber;
	private final File frameFolder;
	private final ServerSocket control;
	private final ServerSocket stream;
	private final List<Socket> connections = new CopyOnWriteArrayList<Socket>();
	private final List<PrintWriter> subscribers = new CopyOnWriteArrayList<PrintWriter>();
	private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
	private final List<File> frames = Collections.synchronizedList(new ArrayList<File>());
	private String transportState = "STOPPED";
	private String currentUri = "";

	public StubRenderer(String address, String friendlyName, String modelNumber, File frameFolder) throws IOException {
		this.udn = "uuid:" + UUID.nameUUIDFromBytes((address + friendlyName + modelNumber).getBytes(StandardCharsets.UTF_8));
		this.friendlyName = friendlyName;
		this.modelNumber = modelNumber;
		this.frameFolder = frameFolder;
		frameFolder.mkdirs();
		InetAddress bind = InetAddress.getByName(address);
		control = new ServerSocket(CONTROL_PORT, 50, bind);
		try {
			stream = new ServerSocket(STREAM_PORT, 50, bind);
		} catch (IOException e) {
			control.close();
			throw e;
		}
		accept(control, true);
		accept(stream, false);
	}

	public String getUdn() {
		return udn;
	}

	public synchronized String getTransportState() {
		return transportState;
	}

	/** Every action received, as its request line. */
	public List<String> getActions() {
		return new ArrayList<String>(actions);
	}

	/** Every JPEG received, in order. */
	public List<File> getFrames() {
		return new ArrayList<File>(frames);
	}

	/** What the renderer's own stop key does: playback stops, reported as STOPPED. */
	public synchronized void stopPlayback() {
		setState("STOPPED");
	}

	/** Takes no frame stream any more, as a renderer busy with another source: connects fail. */
	public void closeStreamPort() throws IOException {
		stream.close();
	}

	/** The device goes away: every listener and connection closes. */
	public void close() throws IOException {
		control.close();
		stream.close();
		for (Socket socket : connections) {
			socket.close();
		}
	}

	private void accept(final ServerSocket server, final boolean isControl) {
		new Thread("renderer-" + server.getLocalPort()) {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						connections.add(socket);
						new Thread() {
							public void run() {
								try {
									if (isControl) {
										serveControl(socket);
									} else {
										receiveFrames(socket.getInputStream());
									}
								} catch (IOException e) {
									// the peer went away
								} finally {
									connections.remove(socket);
									try {
										socket.close();
									} catch (IOException e) {
									}
								}
							}
						}.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		}.start();
	}

	private void serveControl(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		PrintWriter out = new PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		String line = in.readLine();
		if (line == null) {
			return;
		}
		if (line.equals("DESCRIBE")) {
			// The connection stays open: state changes are pushed on it until either side closes.
			synchronized (this) {
				out.println(udn + "\t" + friendlyName + "\t" + modelNumber);
				subscribers.add(out);
			}
			try {
				while (in.readLine() != null) {
				}
			} finally {
				subscribers.remove(out);
			}
		} else {
			actions.add(line);
			out.println(answer(line.split("\t", -1)));
		}
	}

	/** The answer's fields are in the order of the matching on... callback's parameters. */
	private synchronized String answer(String[] request) {
		String action = request[0];
		if (action.equals("GetTransportInfo")) {
			return "0\t" + transportState + "\tOK\t1";
		} else if (action.equals("GetMediaInfo")) {
			return "0\t1\t\t" + currentUri + "\t\t\t\tNETWORK\tNOT_IMPLEMENTED\tNOT_IMPLEMENTED";
		} else if (action.equals("Stop")) {
			setState("STOPPED");
			return "0";
		} else if (action.equals("SetAVTransportURI") && request.length > 1) {
			currentUri = request[1];
			// A new URI while playing is loaded: the renderer is in transition until Play.
			if (transportState.equals("PLAYING")) {
				setState("TRANSITIONING");
			}
			return "0";
		} else if (action.equals("Play")) {
			if (currentUri.length() == 0) {
				return "-701";	// UPnP: transition not available
			}
			setState("PLAYING");
			return "0";
		}
		return "-401";	// UPnP: invalid action
	}

	private void setState(String state) {
		if (!state.equals(transportState)) {
			transportState = state;
			for (PrintWriter subscriber : subscribers) {
				subscriber.println("STATE\t" + state);
			}
		}
	}

	/**
	 * Frames come back to back with no length: each JPEG runs from SOI through its segments and
	 * the entropy-coded scan to EOI, where 0xFF inside the scan is always followed by 0x00 or a
	 * restart marker.
	 */
	private void receiveFrames(InputStream raw) throws IOException {
		InputStream in = new BufferedInputStream(raw);
		while (true) {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			int b = in.read();
			if (b < 0) {
				return;
			}
			if (b != 0xFF || in.read() != 0xD8) {
				throw new IOException("not a JPEG frame");
			}
			jpeg.write(0xFF);
			jpeg.write(0xD8);
			boolean inScan = false;
			while (true) {
				b = in.read();
				if (b < 0) {
					return;
				}
				jpeg.write(b);
				if (b != 0xFF) {
					continue;
				}
				int marker = in.read();
				if (marker < 0) {
					return;
				}
				jpeg.write(marker);
				if (marker == 0xD9) {
					break;
				}
				if (inScan && (marker == 0x00 || (marker >= 0xD0 && marker <= 0xD7) || marker == 0xFF)) {
					continue;
				}
				// a marker segment: copy its length-prefixed body
				int high = in.read();
				int low = in.read();
				if (low < 0) {
					return;
				}
				jpeg.write(high);
				jpeg.write(low);
				byte[] body = new byte[((high << 8) | low) - 2];
				int read = 0;
				while (read < body.length) {
					int n = in.read(body, read, body.length - read);
					if (n < 0) {
						return;
					}
					read += n;
				}
				jpeg.write(body);
				inScan = marker == 0xDA;
			}
			File file = new File(frameFolder, String.format("frame%05d.jpg", frames.size() + 1));
			FileOutputStream out = new FileOutputStream(file);
			try {
				jpeg.writeTo(out);
			} finally {
				out.close();
			}
			frames.add(file);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: StubRenderer ADDRESS [FRAME_FOLDER [MODEL]]");
			System.exit(2);
		}
		File folder = new File(args.length > 1 ? args[1] : "target/renderer-frames");
		String model = args.length > 2 ? args[2] : "M:of_a001";
		StubRenderer renderer = new StubRenderer(args[0], "Renderer " + args[0], model, folder);
		System.out.println("renderer " + renderer.udn + " (" + model + ") on " + args[0] + ", frames go to "
				+ folder.getAbsolutePath() + "; type stop to stop playback");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			if (line.trim().equals("stop")) {
				renderer.stopPlayback();
				System.out.println("STOPPED");
			}
		}
		// Without a console (started in the background) it serves until it is killed.
		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
