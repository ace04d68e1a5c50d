package devices;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for an IrDroid / USB IR Toy (a CDC serial device) behind Robolectric's USB: the
 * connection's bulk transfers go to the IR Toy firmware, OUT transfers as bytes it receives, IN
 * transfers as its answers, one answer per read. The firmware: five 0x00 reset it and 's' enters
 * sample mode ("S01"); 0x24/0x25/0x26 switch on byte count, notify-on-complete and handshake;
 * 0x03 starts a transmission, answered with the handshake '>' and again after each block; the
 * 0xFF 0xFF end marker sends the signal (recorded as the 16-bit tick values), then the byte count
 * 't' hi lo and the completion 'C'. 0x11/0x12 switch the LED. Use with
 * {@code @Config(shadows = ShadowIrToyConnectionStandIn.class)}; the device itself is a
 * UsbDevice added to ShadowUsbManager.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowIrToyConnectionStandIn {

	private static final LinkedBlockingQueue<byte[]> ANSWERS = new LinkedBlockingQueue<byte[]>();
	private static final List<int[]> SIGNALS = Collections.synchronizedList(new ArrayList<int[]>());
	private static ByteArrayOutputStream transmission;
	private static int zeros;

	/** The signals the IR Toy sent, as tick values (21.33 us each). */
	public static List<int[]> getSignals() {
		return new ArrayList<int[]>(SIGNALS);
	}

	public static synchronized void reset() {
		ANSWERS.clear();
		SIGNALS.clear();
		transmission = null;
		zeros = 0;
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		// Always succeeds here; the real claimInterface goes to the device and returns false when
		// the interface cannot be claimed.
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		return true;
	}

	@Implementation
	protected void close() {
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		// Ignores the request and reports every byte as transferred, unlike the real call, which
		// sends it to the device and returns a negative value on failure.
		return length;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			receive(buffer, offset, length);
			return length;
		}
		try {
			// A timeout of 0 waits two seconds here, whereas the real bulkTransfer treats 0 as no
			// timeout; with no answer this gives 0 rather than the real call's negative failure
			// value.
			byte[] answer = timeout > 0 ? ANSWERS.poll(timeout, TimeUnit.MILLISECONDS) : ANSWERS.poll(2, TimeUnit.SECONDS);
			if (answer == null) {
				return 0;
			}
			System.arraycopy(answer, 0, buffer, offset, answer.length);
			return answer.length;
		} catch (InterruptedException e) {
			return -1;
		}
	}

	private static synchronized void receive(byte[] buffer, int offset, int length) {
		if (transmission != null) {
			transmission.write(buffer, offset, length);
			byte[] data = transmission.toByteArray();
			int n = data.length;
			if (n >= 2 && n % 2 == 0 && data[n - 1] == (byte) 0xFF && data[n - 2] == (byte) 0xFF) {
				int[] ticks = new int[n / 2 - 1];
				for (int i = 0; i < ticks.length; i++) {
					ticks[i] = ((data[2 * i] & 0xff) << 8) | (data[2 * i + 1] & 0xff);
				}
				SIGNALS.add(ticks);
				transmission = null;
				ANSWERS.add(new byte[] { '>' });
				ANSWERS.add(new byte[] { 't', (byte) (n >> 8), (byte) n });
				ANSWERS.add(new byte[] { 'C' });
			} else {
				ANSWERS.add(new byte[] { '>' });
			}
			return;
		}
		for (int i = offset; i < offset + length; i++) {
			byte b = buffer[i];
			if (b == 0x00) {
				zeros++;
				continue;
			}
			if (b == 's' && zeros >= 5) {
				ANSWERS.add("S01".getBytes());
			} else if (b == 0x03) {
				transmission = new ByteArrayOutputStream();
				ANSWERS.add(new byte[] { '>' });
			}
			// 0x24, 0x25, 0x26 (setup) and 0x11, 0x12 (LED) have no answer
			zeros = 0;
		}
	}
}
