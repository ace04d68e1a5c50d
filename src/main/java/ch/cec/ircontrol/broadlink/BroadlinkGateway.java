/*
 * Drives one Broadlink device over UDP. When an IP is known, start() sends a time sync, whose
 * reply sets the device model, and then a discovery request. A discovery reply replaces the key
 * and device id that every later packet uses, and marks the gateway ready. Commands, temperature
 * reads and property lookups all become BroadlinkOperation objects passed to processOperation,
 * which sends the built packet, stores the reply in the operation and updates gateway state. Timed
 * or complex IR commands are resent in a loop, and toggle commands alternate a repeat flag kept
 * across calls in previousCommand and repeatToggle.
 */
package ch.cec.ircontrol.broadlink;

import android.graphics.Bitmap;

import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.broadcast.BroadcastService;
import ch.cec.ircontrol.broadcast.BroadcastServiceManager;
import ch.cec.ircontrol.broadcast.HttpBroadcastService;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.gateway.CommandProcessor;
import ch.cec.ircontrol.gateway.GatewayResources;
import ch.cec.ircontrol.gateway.ReadingSource;
import ch.cec.ircontrol.gateway.UdpGateway;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Node;

public class BroadlinkGateway extends UdpGateway implements GatewayResources, ReadingSource, CommandProcessor {

	// sequence number added to each request packet
	private int sequenceNumber = 1;
	
	// device id is unknown until initialized
	private byte[] deviceId = new byte[4];
	
	// authorization key. Initially this is a given key which is used only for a discovery request
	// after that the retrieved device key is cached here
	private byte[] key = new byte[16];
	
	// indicates if the gateway is ready for other requests
	// the initialization is done by a discovery request
	private boolean initialized = false;
	
	// required for properly sending toggling IR commands
	private boolean repeatToggle = false;
	/**
	 * Last toggle command sent; compared with equals to decide whether the next send of the same
	 * command flips repeatToggle.
	 */
	private IrCommand previousCommand;

	// device model id, read from the time sync response
	private DeviceModel model = DeviceModel.UNKNOWN;
	
	/**
	 * Held by start for the whole time sync and discovery; a second start that finds it locked
	 * returns instead of waiting.
	 */
	private final ReentrantLock operationLock = new ReentrantLock();

	public BroadlinkGateway() {
	}
	
	public BroadlinkGateway(Node node) {
		super(node);
	}

	public byte[] getKey() {
		return key;
	}

	@Override
	public String getTypeName() {
		return "Broadlink";
	}

	public byte[] getDeviceId() {
		return deviceId;
	}

	/**
	 * Synchronized so concurrent operations never get the same number; the counter itself is never
	 * wrapped, and buildPacket keeps only its low 16 bits.
	 */
	public synchronized int nextSequenceNumber() {
		return sequenceNumber++;
	}
	
	@Override
	public String getTypeId() {
		return "Broadlink";
	}

