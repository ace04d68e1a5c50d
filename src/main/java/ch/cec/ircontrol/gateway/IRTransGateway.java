/*
 * Controls an IRTrans transmitter over UDP. processCommand turns an IrCommand into bytes and sends
 * them through UdpGateway's sendBytes or sendWithTimeout, either once or in a loop for timed or
 * complex commands. A raw IR sequence is repacked into a framed binary packet with a length and a
 * checksum. Other commands become a text "sndccf" line, built from a CCF string or from a
 * ProtocolDefinition encoding. lastCommand and toggleState carry state between calls, so the same
 * toggle command sent repeatedly alternates its toggle flag. start sends INIT_PACKET on a pool
 * thread, and parseDeviceInfo keeps the device name that getAddress returns.
 */
package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.IrTarget;
import ch.cec.ircontrol.device.ProtocolDefinition;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.broadcast.BroadcastService;
import ch.cec.ircontrol.broadcast.BroadcastServiceManager;
import ch.cec.ircontrol.broadcast.IRTransBroadcastService;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.SocketBroker;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

/**
 * Implementation for an IRTrans WiFi Transmitter
 * 
 * 
 */
public class IRTransGateway extends UdpGateway implements CommandProcessor {

	/**
	 * Fixed packet sent by start. Its reply is handed to parseDeviceInfo.
	 */
	public static final byte[] INIT_PACKET = new byte[] { (byte) 0xC8,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x08, (byte) 0xD6, 0x02, 0x27, 0x0B, 0x64, (byte) 0xB3, (byte) 0x8B };

	/**
	 * Sent by learnIRCode, which then waits for the learned code with a timeout of 30000.
	 */
	static final byte[] LEARN_PACKET = new byte[] { (byte) 0xC8,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x07, (byte) 0xD7, 0x12, 0x10, (byte) 0x80, 0x30, 0x05 };

