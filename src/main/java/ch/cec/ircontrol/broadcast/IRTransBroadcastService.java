/*
 * Finds IRTrans gateways on the default IRTrans port in one of two modes. When a SocketBroker for
 * that port is active, it registers one handler with the broker and broadcasts INIT_PACKET;
 * replies arrive through the handler, and 78-byte replies are decoded for MAC and model. Otherwise
 * a pool thread broadcasts the text "Status" through a Broadcaster and publishes each reply with
 * an ARP-based MAC. stopDiscovery ends the broadcast and unregisters the handler.
 */
package ch.cec.ircontrol.broadcast;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.net.Broadcaster;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.SocketBroker;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

public class IRTransBroadcastService extends DiscoveryBase {

	/**
	 * Kept so stopDiscovery can remove the same instance, and so repeated starts do not register a
	 * second handler.
	 */
	private SocketBroker.ResponseHandler brokerHandler;

	
	protected IRTransBroadcastService() {
	}

	
	@Override
	public GatewayDevice createDevice(BroadcastData broadcastData){
		IRTransGateway gw = new IRTransGateway();
		gw.setConfiguredIp(broadcastData.getIp());
		gw.setConfiguredMac(broadcastData.getMac());
		gw.setPort(IRTransGateway.getDefaultPort());
		
		gw.setNetName(broadcastData.getHostName());

		byte[] data = (byte[])broadcastData.getPayload();
		// The payload must be a byte array; only a 78-byte one is parsed into device info.
		if (data.length == 78){			
			gw.parseDeviceInfo(data);
		}
		
		return gw;
	}

	@Override
	public boolean supportsType(Class<? extends BaseGateway2> classType) {
		return IRTransGateway.class.equals(classType);
	}

	@Override
	public void startDiscovery() {
		SocketBroker.getOrCreateBroker(IRTransGateway.getDefaultPort());
		if (SocketBroker.isBrokerActive(IRTransGateway.getDefaultPort())) {
			if (brokerHandler == null) {
				brokerHandler = new SocketBroker.ResponseHandler() {
					public void onResponse(byte[] response, String ip) {
						// Replies from the local IP, such as this host's own broadcast, are
						// skipped.
						if (ip != null && ip.equals(NetworkManager.getInstance().getLocalIp())){
							return;
						}
						NetworkManager.getInstance().refreshArpFor(ip);
						String mac = NetworkManager.getInstance().getMacForIp(ip);
						
						if (StringUtils.isEmpty(mac))
							mac = NetworkManager.getInstance().forceMacLookup(ip);
						
						BroadcastData data = new BroadcastData(ip, "", response);
						data.setHostName(NetworkManager.getInstance().reverseLookupName(ip));
						data.setMac(mac);
						data.setServiceClass(IRTransGateway.class);
						// Only 78-byte replies are decoded; shorter ones are published with the
						// ARP MAC alone.
						if (response.length == 78) {
							// MAC address is stored at offsets 26 to 31
							if (StringUtils.isEmpty(mac)) {
								mac = "";
								for (int i = 0; i < 6; i++){
									if (i > 0)
										mac += ":";
									// Takes bytes 26 to 31 in order, so 0A 0B 0C 0D 0E 0F gives
									// "0a:0b:0c:0d:0e:0f"; this is used only when the ARP lookups
									// failed.
									mac += String.format("%02X", response[i + 26]).toLowerCase();
									
								}
							}
							data.setMac(mac);
							NetworkManager.getInstance().putMac(mac, ip);
							
							
							// Reads 8 bytes from offset 2 with the platform charset; a leading "W"
							// selects the WiFi label, anything else the Ethernet label.
							String deviceName = new String(response, 2, 8);
							
							data.setModel(deviceName.startsWith("W") ? "IRTrans WiFi" : "IRTrans Ethernet");
							data.setTag(deviceName);
						}
						
						publish(data);
					}					
				};
				SocketBroker.getOrCreateBroker(IRTransGateway.getDefaultPort()).addHandler(brokerHandler);
			}
			
			
			try {
				int port = IRTransGateway.getDefaultPort();
				SocketBroker.getOrCreateBroker(port);

				// This Sink discards everything, because replies in this mode come back through
				// the broker handler.
				new Broadcaster(new Sink() {
					
					@Override
					public void write(Object item) {
					}
				}).broadcastBytes(IRTransGateway.INIT_PACKET, Broadcaster.getBroadcastAddress(), port, null);
			} catch (Exception e){
				Log.logThrowable("Error while send UDP Command on IRTransGateway", LogCategory.NETWORK, e);
			}
		} else {
			
			ThreadPool.execute(new NoOpTask(){
				@Override
				public void run() {
					
					// Without an active broker, a plain Broadcaster on the same port sends the
					// request and receives the replies.
					Broadcaster.killPortBroadcast(IRTransGateway.getDefaultPort());
					
					Broadcaster broadcaster = new Broadcaster(new Sink() {
						
						@Override
						public void write(Object item) {
							BroadcastData response = (BroadcastData)item;
							
								
							NetworkManager.getInstance().refreshArpFor(response.getIp());
							String mac = NetworkManager.getInstance().getMacForIp(response.getIp());
							
							if (StringUtils.isEmpty(mac))
								mac = NetworkManager.getInstance().forceMacLookup(response.getIp());

							response.setServiceClass(IRTransGateway.class);
							response.setMac(mac);
							
							publish(response);
						}
					});
					
					broadcaster.sendMessage("Status", Broadcaster.getBroadcastAddress(), IRTransGateway.getDefaultPort());
					
				}
			}, "IRTrans Gateway Broadcast");
		}
	}

	

	@Override
	public void stopDiscovery() {
		Broadcaster.killPortBroadcast(IRTransGateway.getDefaultPort());
		
		// The handler is removed only when a broker exists; it is cleared either way, so the next
		// start registers a new one.
		if (SocketBroker.getOrCreateBroker(IRTransGateway.getDefaultPort()) != null)
			SocketBroker.getOrCreateBroker(IRTransGateway.getDefaultPort()).removeHandler(brokerHandler);
		brokerHandler = null;
	}
}
