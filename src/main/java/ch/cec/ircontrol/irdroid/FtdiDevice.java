/*
 * Drives a USB serial adapter through Android's USB host API. open matches the device against a
 * table of vendor and product pairs (or USB device class 2 as a wildcard), records the matched
 * entry and opens a connection. initialize then binds the endpoints and configures the ports,
 * after which write and read move bytes over them. Class-2 devices run in direct mode, where line
 * settings go out as class requests and reads pass straight through; other devices get vendor
 * control requests per port, and reads strip two status bytes from each 64-byte packet. open must
 * succeed before initialize, and initialize must run before any read or write, because those rely
 * on matchedEntry, connection and the endpoint arrays.
 */
package ch.cec.ircontrol.irdroid;

import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Serial communication with FTDI and CDC USB devices.
 */
public class FtdiDevice {

	/**
	 * Each entry gives vendor, product, a bcdDevice value that is not stored, the port count
	 * and the chip type. The all-zero CDC entry matches any device of class 2.
	 */
	private static final IrCommandEntry[] DEVICES = { new IrCommandEntry(0x0403, 0x6001, 6, 1, FtdiChipType.FT232RL),
			new IrCommandEntry(0x0403, 0x6014, 9, 1, FtdiChipType.FT232H), new IrCommandEntry(0x0403, 0x6010, 5, 2, FtdiChipType.FT2232C),
			new IrCommandEntry(0x0403, 0x6010, 5, 2, FtdiChipType.FT2232D), new IrCommandEntry(0x0403, 0x6010, 7, 2, FtdiChipType.FT2232HL),
			new IrCommandEntry(0x0403, 0x6011, 8, 4, FtdiChipType.FT4232HL), new IrCommandEntry(0x0403, 0x6015, 10, 1, FtdiChipType.FT230X),
			new IrCommandEntry(0x0584, 0xb020, 4, 1, FtdiChipType.FT232RL),
			new IrCommandEntry(0x0584, 0xb02F, 4, 1, FtdiChipType.FT232RL),
			new IrCommandEntry(0x0000, 0x0000, 0, 1, FtdiChipType.CDC)
	};
	
	/**
	 * Only vendorId is compared, so open and openInterface reject every device from this vendor,
	 * whatever its product.
	 */
	private static final IrCommandEntry EXCLUDED_DEVICE = new IrCommandEntry(0x1519, 0x0, 0, 1, FtdiChipType.NONE);

	/**
	 * At most one connection is held; openInterface closes it before opening another, and close or
	 * a detach sets it to null.
	 */
	private UsbDeviceConnection connection;
	private UsbManager usbManager;
	private UsbDevice device;
	/**
	 * Table entry chosen by open; its portCount sizes the endpoint arrays and bounds the port
	 * indices used by reads and writes.
	 */
	private IrCommandEntry matchedEntry;
	private UsbEndpoint[] readEndpoints;
	private UsbEndpoint[] writeEndpoints;
	private boolean bitBangMode = false;
	private int[] latencies = new int[4];
	/**
	 * Interface opened or claimed for each port index, up to four.
	 */
	private UsbInterface[] interfaces = new UsbInterface[4];
	/**
	 * bufferPos and bufferedCount describe the payload left in buffer after a non-direct read:
	 * bufferedCount bytes starting at bufferPos are handed out before the next bulk transfer.
	 */
	private int bufferPos;
	private int bufferedCount;
	private byte[] buffer = new byte[4096];
	private int sampleCount = 0;
	private int byteCount = 0;
	private boolean hasData = false;
	/**
	 * Set by initialize for class-2 devices; selects the CDC paths in setBaudRate, readInto and
	 * close.
	 */
	private boolean directMode = false;

	public FtdiDevice(UsbManager usbManager) {
		this.usbManager = usbManager;
		bufferPos = 0;
		bufferedCount = 0;
		for (int i = 0; i < 4; i++)
			latencies[i] = 8;
	}

