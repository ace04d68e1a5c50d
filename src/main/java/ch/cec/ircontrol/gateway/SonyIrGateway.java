/*
 * Gateway that sends keys to devices registered with the Sony IR library. start activates the
 * library. When the library reports activation, a pool thread loads the registered devices, marks
 * the gateway activated, registers it, and creates or reattaches a read-only SonyTarget for each
 * device. Commands arrive through the base worker queue and are sent by sendKeyCommand, either
 * once or repeatedly for timed and complex items. The devices map, keyed by instance id, is shared
 * by loading, lookup and the device list.
 */
package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.SonyItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.SonyTarget;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.trial.R;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import com.sony.remotecontrol.ir.Device;
import com.sony.remotecontrol.ir.IrManager;
import com.sony.remotecontrol.ir.IrManagerFactory;
import com.sony.remotecontrol.ir.Key;
import com.sony.remotecontrol.ir.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;

public class SonyIrGateway extends BaseGateway2   {

	private IrManager irManager;
	/**
	 * Keys are the decimal string of each instance id, the same string syncDeviceTargets stores as
	 * a target's device name.
	 */
	private HashMap<String, Device> devices = new HashMap<String, Device>();
	private boolean activated = false;
	
	/**
	 * Set once device targets have been synced, so the sync does its work only once per instance.
	 */
	private boolean configured = false;
			
	public SonyIrGateway() {
		
	}
	
	public SonyIrGateway(Node node) {
		super(node);		
	}
	

	/**
	 * Fills the map before syncDeviceTargets runs, because the sync reads it through
	 * getDeviceInfos.
	 */
	private void loadRegisteredDevices() {
		
		List<Device> ds = irManager.getRegisteredDevices();
		for (Device d : ds) {
			devices.put(Integer.toString(d.getInstanceId()), d);
			Log.log("Sony Device " + d.getDeviceName() + " detected", LogCategory.GATEWAYCOMM);
		}
		activated = true;
		registerIfOnline();
		
		syncDeviceTargets();
	}
	
	/**
	 * When the store holds another SonyIrGateway under this id, this copy only takes over that
	 * gateway's configured flag. Otherwise each library device is matched to an existing
	 * SonyTarget whose device name equals the instance id, and that target is reattached. A device
	 * with no match gets a new target named after its manufacturer and device name, which is added
	 * to the setup data.
	 */
	private void syncDeviceTargets()  {
		if (configured)
			return;
		
		BaseGateway2 g = DeviceStore.getInstance().getGateway(getId(), SonyIrGateway.class);
		if (g != this) {
			configured = g.isConfigured();
		} else {
		
			Device2[] existing = SetupDataManager.getInstance().getControlsByGateway(getId());
			DeviceInfo[] newDevices = getDeviceInfos();
			for (DeviceInfo s : newDevices) {
				String manufacturer = s.getManufacturer();
				String deviceName = s.getDeviceName();
				String id = s.getInstanceId();
				boolean found = false;
				for (Device2 e : existing) {
					if (e instanceof SonyTarget) {
						SonyTarget tn = (SonyTarget)e;
						if (tn.getDeviceName() != null && tn.getDeviceName().equals(id)) {
							tn.initializeDevice(this, id);
							tn.markReadOnly();
							found = true;
							break;
						}
					}
				}
				if (!found) {
					// New Sony Device
					SonyTarget t = new SonyTarget();
					t.setGateway(getId());
					t.initializeDevice(this, id);
					t.setName(manufacturer + " " + deviceName);
					t.setId(SetupDataManager.makeTargetId(t));
					t.setDeviceName(id);
					t.markDirty();
					t.markReadOnly();
					SetupDataManager.getInstance().addControl(t);
					SetupDataManager.getInstance().addPendingFlag(2);
				}
			}
			configured = true;
		}
	}
	
	
	/**
	 * Needs the target's library device; without one the command is only logged. Plain items are
	 * sent once, and the result is logged as success or error.
	 */
	private void sendKeyCommand(SonyTarget t, SonyItem si) {
		String deviceName = t.getDeviceName();
		Key k = t.getKey(si.getSonyKey());
		Device d = t.getDevice();
		if (d == null) {
			Log.logWithoutThrowable("Sony Device could not bee detected.", LogCategory.CONFIGURATION);
			return;
		}
		
		if (k == null) {
			Log.logWithoutThrowable("Sony key "+ si.getSonyKey() + " not found on Device " + deviceName , LogCategory.CONFIGURATION);
		}
		
		
		// Timed and complex items loop in 100 ms steps for as long as isRepeating stays false, up
		// to 200 rounds. This runs on the gateway's worker, so later commands wait until the loop
		// ends.
		if (si.isTimed() || si.isComplex()) {
			Log.log("Start Volume Timing", LogCategory.GATEWAYCOMM);
			int i = 0;    // wait time 200 * 100 ms = 20 s 
			while ( (!si.isRepeating()) & i < 200) {
				// Timed items send every round; because || stops at isTimed, consumeTrigger is
				// called only for untimed complex items, and they send only when it returns true.
				if ((si.isTimed() || si.consumeTrigger()) && d.sendKey(k)) {
					Log.log("Process command " + si.getKey() + " ("+ si.getSonyKey()+ ") to Sony Device " + getId() + " (" + deviceName + ")", LogCategory.GATEWAYCOMM);
				}
				
				try
				{
					// Counting before the sleep keeps the 200-round limit even when sleeps are
					// interrupted.
					i++;
					Thread.sleep(100);
					
				}
				catch(Exception ex)
				{
					
				}
								
			 }
			Log.log("Send Volume Timing", LogCategory.GATEWAYCOMM);
		} else {
			if (d.sendKey(k)) {
				Log.log("Process command " + si.getKey() + " ("+ si.getSonyKey()+ ") to Sony Device " + getId() + " (" + deviceName + ")", LogCategory.GATEWAYCOMM);
			} else {
				Log.log("Error while processing command " + si.getKey() + " ("+ si.getSonyKey()+ ") to Sony Device " + getId() + " (" + deviceName + ")", LogCategory.GATEWAYCOMM);
			}
		}

	
	}
		