	@Override
	public boolean isSecured() {
		return false;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public int getIconResource() {
		return R.drawable.transmit;
	}

	@Override
	public EditItem getEditItem() {
		return new BroadlinkSendTestView(this);
	}

	/**
	 * Sends the operation's packet and feeds the reply back into it. Timed or complex IR commands
	 * return after their send loop with no reply stored. Discovery and temperature replies then
	 * update gateway state or the log.
	 */
	public void processOperation(BroadlinkOperation operation) {
		Log.log("Process Operation " + operation.getClass().getSimpleName() + " on Gateway " + getId(), LogCategory.GATEWAYCOMM);
		// Only a log entry: processing continues, so the operation is still sent.
		if (!initialized && !(operation instanceof DiscoveryRequest)) {
			Log.logWithoutThrowable("Broadlink Gateway " + getId() + " is not initialized yet. Operation "
				+ operation.getClass().getSimpleName() + " could not be processed", LogCategory.GATEWAYCOMM);
		}
		if (operation instanceof IrCodeCommand) {
			IrCodeCommand irOp = (IrCodeCommand) operation;
			IrCommand irCommand = irOp.getSource();
			// Loops while isRepeating() is false, up to 200 passes; with the default 100 ms delay
			// that caps the loop at roughly 20 seconds. Timed commands send on every pass, others
			// only when consumeTrigger() reports a pending trigger.
			if (irCommand != null && (irCommand.isTimed() || irCommand.isComplex())) {
				Log.log("Start Timing", LogCategory.GATEWAYCOMM);
				int counter = 0;
				while (!irCommand.isRepeating() & counter < 200) {
					if (irCommand.isTimed() || irCommand.consumeTrigger()) {
						// Toggle codes flip the repeat flag when the same command is sent twice in
						// a row, so the device sees alternate frames; repeats of a held command
						// keep the flag of its first send.
						if (irCommand.isToggle() && (counter == 0 || !irCommand.isTimed())) {
							if (previousCommand != null
								&& previousCommand.equals(irCommand)) {
								repeatToggle = !repeatToggle;
							} else {
								repeatToggle = false;
							}
							irOp.setRepeat(repeatToggle);							
							previousCommand = irCommand;
						}
						byte[] payload = operation.getPayload();
						if (payload != null)
							sendBytes(payload);
					}
					++counter;
					try {
						// A delay of 0 means the 100 ms default; for example, getDelay() of 250
						// gives about four sends per second for a timed command.
						int sendDelay = irCommand.getDelay();
						if (sendDelay == 0) {
							sendDelay = 100;
						}
						// An interrupted sleep is swallowed, so the loop keeps running.
						Thread.sleep(sendDelay);
					} catch (Exception ignored) {
					}
				}
				Log.log("End Timing", LogCategory.GATEWAYCOMM);
				// Returns before the shared send below, so replies to the repeated sends are never
				// stored in the operation.
				return;
			} else if (irCommand != null && irCommand.isToggle()) {
				if (previousCommand != null && previousCommand.equals(irCommand)) {
					repeatToggle = !repeatToggle;
				} else {
					repeatToggle = false;
				}
				// Non-held toggles flip the repeat flag when the same command is sent twice in a
				// row, so the device sees alternate frames.
				irOp.setRepeat(repeatToggle);
				previousCommand = irCommand;
			}
		}
		
		// A null packet, as buildPacket returns after an error, skips sending and leaves the
		// operation without any response.
		byte[] payload = operation.getPayload();
		if (payload != null) {
			byte[] response = sendBytes(payload);
			operation.setResponse(response);
		}
		
		// getRawResponse is non-null only after a reply of at least 56 bytes was received and its
		// payload decrypted without error.
		if (operation instanceof DiscoveryRequest && operation.getRawResponse() != null) {
			DiscoveryRequest discovery = (DiscoveryRequest) operation;
			// set the key and device id: this information must be used in all further requests
			key = discovery.getDeviceKey();
			deviceId = discovery.getDeviceId();
			Log.logVerbose("Broadlink Gateway " + getId() + " authorized, device id=" + Arrays.toString(deviceId), LogCategory.GATEWAYCOMM);
			initialized = true;
			// Listeners receive the gateway id, the property name initialized and the value TRUE.
			EventBus
				.fire(new Event(getId(), "initialized", Boolean.TRUE));
		}

		// Only logs the reading; callers read it again from the operation.
		if (operation instanceof TemperatureOperation && operation.getRawResponse() != null) {
			TemperatureOperation temperatureOperation = (TemperatureOperation) operation;
			Log.log("Temperature on Broaldlink " + getId() + ": " + temperatureOperation.readTemperature(),LogCategory.GATEWAYCOMM);
		}
	}

	@Override
	public Bitmap loadIcon(String fileName) {
		return null;
	}

	@Override
	public Property[] getProperties() {
		// Extends the inherited properties with a Boolean initialized entry whose allowed values
		// are the strings true and false, matching the event fired after discovery.
		ArrayList<Property> properties = new ArrayList<Property>();
		properties.addAll(Arrays.asList(super.getProperties()));
		Property initialized = new Property(Property.PropertyOwner.Device, getTypeName(), getId(), getName(), Property.PropertyType.Boolean,
			"initialized");
		initialized.addAllowedValue("true");
		initialized.addAllowedValue("false");
		properties.add(initialized);
		return properties.toArray(new Property[properties.size()]);
	}

	@Override
	public DynamicProperty[] getDynamicProperties() {
		// Temperature is the only dynamic property, and resolveProperty resolves it on demand.
		return new DynamicProperty[] {
				new DynamicProperty(DynamicProperty.Source.Gateway, getId(), "temperature")
		};
	}

	@Override
	public Object resolveProperty(DynamicProperty property) {
		// Each lookup sends a fresh request. After a decode failure the call falls through to the
		// superclass; when no packet was built, nothing marks a failure and the result is 0.0.
		if ("temperature".equals(property.getPath())) {
			TemperatureOperation op = new TemperatureOperation(this);
			processOperation(op);
			if (!op.hasDecodeFailed()) {
				String temperature = Float.toString(op.readTemperature());
				return temperature;
			}
		}
		return super.resolveProperty(property);
	}

	/**
	 * Returns true if the gateway was initialized, ie it accepted the discovery
	 * request.
	 */
	@Override
	public boolean isReady() {
		return initialized;
	}

	@Override
	public boolean usesWorkerThread() {
		return true;
	}
	
	@Override
	protected void startDiscovery() {
		
		// Starts the HTTP broadcast service once, only if it is not already running.
		BroadcastService s = (HttpBroadcastService) BroadcastServiceManager.getInstance().getService(HttpBroadcastService.class);
		if (!s.isRunning())
			s.startOnce();
	}
	
	@Override
	public void write(Object obj) {
		// Replies shorter than 64 bytes are ignored. The device type is read little-endian from
		// 0x34-0x35, so 0x12 then 0x27 gives 2712. The MAC is built from bytes 0x3f down to 0x3a,
		// each in unpadded hex, so 0x05 prints as 5.
		super.write(obj);
		BroadcastData d = (BroadcastData) obj;
		byte[] bytes = (byte[]) d.getPayload();
		if (bytes == null || bytes.length <= 0x3f) {
			return;
		}
		int deviceType = (bytes[0x34] & 0xff) | ((bytes[0x35] & 0xff) << 8);
		String mac = "";
		for (int i = 0x3f; i >= 0x3a; --i) {
			if (mac.length() > 0)
				mac += ":";
			mac += Integer.toHexString(bytes[i]&0xff);
		}
		Log.log("Broadlink type=" + Integer.toHexString(deviceType)+" mac=" + mac, LogCategory.GATEWAYCOMM);
	}
	
	/**
	 * Fixed value 80; BroadlinkSendTestView uses it to prefill its port field.
	 */
	static public int getSendDelay() {
		return 80;
	}

	@Override
	public void executeCommand(Device2 device, Command command) {
		// Runs time sync and discovery first when not ready; if start returns early because
		// another start holds the lock, the command is still processed.
		if (!initialized) {
			start();
		}
		if (command instanceof SendIrPacket) {
			IrCodeCommand code = new IrCodeCommand(this, (SendIrPacket) command);
			Log.log("Send IR Command " + command.getKey() + " to device " + device.getId() + " on gateway " + getId(), LogCategory.GATEWAYCOMM);
			processOperation(code);
		}
		if (command instanceof RcCommand) {
			BroadlinkSendCommand code = new BroadlinkSendCommand(this, (RcCommand) command);
			Log.log("Send RC Command " + command.getKey() + " to device " + device.getId() + " on gateway " + getId(), LogCategory.GATEWAYCOMM);
			processOperation(code);
		}
	}

	@Override
	public void processCommand(Device2 device, IrCommand irCommand) {
		// Delegates to executeCommand, which sends nothing unless the command is a SendIrPacket or
		// an RcCommand.
		executeCommand(device, irCommand);
	}
	
	@Override
	public String resolveName(String name) {
		// Each call sends a new request; any name other than temperature resolves to an empty
		// string.
		if ("temperature".equals(name)) {
			TemperatureOperation op = new TemperatureOperation(this);
			processOperation(op);
			// Unlike resolveProperty, a failed read yields "0.0" here.
			String temperature = Float.toString(op.readTemperature());
			return temperature;
		}
		return "";
	}

	/**
	 * Maps the device type code from a time sync reply to a model and label.
	 */
	public enum DeviceModel {
		SP1(0x0000, "SP1"),
		SP2(0x2711, "SP2"),
		SP2Mini(0x2720, "SPMini2"),
		SP2Minia(0x2728, "SPMini2"),
		OEMSPMini(0x2733, "OEM branded SPMini"),
		OEMSPMini2(0x273E, "OEM branded SPMini"),
		SP3(0x753E, "SP3"),
		HSP2(0x2719, "Honeywell SP2"),
		HSP2a(0x791A, "Honeywell SP2"),
		HSP2b(0x7919, "Honeywell SP2"),
		SPMINI2(0x2720, "SP Mini 2"),
		RM2(0x2712, "RM2"),
		SPMINIPlus(0x2736, "SP MiniPlus"),
		RMPROPlus(0x277C, "RM2 Pro Plus"),
		RM2PROPlus(0x272A, "RM2 Pro Plus"),
		RM2ProPlus(0x278B, "RM2 Pro Plus BL"),
		RM2ProPlus2(0x2787, "RM2 Pro Plus2"),
		RMMINI(0x2737, "RM Mini / RM3 Mini Blackbean"),
		RM4MINI(0x610E, "RM4 Mini"),
		RMPRPPhicomm(0x273D, "RM Pro Phicomm"),
		RM2HomePlus(0x2783, "RM2 Home Plus"),
		RM2HomePlusGDT(0x277C, "RM2 Home Plus GDT"),
		RMMiniShate(0x278F, "RM Mini Shate"),
		A1(0x2714, "A1"),
		MP1(0x4EB5, "MP1"),
		UNKNOWN(0x7919, "Unknown");
		
		int code;
		String label;

		DeviceModel(int code, String label) {
			this.code = code;
			this.label = label;
		}
		
		/**
		 * Linear search in declaration order, and the first match wins: shared codes such as
		 * 0x2720 resolve to SP2Mini and 0x277C to RMPROPlus. Codes with no match give UNKNOWN.
		 */
		public static DeviceModel fromCode(int code) {
			for (DeviceModel test: values()) {
				if (code == test.getCode())
					return test;
			}
			return UNKNOWN;
		}

		public int getCode() {
			return code;
		}

		public String getLabel() {
			return label;
		}
		
	 }

	/**
	 * Sends a new temperature request each call; 0 also stands for no reading, since
	 * readTemperature returns 0 without a usable reply.
	 */
	@Override
	public Float getLevel() {
		TemperatureOperation op = new TemperatureOperation(this);
		processOperation(op);
		return op.readTemperature();
	}

	@Override
	public boolean isActive() {
		return model != null;
	}

	@Override
	public boolean canDiscover() {
		return true;
	}
	
	/**
	 * Returns at once when ready or while another start holds the lock. With a known IP it sends a
	 * one-shot time sync, whose reply fills model, and then a discovery request through
	 * processOperation. Without an IP only the superclass start runs.
	 */
	@Override
	public void start() {
		if (isReady())
			return;

		if (operationLock.isLocked()) {
			return;
		}

		try {
			operationLock.lock();
			super.start();
			if (!StringUtils.isEmpty(getCurrentIp())) {
				TimeSync time = new TimeSync(new Sink() {
					@Override
					public void write(Object data) {
						BroadcastData broadcastData = (BroadcastData) data;
						if (broadcastData != null) {
							byte[] bytes = (byte[]) broadcastData.getPayload();
							// Needs at least 54 bytes so that 0x34 and 0x35 exist. The code is
							// little-endian, so 0x2a then 0x27 gives 0x272A, RM2PROPlus.
							if (bytes != null && bytes.length > 0x35) {
								int deviceKindCode = (bytes[0x34]&0xff) | ((bytes[0x35]&0xff) << 8);
								model = DeviceModel.fromCode(deviceKindCode);
							}
						}
					}
				});
				time.enableOneShot();
				time.sendTime(getCurrentIp());
				processOperation(new DiscoveryRequest(this));
			}
		} finally {
			// Unlocking in finally keeps a failed start from blocking later starts.
			operationLock.unlock();
		}
	}

}
