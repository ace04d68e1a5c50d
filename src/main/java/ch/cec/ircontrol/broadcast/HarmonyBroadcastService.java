/*
 * Finds Harmony hubs, which connect back to this host. startDiscovery opens a TCP listener on port
 * 6444, then broadcasts a UDP text to port 5224 that names the reverse service and that port. Each
 * hub that connects sends a message; it is parsed into HarmonyGateway.BroadcastInfo, fired on the
 * EventBus and published. The listening flag is shared between the listener thread and
 * stopDiscovery, and the listener also clears it itself after 30 seconds.
 */
package ch.cec.ircontrol.broadcast;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.net.Broadcaster;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;

public class HarmonyBroadcastService extends DiscoveryBase {

	/**
	 * Checked by the listener thread on each loop, so clearing it ends the loop within one accept
	 * timeout of about 2 seconds.
	 */
	public boolean listening;
	/**
	 * Holds the last raw message per hub IP. It is static, so it is shared across instances.
	 */
	private static HashMap<String, String> hubsByIp = new HashMap<String, String>();
	
	@Override
	public GatewayDevice createDevice(BroadcastData broadcastData){
		HarmonyGateway gw = new HarmonyGateway();
		gw.setConfiguredIp(broadcastData.getIp());
		gw.setConfiguredMac(broadcastData.getMac());
		
		gw.setNetName(broadcastData.getHostName());
		
		// A non-numeric port text throws NumberFormatException out of createDevice.
		HarmonyGateway.BroadcastInfo bi = (HarmonyGateway.BroadcastInfo)broadcastData.getPayload();
		if (bi != null){
			gw.setPort(Integer.parseInt(bi.getPort()));
			gw.setUuid(bi.getUuid());
		}
		return gw;
	}
	@Override
	public boolean supportsType(Class<? extends BaseGateway2> classType) {
		return HarmonyGateway.class.equals(classType);
	}

	@Override
	public void startDiscovery() {
		listening = true;
		// The listener task is queued before the broadcast task, so the server socket is meant to
		// exist when hubs answer.
		startListener();
		ThreadPool.execute(new NoOpTask(){
			
			@Override
			public void run() {
				try {
					DatagramSocket sock = new DatagramSocket();
					sock.setBroadcast(true);
					// The port after the newline must match the ServerSocket port that hubs
					// connect back to.
					String text = "_logitech-reverse-bonjour._tcp.local.\n6444";
					byte[] data = text.getBytes();
					DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(Broadcaster.getBroadcastAddress()), 5224);
					sock.send(packet);
					sock.close();
					Log.log("Broadcast to " + Broadcaster.getBroadcastAddress() + ":5224", LogCategory.NETWORK);
				} catch (Exception e){
					Log.logThrowable("Error while broadcasting for Harmony Gateway", LogCategory.NETWORK, e);
				}
				
			}
		}, "Harmony Gateway Broadcasting");
	}

	@Override
	public void stopDiscovery() {
		listening = false;
	}
	
	protected void startListener(){
		ThreadPool.execute(new NoOpTask(){
			
			@Override
			public void onFinish(){
			}
			@Override
			public void run() {
				try {
					// If port 6444 is taken, this throws, and the whole listener ends with a
					// logged error.
					ServerSocket socket = new ServerSocket(6444);
					// The two-second accept timeout lets the loop check listening and the deadline
					// even when no hub connects.
					socket.setSoTimeout(2000);
					Date startDate = new Date();

					Socket incomingSocket;
					while (listening){
						try {
							incomingSocket = socket.accept();
							incomingSocket.setReceiveBufferSize(8192);
							InputStream incoming = incomingSocket.getInputStream();
							int read = 0;
							StringBuilder sb = new StringBuilder();
							// Reads 1 KB chunks until one read returns fewer than 1024 bytes. A
							// 1500-byte message reads as 1024, then 476, then stops. A read of -1
							// makes new String throw, and the empty catch drops that connection.
							do {
								byte[] data = new byte[1024];
								read = incoming.read(data);
								sb.append(new String(data, 0, read));
							} while(read >= 1024);
							Log.log("Broadcast Message: " + sb.toString(), LogCategory.NETWORK);
							Log.logVerbose("Harmony Hub detected at ip " + incomingSocket.getInetAddress().getHostAddress(), LogCategory.GATEWAYCOMM);
							hubsByIp.put(incomingSocket.getInetAddress().getHostAddress(), sb.toString());
							
							HarmonyGateway.BroadcastInfo bi = new HarmonyGateway.BroadcastInfo(sb.toString());
							
							
							EventBus.fire(new Event("Network", "broadcastresult", incomingSocket.getInetAddress().getHostAddress(), bi));
							
							BroadcastData response = new BroadcastData(incomingSocket.getInetAddress().getHostAddress(), bi.getMac(), bi.getFriendlyName(), bi);
							response.setHostName(incomingSocket.getInetAddress().getHostName());
								
							NetworkManager.getInstance().refreshArpFor(response.getIp());
							String mac = NetworkManager.getInstance().getMacForIp(response.getIp());

							response.setServiceClass(HarmonyGateway.class);
							response.setMac(mac);							
							publish(response);
						} catch (Exception e){
						}
						Date d = new Date();
						// The deadline is 30 seconds after the socket opened, checked after each
						// accept or timeout.
						if (d.getTime() - startDate.getTime() > 30000){
							listening = false;
						}
					}
					socket.close();
				} catch (Exception e){
					Log.logThrowable("Error while listen on Harmony Broadcast", LogCategory.NETWORK, e);
				}
			}

		}, "Harmony Broadcast");
	}
	
}