	/**
	 * Maps a rate to a divisor value for the chip family: the 48 MHz formula for the older chips,
	 * the 120 MHz formula for the H chips, and 0 for CDC or NONE. Rates outside a family's range
	 * fall back to 9600.
	 */
	private int findChipDivisor(int baudRate, FtdiChipType target) {
		int divisor = 0;
		if (target == FtdiChipType.FT232RL || target == FtdiChipType.FT2232C || target == FtdiChipType.FT2232D
				|| target == FtdiChipType.FT230X) {
			// does all rates up to ~3Mbd
			divisor = (baudRate > 3000000) ? divisorFor16(9600, 48000000) : divisorFor16(baudRate, 48000000);
		} else if ((target == FtdiChipType.FT232H) || target == FtdiChipType.FT2232HL || target == FtdiChipType.FT4232HL) {
			// rates from 1200 baud up to 12Mbd
			// does not do 300 baud
			if (baudRate > 12000000 || baudRate < 1200)
				divisor = divisorFor10(9600, 120000000);
			else
				divisor = divisorFor10(baudRate, 120000000);
		}
		return divisor;
	}

	private int divisorFor16(int baudRate, int base) {
		// Example for 9600 with base 48000000: divisor = 3000000 / 9600 = 312 and halfDiv = 2500.
		// Bit 2 of 2500 is set, so fraction is 0x4000 and the result is 0x4138.
		int divisor = base / 16 / baudRate;
		int halfDiv = base / 2 / baudRate;
		int fraction;
		// The first set bit among bits 2, 1 and 0 of halfDiv picks the fraction code, which sits
		// in the top two bits of the 16-bit value.
		if ((halfDiv & 4) != 0)
			fraction = 0x4000;
		else if ((halfDiv & 2) != 0)
			fraction = 0x8000;
		else if ((halfDiv & 1) != 0)
			fraction = 0xc000;
		else
			fraction = 0;
		return fraction | divisor;
	}

	private int divisorFor10(int baudRate, int base) {
		int divisor = base / 10 / baudRate;
		// scaledDiv is a multiple of 8, so its three low bits are clear, none of the tests below
		// matches and fraction stays 0. For 9600 baud at 120000000 the result is just 1250.
		int scaledDiv = divisor * 8;
		int fraction;
		if ((scaledDiv & 4) != 0)
			fraction = 0x4000;
		else if ((scaledDiv & 2) != 0)
			fraction = 0x8000;
		else if ((scaledDiv & 1) != 0)
			fraction = 0xc000;
		else
			fraction = 0;
		// Masked to 16 bits because setBaudRate sends this as the control transfer's value field.
		return (fraction | divisor) & 0xffff;
	}

	/**
	 * Returns the device's interfaces in order, up to four, when the device's own vendor and
	 * product equal the given pair; otherwise it returns an all-null array, which open treats as
	 * no match.
	 */
	private UsbInterface[] findInterfaces(UsbDevice device, int vendor, int product)
	{
		UsbInterface[] newInterfaces = new UsbInterface[4];

		int count = device.getInterfaceCount();
		int index = 0;
		for (int i = 0; i < count; i++)
		{
			UsbInterface inter = device.getInterface(i);
			if (device.getVendorId() != vendor || device.getProductId() != product)
				continue;
			newInterfaces[index++] = inter;
		}
		return newInterfaces;
	}

