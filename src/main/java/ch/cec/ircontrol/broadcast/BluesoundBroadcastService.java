/*
 * Finds Bluesound players by two paths started together: a UDP broadcast of a fixed packet to port
 * 11430, and an mDNS query for "_musc._tcp.local". Each answer gets a MAC through NetworkManager
 * and is then checked by verifyResponse, which sends a status request to the device on port 11000.
 * An answer is published to the listener only if that check succeeds. The check also writes model
 * and host name into the BroadcastData, which createDevice later reads. stopDiscovery ends only
 * the port 11430 broadcast.
 */
package ch.cec.ircontrol.broadcast;

import ch.cec.ircontrol.api.request.BluesoundRequest;
import ch.cec.ircontrol.api.request.SyncStatusRequest;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.BluesoundDevice;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.net.Broadcaster;
import ch.cec.ircontrol.net.DnsResponse;
import ch.cec.ircontrol.net.MulticastDnsService;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

public class BluesoundBroadcastService extends DiscoveryBase implements MulticastDnsService.ResponseHandler {

	/**
	 * Sent unchanged as the whole payload of each UDP broadcast to port 11430.
	 */
	private byte[] searchPacket = new byte[] {6, 0x4c, 0x53,0x44,0x50,1,5,0x51,1,(byte)0xff,(byte)0xff};

	/**
	 * Builds a throwaway device at the response IP and port 11000, sends a SyncStatusRequest and
	 * then reads its attributes. The result is true only if the reply carries a "name"; any
	 * exception is logged without its stack and yields false.
	 */
	private boolean verifyResponse(BroadcastData response) {
		try {
			BluesoundDevice unit = new BluesoundDevice();
			unit.setConfiguredIp(response.getIp());
			unit.setConfiguredMac(response.getMac());
			unit.setPort(11000);
			unit.markReady();
			
			BluesoundRequest r = new SyncStatusRequest();
			
			unit.sendCommand(r);
			
			if (r.getAttribute("name") != null) {
							
				// The reply's MAC is used only when the ARP lookups found none. If that attribute
				// is missing, toLowerCase throws, which the catch turns into false.
				if (StringUtils.isEmpty(response.getMac()))
					response.setMac(r.getAttribute("mac").toLowerCase());
				
				// For example, brand "A" and modelName "B" give "A B"; a missing attribute shows
				// up as the text "null".
				response.setModel(r.getAttribute("brand") + " " +  r.getAttribute("modelName"));
				response.setHostName(r.getAttribute("name"));
				
				return true;
			}
			
		}
		catch (Exception e) {
			Log.logWithoutThrowable("Error while verifying Bluesound Broadcast Response", LogCategory.GATEWAYCOMM);
		}
		
		return false;
	}

	@Override
	public GatewayDevice createDevice(BroadcastData broadcastData) {
		BluesoundDevice device = new BluesoundDevice();
		device.setConfiguredIp(broadcastData.getIp());
		device.setConfiguredMac(broadcastData.getMac());
		device.setPort(11000);
		device.markReady();
		
		device.setNetName(broadcastData.getHostName());
		
		BluesoundRequest r = new SyncStatusRequest();
		device.sendCommand(r);
		
		if (r.isLoaded()) {
			device.setCustomName(r.getAttribute("name"));
		}
		
		return device;
	}

	@Override
	public boolean supportsType(Class<? extends BaseGateway2> classType) {
		return BluesoundDevice.class.equals(classType);
	}

	@Override
	public void startDiscovery() {
		ThreadPool.execute(new NoOpTask(){
			@Override
			public void run() {
				// Clears any broadcast still running on port 11430 from an earlier start before a
				// new Broadcaster is set up.
				Broadcaster.killPortBroadcast(11430);
				
				Broadcaster broadcaster = new Broadcaster(new Sink() {
					@Override
					public void write(Object item) {
						BroadcastData response = (BroadcastData)item;
						
						// The ARP table is reloaded first, so a replying device seen moments ago
						// can be found; a forced lookup is the fallback.
						NetworkManager.getInstance().loadArpTable();
						String mac = NetworkManager.getInstance().getMacForIp(response.getIp());
						
						if (StringUtils.isEmpty(mac))
							mac = NetworkManager.getInstance().forceMacLookup(response.getIp());
						
						response.setMac(mac);
						
						if (StringUtils.isEmpty(mac))
							verifyResponse(response);
						
						// The service class must be set before publish, because
						// BroadcastData.equals and the consumers tell gateway types apart by it.
						response.setServiceClass(BluesoundDevice.class);
						
						if (verifyResponse(response)) {
							publish(response);
						}
					}
				});
				
				broadcaster.enableResend();
				
				broadcaster.broadcastBytes(searchPacket, Broadcaster.getBroadcastAddress(), 11430, "0.0.0.0");
			}				
		}, "Bluesound Gateway Broadcast");
		
		ThreadPool.execute(new NoOpTask(){
			@Override
			public void run() {
				MulticastDnsService service = MulticastDnsService.getInstance();
				// The handler is registered before the query is sent, so replies that arrive right
				// away reach handle.
				service.addHandler(BluesoundBroadcastService.this);
				service.sendQuery("_musc._tcp.local");
			}
		}, "Bluesound MDNS Broadcasting Service");
	}

	@Override
	public void stopDiscovery() {
		Broadcaster.killPortBroadcast(11430);
	}

	@Override
	public void handle(DnsResponse response) {
		
		// The mDNS service is shared by other handlers, such as the Chromecast service, so replies
		// for other service types are skipped here.
		if (response.getDisplayName().indexOf("_musc._tcp.local") >= 0) {
			NetworkManager.getInstance().refreshArpFor(response.getHostAddress());
			String mac = NetworkManager.getInstance().getMacForIp(response.getHostAddress());
			if (StringUtils.isEmpty(mac)) {
				String readMac = response.getTextRecord("mac");
				if (readMac != null && readMac.length() == 12) {
					// Turns a 12-character text record into colon form, so "0A0B0C0D0E0F" becomes
					// "0a:0b:0c:0d:0e:0f"; any other length is ignored.
					mac = readMac.substring(0, 2) +":"+readMac.substring(2, 4)+":"+readMac.substring(4, 6)+":"+readMac.substring(6, 8)+":"+readMac.substring(8, 10)+":"+readMac.substring(10, 12);
					mac = mac.toLowerCase();
				}
			}
			
			if (StringUtils.isEmpty(mac))
				mac = NetworkManager.getInstance().forceMacLookup(response.getHostAddress());
			
			// The display name sits in the model slot until verifyResponse replaces it with brand
			// and model.
			BroadcastData data = new BroadcastData(response.getHostAddress(), mac, response.getDisplayName(), response);
			data.setServiceClass(BluesoundDevice.class);
			
			if (verifyResponse(data))
				publish(data);
		}
	}
	

}
