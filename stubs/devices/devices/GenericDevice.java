package devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Loopback stand-in for a generic network device (an amplifier, a projector...) that speaks a
 * text protocol over TCP, UDP and HTTP on ephemeral ports. What it answers to a request is the
 * device's own behaviour, given by the test as a Protocol; every request is recorded (HTTP as
 * "METHOD path body").
 */
public class GenericDevice implements AutoCloseable {

	/** The device's answer to one request, or null for none. */
	public interface Protocol {
		String answer(String request);
	}

	private final Protocol protocol;
	private final ServerSocket tcp;
	private final DatagramSocket udp;
	private final HttpServer http;
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	public GenericDevice(Protocol protocol) throws IOException {
		this.protocol = protocol;
		tcp = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body);
				received.add(request);
				String answer = GenericDevice.this.protocol.answer(request);
				byte[] out = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "text/plain");
				exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
				exchange.getResponseBody().write(out);
				exchange.close();
			}
		});
		http.start();
		daemon("generic TCP", new Runnable() {
			public void run() {
				while (!tcp.isClosed()) {
					try {
						final Socket s = tcp.accept();
						daemon("generic TCP connection", new Runnable() {
							public void run() {
								serveTcp(s);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		daemon("generic UDP", new Runnable() {
			public void run() {
				byte[] buf = new byte[4096];
				while (!udp.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						udp.receive(p);
						String request = new String(Arrays.copyOf(p.getData(), p.getLength()), StandardCharsets.UTF_8);
						received.add(request);
						String answer = GenericDevice.this.protocol.answer(request);
						if (answer != null) {
							byte[] out = answer.getBytes(StandardCharsets.UTF_8);
							udp.send(new DatagramPacket(out, out.length, p.getAddress(), p.getPort()));
						}
					} catch (IOException e) {
						if (udp.isClosed()) {
							return;
						}
					}
				}
			}
		});
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/** Each line (ended by CR or LF) is one request; the answer goes back ended by CR LF. */
	private void serveTcp(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0) {
				if (c == '\r' || c == '\n') {
					if (line.length() > 0) {
						String request = line.toString();
						line.setLength(0);
						received.add(request);
						String answer = protocol.answer(request);
						if (answer != null) {
							out.write((answer + "\r\n").getBytes(StandardCharsets.UTF_8));
							out.flush();
						}
					}
				} else {
					line.append((char) c);
				}
			}
		} catch (IOException e) {
			// closed by the app
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	public int getTcpPort() {
		return tcp.getLocalPort();
	}

	public int getUdpPort() {
		return udp.getLocalPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public List<String> getReceived() {
		return new ArrayList<String>(received);
	}

	@Override
	public void close() throws IOException {
		tcp.close();
		udp.close();
		http.stop(0);
	}
}
