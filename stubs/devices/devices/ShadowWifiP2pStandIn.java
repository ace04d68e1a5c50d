package devices;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Stand-in for the Wi-Fi Direct radio under Robolectric: Robolectric's own WifiP2pManager shadow
 * (connect, groups, connection info) plus the DNS-SD service calls it lacks. Local services are
 * recorded; a service discovery reports the peers the test put in range, TXT record first. A
 * connect to a peer in range forms a group with the peer as owner at its host address and sends
 * the connection-changed broadcast.
 * Use with @Config(shadows = ShadowWifiP2pStandIn.class).
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pStandIn extends ShadowWifiP2pManager {

	/** A peer in range offering a DNS-SD service; host is its address as group owner. */
	public static class Peer {
		final WifiP2pDevice device;
		final InetAddress host;
		final String instanceName;
		final String serviceType;
		final Map<String, String> txt;

		public Peer(String name, String address, InetAddress host, String instanceName, String serviceType, Map<String, String> txt) {
			device = new WifiP2pDevice();
			device.deviceName = name;
			device.deviceAddress = address;
			this.host = host;
			this.instanceName = instanceName;
			this.serviceType = serviceType;
			this.txt = new HashMap<String, String>(txt);
		}
	}

	private static final List<Peer> PEERS = Collections.synchronizedList(new ArrayList<Peer>());
	private static final List<WifiP2pServiceInfo> LOCAL = Collections.synchronizedList(new ArrayList<WifiP2pServiceInfo>());
	private WifiP2pManager.DnsSdServiceResponseListener serviceListener;
	private WifiP2pManager.DnsSdTxtRecordListener txtListener;

	public static void putInRange(Peer peer) {
		PEERS.add(peer);
	}

	/** The services this device advertises. */
	public static List<WifiP2pServiceInfo> getLocalServices() {
		return new ArrayList<WifiP2pServiceInfo>(LOCAL);
	}

	public static void clear() {
		PEERS.clear();
		LOCAL.clear();
	}

	@Implementation
	protected void setDnsSdResponseListeners(WifiP2pManager.Channel c, WifiP2pManager.DnsSdServiceResponseListener servListener,
			WifiP2pManager.DnsSdTxtRecordListener txtListener) {
		this.serviceListener = servListener;
		this.txtListener = txtListener;
	}

	@Implementation
	protected void addServiceRequest(WifiP2pManager.Channel c, WifiP2pServiceRequest req, WifiP2pManager.ActionListener listener) {
		// The request is not kept, and onSuccess comes at once on the calling thread; the
		// framework answers later on the channel's looper.
		if (listener != null) listener.onSuccess();
	}

	@Implementation
	protected void removeServiceRequest(WifiP2pManager.Channel c, WifiP2pServiceRequest req, WifiP2pManager.ActionListener listener) {
		if (listener != null) listener.onSuccess();
	}

	@Implementation
	protected void addLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo servInfo, WifiP2pManager.ActionListener listener) {
		LOCAL.add(servInfo);
		if (listener != null) listener.onSuccess();
	}

	@Implementation
	protected void removeLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo servInfo, WifiP2pManager.ActionListener listener) {
		LOCAL.remove(servInfo);
		if (listener != null) listener.onSuccess();
	}

	@Implementation
	protected void discoverServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
		// Discovery succeeds with or without service requests, unlike the framework, which fails
		// with NO_SERVICE_REQUESTS when none were added; every peer in range is reported,
		// synchronously, before this returns.
		if (listener != null) listener.onSuccess();
		for (Peer peer : new ArrayList<Peer>(PEERS)) {
			String domain = peer.instanceName + "." + peer.serviceType + ".local.";
			if (txtListener != null) txtListener.onDnsSdTxtRecordAvailable(domain, peer.txt, peer.device);
			if (serviceListener != null) serviceListener.onDnsSdServiceAvailable(peer.instanceName, peer.serviceType + ".local.", peer.device);
		}
	}

	@Implementation
	protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
		super.connect(c, config, listener);
		for (Peer peer : new ArrayList<Peer>(PEERS)) {
			if (!peer.device.deviceAddress.equals(config.deviceAddress)) continue;
			WifiP2pInfo info = new WifiP2pInfo();
			info.groupFormed = true;
			info.groupOwnerAddress = peer.host;
			setConnectionInfo(c, info);
			// The broadcast carries no EXTRA_WIFI_P2P_GROUP extra, which the framework's
			// connection-changed broadcast includes. A connect to an address not in range forms no
			// group and sends nothing.
			Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info);
			intent.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED));
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
		}
	}
}
