/*
 * Lets a remote-control client pair with this app. A registration task advertises a pairing
 * service over Multicast DNS and logs the touch-able services it finds. A browse task lists
 * touch-remote services every two seconds. A blocking HTTP loop on its own pool thread answers
 * pairing requests: a request passes only when its pairingcode value matches the MD5 over the
 * fixed pairing key and the four-character passcode. The reply is a DMAP block carrying a fresh
 * random nonce, and onPaired then receives that nonce as hex. Device name and pairing code should
 * be set before requests arrive, since a null value there throws and the request gets no reply.
 */
package ch.cec.ircontrol.appletv;

import android.text.TextUtils;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.gateway2.Md5Hasher;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

@SuppressWarnings("resource")
public class ApplePairingServer {

	/** The port of the pairing service; a setting (tests point it at a free loopback port). */
	public static int port = 60503;

	/**
	 * Cleared by stopWebServer so the accept loop ends and the exception from the closed socket is
	 * not logged as an error.
	 */
	private boolean serving = true;

	/**
	 * Keeps the browse loop in start running; stop clears it and the loop exits after its current
	 * two-second sleep.
	 */
	private boolean browsing = true;

	/**
	 * Eight fresh random bytes for each accepted pairing request, overwritten by the next one;
	 * nonceHex is its hex form, later passed to onPaired.
	 */
	private byte[] nonce;

	private String nonceHex;

	private ServerSocket serverSocket;

	/**
	 * Sent as the Pair TXT value when advertising and used as the first 16 bytes of the MD5 input,
	 * so the advertised key and the checked key always agree.
	 */
	private String fixedPairingKey = "82244618866AA140";

	private String pairingCode = null;

	private String deviceName;

	/**
	 * Two uppercase hex digits per byte in array order, with negative bytes formatted as unsigned:
	 * {0x0A, (byte) 0xFF} gives "0AFF", and eight bytes give 16 characters.
	 */
	private String toHex(byte[] arr) {
		String result = "";
		for (byte b : arr) {
			result += String.format("%02X", b);
		}
		return result;
	}

	/**
	 * Static, so shared by all instances: start fills these and stop reads them, which means stop
	 * expects start's registration task to have run first.
	 */
	static private JmDNS jmDns;

	static private ServiceListener serviceListener;

	static private ServiceInfo serviceInfo;

