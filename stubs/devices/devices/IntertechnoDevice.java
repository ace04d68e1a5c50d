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
 * Loopback stand-in for an Intertechno ITGW-433 LAN gateway on an ephemeral UDP port (49880 on
 * the device). It takes a radio code as a text datagram ("0,0,6,11125,89,25,0,<pulses>,...,0"),
 * "sends" it to the sockets (recorded) and echoes the code back to the sender as its
 * acknowledgement. Any other datagram (the discovery probe) is answered with the gateway's name.
 */
public class IntertechnoDevice implements AutoCloseable {

	private final DatagramSocket socket;
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	public IntertechnoDevice() throws IOException {
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[4096];
				while (!socket.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						socket.receive(p);
						String text = new String(Arrays.copyOf(p.getData(), p.getLength()), StandardCharsets.US_ASCII);
						received.add(text);
						String answer = text.matches("[0-9,]+") ? text : "HCGW:VC:Intertechno;MC:ITGW-433;";
						byte[] out = answer.getBytes(StandardCharsets.US_ASCII);
						socket.send(new DatagramPacket(out, out.length, p.getAddress(), p.getPort()));
					} catch (IOException e) {
						if (socket.isClosed()) {
							return;
						}
					}
				}
			}
		}, "Intertechno stand-in");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public List<String> getReceived() {
		return new ArrayList<String>(received);
	}

	@Override
	public void close() {
		socket.close();
	}
}
