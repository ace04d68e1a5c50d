/*
 * Finds Broadlink gateways. startDiscovery frees any broadcast on port 80 and has TimeSync send a
 * time broadcast. Each reply reaches the Sink as BroadcastData with raw bytes as payload; the
 * device type and MAC are decoded from those bytes and the data is published. createDevice takes
 * the port from TimeSync.
 */
package ch.cec.ircontrol.broadcast;

import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.broadlink.BroadlinkGateway;
import ch.cec.ircontrol.broadlink.TimeSync;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.net.Broadcaster;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.util.StringUtils;

public class HttpBroadcastService extends DiscoveryBase {


	protected HttpBroadcastService() {
	}

	
	@Override
	public GatewayDevice createDevice(BroadcastData broadcastData){
		BroadlinkGateway gw = new BroadlinkGateway();
		gw.setConfiguredIp(broadcastData.getIp());
		gw.setConfiguredMac(broadcastData.getMac());
		// The port is the Broadlink device port that the discovery's time sync went to.
		gw.setPort(TimeSync.getDevicePort());
		
		gw.setNetName(broadcastData.getHostName());
		
		return gw;
	}

	@Override
	public boolean supportsType(Class<? extends BaseGateway2> classType) {
		return BroadlinkGateway.class.equals(classType);
	}

	@Override
	public void startDiscovery() {
		
		Broadcaster.killPortBroadcast(80);
		new TimeSync(new Sink() {
			
			@Override
			public void write(Object item) {
				BroadcastData response = (BroadcastData)item;
				
				// Null replies are ignored.
				if (response != null) {
					byte[] data = (byte[])response.getPayload();
					// device type is a little-endian 16 bit value at offset 52
					BroadlinkGateway.DeviceModel model = BroadlinkGateway.DeviceModel.fromCode((data[53] & 0xff) << 8 | (data[52] & 0xff));
					response.setModel(model.getLabel());
					response.setServiceClass(BroadlinkGateway.class);
					// MAC address is stored in reverse byte order at offsets 58 to 63
					String mac = "";
					for (int i = 0; i < 6; i++){
						if (i > 0)
							mac += ":";
						// Walks from offset 63 down to 58, so bytes 01 02 03 04 05 06 at 58 to 63
						// give "06:05:04:03:02:01".
						mac += String.format("%02X", data[63 - i]).toLowerCase();
					}
					
					// The decoded MAC is cached for this IP before the ARP table is reloaded and
					// read.
					NetworkManager.getInstance().putMac(mac, response.getIp());
					NetworkManager.getInstance().loadArpTable();
					String tmpMac = NetworkManager.getInstance().getMacForIp(response.getIp());
					if (StringUtils.isEmpty(tmpMac)){
						NetworkManager.getInstance().forceMacLookup(response.getIp());
					}
					response.setMac(tmpMac);
					
					publish(response);					
				}
			}
		}).sendTimeBroadcast();
	}

	@Override
	public void stopDiscovery() {
		Broadcaster.killPortBroadcast(80);
	}

}
