/*
 * Controls a networked infrared, relay and serial gateway by turning command objects into text
 * requests over TCP and passing each reply back to the command. executeCommand dispatches on the
 * pairing of target and command type. IR sequences become send requests, repeated on pool threads
 * while held. Relay and sensor commands set or read a module port and fire state events on the
 * EventBus. Serial sequences go through setSerialConfig. Every request passes through sendRequest.
 * The socket, writer and reader fields are shared by both send paths and closeConnection. The
 * initialized flag set by start is checked by isActivated and executeCommand, which run start when
 * it is still false.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.trial.R;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Node;

import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.broadcast.BroadcastService;
import ch.cec.ircontrol.broadcast.BroadcastServiceManager;
import ch.cec.ircontrol.broadcast.ItachBroadcast;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.gateway.CommandProcessor;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

public class ItachGateway extends GatewayDevice implements CommandProcessor {
	/**
	 * Connection shared by sendTcpCommand, kept-alive sendCommand calls and closeConnection; a
	 * null or closed socket makes the next send open a new one.
	 */
	private Socket socket;
	private PrintWriter writer = null;
	private InputStreamReader reader = null;
	/**
	 * Set by start when exactly one module is reported, or by setLinkType; serial commands are
	 * handled only when it is SERIAL, and start marks the gateway initialized only once it is
	 * non-null.
	 */
	private ConnectorType linkType;
	private RelayMode relay1Type, relay2Type;
	private String moduleList;
	/**
	 * Set true at the end of start once the link type is known; the broadcast listener created in
	 * start can clear it again.
	 */
	private boolean initialized = false;
	private GlobalCacheModel deviceType;
	private String fallbackName;
	/**
	 * Lets start return at once when another thread is already initializing, instead of waiting
	 * for it.
	 */
	private final ReentrantLock initLock = new ReentrantLock();
	/**
	 * Toggle bit last sent and the command it belongs to; sending a different command restarts the
	 * bit at false.
	 */
	private boolean toggleState = false;
	private IrSequenceCommand lastToggleCommand;

	// State cache
	private SerialTarget.FlowControl serialFlow;
	private SerialTarget.Parity serialParity;
	private SerialTarget.StopBits serialStopBits;
	/**
	 * Until the first successful configuration the enum fields are null, so the comparison in
	 * setSerialConfig reports a change for the first serial target.
	 */
	private int serialBaud;

	public ItachGateway() {
		super();
	}

	/**
	 * An unknown or unparsable devicetype leaves deviceType null, which later makes start listen
	 * for the gateway's broadcast to learn the model.
	 */
	public ItachGateway(Node node) {
		super(node);
		if (XmlUtils.isParsableAs(node, "devicetype", String.class)) {
			String deviceTypeId = XmlUtils.getChildText(node, "devicetype");

			try {
				this.deviceType = GlobalCacheModel.fromLabel(deviceTypeId);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Where the iTach beacons are received: the AMX beacon multicast group and port.
	 */
	private static String discoveryGroup = "239.255.250.250";
	private static int discoveryPort = 9131;

	public static int getDiscoveryPort() {
		return discoveryPort;
	}

	public static String getDiscoveryGroup() {
		return discoveryGroup;
	}

	/**
	 * The fields are static, so the new group and port apply to every gateway instance.
	 */
	public static void setDiscoveryAddress(String group, int port) {
		discoveryGroup = group;
		discoveryPort = port;
	}

	public static int getCommandPort() {
		return 4998;
	}

	/**
	 * These names drive the relay branch of executeCommand: off writes 0, on and on1 write 1, on2
	 * writes 2, and state reads the port.
	 */
	public static String[] getCommandNames() {
		return new String[] { "off", "on", "on1", "on2", "state" };
	}

	public static String[] getStateCommandNames() {
		return new String[] { "state" };
	}

	@Override
	public boolean isActivated() {
		// When initialized with an address, a device query decides the answer by its error. When
		// not yet initialized, start is triggered and false is returned, so only a later call can
		// report true.
		if (initialized && getCurrentIp() != null) {
			GetDevicesCommand response = new GetDevicesCommand();
			sendRequest(response);

			return StringUtils.isNullOrEmpty(response.getError());
		} else if (!initialized && getCurrentIp() != null) {
			start();
		}

		return false;
	}

	@Override
	public boolean usesWorkerThread() {
		return true;
	}

	@Override
	public void stopWorkerThread() {
		// Also drops any kept-alive socket, so a restarted worker reconnects.
		super.stopWorkerThread();
		closeConnection();
	}

	@Override
	protected void startDiscovery() {
		// Starts the iTach broadcast listener if it is not running yet.
		BroadcastService service = (ItachBroadcast) BroadcastServiceManager.getInstance().getService(ItachBroadcast.class);
		if (!service.isRunning()) {
			service.startOnce();
		}
	}

	@Override
	public boolean canDiscover() {
		return true;
	}

	@Override
	public EditItem getEditItem() {
		return new GatewayRelayPage(this);
	}

	/**
	 * Sends one request and reads a single reply of at most 100 characters. With keepAlive it
	 * reuses or stores the shared socket; otherwise it uses a private socket and closes it
	 * afterwards. It returns null when connecting or reading fails and "ERR" when closing fails.
	 */
	public String sendCommand(String text, boolean keepAlive) {
		Log.log("Send iTach Command to " + getIp() + ":" + getPort() + " / " + text, LogCategory.GATEWAYCOMM);

		// Local copies keep a one-off connection from overwriting the shared fields.
		Socket socket = this.socket;
		PrintWriter writer = this.writer;
		InputStreamReader reader = this.reader;
		boolean connected = true;

		try {
			// A kept-alive connection is reused for further commands
			if (socket == null || socket.isClosed() || !keepAlive) {
				socket = new java.net.Socket(getIp(), getPort());
				// A 3 second read timeout turns a silent gateway into an exception, which leaves
				// the result null.
				socket.setSoTimeout(3000);
				if (text != null) {
					writer = new java.io.PrintWriter(socket.getOutputStream(), true);
				}
				reader = new InputStreamReader(socket.getInputStream());

				// Only kept-alive connections are stored, so the next call and closeConnection can
				// reach them.
				if (keepAlive) {
					this.socket = socket;
					this.reader = reader;
					this.writer = writer;
				}
			}
		} catch (Exception ex) {
			connected = false;
		}

		String result = null;
		if (connected) {
			try {
				if (text != null) {
					writer.print(text);
					writer.flush();
				}

				char[] received = new char[100];
				// One is subtracted to drop the final character read; a read of 12 characters
				// keeps the first 11.
				int size = reader.read(received) - 1;
				result = String.copyValueOf(received, 0, size);

				// ERR replies are still returned, so the command's handleReply sees the error
				// text.
				if (result.startsWith("ERR")) {
					Log.logWithoutThrowable("iTach Result " + result + " while sending command " + text,
							LogCategory.GATEWAYCOMM);
				} else {
					Log.log("iTach Result " + result, LogCategory.GATEWAYCOMM);
				}
			} catch (Exception ex) {
				// A failed read on the shared connection closes it, so the next kept-alive call
				// reconnects.
				if (keepAlive) {
					closeConnection();
				}
			}
		}

		if (!keepAlive) {
			try {
				if (writer != null) {
					writer.close();
				}

				if (reader != null) {
					reader.close();
				}

				if (socket != null && !socket.isClosed()) {
					socket.close();
				}
			} catch (Exception ex) {
				return "ERR";
			}
		}

		return result;
	}

	/**
	 * Target and command pairings that match no branch are ignored without any reply or event.
	 */
	@Override
	public void executeCommand(final Device2 device, Command command) {
		if (device instanceof GcItachTarget && command instanceof IrSequenceCommand) {
			if (!initialized) {
				start();
			}

			final IrSequenceCommand irCommand = (IrSequenceCommand) command;

			// Complex or timed commands are resent while held. The loop ends when isRepeating
			// turns true or after 200 rounds. Each round may queue a send and then polls for up to
			// 30 × 10 ms, so 200 rounds take about 60 seconds.
			if (irCommand.isComplex() || irCommand.isTimed()) {
				Log.log("Start Volume Timing", LogCategory.GATEWAYCOMM);
				int cnt = 0;
				while (!irCommand.isRepeating() & cnt < 200) {
					// Timed commands send in every round; other commands send only in rounds where
					// a trigger is consumed.
					if (irCommand.isTimed() || irCommand.consumeTrigger()) {
						// Repeats of a held command keep the toggle bit of its first send.
						final boolean repeat = cnt > 0 && irCommand.isTimed();
						ThreadPool.execute(new NoOpTask() {
							@Override
							public void run() {
								IrSendCommand sendCommand = new IrSendCommand((GcItachTarget) device, irCommand, 5);

								if (((IrSequenceCommand) command).isToggle()) {
									boolean toggle;

									// A new or different command starts at false, and the same
									// command sent again flips the bit. Repeats within a timed
									// hold keep it: first press false, second press true, its held
									// repeats true.
									if (lastToggleCommand == null || !lastToggleCommand.equals(command)) {
										toggle = false;
									} else {
										toggle = repeat ? toggleState : !toggleState;
									}

									toggleState = toggle;
									sendCommand.setToggle(toggleState);
									lastToggleCommand = (IrSequenceCommand) command;
								}
								sendRequest(sendCommand);
							}
						}, "Itach Repeater");
					}

					cnt++;

					// Polling in 10 ms steps lets the loop stop within about 10 ms of isRepeating
					// turning true.
					for (int i = 0; i < 30; i++) {
						try {
							ThreadPool.sleepQuietly(10L);
							if (irCommand.isRepeating()) {
								break;
							}
						} catch (Exception ex) {
							Log.logThrowable("Error while sending iTach command", LogCategory.GATEWAYCOMM, ex);
							break;
						}
					}
				}

				// When another send would still be due, the shared socket is closed and a stop
				// request is queued on the pool.
				if (irCommand.isTimed() || irCommand.consumeTrigger()) {
					try {
						if (!socket.isClosed()) {
							socket.close();
						}
						reader.close();
						writer.close();
						socket = null;
					} catch (Exception ex) {
						Log.logThrowable("Error while closing socket", LogCategory.GATEWAYCOMM, ex);
					}

					ThreadPool.execute(new NoOpTask() {
						@Override
						public void run() {
							StopIrCommand stopCommand = new StopIrCommand((GcItachTarget) device);
							sendRequest(stopCommand);
						}
					}, "Itach IR Stopper");
				}

				Log.log("End Volume Timing", LogCategory.GATEWAYCOMM);
			} else {
				// A plain command is sent once, on the calling thread.
				IrSendCommand sendCommand = new IrSendCommand((GcItachTarget) device, irCommand);

				if (irCommand.isToggle()) {
					boolean toggle;

					if (lastToggleCommand == null || !lastToggleCommand.equals(command)) {
						toggle = false;
					} else {
						toggle = !toggleState;
					}

					toggleState = toggle;
					sendCommand.setToggle(toggle);
					lastToggleCommand = irCommand;
				}
				sendRequest(sendCommand);
			}
		} else if (device instanceof GcRelayTarget && command instanceof CallbackCommand) {
			GcRelayTarget target = (GcRelayTarget) device;
			Event event;

			// Only state requests that are also sinks are answered: the sink gets "off" or "on",
			// and the event carries the raw port value. A failed read returns without writing or
			// firing.
			if ("state".equals(command.getCommandName()) && command instanceof Sink) {
				GetStateCommand relayCommand = new GetStateCommand(target.getModule(), target.getPort());
				sendRequest(relayCommand);
				if (relayCommand.getError() != null) {
					return;
				}

				int state = relayCommand.getState();
				Sink sink = (Sink) command;
				// A relay state of 0 is reported to the sink as "off" and any other value as "on".
				if (state == 0) {
					sink.write("off");
				} else {
					sink.write("on");
				}

				event = new Event(device.getId(), "state", relayCommand.getState());
			} else {
				return;
			}

			EventBus.fire(event);
		} else if (device instanceof GcRelayTarget && command instanceof ITachItem) {
			GcRelayTarget target = (GcRelayTarget) device;
			Event event;

			// Each relay name maps to a SetStateCommand value, and the event fires only after the
			// gateway accepts it. For example, "on2" writes 2 and fires state 2. Unknown names are
			// ignored.
			if ("off".equals(command.getCommandName())) {
				GcCommand relayCommand = new SetStateCommand(target.getModule(), target.getPort(), 0);
				sendRequest(relayCommand);
				if (relayCommand.getError() != null) {
					return;
				}

				event = new Event(device.getId(), "state", 0);
			} else if ("on".equals(command.getCommandName()) || "on1".equals(command.getCommandName())) {
				GcCommand relayCommand = new SetStateCommand(target.getModule(), target.getPort(), 1);
				sendRequest(relayCommand);
				if (relayCommand.getError() != null) {
					return;
				}

				event = new Event(device.getId(), "state", 1);
			} else if ("on2".equals(command.getCommandName())) {
				GcCommand relayCommand = new SetStateCommand(target.getModule(), target.getPort(), 2);
				sendRequest(relayCommand);
				if (relayCommand.getError() != null) {
					return;
				}

				event = new Event(device.getId(), "state", 2);
			} else if ("state".equals(command.getCommandName())) {
				GetStateCommand relayCommand = new GetStateCommand(target.getModule(), target.getPort());
				sendRequest(relayCommand);
				if (relayCommand.getError() != null) {
					return;
				}

				Event getEvent = new Event(device.getId(), "state", relayCommand.getState());
				EventBus.fire(getEvent);
				return;
			} else {
				return;
			}

			EventBus.fire(event);
		} else if (device instanceof GcSensorTarget && command instanceof IrCommandItem) {
			GcSensorTarget target = (GcSensorTarget) device;

			// Sensors answer only the state request; any other name returns without sending.
			if (!"state".equals(command.getCommandName())) {
				return;
			}

			GetStateCommand stateCommand = new GetStateCommand(target.getModule(), target.getPort());
			sendRequest(stateCommand);

			if (stateCommand.getError() != null) {
				return;
			}

			Event getEvent = new Event(device.getId(), "state", stateCommand.getState());
			EventBus.fire(getEvent);
		} else if (device instanceof SerialTarget && command instanceof SequenceCommand && ConnectorType.SERIAL.equals(linkType)) {
			SerialTarget target = (SerialTarget) device;
			SequenceCommand iTachCommand = (SequenceCommand) command;

			// The actual transmission happens inside setSerialConfig, which reconfigures the port
			// first when needed.
			SerialCommand serialCommand = new SerialCommand(this, target, iTachCommand);
			setSerialConfig(target, serialCommand);
		}
	}

	@Override
	public void processCommand(Device2 device, IrCommand command) {
		// Forwards unchanged, so both entry points share the same dispatch.
		executeCommand(device, (Command) command);
	}

	/**
	 * Synchronized so that the configuration and data requests of two serial commands cannot
	 * interleave, and the cache stays matched to the port. For example, with the cache at 9600 and
	 * a target at 19200, the command is first sent as a configuration request and the cache
	 * becomes 19200. A later command at 19200 goes straight to send. A failed configuration
	 * returns without sending and leaves the cache unchanged.
	 */
	public synchronized void setSerialConfig(SerialTarget target, SerialCommand setCommand) {
		if (!ConnectorType.SERIAL.equals(linkType)) {
			return;
		}

		if (target.getBaud() != this.serialBaud || !target.getFlowControl().equals(this.serialFlow)
				|| !target.getParity().equals(this.serialParity) || !target.getStopBits().equals(this.serialStopBits)) {
			String setMessage = "Set Serial Devie " + target.getId() + " to " + Integer.toString(target.getBaud()) + ", "
					+ target.getParity().name() + ", " + target.getStopBits().name() + " - " + target.getFlowControl().name();
			Log.log(setMessage, LogCategory.GATEWAYCOMM);

			sendRequest(setCommand);

			if (setCommand.getError() != null) {
				return;
			}

			this.serialBaud = target.getBaud();
			this.serialFlow = target.getFlowControl();
			this.serialParity = target.getParity();
			this.serialStopBits = target.getStopBits();
		}

		setCommand.send();
	}

	/**
	 * The field changes at once. The kept connection is dropped and the gateway is reconfigured
	 * for module 1, port 1 later, on a pool thread.
	 */
	public void setLinkType(final ConnectorType linkType) {
		this.linkType = linkType;

		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				closeConnection();

				SetIrCommand config = new SetIrCommand(1, 1, linkType);
				sendRequest(config);
			}
		}, "Itach Set LinkType");
	}

	/**
	 * Terminal commands use sendTcpCommand and its persistent socket. Others use sendCommand, kept
	 * alive only for IrSendCommand. The reply, possibly null, goes to handleReply, which is how
	 * callers learn errors and values.
	 */
	public void sendRequest(GcCommand command) {
		String result;
		boolean keepAlive = false;

		if (command.isTerminal()) {
			result = sendTcpCommand(command.serialize());
		} else {
			if (command instanceof IrSendCommand) {
				keepAlive = true;
			}
			result = sendCommand(command.serialize(), keepAlive);
		}

		command.handleReply(result);
	}

	/**
	 * Relay 1 covers ports 1 and 2 of module 1, relay 2 covers ports 3 and 4. DPDT on relay 1
	 * configures only port 1 and does not read relay 2. Relay 2 modes leave their final command to
	 * the call at the end, and a relay 2 mode outside the three handled returns before it.
	 */
	public void setRelayConfig(final RelayMode relay1, final RelayMode relay2) {
		this.relay1Type = relay1;
		this.relay2Type = relay2;

		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				closeConnection();

				SetRelayCommand command;
				if (RelayMode.DPDT.equals(relay1)) {
					command = new SetRelayCommand(1, 1, RelayType.DPDT);
				} else {
					if (RelayMode.SPDT.equals(relay1)) {
						command = new SetRelayCommand(1, 1, RelayType.SPDT);
						sendRequest(command);
					} else if (RelayMode.SPST_SPST.equals(relay1)) {
						command = new SetRelayCommand(1, 1, RelayType.SPST);
						ItachGateway.this.sendRequest(command);
						command = new SetRelayCommand(1, 2, RelayType.SPST);
						ItachGateway.this.sendRequest(command);
					} else if (RelayMode.DISABLED.equals(relay1)) {
						command = new SetRelayCommand(1, 1, RelayType.Disabled);
						ItachGateway.this.sendRequest(command);
						command = new SetRelayCommand(1, 2, RelayType.Disabled);
						ItachGateway.this.sendRequest(command);
					}

					if (RelayMode.SPDT.equals(relay2)) {
						command = new SetRelayCommand(1, 3, RelayType.SPDT);
					} else if (RelayMode.SPST_SPST.equals(relay2)) {
						command = new SetRelayCommand(1, 3, RelayType.SPST);
						ItachGateway.this.sendRequest(command);
						command = new SetRelayCommand(1, 4, RelayType.SPST);
					} else if (RelayMode.DISABLED.equals(relay2)) {
						command = new SetRelayCommand(1, 3, RelayType.Disabled);
						ItachGateway.this.sendRequest(command);
						command = new SetRelayCommand(1, 4, RelayType.Disabled);
					} else {
						return;
					}

				}
				sendRequest(command);
			}
		}, "Itach Set Relay Configuration");
	}

	@Override
	public String toXmlFields(String indentString) {
		String result = "";

		result += super.toXmlFields(indentString);

		// The element is omitted while the model is unknown.
		if (deviceType != null) {
			result += indentString + "<devicetype>" + deviceType.name() + "</devicetype>" + "\r\n";
		}
		return result;
	}

	/**
	 * Does nothing when there is no open socket; close errors are swallowed. The field is cleared
	 * so the next send reconnects.
	 */
	public void closeConnection() {
		if (socket != null && !socket.isClosed()) {
			try {
				if (reader != null) {
					reader.close();
				}
				if (writer != null) {
					writer.close();
				}
				if (socket != null && !socket.isClosed()) {
					socket.close();
				}
				socket = null;
			} catch (Exception ex) {
			}
		}
	}

	public ConnectorType getLinkType() {
		return this.linkType;
	}

	@Override
	public String getTypeName() {
		return "Global Caché iTach";
	}

	public RelayMode getRelay1Type() {
		return this.relay1Type;
	}

	public RelayMode getRelay2Type() {
		return this.relay2Type;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	/**
	 * Sends over the shared socket and collects reads until a carriage return arrives, then trims.
	 * A write failure closes the connection and returns null. A read failure closes it and returns
	 * the text gathered so far, possibly empty.
	 */
	public String sendTcpCommand(String text) {
		final String CR = "\r";

		Log.log("Send iTach Command to " + getIp() + ":" + getPort() + " / " + text, LogCategory.GATEWAYCOMM);

		String result = null;

		try {
			// Reconnects only when the field is null, which closeConnection ensures after closing.
			if (this.socket == null) {
				this.socket = new java.net.Socket(getIp(), getPort());
				this.socket.setSoTimeout(5000);
				if (text != null) {
					this.writer = new java.io.PrintWriter(this.socket.getOutputStream(), true);
				}
				this.reader = new InputStreamReader(this.socket.getInputStream());
			}

			if (text != null) {
				this.writer.print(text);
				this.writer.flush();
			}
		} catch (Exception ex) {
			Log.logWithoutThrowable("Error while sending TCP Command to Itach Gateway " + getId(), LogCategory.NETWORK);
			closeConnection();
			return result;
		}

		try {
			result = "";

			// Read until the reply is terminated by a carriage return
			do {
				// Reads are joined: "abc" then "def\r" becomes "abcdef\r", trimmed to "abcdef".
				char[] received = new char[4096];
				int size = this.reader.read(received);
				result += String.copyValueOf(received, 0, size);
			} while (!result.contains(CR));

			result = result.trim();
			Log.log("iTach Result " + result, LogCategory.GATEWAYCOMM);
		} catch (Exception ex) {
			closeConnection();
		}

		return result;
	}

	/**
	 * An unknown label is ignored and the previous model is kept.
	 */
	public void setDeviceType(String typeid) {
		try {
			this.deviceType = GlobalCacheModel.fromLabel(typeid);
		} catch (Exception ex) {
		}
	}

	@Override
	public String getAddress() {
		if (deviceType != null) {
			return deviceType.toString();
		} else {
			return this.fallbackName;
		}
	}

	@Override
	public int getIconResource() {
		return R.drawable.globalcache_logo;
	}

	@Override
	public String getSummary() {
		// Comma-separated module versions collected by start; null before start has read any.
		return this.moduleList;
	}

	@Override
	public String getTypeId() {
		return "GCItach";
	}

	@Override
	public void start() {
		// Returns without waiting when already initialized or while another thread holds the lock.
		if (initialized) {
			return;
		}
		if (initLock.isLocked()) {
			return;
		}

		initLock.lock();
		try {
			super.start();

			if (getIp() != null) {
				GetDevicesCommand moduleCommand = new GetDevicesCommand();
				sendRequest(moduleCommand);

				if (moduleCommand.getError() == null) {
					// The link type is taken only when exactly one module is reported.
					if (moduleCommand.getDeviceCount() == 1) {
						linkType = moduleCommand.getDeviceType();
					}

					setConnected(true);
				}

				int moduleNo = 0;
				// A single module is queried as index 0. Several modules are queried as 1 up to
				// the count and joined with commas, skipping failures: with 3 modules where module
				// 2 fails, the result is "v1,v3".
				if (moduleCommand.getDeviceCount() == 1) {
					GetVersionCommand versionCommand = new GetVersionCommand(0);
					sendRequest(versionCommand);
					if (versionCommand.getError() == null) {
						moduleList = versionCommand.getVersion();
					}
				} else if (moduleCommand.getDeviceCount() > 1) {
					String versionText = "";

					while (moduleNo < moduleCommand.getDeviceCount()) {
						moduleNo++;
						GetVersionCommand versionCommand = new GetVersionCommand(moduleNo);
						sendRequest(versionCommand);

						if (versionCommand.getError() == null) {
							if (versionText.length() > 0) {
								versionText += ",";
							}
							versionText += versionCommand.getVersion();
						}
					}

					moduleList = versionText;
				}

				// Ports 1 and 3 are read, matching the split used by setRelayConfig.
				if (ConnectorType.RELAYSENSOR.equals(linkType)) {
					GetRelayCommand relay1Command = new GetRelayCommand(1, 1);
					sendRequest(relay1Command);
					this.relay1Type = relay1Command.getRelayType();

					GetRelayCommand relay2Command = new GetRelayCommand(1, 3);
					sendRequest(relay2Command);
					this.relay2Type = relay2Command.getRelayType();
				}

				// Without a link type the flag stays false, so the next start call runs all
				// queries again.
				if (this.linkType != null) {
					this.initialized = true;
					Log.logVerbose("Global Caché Itach Gateway successfully initialized", LogCategory.GATEWAYCOMM);
				}

				if (this.deviceType == null) {
					// Learn the device model from the broadcast of this gateway
					ItachBroadcast broadcast = new ItachBroadcast() {
						@Override
						public void publish(BroadcastData data) {
							super.publish(data);

							if (deviceType == null) {
								if (data.getIp().equals(ItachGateway.this.getCurrentIp())
										|| data.getMac().equals(ItachGateway.this.getMac())) {
									ItachGateway.this.setDeviceType(data.getModel());
									stop();
								}
							}

							if (deviceType != null && linkType != null) {
								initialized = false;
							}
						}
					};
					broadcast.startOnce();
				}
			}
		} finally {
			initLock.unlock();
		}
	}
}
