/*
 * Runs a receive loop on a daemon thread. The loop decrypts each framed request, updates a small
 * in-memory model and sends back an encrypted reply, recording payloads so tests can inspect them.
 * Unlike a real RM, it has no infrared hardware: sent codes are only stored, and a code is learned
 * only when a test calls pointRemoteAtLearner while learning is on.
 */
package devices;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Loopback stand-in for a Broadlink RM (IR blaster with temperature sensor) on an ephemeral UDP
 * port. Each request is a 0x38-byte header (magic 5aa5aa55..., checksums, command at 0x26,
 * device id at 0x30) plus an AES-128-CBC payload under the fixed IV and the current key; the
 * reply goes back to the sender in the same framing, with the error code at 0x22. Command 0x65
 * (authorisation) hands out the device id and a new key, which holds from then on. Command 0x6a
 * carries a sub-command in payload byte 0: 0x01 temperature, 0x02 send a code, 0x03/0x19/0x1e
 * start learning, 0x1a learn status, 0x1b cancel, 0x04 the learned code. Every decrypted request
 * is recorded. A 48-byte hello (the time sync the app sends to find devices) is answered in
 * clear with the device type at 0x34 and the MAC, reversed, at 0x3a.
 */
public class BroadlinkDevice implements AutoCloseable {

	static final byte[] IV = new byte[] { 0x56, 0x2e, 0x17, (byte) 0x99, 0x6d, 0x09, 0x3d, 0x28, (byte) 0xdd, (byte) 0xb3, (byte) 0xba, 0x69, 0x5a,
			0x2e, 0x6f, 0x58 };

	/** RM Mini 3 */
	static final int DEVICE_TYPE = 0x2737;
	static final byte[] MAC = new byte[] { 0x34, (byte) 0xea, 0x34, 0x12, 0x34, 0x56 };

	private final DatagramSocket socket;
	private final byte[] deviceId = new byte[] { 0x11, 0x22, 0x33, 0x44 };
	private final byte[] newKey = new byte[16];
	private volatile byte[] key = new byte[16];
	private final List<byte[]> requests = Collections.synchronizedList(new ArrayList<byte[]>());
	private final List<byte[]> sentCodes = Collections.synchronizedList(new ArrayList<byte[]>());
	private volatile float temperature = 21.5f;
	private volatile boolean learning = false;
	private volatile byte[] learnedCode;

