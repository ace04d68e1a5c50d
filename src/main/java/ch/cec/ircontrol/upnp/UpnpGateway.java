/*
 * Discovers UPnP devices by SSDP and keeps them in a list for lookup. start sends one M-SEARCH
 * through a Broadcaster that feeds responses back to write. write builds an UpnpDevice from each
 * response, adds it unless a device with the same location is known, offers new devices to
 * gateways acting as DeviceFilter, and fires a broadcastresult event. The list is null until start
 * has run.
 */
package ch.cec.ircontrol.upnp;

import ch.cec.ircontrol.trial.R;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.GatewayEditor;
import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.net.Broadcaster;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.ArrayList;
import java.util.Arrays;

public class UpnpGateway extends GatewayDevice implements Sink {

	private ArrayList<UpnpDevice> devices;

	/** Where the SSDP search goes: the SSDP multicast group and port, a setting for loopback tests. */
	private static String searchAddress = "239.255.255.250";
	private static int searchPort = 1900;

	/**
	 * Takes effect only for gateways constructed afterwards, because the constructor passes the
	 * values to the superclass; the M-SEARCH HOST header stays fixed either way.
	 */
	public static void setSearchAddress(String address, int port) {
		searchAddress = address;
		searchPort = port;
	}

	public UpnpGateway() {
		
		super("gw.UPnP",searchAddress,searchPort);
		// A null list marks the gateway as not started; start creates it.
		devices = null;
	}
	
	/**
	 * Offers the device on a pool thread to each gateway that is a DeviceFilter and stops at the
	 * first that accepts it; the return value is always true.
	 */
	private boolean notifyDeviceFound(final UpnpDevice device) {
		ThreadPool.executeWithPriority(new NoOpTask() {
			
			@Override
			public void run() {
				
				for (BaseGateway2 g : DeviceStore.getInstance().getGateways()) {
					if (g instanceof DeviceFilter) {
						if (((DeviceFilter) g).accept(device)) {
							Log.log("UPnP Host " + device.getDescriptionField("friendlyName") + " succsessfully adressed to " + g.getId(), LogCategory.NETWORK);
							break;
						}
					}
				}
			}
		},"UPnP Target Notifier",ThreadPool.PRIORITY_MIN + 1); 
		
		return true;
	}
	
	public UpnpDevice findDevice(String ip, String searchkey) {
		
		if (ip != null) {
			
			for (UpnpDevice dev : devices) {
				String loc = dev.getHeader("location");
				if (loc != null && loc.contains(ip) && loc.contains(searchkey)) {
					return dev;
				}
			}
		}
		
		return null;
	}
	
	@Override
	public void executeCommand(Device2 target, Command cmd) {
		
	}

	@Override
	public void write(Object data) {
		if (data instanceof BroadcastData) {
			BroadcastData bc = (BroadcastData) data;
			
			// Building the device fetches and parses its description over HTTP on this thread,
			// before the duplicate check.
			UpnpDevice dev = new UpnpDevice(
					bc.getIp(), 
					bc.getResponseText(), 
					NetworkManager.getInstance().reverseLookupName(bc.getIp()));
			
			// Responses are deduplicated by exact location URL; a repeated response builds a
			// device that is then discarded.
			if (findDeviceByUrl(dev.getHeader("location")) == null) {
				Log.logVerbose("UPnP Broadcast Respose from " + bc.getIp() + " / " + dev.getDescriptionField("friendlyName"), LogCategory.NETWORK);
				devices.add(dev);
				// Filters are only asked when a MAC address is known for the responding IP, after
				// reloading the ARP table.
				if (StringUtils.isNotEmpty(NetworkManager.getInstance().getMacForIp(bc.getIp()))) {
					NetworkManager.getInstance().loadArpTable(); 
					
					//check if one listener service can accept this device (as Listener)
					notifyDeviceFound(dev);
				}
			}
			
			// Fired for every response, duplicates included, carrying the newly built device
			// rather than the stored one.
			EventBus.fire(new Event(getId(),"broadcastresult",bc.getIp(),dev));
		}
		
	}