	/**
	 * Sent by cancelLearn after stopListening to end a learn in progress.
	 */
	static final byte[] CANCEL_PACKET = new byte[] { (byte) 0xC8,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x05, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * The command last passed to buildPacket, toggle or not. Its equality with the next command
	 * decides whether the toggle flips.
	 */
	private IrCommand lastCommand;
	private String deviceName;
	/**
	 * Called at the start of every processCommand, before anything is sent.
	 */
	private Throttle throttle = new Throttle(100);

	/**
	 * Default Constructor
	 */
	public IRTransGateway() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param s
	 *            XML structure defining this object
	 */
	public IRTransGateway(Node s) {
		super(s);

		/* Hide from the list, if the definition could not be read */
		try {

			// Both lookups are made only to see whether they throw, and their results are
			// discarded. A failure hides the gateway from the list instead of failing
			// construction.
			XmlUtils.findChild(s, "commands");
			if (XmlUtils.isParsableAs(s, "protocol", String.class)) {

				XmlUtils.getChildText(s, "protocol");
			}

		} catch (Exception e1) {
			this.setVisibleInList(false);
		}

	}

	/**
	 * Build an IR Packet from an IR Command
	 * 
	 * @param command
	 * @param target
	 * @return the packet
	 */
	private byte[] buildPacket(IrCommand command, Device2 target) {

		if (command.isToggle()) {
			// The flag flips only when the same command repeats, otherwise it resets to false. For
			// example, toggle command A sent three times gives 0, 1, 0. A, then any other command,
			// then A gives 0 for the second A.
			toggleState = (lastCommand != null && lastCommand.equals(command)) ? !toggleState : false;
		}

		String result;

		// A null or empty CCF is encoded through a protocol module, which is RC5 unless the target
		// is an IrTarget with a non-empty protocol.
		if (command.getCcf() == null || command.getCcf().length() <= 0) {
			String protocolName = "RC5";
			if (target instanceof IrTarget) {
				IrTarget device = (IrTarget) target;
				String protocol = device.getProtocol();

				if (protocol != null && protocol.length() > 0) {
					protocolName = protocol;
				}
			}

			// An unknown protocol name leads to the else branch. There the code is empty and
			// "sndccf \r\n" is still sent.
			ProtocolDefinition m = DeviceStore.getInstance().getModule(protocolName);
			if (m != null) {
				m.prepare();
				Integer device = command.getDevice();
				Integer subdevice = command.getSubdevice();

				/* use the device of the command if defined, else the one of the target */
				if (device == null) {
					// This cast throws when the target is not an IrTarget. processCommand catches
					// and logs the exception.
					IrTarget irTarget = (IrTarget) target;
					device = irTarget.getDevice();
					subdevice = irTarget.getSubdevice();
				}

				if (device == null) {
					Log.logWithoutThrowable("Invalid IR Command definition (Device or Subdevice is missing) in command " + command.getKey(), LogCategory.CONFIGURATION);
				}

				// A missing subdevice is passed as -1, and the toggle state as 1 or 0.
				result = m.encode(device, subdevice == null ? -1 : subdevice, command.getFunction(), command.getExtras(), toggleState ? 1 : 0);

				if (command.isToggle()) {
					Log.log("Send IR Code to " + target.getId() + "/" + getId() + ": " + protocolName + " / " + command.getDevice() + " / " + command.getSubdevice() + " / "
							+ command.getFunction() + " / toggle: " + toggleState, LogCategory.GATEWAYCOMM);
				} else {
					Log.log("Send IR Code to " + target.getId() + "/" + getId() + ": " + protocolName + " / " + command.getDevice() + " / " + command.getSubdevice() + " / "
							+ command.getFunction(), LogCategory.GATEWAYCOMM);
				}

			} else {
				result = "";
				Log.logWithoutThrowable("IR Protocol not found " + protocolName, LogCategory.CONFIGURATION);
			}
		} else {
			result = command.getCcf();
			Log.log("Send IR Code to " + target.getId() + "/" + getId() + ": " + result, LogCategory.GATEWAYCOMM);
		}

		// The CCF "0000 006D", for example, is sent as "sndccf 0000 006D\r\n" in the platform
		// default charset.
		String s = "sndccf " + result + "\r\n";

		byte[] buffer = s.getBytes();

		lastCommand = command;

		return buffer;
	}

	/**
	 * The IRTrans UDP port (21000), a setting so that tests reach a loopback device.
	 */
	private static int defaultPort = 21000;

	public static int getDefaultPort() {
		return defaultPort;
	}

	/**
	 * Static, so a change affects every IRTransGateway and the value IRTransGatewayPanel puts into
	 * the port field.
	 */
	public static void setDefaultPort(int port) {
		defaultPort = port;
	}

	/**
	 * @see ch.cec.ircontrol.gateway.BaseGateway#usesWorkerThread()
	 */
	@Override
	public boolean usesWorkerThread() {
		return true;
	}

	@Override
	protected void startDiscovery() {
		try {
			BroadcastService service = BroadcastServiceManager.getInstance().getService(IRTransBroadcastService.class);
			if (!service.isRunning()) {
				// Discovery starts the broadcast service once unless it is already running.
				// Failures are only logged.
				service.startOnce();
			}

		} catch (Exception e) {
			Log.logThrowable("Error in IRTrans Broadcasting Process", LogCategory.GATEWAYCOMM, e);
		}

	}

	@Override
	public boolean canDiscover() {
		return true;
	}

	@Override
	public EditItem getEditItem() {
		return new IRTransGatewayPanel(this);
	}

	@Override
	public void executeCommand(Device2 device, Command command) {
		// Commands that are not IR commands are ignored without logging.
		if (command instanceof IrCommand) {
			Log.log("Process command for device " + device.getId() + " on gateway " + getId() + ": " + command.getKey(), LogCategory.GATEWAYCOMM);
			processCommand(device, (IrCommand) command);
		}
	}

	/**
	 * Send the IR Sequence for a command on the gateway. A direct ir sequence
	 * is sent as it is, otherwise a CCF packet is built
	 * 
	 * @param command
	 * @param device
	 */
	@Override
	public synchronized void processCommand(Device2 device, IrCommand command) {

		try {
			// processCommand is synchronized, so throttling and sending from different threads run
			// one at a time per gateway. A timed loop holds the lock for up to 200 rounds.
			throttle.throttle();

			if (command.getIrSequence() != null) {
				byte[] irCode = command.getIrSequence();

				// Requires at least 45 bytes in irCode, and shorter sequences throw into the catch
				// below. For 100 bytes the packet is 167 bytes long, byte 68 holds 99, and 55 tail
				// bytes fill 112 to 166. Bytes 106 to 109 stay zero.
				byte[] transmitCode = new byte[irCode.length + 68 - 1];

				/* length at 68, checksum at 69, IR data from 70 */
				transmitCode[0] = (byte) 0xC8;
				transmitCode[68] = (byte) (irCode.length - 1);
				transmitCode[70] = 0x06;
				transmitCode[71] = 0x00;
				transmitCode[72] = (byte) 0xFF;
				transmitCode[73] = (byte) 0xFF;

				for (int k = 0; k < 32; k++) {
					transmitCode[74 + k] = irCode[7 + k];
				}

				transmitCode[110] = irCode[43];
				transmitCode[111] = irCode[44];

				for (int k = 0; k < irCode.length - 45; k++) {
					transmitCode[112 + k] = irCode[45 + k];
				}

				int checksum = 0;
				// Adding signed bytes and keeping the low 8 bits gives the same byte as an
				// unsigned sum. For 0x06, 0x00, 0xFF, 0xFF the signed sum is 4 and the unsigned
				// sum is 516, and both give 0x04.
				for (int i = 70; i < transmitCode.length; i++) {
					checksum += transmitCode[i];
				}
				transmitCode[69] = (byte) (checksum & 0xff);

				String s = "";
				for (byte b : transmitCode) {
					if (s.length() > 0) {
						s += ", ";
					}

					s += "0x" + String.format("%02X", b);
				}

				if (command.isTimed() || command.isComplex()) {
					Log.log("Start Volume Timing", LogCategory.GATEWAYCOMM);

					int count = 0;
					// Repeats until command.isRepeating() turns true or 200 rounds pass. Timed
					// commands send every round, while complex ones send only when consumeTrigger
					// returns true.
					while (!command.isRepeating() & count < 200) {
						if (command.isTimed() || command.consumeTrigger()) {
							sendWithTimeout(transmitCode, 0);
						}
						count++;
						try {
							int x = command.getDelay();
							// A delay of 0 falls back to a 100 ms interval.
							if (x == 0) {
								x = 100;
							}
							Thread.sleep(x);
						} catch (Exception e) {
						}
					}
					Log.log("Send Volume Timing", LogCategory.GATEWAYCOMM);
				} else {
					sendWithTimeout(transmitCode, 0);
				}

			} else {
				if (command.isTimed() || command.isComplex()) {
					Log.log("Start Volume Timing", LogCategory.GATEWAYCOMM);

					int count = 0;
					byte[] packet = null;
					// Same loop with a fixed 100 sleep. A complex command that is not timed gets a
					// fresh packet per trigger, so its toggle state alternates.
					while (!command.isRepeating() & count < 200) {
						if (command.isTimed() || command.consumeTrigger()) {
							// A held command keeps its first packet, so a toggle bit stays the same
							// on repeats.
							if (packet == null || !command.isTimed())
								packet = buildPacket(command, device);
							sendBytes(packet);
						}
						count++;
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
					}
					Log.log("Send Volume Timing", LogCategory.GATEWAYCOMM);
				} else {
					// A plain command is built and sent once.
					sendBytes(buildPacket(command, device));
				}
			}
		} catch (Exception e) {
			// Every failure is logged with the command key, so nothing reaches executeCommand.
			Log.logThrowable("Error while processing command " + command.getKey(), LogCategory.GATEWAYCOMM, e);
			e.printStackTrace();
		}
	}

	/* IRTans support */
	private boolean toggleState = false;

	public void parseDeviceInfo(byte[] data) {
		// Only a reply of exactly 78 bytes is parsed, and bytes 2 to 9 are decoded as the name.
		// Any other reply leaves deviceName unchanged, so getAddress can return null.
		if (data != null && data.length == 78) {
			String s = new String(data, 2, 8);

			deviceName = (s.startsWith("W") ? "IRTrans WiFi " : "IRTrans Ethernet ") + s;
		}
	}

	/**
	 * Start the IR learn function on the IRTrans Gateway and return the
	 * received data, or null if the learning failed
	 * 
	 * @return
	 */
	public byte[] learnIRCode() {
		Log.logVerbose("Start IR learn function on IRTrans Gateway " + this.getId(), LogCategory.GATEWAYCOMM);

		// Blocks the calling thread for up to the 30000 timeout while the learned code is awaited.
		byte[] result = sendWithTimeout(LEARN_PACKET, 30000);

		if (result != null && result.length >= 2 && result[0] != (byte) 0xF2 && result[1] != result.length + 1) {
			Log.logWithoutThrowable("Learn IR Code on IRTrans Gateway " + this.getId() + " failed", LogCategory.GATEWAYCOMM);
			result = null;
		}
		return result;
	}

	/**
	 * @see ch.cec.ircontrol.gateway.BaseGateway#getTypeName()
	 */
	@Override
	public String getTypeName() {
		return "IRTrans Transmitter";
	}

	/**
	 * Cancel the learn command previously initiated from the IRTrans Gateway
	 */
	public void cancelLearn() {
		// Ends the wait for a learned code before sending the cancel on a pool thread.
		stopListening();
		ThreadPool.execute(new NoOpTask() {

			@Override
			public void run() {
				sendWithTimeout(CANCEL_PACKET, 0);
			}

		}, "IRTrans Learn Cancel Process");
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public String getAddress() {
		return deviceName;
	}

	/**
	 * @see ch.cec.ircontrol.gateway.BaseGateway#getIconResource()
	 */
	@Override
	public int getIconResource() {
		return R.drawable.transmit;
	}

	@Override
	public String getTypeId() {
		return "IRTrans";
	}

	@Override
	public String getDescription() {
		if (hasWarning()) {
			// The message shows getPort, although hasWarning checks the broker for getListenPort.
			return "SocketBroker could not connect to port " + this.getPort();
		} else {
			return super.getDescription();
		}
	}

	@Override
	public boolean isSecured() {
		// Always reported as not secured.
		return false;
	}

	/**
	 * @see ch.cec.ircontrol.gateway.UdpGateway#hasWarning()
	 */
	@Override
	public boolean hasWarning() {
		// A port with no broker gives a warning.
		if (SocketBroker.getOrCreateBroker(this.getListenPort()) == null) {
			return true;
		}
		return super.hasWarning();
	}

	@Override
	synchronized public void start() {
		super.start();

		// The init packet is sent only when an IP is known. The wait for the reply, up to 30000,
		// runs on a pool thread so start returns at once, and a null reply leaves deviceName
		// untouched.
		if (this.getCurrentIp() != null) {
			/* Initialise IRTrans Gateway */

			ThreadPool.execute(new NoOpTask() {

				@Override
				public void run() {
					byte[] result = sendWithTimeout(INIT_PACKET, 30000);
					parseDeviceInfo(result);
				}
			}, "IRTrans Gateway initialisation");
		}
	}

}