	private boolean openInterface(UsbDevice usbDevice, UsbInterface newInterface, int index) {
		// Any previous connection is released and closed first, so calling with null arguments
		// acts as a close.
		if (connection != null) {
			if (interfaces[index] != null) {
				connection.releaseInterface(interfaces[index]);
				interfaces[index] = null;
			}
			connection.close();
			this.device = null;
			connection = null;
		}

		if (usbDevice == null || newInterface == null)
			return false;

		UsbDeviceConnection usbConnection = usbManager.openDevice(usbDevice);
		if (usbConnection == null)
			return false;

		// Repeats the table match from open, so the device, the fresh connection and the interface
		// are stored only when some entry or the class-2 wildcard fits the device.
		for (IrCommandEntry entry : DEVICES) {
			if (usbDevice.getVendorId() == EXCLUDED_DEVICE.vendorId)
				return false;
			else {
				if ((entry.vendorId == 0 && (entry.productId == 0) && (usbDevice.getDeviceClass() == 2))
						|| (usbDevice.getVendorId() == entry.vendorId && usbDevice.getProductId() == entry.productId)) {
					this.device = usbDevice;
					this.connection = usbConnection;
					interfaces[index] = newInterface;
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Used in direct mode: sorts the first two endpoints of interface 0 by direction into slot 0
	 * of the read and write arrays.
	 */
	private boolean bindBulkEndpoints() {
		if (interfaces[0] == null)
			return false;

		for (int x = 0; x < 2; x++) {
			UsbEndpoint ep;
			if ((ep = interfaces[0].getEndpoint(x)).getDirection() == UsbConstants.USB_DIR_IN)
				readEndpoints[0] = ep;
			else
				writeEndpoints[0] = ep;
		}

		return readEndpoints != null && writeEndpoints != null;
	}

	/**
	 * Used in non-direct mode: for each port, endpoint 0 becomes the read endpoint and endpoint 1
	 * the write endpoint, with no direction check. It fails if interface 0 or either endpoint is
	 * missing.
	 */
	private boolean bindEndpoints(UsbInterface[] interfaces, int target) {
		if (interfaces[0] == null)
			return false;

		for (int x = 0; x < target; x++) {
			UsbEndpoint ep1 = interfaces[x].getEndpoint(0);
			UsbEndpoint ep2 = interfaces[x].getEndpoint(1);
			if (ep1 == null || ep2 == null)
				return false;
			readEndpoints[x] = ep1;
			writeEndpoints[x] = ep2;
		}

		return true;
	}

	/**
	 * Sends vendor control requests to each port, addressed by wIndex i + 1, so port 0 is index 1.
	 * The baud step goes through setBaudRate, which uses the connection field rather than the
	 * usbConnection argument; these are the same object when called from initialize.
	 */
	private void initPorts(UsbDeviceConnection usbConnection, int baudRate) {
		final int REQTYPE_HOST_TO_DEVICE = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
		for (int i = 0; i < matchedEntry.portCount; ++i) {
			// reset
			usbConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE, 0, 0, i + 1, null, 0, 0);
			// reset receive
			usbConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE, 0, 1, i + 1, null, 0, 0);
			// reset transmit
			usbConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE, 0, 2, i + 1, null, 0, 0);
			// set hardware handshake. 0x0 for disabled
			usbConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE, 2, 0, i + 1, null, 0, 0);
			// set baud rate
			setBaudRate(baudRate, i + 1);
			// line characteristics (8n1 in this case).
			// errors aren't yet handled
			usbConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE, 4, 8, i + 1, null, 0, 0);
		}
	}

	private void claimAndReset(UsbDeviceConnection usbConnection, int baudRate) {
		// Only interface 0 is claimed, forcing it away from any kernel driver. If the claim fails,
		// nothing else is sent.
		if (!usbConnection.claimInterface(interfaces[0], true))
			return;

		// Class request 32 carries a fixed seven-byte line setting; sendBaudRate then sends the
		// same request with the requested rate in the first four bytes.
		usbConnection.controlTransfer(0x21, 32, 0, 0, new byte[] {
				(byte) 0x80, 0x25, 0x00, 0x00, 0x00, 0x00, 0x08 }, 7, 0);

		sendBaudRate(baudRate);

		directMode = true;
	}

	private void sendBaudRate(int baudRate) {
		// Splits the rate into four little-endian bytes; for 115200 (0x1C200) they are 0x00, 0xC2,
		// 0x01, 0x00.
		int[] bauds = { baudRate & 0xFF, (baudRate & 0xFF00) >> 8, (baudRate & 0xFF0000) >> 16,
				(baudRate & 0xFF000000) >> 24 };
		connection.controlTransfer(0x21, 32, 0, 0,
				new byte[] { (byte) bauds[0], (byte) bauds[1], (byte) bauds[2], (byte) bauds[3], 0x00, 0x00, 0x08 }, 7, 0);
	}

	/**
	 * Initialize the interface
	 * 
	 * @param baudRate
	 *            ie: 9600, etc
	 * @return boolean
	 */
	public boolean initialize(int baudRate) {
		// Requires a prior successful open, which sets matchedEntry and device.
		if (matchedEntry == null)
			return false;

		if (device == null)
			return false;

		if (device.getDeviceClass() == 2)
			directMode = true;
		else
			directMode = false;

		int target = matchedEntry.portCount;
		// One read slot and one write slot for each port of the matched entry.
		readEndpoints = new UsbEndpoint[target];
		writeEndpoints = new UsbEndpoint[target];

		if (directMode) {
			if (!bindBulkEndpoints())
				return false;
		} else {
			if (!bindEndpoints(interfaces, target))
				return false;
		}

		if (directMode)
			claimAndReset(connection, baudRate);
		else
			initPorts(connection, baudRate);

		return true;
	}

	/**
	 * Set the baud rate
	 * 
	 * @param baudRate
	 */
	public boolean setBaudRate(int baudRate, int index) {
		// Needs an open connection. index is the port's wIndex, 1-based as initPorts passes it.
		if (connection == null)
			return false;

		if (directMode) {
			// Direct mode ignores index and sends the rate as a class request.
			sendBaudRate(baudRate);
			return true;
		}

		int divisor = findChipDivisor(baudRate, matchedEntry.chipType);

		int value;
		// The index argument carries the port in its low byte, and any divisor bits above 16 are
		// shifted into it. For 9600 on an FT232RL the divisor is 0x4138, nothing is shifted in,
		// and port 1 gives value 1.
		if (matchedEntry.chipType == FtdiChipType.FT2232HL || matchedEntry.chipType == FtdiChipType.FT4232HL
				|| matchedEntry.chipType == FtdiChipType.FT232H) {
			value = (divisor >> 8) & 0xff00;
		} else {
			value = divisor >> 16;
		}
		value |= index;

		// Vendor request 3 carries the divisor as the value and the port as the index.
		connection.controlTransfer(0x40, 3, divisor, value, null, 0, 0);
		return true;
	}

	/**
	 * clean close.
	 */
	public void close() {
		// Nothing to release when open never matched.
		if (matchedEntry == null)
			return;

		// Direct mode releases interfaces 0 and 1 and closes the connection itself.
		if (directMode) {
			if (connection != null) {
				if (interfaces[0] != null) {
					connection.releaseInterface(interfaces[0]);
					interfaces[0] = null;
				}

				if (interfaces[1] != null) {
					connection.releaseInterface(interfaces[1]);
					interfaces[1] = null;
				}

				connection.close();
			}
			device = null;
			connection = null;
		} else {
			// Non-direct mode closes through openInterface with null arguments. The first call
			// releases interface 0 and closes the shared connection, so later calls find no
			// connection.
			for (int i = 0; i < matchedEntry.portCount; ++i)
				openInterface(null, null, i);
		}
	}

	/**
	 * Close the device on detached.
	 * 
	 * @param intent
	 */
	public void onDetached(Intent intent) {
		// The comparison is between the device names.
		String removedName = ((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)).getDeviceName();
		// Detaching some other USB device leaves this connection open; closing goes through
		// openInterface with null arguments.
		if (device != null && device.getDeviceName().equals(removedName))
			openInterface(null, null, 0);
	}

	/**
	 * Open the device connection
	 * 
	 * @return boolean on success
	 */
	public boolean open(UsbDevice usbDevice) {

		// find first
		UsbInterface[] newInterfaces = new UsbInterface[4];
		// Entries are tried in table order and the first one that yields an interface wins. Among
		// entries sharing a vendor and product only the first is ever chosen, and the class-2
		// wildcard comes last.
		for (IrCommandEntry entry : DEVICES) {
			if (usbDevice.getVendorId() == EXCLUDED_DEVICE.vendorId)
				return false;
			else {
				// The wildcard applies to any class-2 device and looks for a CDC data interface;
				// without one, open fails.
				if ((entry.vendorId == 0 && (entry.productId == 0) && (usbDevice.getDeviceClass() == 2))) {
					for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
						int index = 0;
						UsbInterface inter = usbDevice.getInterface(i);
						if (inter.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
							newInterfaces[index++] = inter;
					}
					if (newInterfaces[0] == null)
						return false;
				} else {
					newInterfaces = findInterfaces(usbDevice, entry.vendorId, entry.productId);
				}

				// An interface is opened for each of the entry's ports. Because openInterface
				// closes any earlier connection, the one from the last call is kept, and
				// matchedEntry is set whatever openInterface returns.
				if (newInterfaces[0] != null) {
					for (int i = 0; i < entry.portCount; ++i) {
						openInterface(usbDevice, newInterfaces[i], i);
						matchedEntry = entry;
					}

					// match
					return true;
				}
			}
		}

		// not found
		return false;
	}

	/**
	 * send a series of bytes
	 * 
	 * @param buf
	 * @return int number of bytes written
	 */
	public int write(byte[] buf) {
		return writeChunked(buf, buf.length, 0);
	}

	/**
	 * 
	 * @param buf
	 * @param length
	 * @param index
	 * @return int number of bytes written
	 */
	public int writeChunked(byte[] buf, int length, int index) {
		// Returns -1 for a port index outside the matched entry; initialize must have run so that
		// writeEndpoints exists.
		if (index >= matchedEntry.portCount)
			return -1;

		// sent in chunks of at most 4096 bytes
		byte[] tmpbuf = new byte[4096];
		int written;
		int actualSize;
		for (written = 0; written < length; written += actualSize) {
			// Example with length 10000: chunks of 4096, 4096 and 1808 bytes. written grows by
			// what bulkTransfer reports, so after a short transfer the next chunk starts where the
			// device stopped.
			int sendsize = (written + 4096 > length) ? (length - written) : 4096;
			System.arraycopy(buf, written, tmpbuf, 0, sendsize);
			// A timeout of 0 blocks until the transfer completes.
			actualSize = connection.bulkTransfer(writeEndpoints[index], tmpbuf, sendsize, 0);
			if (actualSize < 0)
				return -1;
		}

		// Returns the total bytes the device accepted, which equals length when every transfer
		// succeeds.
		return written;
	}

	public int read(byte[] buf) {
		return readInto(buf, 0);
	}

	public int readInto(byte[] buf, int index)
	{
		if (directMode)
		{
			// Direct mode reads straight into buf with a 100 ms timeout and reports an error or
			// timeout as 0 bytes.
			int len = connection.bulkTransfer(readEndpoints[index], buf, buf.length, 100);
			return len < 0 ? 0 : len;
		}
		else if (index >= matchedEntry.portCount)
			return -1;

		int len = buf.length;
		int actualLength = 0;
		// When enough payload is left from an earlier transfer, buf is served entirely from buffer
		// without touching the device.
		if (len <= bufferedCount) {
			if (!bitBangMode) {
				System.arraycopy(buffer, bufferPos, buf, 0, buf.length);
				bufferPos += buf.length;
			} else {
				for (int i = 0; i < buf.length; i++) {
					buf[i] = buffer[bufferPos++];
					do
						sampleCount++;
					while (((sampleCount - 1) % 10) != buf[i] - 48);
				}
				byteCount += buf.length;
				hasData = true;
			}
			bufferedCount -= buf.length;
			return buf.length;
		} else {
			int bufferNeeded = len;
			// Otherwise the leftover bytes go first, and only the remainder is taken from a new
			// transfer.
			if (bufferedCount > 0) {
				bufferNeeded = len - bufferedCount;
				System.arraycopy(buffer, bufferPos, buf, 0, bufferedCount);
				actualLength = bufferedCount;
			}

			// Blocks with no timeout until up to 4096 bytes arrive.
			int readBytes = connection.bulkTransfer(readEndpoints[index], buffer, buffer.length, 0);

			// each 64 byte packet starts with 2 status bytes
			int readSections = readBytes / 64;
			if (readBytes % 64 > 0)
				readSections++;

			// Example: 130 bytes read make 3 packets, two full and one of 2 bytes, leaving 130 - 6
			// = 124 payload bytes.
			bufferedCount = readBytes - 2 * readSections;

			// Compacts in place: when status bytes are stripped, the write position i*62 + j - 2
			// stays behind the read position i*64 + j, so no unread byte is overwritten.
			int srcPos = 0;
			for (int i = 0; i < readSections; i++) {
				int packetStart = i * 64;
				if (directMode) {
					for (int j = 0; j < 64; j++)
						buffer[srcPos++] = buffer[packetStart + j];
				} else {
					for (int j = 2; j < 64; j++)
						buffer[srcPos++] = buffer[packetStart + j];
				}
			}

			bufferPos = 0;

			int bufferRemaining = bufferNeeded;
			// Copies at most what buf still needs; the rest stays in buffer from bufferPos for the
			// next call.
			while (bufferedCount > 0 && bufferRemaining > 0) {
				buf[actualLength++] = buffer[bufferPos++];
				if (bitBangMode) {
					do
						sampleCount++;
					while (((sampleCount - 1) % 10) != buf[actualLength - 1] - 48);
				}
				bufferedCount--;
				bufferRemaining--;
			}

			if (bitBangMode) {
				if (actualLength > 0) {
					byteCount += actualLength;
					hasData = true;
				}
				if (hasData)
					hasData = false;
			}
		}

		// Can be less than buf.length when the transfer delivered too little.
		return actualLength;
	}

}