	@Override
	public boolean isActivated()  {
		return activated;
	}
	
	@Override
	public boolean usesWorkerThread() {
		return true;
	}
	
	public DeviceInfo[] getDeviceInfos() {
		List<DeviceInfo> names = new ArrayList<DeviceInfo>();
		for (Device d : devices.values()) {
			names.add(new DeviceInfo(d.getManufacturerName(), d.getDeviceName(), d.getInstanceId()));
		}
		return names.toArray(new DeviceInfo[names.size()]);
	}

	@Override
	public EditItem getEditItem() {
		return new SonyIrGatewayView(this);
	}


	@Override
	public void executeCommand(Device2 dev, Command cmd) {
		// dev and cmd must be a SonyTarget and a SonyItem; other types throw ClassCastException.
		sendKeyCommand((SonyTarget)dev, (SonyItem)cmd);
	}


	@Override
	public String getTypeName() {
		return "Sony IR Interface";
	}
	
	/**
	 * Any two Sony IR gateways count as equal, whatever their ids.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SonyIrGateway) {
			// it's always the same 
			return true;
		} else {
			return super.equals(obj);
		}
	}

	public Device getDevice(String id) {
		return devices.get(id);
	}
	
	/**
	 * Defers to the stored instance when this is a different copy registered under the same id.
	 */
	public boolean isConfigured() {
		
		BaseGateway2 g = DeviceStore.getInstance().getGateway(getId(), SonyIrGateway.class);
		if (g != this && g != null) {
			return g.isConfigured();
		} else {
			return configured;
		}
	}
	
	public String getAddress() {
		return null;
	}
	
	public int getIconResource() {
		return R.drawable.transmit;
	}
	
	/**
	 * Example: three loaded devices give "3 Device(s)"; before any devices are loaded it returns
	 * null.
	 */
	public String getSummary() {
		DeviceInfo[] s = getDeviceInfos();
		if (s != null && s.length > 0) {
			return s.length + " Device(s)";
		} else {
			return null;
		}
	}
	
	@Override 
	public String getTypeId() {
		return "SonyInfrared";
	}
	/**
	 * Activation is asynchronous: the gateway stays not activated until the pool task started in
	 * onActivated has loaded the devices.
	 */
	@Override
	public void start() {
		irManager = IrManagerFactory.getNewInstance();
		irManager.activate(MainActivity.getAppContext(),
				new IrManager.Listener() {				
					public void onError(Status status) {
						Log.logWithoutThrowable("Error on Sony IR System " + status, LogCategory.GATEWAYCOMM);				
					}
					
					public void onDeviceUnregistered(Device device) {}
					public void onDeviceRegistered(Device device) {}			
					public void onDeviceAttributeChanged(Device device) {}
					public void onActivated(IrManager irManager) {
						Log.logVerbose("Sony Gateway " + getId() +  " activated", LogCategory.GATEWAYCOMM);
						ThreadPool.execute(new NoOpTask() {
							
							@Override
							public void run() {
								loadRegisteredDevices();
							}
						}, "Sony Gateway Activatoir");
					}
				});
		
	 }
	
	
	
	
	public class DeviceInfo {
		private String manufacturer;
		private String deviceName;
		private String instanceId;
		
		/**
		 * Stores the int instance id as its decimal string, matching the keys of the devices map.
		 */
		public DeviceInfo(String manufacturer, String deviceName, int instanceId) {
			this.manufacturer = manufacturer;
			this.deviceName = deviceName;
			this.instanceId = Integer.toString(instanceId);
		}
		
		public String getDeviceName() {
			return deviceName;
		}
		
		public String getInstanceId() {
			return instanceId;
		}
		
		public String getManufacturer() {
			return manufacturer;
		}
		
	}

	
}
