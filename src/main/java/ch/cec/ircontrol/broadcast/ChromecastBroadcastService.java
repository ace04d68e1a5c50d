/*
 * Finds Chromecast devices with an mDNS query for "_googlecast._tcp.local". handle turns each
 * matching reply into BroadcastData, with the DnsResponse as payload and the "fn" text record as
 * model, and publishes it without further checks. createDevice reads the port and the "id" record
 * back from that payload. stopDiscovery does nothing, so stopping only drops the base class
 * listener.
 */
package ch.cec.ircontrol.broadcast;

import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.net.DnsResponse;
import ch.cec.ircontrol.net.MulticastDnsService;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

public class ChromecastBroadcastService extends DiscoveryBase implements MulticastDnsService.ResponseHandler {

	@Override
	public GatewayDevice createDevice(BroadcastData broadcastData) {
		// The payload must be the DnsResponse that handle stored; any other payload type throws
		// ClassCastException here.
		DnsResponse response = (DnsResponse)broadcastData.getPayload();
		ChromecastGateway gw = new ChromecastGateway();
		gw.setConfiguredIp(broadcastData.getIp());
		gw.setConfiguredMac(broadcastData.getMac());
		gw.setPort(response.getPort());
		gw.setFriendlyName(broadcastData.getModel());
		gw.setNetName(broadcastData.getHostName());
		gw.setUuid(response.getTextRecord("id"));
		
		return gw;
	}

	@Override
	public void handle(DnsResponse response) {
		if (response.getDisplayName().indexOf("_googlecast._tcp.local") >= 0){
			// Tries the cached MAC first, then an ARP refresh, then a forced lookup, so slower
			// steps run only when needed.
			String mac = NetworkManager.getInstance().getMacForIp(response.getHostAddress());
			if (StringUtils.isEmpty(mac)){
				NetworkManager.getInstance().refreshArpFor(response.getHostAddress());
				mac = NetworkManager.getInstance().getMacForIp(response.getHostAddress());
				if (StringUtils.isEmpty(mac)){
					mac = NetworkManager.getInstance().forceMacLookup(response.getHostAddress());
				}
			}
			// The friendly-name record "fn" fills the model slot, and createDevice uses it as the
			// friendly name.
			BroadcastData data = new BroadcastData(response.getHostAddress(), mac, response.getTextRecord("fn"), response);
			data.setServiceClass(ChromecastGateway.class);
			data.setHostName(response.getLocation());
			publish(data);
		}
	}

	@Override
	public boolean supportsType(Class<? extends BaseGateway2> classType) {
		return ChromecastGateway.class.equals(classType);
	}

	@Override
	public void startDiscovery() {
		ThreadPool.execute(new NoOpTask(){
			@Override
			public void run() {
				MulticastDnsService service = MulticastDnsService.getInstance();
				service.addHandler(ChromecastBroadcastService.this);
				service.sendQuery("_googlecast._tcp.local");
			}
		}, "Chromecast Broadcasting Service");
	}

	@Override
	public void stopDiscovery() {
		
	}

}