	public UpnpDevice[] getDevices() {
		return devices.toArray(new UpnpDevice[devices.size()]);
	}

	public UpnpDevice findDeviceByUrlPart(String urlPart) {
		
		if (urlPart != null) {
			
			for (UpnpDevice dev : devices) {
				String loc = dev.getHeader("location");
				if (loc != null && loc.contains(urlPart)) {
					return dev;
				}
			}
		}
		
		return null;
	}
	
	public UpnpDevice findDeviceByUrl(String url) {
		
		if (url != null) {
			
			// Iterates a snapshot array, so devices added by write during the search do not
			// disturb the loop.
			for (UpnpDevice dev : devices.toArray(new UpnpDevice[devices.size()])) {
				if (url.equals(dev.getHeader("location"))) {
					return dev;
				}
			}
		}
		
		return null;
	}

	public UpnpDevice[] findDevicesWithService(String type) {
		ArrayList<UpnpDevice> result = new ArrayList<UpnpDevice>();
		
		for (UpnpDevice dev : devices) {
			if (dev.hasService(type)) {
				result.add(dev);
			}
		}
		return result.toArray(new UpnpDevice[result.size()]);
	}

	public UpnpDevice[] findDevicesMatching(String search) {
		ArrayList<UpnpDevice> result = new ArrayList<UpnpDevice>();
		
		for (UpnpDevice dev : devices) {
			if (dev.matches(search)) {
				result.add(dev);
			}
		}
		return result.toArray(new UpnpDevice[result.size()]);
	}
	
	@Override
	public synchronized void start() {
		
		// Only the first call creates the list and sends a search; later calls do nothing.
		if (devices == null) {
		
			devices = new ArrayList<UpnpDevice>();

			Broadcaster b = new Broadcaster(this);
			// Searches for root devices; MX 15 lets devices delay their answer by up to 15
			// seconds.
			String message = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nST: upnp:rootdevice\r\nMan: \"ssdp:discover\"\r\nMX: 15\r\n\r\n";
			b.sendMessage(message, getIp(), getPort());
			
		}
	}

	@Override
	public boolean isActivated() {
		return true;
	}

	@Override
	public boolean usesWorkerThread() {
		return true;
	}
	
	@Override
	public String getTypeName() {
		return "UPnP Gateway";
	}

	public int getDefaultPort() {
		return 0;
	}

	@Override
	public boolean canDiscover() {
		return false;
	}
	
	@Override
	public String getShortName() {
		return "UPnP";
	}

	@Override
	public String getTypeId() {
		return "UPnP";
	}

	@Override
	public int getIconResource() {
		return R.drawable.network_device;
	}

	@Override
	public EditItem getEditItem() {
		return new GatewayEditor(this);
	}

	public void search() {
		
		// Stops the previous broadcast on this port before sending again; the device list is kept,
		// so known devices are not added twice.
		Broadcaster.killPortBroadcast(getPort());
		
		Broadcaster b = new Broadcaster(this);
		String message = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nST: upnp:rootdevice\r\nMan: \"ssdp:discover\"\r\nMX: 15\r\n\r\n";
		b.sendMessage(message, getIp(), getPort());
	}
	
	@Override
	public String getAddress() {
		return null;
	}
	
	@Override
	public Property[] getProperties() {

		ArrayList<Property> export = new ArrayList<Property>();
		export.addAll(Arrays.asList(super.getProperties()));
		// Advertises the broadcastresult event fired from write as a boolean property.
		Property prop = new Property(Property.PropertyOwner.Device,getTypeName(), getId(), 
				"UPnP Gateway", Property.PropertyType.Boolean, "broadcastresult");
		prop.addAllowedValue("true");
		prop.addAllowedValue("false");
		export.add(prop);
		
		return export.toArray(new Property[export.size()]);
	}

}
