package devices;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Loopback stand-in for an IRTrans LAN/WiFi IR transceiver on an ephemeral UDP port. Text
 * commands ("sndccf <pronto hex>") are sent out and acknowledged to the sender, "Status" is
 * answered with the device name. Binary requests
 * start with 0xC8: the status request (byte 0x44 = 0x08) gets a 78-byte device info reply, the
 * learn request (0x07) waits for the next code a remote sends (pointRemoteAtLearner) and replies
 * with the learned code in IRTrans layout (symbol count at 7, carrier kHz at 8, eight pause and
 * eight pulse lengths /8 from 10 and 26, mode at 43, symbols '0'-'7' from 45), and cancel (0x05)
 * ends learning. Binary replies go to the app's listening port (replyPort), as the device sends
 * them to its fixed port; the status reply comes after the few milliseconds the device takes. Everything received is recorded.
 */
public class IrTransDevice implements AutoCloseable {

	private final DatagramSocket socket;
	private final int replyPort;
	private final String name;
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private volatile InetAddress learner;
	private volatile int[] learnedTimings;

	public IrTransDevice(int replyPort, String name) throws IOException {
		this.replyPort = replyPort;
		this.name = name;
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				loop();
			}
		}, "IRTrans stand-in");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** Text commands received, and "binary:<type>" for binary ones. */
	public List<String> getReceived() {
		return new ArrayList<String>(received);
	}

	/**
	 * A remote sends a code (alternating pulse and pause in microseconds, 38 kHz); a waiting learn
	 * request gets it.
	 */
	public synchronized void pointRemoteAtLearner(int[] timings) throws IOException {
		learnedTimings = timings;
		if (learner != null) {
			send(encode(timings), learner, replyPort);
			learner = null;
		}
	}

	private void loop() {
		byte[] buf = new byte[4096];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				byte[] data = Arrays.copyOf(p.getData(), p.getLength());
				handle(data, p.getAddress(), p.getPort());
			} catch (IOException e) {
				if (socket.isClosed()) {
					return;
				}
			}
		}
	}

	private synchronized void handle(byte[] data, InetAddress from, int fromPort) throws IOException {
		if ((data[0] & 0xff) == 0xC8 && data.length > 0x44) {
			int type = data[0x44] & 0xff;
			if (type == 0x08) {
				// the device takes a moment to put its status together
				sleep(30);
				byte[] info = new byte[78];
				info[0] = (byte) 0xC8;
				byte[] n = name.getBytes(StandardCharsets.US_ASCII);
				System.arraycopy(n, 0, info, 2, Math.min(8, n.length));
				send(info, from, replyPort);
			} else if (type == 0x07) {
				learner = from;
			} else if (type == 0x05) {
				learner = null;
			}
			received.add("binary:" + type);
			return;
		}
		String text = new String(data, StandardCharsets.US_ASCII).trim();
		received.add(text);
		if (text.equals("Status")) {
			send(("**00028 IRTrans " + name + "\n").getBytes(StandardCharsets.US_ASCII), from, fromPort);
		} else if (text.startsWith("sndccf ") && text.length() > 7) {
			send("**00018 RESULT OK\n".getBytes(StandardCharsets.US_ASCII), from, fromPort);
		} else {
			send("**00020 RESULT ERROR\n".getBytes(StandardCharsets.US_ASCII), from, fromPort);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void send(byte[] data, InetAddress to, int port) throws IOException {
		socket.send(new DatagramPacket(data, data.length, to, port));
	}

	/** The learned code in the IRTrans layout the app reads. */
	static byte[] encode(int[] timings) {
		List<Integer> pulses = new ArrayList<Integer>();
		List<Integer> pauses = new ArrayList<Integer>();
		StringBuilder symbols = new StringBuilder();
		for (int i = 0; i + 1 < timings.length; i += 2) {
			int pulse = timings[i] / 8;
			int pause = timings[i + 1] / 8;
			int index = -1;
			for (int k = 0; k < pulses.size(); k++) {
				if (Math.abs(pulses.get(k) - pulse) <= pulse / 5 && Math.abs(pauses.get(k) - pause) <= pause / 5) {
					index = k;
					break;
				}
			}
			if (index < 0 && pulses.size() < 8) {
				pulses.add(pulse);
				pauses.add(pause);
				index = pulses.size() - 1;
			}
			symbols.append((char) ('0' + Math.max(index, 0)));
		}
		byte[] out = new byte[45 + symbols.length()];
		out[0] = (byte) 0xF2;
		out[1] = (byte) (out.length + 1);
		out[7] = (byte) symbols.length();
		out[8] = 38;
		for (int k = 0; k < pulses.size(); k++) {
			out[10 + k * 2] = (byte) (int) pauses.get(k);
			out[11 + k * 2] = (byte) (pauses.get(k) >> 8);
			out[26 + k * 2] = (byte) (int) pulses.get(k);
			out[27 + k * 2] = (byte) (pulses.get(k) >> 8);
		}
		for (int i = 0; i < symbols.length(); i++) {
			out[45 + i] = (byte) symbols.charAt(i);
		}
		return out;
	}

	@Override
	public void close() {
		socket.close();
	}
}