	public BroadlinkDevice() throws IOException {
		for (int i = 0; i < 16; i++) {
			newKey[i] = (byte) (0x30 + i * 7);
		}
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				loop();
			}
		}, "Broadlink stand-in");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public byte[] getDeviceId() {
		return deviceId.clone();
	}

	/** Codes sent by "send" (0x6a/0x02), as the bytes after the 4-byte sub-header. */
	public List<byte[]> getSentCodes() {
		return new ArrayList<byte[]>(sentCodes);
	}

	/** Decrypted payloads of all requests (hellos as sent), in order. */
	public List<byte[]> getRequests() {
		return new ArrayList<byte[]>(requests);
	}

	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}

	/** A remote pointed at the device; the code is learned if the device is learning. */
	public void pointRemoteAtLearner(byte[] code) {
		if (learning) {
			learnedCode = code;
		}
	}

	private void loop() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				byte[] packet = Arrays.copyOf(p.getData(), p.getLength());
				byte[] reply = handle(packet);
				if (reply != null) {
					socket.send(new DatagramPacket(reply, reply.length, p.getAddress(), p.getPort()));
				}
			} catch (Exception e) {
				if (socket.isClosed()) {
					return;
				}
			}
		}
	}

	private byte[] handle(byte[] packet) throws Exception {
		if (packet.length == 0x30) {
			// hello (time sync / discovery): answered in clear with the device type and MAC
			byte[] hello = new byte[0x80];
			hello[0x26] = 0x07;
			hello[0x34] = (byte) (DEVICE_TYPE & 0xff);
			hello[0x35] = (byte) (DEVICE_TYPE >> 8);
			for (int i = 0; i < 6; i++) {
				hello[0x3f - i] = MAC[i];
			}
			requests.add(packet);
			return hello;
		}
		if (packet.length < 0x38 || (packet[0] & 0xff) != 0x5a || (packet[1] & 0xff) != 0xa5 || (packet[2] & 0xff) != 0xaa || (packet[3] & 0xff) != 0x55) {
			return null;
		}
		int checksum = 0xbeaf;
		for (int i = 0; i < packet.length; i++) {
			if (i != 0x20 && i != 0x21) {
				checksum = (checksum + (packet[i] & 0xff)) & 0xffff;
			}
		}
		if (checksum != ((packet[0x20] & 0xff) | ((packet[0x21] & 0xff) << 8))) {
			return null;
		}
		byte command = packet[0x26];
		byte[] useKey = key;
		byte[] payload = crypt(Cipher.DECRYPT_MODE, useKey, Arrays.copyOfRange(packet, 0x38, packet.length));

		int error = 0;
		byte[] answer;
		if (command == 0x65) {
			answer = new byte[0x20];
			System.arraycopy(deviceId, 0, answer, 0, 4);
			System.arraycopy(newKey, 0, answer, 4, 16);
			key = newKey;
		} else if (command == 0x6a) {
			answer = new byte[16];
			answer[0] = payload[0];
			switch (payload[0]) {
			case 0x01:
				answer[4] = (byte) (int) temperature;
				answer[5] = (byte) Math.round((temperature - (int) temperature) * 10);
				break;
			case 0x02:
				sentCodes.add(Arrays.copyOfRange(payload, 4, payload.length));
				break;
			case 0x03:
			case 0x19:
			case 0x1e:
				learning = true;
				learnedCode = null;
				break;
			case 0x1a:
				answer[4] = (byte) (learnedCode != null ? 1 : 0);
				break;
			case 0x1b:
				learning = false;
				break;
			case 0x04:
				byte[] code = learnedCode;
				if (code == null) {
					error = 0xfff9;
				} else {
					answer = new byte[4 + code.length];
					answer[0] = 0x04;
					System.arraycopy(code, 0, answer, 4, code.length);
					learning = false;
				}
				break;
			default:
				error = 0xfffe;
			}
		} else {
			return null;
		}
		requests.add(payload);
		return frame(command, packet, answer, error, useKey);
	}

	private byte[] frame(byte command, byte[] request, byte[] answer, int error, byte[] useKey) throws Exception {
		int padded = (answer.length + 15) / 16 * 16;
		byte[] plain = Arrays.copyOf(answer, padded);
		byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, useKey, plain);
		byte[] reply = new byte[0x38 + encrypted.length];
		System.arraycopy(request, 0, reply, 0, 8);
		reply[0x22] = (byte) (error & 0xff);
		reply[0x23] = (byte) (error >> 8);
		reply[0x24] = 0x2a;
		reply[0x25] = 0x27;
		reply[0x26] = command;
		reply[0x28] = request[0x28];
		reply[0x29] = request[0x29];
		System.arraycopy(deviceId, 0, reply, 0x30, 4);
		int sum = 0xbeaf;
		for (byte b : plain) {
			sum += b & 0xff;
		}
		reply[0x34] = (byte) sum;
		reply[0x35] = (byte) (sum >> 8);
		System.arraycopy(encrypted, 0, reply, 0x38, encrypted.length);
		int checksum = 0xbeaf;
		for (byte b : reply) {
			checksum = (checksum + (b & 0xff)) & 0xffff;
		}
		reply[0x20] = (byte) checksum;
		reply[0x21] = (byte) (checksum >> 8);
		return reply;
	}

	private static byte[] crypt(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
		return cipher.doFinal(data);
	}

	@Override
	public void close() {
		socket.close();
	}
}
