package devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loopback stand-in for a Global Caché iTach: the command port (4998 on the device, ephemeral
 * here) answers the iTach TCP API line by line (getdevices, getversion, sendir/stopir, getstate/
 * setstate, get_RELAY, get_IRL/stop_IRL with a learned code reported while the learner is on,
 * set_SENSORNOTIFY after which a changed input is sent to the group on the notify port),
 * the AMX discovery beacon (sendBeacon),
 * and the serial port (4999 on the device) passes text to the attached serial device, a function
 * given by the test. Every line received is recorded.
 */
public class ItachDevice implements AutoCloseable {

	/** What a device on the iTach's serial port answers to the text it gets. */
	public interface SerialDevice {
		String answer(String received);
	}

	private final ServerSocket commandServer;
	private final ServerSocket serialServer;
	private final String moduleType;
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> serialReceived = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, Integer> states = new HashMap<String, Integer>();
	private final Map<String, Integer> notifyPorts = new HashMap<String, Integer>();
	private volatile InetAddress notifyGroup = InetAddress.getLoopbackAddress();
	private volatile SerialDevice serialDevice;
	private volatile String learnedCode;
	private volatile boolean running = true;

	/**
	 * @param moduleType the connector type of module 1 as getdevices names it (IR, SERIAL,
	 *            RELAY, SENSOR...)
	 */
	public ItachDevice(String moduleType) throws IOException {
		this.moduleType = moduleType;
		commandServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		serialServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		startAcceptor(commandServer, false);
		startAcceptor(serialServer, true);
	}

	public int getPort() {
		return commandServer.getLocalPort();
	}

	public int getSerialPort() {
		return serialServer.getLocalPort();
	}

	public List<String> getReceived() {
		return new ArrayList<String>(received);
	}

	public List<String> getSerialReceived() {
		return new ArrayList<String>(serialReceived);
	}

	public void setSerialDevice(SerialDevice serialDevice) {
		this.serialDevice = serialDevice;
	}

	/** Where the sensor notifications go: the group address, on the notify port asked for. */
	public void setNotifyGroup(String group) throws IOException {
		notifyGroup = InetAddress.getByName(group);
	}

	/**
	 * Sets the state of a sensor/relay input "module:port" as the hardware would see it; a changed
	 * input that set_SENSORNOTIFY subscribed is sent to its notify port.
	 */
	public synchronized void setInput(String connector, int state) throws IOException {
		Integer old = states.put(connector, state);
		Integer notifyPort = notifyPorts.get(connector);
		if (notifyPort != null && (old == null || old != state)) {
			send("sensornotify," + connector + "," + state + "\r", notifyGroup, notifyPort);
		}
	}

	/** The code the learner "sees" next, as the sendir line's fields after "sendir,m:p,id,". */
	public void pointRemoteAtLearner(String timings) {
		this.learnedCode = timings;
	}

	/**
	 * Sends the AMX discovery beacon the iTach sends every few seconds, here to a loopback port.
	 */
	public void sendBeacon(int port, String mac, String model) throws IOException {
		String beacon = "AMXB<-UUID=GlobalCache_" + mac + "><-SDKClass=Utility><-Make=GlobalCache><-Model=" + model
				+ "><-Revision=710-1001-05><-Pkg_Level=GCPK001><-Config-URL=http://127.0.0.1.><-PCB_PN=025-0026-06><-Status=Ready>\r";
		send(beacon, InetAddress.getLoopbackAddress(), port);
	}

	private static void send(String text, InetAddress address, int port) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.US_ASCII);
		try (java.net.DatagramSocket socket = new java.net.DatagramSocket()) {
			socket.send(new java.net.DatagramPacket(data, data.length, address, port));
		}
	}

	private void startAcceptor(final ServerSocket server, final boolean serial) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						final Socket socket = server.accept();
						Thread h = new Thread(new Runnable() {
							public void run() {
								serve(socket, serial);
							}
						}, "iTach stand-in connection");
						h.setDaemon(true);
						h.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "iTach stand-in");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket socket, boolean serial) {
		try {
			socket.setSoTimeout(100);
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			StringBuilder line = new StringBuilder();
			boolean learner = false;
			byte[] buf = new byte[4096];
			while (running && !socket.isClosed()) {
				int n;
				try {
					n = in.read(buf);
				} catch (java.net.SocketTimeoutException e) {
					// The learner reports a code it saw without being asked
					if (learner && learnedCode != null) {
						String code = learnedCode;
						learnedCode = null;
						write(out, "sendir,1:1,0," + code + "\r");
					}
					continue;
				}
				if (n < 0) {
					break;
				}
				if (serial) {
					String text = new String(buf, 0, n, StandardCharsets.US_ASCII);
					serialReceived.add(text);
					SerialDevice device = serialDevice;
					if (device != null) {
						String answer = device.answer(text);
						if (answer != null) {
							write(out, answer + "\r");
						}
					}
					continue;
				}
				for (int i = 0; i < n; i++) {
					char c = (char) buf[i];
					if (c == '\r') {
						String request = line.toString().trim();
						line.setLength(0);
						received.add(request);
						if (request.equals("get_IRL")) {
							learner = true;
						} else if (request.equals("stop_IRL")) {
							learner = false;
						}
						write(out, answer(request));
					} else {
						line.append(c);
					}
				}
			}
		} catch (IOException e) {
			// connection closed by the app
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	private synchronized String answer(String request) {
		String[] f = request.split(",");
		String command = f[0];
		if (command.equals("getdevices")) {
			return "device,0,0 ETHERNET\rdevice,1,3 " + moduleType + "\rendlistdevices\r";
		} else if (command.equals("getversion")) {
			return "710-1005-05\r";
		} else if (command.equals("sendir") && f.length > 5) {
			return "completeir," + f[1] + "," + f[2] + "\r";
		} else if (command.equals("stopir") && f.length == 2) {
			return "stopir," + f[1] + "\r";
		} else if (command.equals("setstate") && f.length == 3) {
			states.put(f[1], Integer.parseInt(f[2]));
			return "state," + f[1] + "," + f[2] + "\r";
		} else if (command.equals("getstate") && f.length == 2) {
			Integer s = states.get(f[1]);
			return "state," + f[1] + "," + (s == null ? 0 : s) + "\r";
		} else if (command.equals("set_SENSORNOTIFY") && f.length == 4) {
			notifyPorts.put(f[1], Integer.parseInt(f[2]));
			return "SENSORNOTIFY," + f[1] + "," + f[2] + "," + f[3] + "\r";
		} else if (command.equals("get_RELAY") && f.length == 2) {
			return "RELAY," + f[1] + ",SPST\r";
		} else if (command.equals("get_IRL")) {
			return "IR Learner Enabled\r";
		} else if (command.equals("stop_IRL")) {
			return "IR Learner Disabled\r";
		} else if (command.equals("set_SERIAL") && f.length >= 5) {
			return "SERIAL," + request.substring("set_SERIAL,".length()) + "\r";
		}
		return "ERR_1:1,001\r";
	}

	@Override
	public void close() throws IOException {
		running = false;
		commandServer.close();
		serialServer.close();
	}
}