	public void startWebServer() {
		this.serving = true;
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() throws IOException {
				Log.log("Start Webserver on Port 60503", LogCategory.GATEWAYCOMM);
				// Binds the current value of port, so changing port affects only later starts.
				serverSocket = new ServerSocket(port);
				try {
					while (serving) {
						// Connections are handled one at a time on this thread, so a slow client
						// delays the next accept.
						Socket socket = serverSocket.accept();
						Log.log("HTTP Request received from IP " + socket.getInetAddress().getHostAddress(), LogCategory.GATEWAYCOMM);
						handleConnection(socket);
						socket.close();
					}
				} catch (Exception e) {
					// stopWebServer clears serving before closing the socket, so the exception
					// from accept is expected at that point and stays silent.
					if (serving) {
						Log.logThrowable("Error in Webserver on Port 60503. Server stopped. ", LogCategory.CONFIGURATION, e);
					}
				}
			}
		}, "ApplePairing Webserver");
	}

	public void stopWebServer() {
		// Must be set before close, otherwise the loop would log the close as a failure. If the
		// server never started, serverSocket is null and the exception is swallowed.
		this.serving = false;
		try {
			Log.log("Stop Webserver on Port 60503", LogCategory.GATEWAYCOMM);
			this.serverSocket.close();
			this.serverSocket = null;
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Registers the pairing service on Multicast DNS and starts browsing for remotes.
	 */
	public void start() {
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() throws IOException {
				// Binds Multicast DNS to the address NetworkManager reports as local, so the
				// service is announced on that interface.
				jmDns = JmDNS.create(InetAddress.getByName(NetworkManager.getInstance().getLocalIp()));
				serviceListener = new ServiceListener() {
					@Override
					public void serviceRemoved(ServiceEvent event) {
						Log.log("Multicast DNS Service removed " + event.getName() + " (" + event.getType() + ")", LogCategory.GATEWAYCOMM);
					}

					@Override
					public void serviceResolved(ServiceEvent event) {
						Log.log("Multicast DNS Service resolved " + event.getName() + " (" + event.getType() + ")", LogCategory.GATEWAYCOMM);
					}

					@Override
					public void serviceAdded(ServiceEvent event) {
						Log.log("Multicast DNS Service added " + event.getName() + " (" + event.getType() + ")", LogCategory.GATEWAYCOMM);
						// Asking for the service info makes JmDNS resolve the service, which later
						// triggers serviceResolved.
						jmDns.requestServiceInfo(event.getType(), event.getName());
					}
				};
				Log.log("Add Servicelistener to Multicast DNS _touch-able._tcp.local.", LogCategory.GATEWAYCOMM);
				jmDns.addServiceListener("_touch-able._tcp.local.", serviceListener);

				Map<String, String> props = new HashMap<String, String>();
				props.put("DvNm", deviceName);
				props.put("RemV", "3.2.3");
				props.put("DvTy", "Android");
				props.put("RemNm", deviceName);
				props.put("txtvers", "1");
				props.put("Pair", fixedPairingKey);
				Log.log("Start Pairing Service on port 60503 on Multicast DNS _touch-remote._tcp.local.", LogCategory.GATEWAYCOMM);
				// Advertised under the name IRControl at the HTTP pairing port, with weight and
				// priority 0.
				serviceInfo = ServiceInfo.create("_touch-remote._tcp.local.", "IRControl", port, 0, 0, props);
				jmDns.registerService(serviceInfo);
			}
		}, "ApplePairing Processor");

		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() throws IOException {
				while (browsing) {
					// Creates a new JmDNS instance for each pass and closes it right after
					// listing.
					JmDNS jmdns = JmDNS.create(InetAddress.getByName(NetworkManager.getInstance().getLocalIp()));
					jmdns.list("_touch-remote._tcp.local.");
					jmdns.close();
					ThreadPool.sleepQuietly(2 * 1000);
				}
			}
		}, "Multicast DNS _touch-remote._tcp.local. Service Locator");
	}

	/**
	 * Stops browsing and unregisters the pairing service from Multicast DNS.
	 */
	public void stop() {
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() throws IOException {
				// Set inside the task, so the browse loop may run another pass before it sees the
				// change.
				browsing = false;
				Log.log("Remove Servicelistener to Multicast DNS _touch-able._tcp.local.", LogCategory.GATEWAYCOMM);
				jmDns.removeServiceListener("_touch-able._tcp.local.", serviceListener);
				Log.log("Stop Pairing Service on Multicast DNS _touch-remote._tcp.local.", LogCategory.GATEWAYCOMM);
				jmDns.unregisterService(serviceInfo);
				jmDns.unregisterAllServices();
				jmDns.close();
				jmDns = null;
			}
		}, "ApplePairing Terminator");
	}

	private void handleConnection(Socket httpSocket) throws IOException {
		BufferedReader httpReader = null;
		PrintStream out = null;
		try {
			httpReader = new BufferedReader(new InputStreamReader(httpSocket.getInputStream()));
			String requestLine;
			String code = null;
			// Reads header lines until a blank line, end of stream, or the first line starting
			// with GET /.
			while (true) {
				requestLine = httpReader.readLine();
				if (TextUtils.isEmpty(requestLine)) {
					break;
				}
				if (requestLine.startsWith("GET /")) {
					int firstSlashIndex = requestLine.indexOf('/');
					int firstBlankIndex = requestLine.indexOf(' ', firstSlashIndex + 1);
					// For "GET /pair?pairingcode=xx&a=b HTTP/1.1" this yields
					// "pair?pairingcode=xx&a=b". Later code uses only whether it is null;
					// requestLine keeps the full line.
					code = requestLine.substring(firstSlashIndex + 1, firstBlankIndex);
					break;
				}
			}

			// Without a GET line no response is written, and the finally block still closes the
			// reader.
			if (code == null) {
				return;
			}

			SecureRandom random = new SecureRandom();
			this.nonce = new byte[8];
			random.nextBytes(this.nonce);
			this.nonceHex = toHex(nonce);

			Log.log("HTTP Request: " + requestLine, LogCategory.NETWORK);

			// expected pairing code: hash over the pairing key followed by the four passcode characters, each padded with a zero byte
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The 16-character key is written as its text bytes, so the hashed input is 16 + 4×2 =
			// 24 bytes.
			stream.write(fixedPairingKey.getBytes());
			for (int i = 0; i < 4; i++) {
				// Needs pairingCode to hold at least four characters; each char is written as its
				// low byte followed by a zero byte.
				stream.write(this.pairingCode.charAt(i));
				stream.write(0);
			}

			String passwordMd5 = "";
			// Together with the +11 below, the value starts 12 characters after the start of
			// pairingcode, skipping the name and one separator, and runs to the next &. Without a
			// following &, passwordMd5 stays empty.
			int pwBeginIndex = requestLine.indexOf("pairingcode") + 1;
			if (pwBeginIndex >= 0) {
				int pwEndIndex = requestLine.indexOf("&", pwBeginIndex);
				if (pwEndIndex >= pwBeginIndex) {
					passwordMd5 = requestLine.substring(pwBeginIndex + 11, pwEndIndex);
				}
			}

			Md5Hasher hash = new Md5Hasher(stream.toByteArray());

			out = new PrintStream(httpSocket.getOutputStream());
			// Compared ignoring case, so the client's digest matches in either upper- or lowercase
			// hex.
			if (passwordMd5.compareToIgnoreCase(hash.getHash()) != 0) {
				out.println("HTTP/1.0 401 UNAUTHORIZED");
				out.println("Content-Type: text/html");
				out.println("Content-Length: 0");
				out.println("Content-Type: application/x-dmap-tagged");
				out.println();
				out.flush();
			} else {
				byte[] encodedNonce = this.nonce;
				byte[] encodedNonceSize = new byte[] { 0, 0, 0, 8 };
				byte[] encodedName = this.deviceName.getBytes();
				// Only the low size byte is written, so the name must encode to fewer than 256
				// bytes.
				byte[] encodedNameSize = new byte[] { 0, 0, 0, (byte) encodedName.length };
				byte[] encodedConnectedDevice = "Android".getBytes();
				byte[] encodedConnectedDeviceSize = new byte[] { 0, 0, 0, (byte) encodedConnectedDevice.length };

				// DMAP response: cmpa container holding cmpg (nonce), cmnm (device name) and cmty (device type)
				byte[] response = new byte[32 + encodedNonce.length + encodedName.length + encodedConnectedDevice.length];
				// The cmpa length counts everything after its own 8-byte header. Example: a 6-byte
				// name gives 32+8+6+7 = 53 bytes in total and a size of 45.
				byte[] size = new byte[] { 0, 0, 0, (byte) (response.length - 8) };

				System.arraycopy("cmpa".getBytes(), 0, response, 0, 4);
				System.arraycopy(size, 0, response, 4, 4);
				System.arraycopy("cmpg".getBytes(), 0, response, 8, 4);
				System.arraycopy(encodedNonceSize, 0, response, 12, 4);
				System.arraycopy(encodedNonce, 0, response, 16, encodedNonce.length);
				System.arraycopy("cmnm".getBytes(), 0, response, 24, 4);
				System.arraycopy(encodedNameSize, 0, response, 28, 4);
				System.arraycopy(encodedName, 0, response, 32, encodedName.length);

				// cmty follows the name: 24 bytes cover the cmpa and cmpg headers plus the nonce,
				// and 8 bytes cover the cmnm header. A 6-byte name puts cmty at 38.
				int connectedDeviceIndex = 24 + encodedName.length + 8;
				System.arraycopy("cmty".getBytes(), 0, response, connectedDeviceIndex + 0, 4);
				System.arraycopy(encodedConnectedDeviceSize, 0, response, connectedDeviceIndex + 4, 4);
				System.arraycopy(encodedConnectedDevice, 0, response, connectedDeviceIndex + 8, encodedConnectedDevice.length);

				Log.log("Send DAAP response of " + response.length + " bytes", LogCategory.GATEWAYCOMM);
				out.println("HTTP/1.0 200 OK");
				out.println("Content-Type: text/html");
				out.println("Content-Length: " + Integer.toString(response.length));
				out.println("Content-Type: application/x-dmap-tagged");
				out.println();
				out.write(response);
				out.flush();
				// Called only after the 200 reply is flushed, with the 16-character hex of the
				// nonce just sent.
				onPaired(this.nonceHex);
			}
		} catch (Exception e) {
			Log.logThrowable("Error while processing Pairing Request", LogCategory.GATEWAYCOMM, e);
		} finally {
			if (out != null) {
				out.close();
			}
			if (httpReader != null) {
				httpReader.close();
			}
		}
	}

	/**
	 * Empty hook; a subclass overrides it to keep the nonce of a successful pairing.
	 */
	public void onPaired(String hexNonce) {
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setPairingCode(String pairingCode) {
		// Must hold at least four characters; only the first four enter the hash.
		this.pairingCode = pairingCode;
	}
}
