/*
 * Device reached through a Sony IR gateway by device name. reset looks up the gateway by id and
 * starts a background task that polls it for the named device for up to about 5 s. When found, the
 * task fills keyMap by key type name, adds one SonyItem command per key and marks the target
 * initialized. execute looks up a command by the id passed in args and queues it on the gateway.
 */
package ch.cec.ircontrol.device;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Node;

import com.sony.remotecontrol.ir.Device;
import com.sony.remotecontrol.ir.Key;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.SonyItem;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.SonyIrGateway;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

public class SonyTarget extends Device2 {
	private String deviceName;
	private Device device;
	private boolean initialized = false;
	private boolean readOnly = false;
	/**
	 * Keyed by the key type's string form; copyTo shares this map between copies.
	 */
	private HashMap<String, Key> keyMap = new HashMap<String, Key>();
	
	public SonyTarget() {
		
	}
	
	public  SonyTarget(Node node) {
		super(node);
		deviceName = XmlUtils.getChildText(node, "sony.devicename");
	}
	
	@Override
	public SonyTarget clone() {
		SonyTarget target = new SonyTarget();
		copyTo(target);
		return target;
	}

	@Override
	public void copyTo(Device2 ndevice) {
		super.copyTo(ndevice);
		((SonyTarget)ndevice).deviceName = deviceName;
		((SonyTarget)ndevice).device = device;
		((SonyTarget)ndevice).keyMap = keyMap;
	}

	@Override
	public TargetEditor createEditor() {
		return (TargetEditor)(new SonyTargetEditor(this));
	}

	@Override
	public Command createCommand() {
		return new SonyItem(this);
	}

	@Override
	public Command parseCommand(Node node) {
		return new SonyItem(this, node);
	}

	public SonyItem[] createCommands() {
		ArrayList<SonyItem> cmdList = new ArrayList<SonyItem>();
		
		// Each key gives one item, with the Sony key set to the type name and the id set to that
		// name in lower case; for example, a type named POWER gives id "power".
		for (Key key : keyMap.values()) {
			SonyItem item = new SonyItem(this);
			item.setSonyKey(key.getType().toString());
			item.setId(key.getType().toString().toLowerCase());
			cmdList.add(item);
			// Runs once per key; with no keys nothing is created and the target is not marked
			// dirty.
			markDirty();
		}
		
		return cmdList.toArray(new SonyItem[cmdList.size()]);
	}

	
	@Override
	public void execute(Action action, Object[] args) {
		// Only a single argument, the command id, is handled; any other argument count does
		// nothing.
		if (args != null && args.length == 1) {
			SonyItem item = (SonyItem)getCommand((String)args[0]);
			BaseGateway2 gw = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
			if (gw != null && item != null) {
				// The protocol comes from the action, so the action has to be an IrAction or the
				// cast throws.
				item.setSonyProtocol((IrAction)action);
				gw.enqueueCommand(SonyTarget.this, item);
			} else if (gw == null) {
				Log.logWithoutThrowable("No Gateway found to execute Command " + args[0] + " Gateway ID: " + getGateway(), LogCategory.CONFIGURATION);
			} else if (item == null) {
				Log.logWithoutThrowable("No Command found with id " + args[0], LogCategory.CONFIGURATION);				
			}
		}
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public Key getKey(String key) {
		return keyMap.get(key);
	}
	
	public Device getDevice() {
		return device;
	}
	
	public void connectTo(String deviceName) {
		SonyIrGateway gw = DeviceStore.getInstance().getGateway(getGateway(), SonyIrGateway.class);
		// gw may be null; the task then only waits until its time runs out and logs that it
		// failed.
		initializeDevice(gw, deviceName);
	}
	
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void markReadOnly() {
		// Sets readOnly; initialized is left as it is.
		readOnly = true;
	}
	
	@Override
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public void initializeDevice(final SonyIrGateway g, final String deviceName) {
		ThreadPool.execute(new NoOpTask() {
			
			@Override
			public void run() throws InterruptedException {
				// Start time for the 5000 ms limit checked at the end of each attempt.
				long now = new Date().getTime();
				while (true) {
					// The device is requested only once the gateway reports itself visible in its
					// list.
					if (g != null && g.isVisibleInList()) {
						device = g.getDevice(deviceName);
						if (device != null) {
							for (Key key : device.getKeyList()) {
								// put replaces any key already stored under the same type name, so
								// repeated initialization does not create duplicate entries in the
								// map.
								keyMap.put(key.getType().toString(), key);
							}

							for (SonyItem item : createCommands()) {
								addCommand(item);
							}

							initialized = true;
							Log.logVerbose("Sony device " + getId() + " initialized", LogCategory.GATEWAYCOMM);
							return;
						}
					}
					// Attempts run about every 200 ms, so roughly 25 tries are made before the
					// task gives up.
					if (new Date().getTime() - now > 5000L) {
						Log.logWithoutThrowable("Sony device " + getId() + " could not been initialized", LogCategory.GATEWAYCOMM);
						return;
					}
					Thread.sleep(200);
				}
			}
		}, "Initialize Sony Device");
	}
	
	@Override
	public String getDisplayType() {
		return "IR Target";
	}

	@Override
	public boolean supportsLearning() {
		return true;
	}

	@Override
	public boolean isOnline() {
		return true;
	}

	@Override
	public boolean isSendable() {
		return true;
	}

	@Override
	public String getTypeName() {
		return "Sony IR Target";
	}

	@Override
	public String getType() {
		return "SonyInfrared";
	}


	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void reset() {
		// Runs asynchronously; isInitialized stays false until the background task finds the
		// device.
		connectTo(deviceName);
	}
	
	@Override
	public String identityToXml(String prefix) {
		// Writes the element that the Node constructor reads back as sony.devicename.
		return super.identityToXml(prefix)
				+ (prefix) +  "<sony.devicename>" + deviceName + "</sony.devicename>\r\n";

	}


	@Override
	public boolean isSupported() {
		return false;
	}

}
