/*
 * A process-wide singleton that finds and connects to the transfer server of another IRControl
 * system and remembers that server's IP address and port. The expected order is register, then
 * registerDnsSdListeners, registerServiceRequest and discoverServices. Found peers arrive as
 * STATE_SERVICE_AVAILABLE events, connectToPeer leads to STATE_CONNECTED or STATE_ERROR, and stop
 * undoes everything. The P2P methods return without effect while no channel is open. Framework
 * callbacks and public calls share the fields under the instance lock.
 */
package ch.cec.ircontrol.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.net.DnsResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds other IRControl systems for the data transfer and connects to one, over Wi-Fi Direct
 * (Android's Wi-Fi P2P service discovery) or, for a system found by mDNS on the same network,
 * directly. The receiving side advertises its WifiTransferServer port both ways.
 */
public class WifiDirectManager {

	/** DNS-SD service type of the transfer server. */
	static final String SERVICE_TYPE = "_ircontrol._tcp";

	public enum WifiState {
		/** A peer offering the transfer service was found; the value is its WifiPeer. */
		STATE_SERVICE_AVAILABLE,
		/** Connected to the selected peer; the value is its WifiP2pDevice or WifiPeer. */
		STATE_CONNECTED,
		/**
		 * Fired with null when the P2P link drops after a connection has completed.
		 */
		STATE_DISCONNECTED,
		/** Connecting failed; the value is the failure text. */
		STATE_ERROR
	}

	public interface WifiStateListener {
		void onWifiStateChanged(WifiState state, Object value);
	}

	/**
	 * Another IRControl system offering the transfer service: a Wi-Fi Direct device (address is its
	 * MAC), or a host on the network found by mDNS (address is its IP).
	 */
	public static class WifiPeer {
		private final String name;
		private final String address;
		private final String ipAddress;
		private final int port;
		private final WifiP2pDevice device;

		/**
		 * An mDNS peer has no P2P device, which is what connectToPeer tests to reach it directly
		 * by IP. Its IP also serves as the address used for equality.
		 */
		public WifiPeer(DnsResponse response) {
			this.name = response.getDisplayName();
			this.ipAddress = response.getHostAddress();
			this.address = ipAddress;
			this.port = response.getPort();
			this.device = null;
		}

		/**
		 * The IP stays null here; it only becomes known once a group forms and onConnectionChanged
		 * reads the group owner address.
		 */
		WifiPeer(WifiP2pDevice device, int port) {
			this.name = device.deviceName;
			this.address = device.deviceAddress;
			this.ipAddress = null;
			this.port = port;
			this.device = device;
		}

		public String getName() {
			return name;
		}

		public String getAddress() {
			return address;
		}

		public int getPort() {
			return port;
		}

		@Override
		public boolean equals(Object o) {
			// Peers are equal by address alone, so the same device found twice compares equal even
			// with another name or port. Two peers with a null address never compare equal.
			return (o instanceof WifiPeer) && address != null && address.equals(((WifiPeer) o).address);
		}

		@Override
		public int hashCode() {
			return address == null ? 0 : address.hashCode();
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private static WifiDirectManager instance;

	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	public static synchronized WifiDirectManager getInstance() {
		if (instance == null) {
			instance = new WifiDirectManager();
		}
		return instance;
	}

	private final List<WifiStateListener> listeners = new ArrayList<WifiStateListener>();
	/** Transfer ports from the TXT records of discovered Wi-Fi Direct peers, by device address. */
	private final Map<String, Integer> peerPorts = new HashMap<String, Integer>();
	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;
	private BroadcastReceiver receiver;
	private WifiP2pDnsSdServiceRequest serviceRequest;
	private WifiP2pDnsSdServiceInfo localService;
	private NsdManager.RegistrationListener nsdRegistration;
	private WifiPeer connectingPeer;
	private String ipAddress;
	private int servicePort;

	private Context getContext() {
		return IRControlApplication.getInstance();
	}

	public synchronized void addListener(WifiStateListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void removeListener(WifiStateListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The listener list is copied under the lock and the listeners are called from the copy, so a
	 * listener may add or remove listeners during the callback without a
	 * ConcurrentModificationException.
	 */
	private void fire(WifiState state, Object value) {
		WifiStateListener[] current;
		synchronized (this) {
			current = listeners.toArray(new WifiStateListener[listeners.size()]);
		}
		for (WifiStateListener listener : current) {
			listener.onWifiStateChanged(state, value);
		}
	}

	/**
	 * Result callback for P2P calls whose outcome needs no handling: success is logged as verbose,
	 * failure with the framework's reason code.
	 */
	private WifiP2pManager.ActionListener logResult(final String what) {
		return new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				Log.logVerbose("WifiDirect " + what, LogCategory.NETWORK);
			}

			@Override
			public void onFailure(int reason) {
				Log.logWithoutThrowable("WifiDirect " + what + " failed (" + reason + ")", LogCategory.NETWORK);
			}
		};
	}

	/**
	 * Opens the Wi-Fi P2P channel and listens for connection changes. Devices without Wi-Fi Direct
	 * are left with the mDNS way only.
	 */
	public synchronized void register() {
		// A second call does nothing while the channel is open; stop clears the channel so
		// register can run again.
		if (channel != null) return;
		Context context = getContext();
		manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		if (manager == null) {
			Log.logWithoutThrowable("WifiDirect not available on this device", LogCategory.NETWORK);
			return;
		}
		// The channel's callbacks run on the main looper.
		channel = manager.initialize(context, context.getMainLooper(), null);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())) {
					onConnectionChanged(intent);
				}
			}
		};
		IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		// API 33 added the exported flag for runtime receivers; older versions only have the
		// two-argument call.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	private void onConnectionChanged(Intent intent) {
		NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
		// A connected network only leads to an event when a connectToPeer is pending, because
		// connectingPeer supplies the port.
		if (networkInfo != null && networkInfo.isConnected()) {
			manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
				@Override
				public void onConnectionInfoAvailable(WifiP2pInfo info) {
					WifiPeer peer = connectingPeer;
					if (info == null || !info.groupFormed || info.groupOwnerAddress == null || peer == null) return;
					// The receiving side is asked to be group owner (see connectToPeer), so the
					// group owner address is the address of its transfer server.
					ipAddress = info.groupOwnerAddress.getHostAddress();
					servicePort = peer.getPort();
					// Clearing connectingPeer marks the connection as done, which lets a later
					// disconnect broadcast report STATE_DISCONNECTED.
					connectingPeer = null;
					Log.log("WifiDirect connected to " + peer.getName() + " (" + ipAddress + ":" + servicePort + ")", LogCategory.NETWORK);
					// The event value here is the peer's WifiP2pDevice, while the mDNS path of
					// connectToPeer passes the WifiPeer itself.
					fire(WifiState.STATE_CONNECTED, peer.device);
				}
			});
		} else if (ipAddress != null && connectingPeer == null) {
			// Only the loss of a completed connection is reported. A disconnect while a connect is
			// pending, or while nothing is connected, is ignored.
			ipAddress = null;
			fire(WifiState.STATE_DISCONNECTED, null);
		}
	}

	/**
	 * Listens for DNS-SD answers of Wi-Fi Direct peers; each peer offering the transfer service is
	 * reported with STATE_SERVICE_AVAILABLE.
	 */
	public synchronized void registerDnsSdListeners() {
		if (channel == null) return;
		manager.setDnsSdResponseListeners(channel, new WifiP2pManager.DnsSdServiceResponseListener() {
			@Override
			public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice device) {
				// startsWith accepts any registration type that begins with SERVICE_TYPE, whatever
				// follows it.
				if (registrationType == null || !registrationType.startsWith(SERVICE_TYPE)) return;
				Integer port;
				synchronized (WifiDirectManager.this) {
					// peerPorts is filled by the TXT record listener; if no port has been seen for
					// this device, 45054 is used. A TXT record that arrives later does not update
					// a peer already reported.
					port = peerPorts.get(device.deviceAddress);
				}
				fire(WifiState.STATE_SERVICE_AVAILABLE, new WifiPeer(device, port == null ? 45054 : port));
			}
		}, new WifiP2pManager.DnsSdTxtRecordListener() {
			@Override
			public void onDnsSdTxtRecordAvailable(String fullDomainName, Map<String, String> record, WifiP2pDevice device) {
				String port = record == null ? null : record.get("port");
				if (port == null) return;
				try {
					synchronized (WifiDirectManager.this) {
						// A newer record for the same device replaces its earlier port.
						peerPorts.put(device.deviceAddress, Integer.parseInt(port));
					}
				} catch (NumberFormatException e) {
					Log.logWithoutThrowable("WifiDirect peer " + device.deviceName + " sent bad port " + port, LogCategory.NETWORK);
				}
			}
		});
	}

	public synchronized void registerServiceRequest() {
		if (channel == null) return;
		// A request for all DNS-SD services; the response listener filters by SERVICE_TYPE.
		serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
		manager.addServiceRequest(channel, serviceRequest, logResult("service request added"));
	}

	/** Starts a Wi-Fi Direct service discovery; answers arrive through the DNS-SD listeners. */
	public synchronized void discoverServices() {
		if (channel == null) return;
		manager.discoverServices(channel, logResult("service discovery started"));
	}

	/** Advertises the transfer server to Wi-Fi Direct peers. */
	public synchronized void startLocalService(WifiTransferServer server) {
		if (channel == null) return;
		Map<String, String> record = new HashMap<String, String>();
		// The port goes into the TXT record under "port", the key the other side's TXT record
		// listener reads.
		record.put("port", String.valueOf(server.getPort()));
		localService = WifiP2pDnsSdServiceInfo.newInstance("IRControl", SERVICE_TYPE, record);
		manager.addLocalService(channel, localService, logResult("local service added"));
	}

	/** Advertises the transfer server on the network by mDNS (found by MulticastDnsService). */
	public synchronized void registerMdnsService(int port) {
		NsdManager nsd = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
		if (nsd == null) return;
		// Any earlier registration is dropped first, so only the latest port is advertised.
		unregisterMdnsService();
		NsdServiceInfo info = new NsdServiceInfo();
		// The device model is the service name other systems see; NsdManager may rename it on a
		// name conflict.
		info.setServiceName(Build.MODEL);
		info.setServiceType(SERVICE_TYPE);
		info.setPort(port);
		nsdRegistration = new NsdManager.RegistrationListener() {
			@Override
			public void onServiceRegistered(NsdServiceInfo serviceInfo) {
				Log.logVerbose("mDNS service registered: " + serviceInfo.getServiceName(), LogCategory.NETWORK);
			}

			@Override
			public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
				Log.logWithoutThrowable("mDNS service registration failed (" + errorCode + ")", LogCategory.NETWORK);
			}

			@Override
			public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
			}

			@Override
			public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
			}
		};
		nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, nsdRegistration);
	}

	private void unregisterMdnsService() {
		if (nsdRegistration == null) return;
		NsdManager nsd = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
		try {
			nsd.unregisterService(nsdRegistration);
		} catch (IllegalArgumentException e) {
			// not registered (any more)
		}
		// The field is cleared whether or not unregistering worked, so a later registration starts
		// fresh.
		nsdRegistration = null;
	}

	/** Stops advertising the transfer server. */
	public synchronized void teardownLocalService() {
		// With no channel open, only the mDNS advertisement is withdrawn.
		if (channel != null && localService != null) {
			manager.removeLocalService(channel, localService, logResult("local service removed"));
		}
		localService = null;
		unregisterMdnsService();
	}

	/**
	 * Connects to a peer. A peer found by mDNS is reached by its IP at once; a Wi-Fi Direct peer is
	 * connected through a P2P group in which it is the group owner.
	 */
	public void connectToPeer(WifiPeer peer) {
		if (peer == null) return;
		// No P2P device means an mDNS peer. Address and port are taken at once and STATE_CONNECTED
		// fires with the WifiPeer, without any network step.
		if (peer.device == null) {
			synchronized (this) {
				ipAddress = peer.ipAddress;
				servicePort = peer.getPort();
			}
			fire(WifiState.STATE_CONNECTED, peer);
			return;
		}
		synchronized (this) {
			if (channel == null) {
				// fire runs while the lock is held here, so listeners handle this event inside it.
				fire(WifiState.STATE_ERROR, "WifiDirect not available");
				return;
			}
			// Remembered so the connection broadcast can tell which peer, and so which port, the
			// new group belongs to.
			connectingPeer = peer;
			WifiP2pConfig config = new WifiP2pConfig();
			config.deviceAddress = peer.getAddress();
			config.wps.setup = WpsInfo.PBC;
			// groupOwnerIntent ranges from 0 to 15, and 0 is the strongest wish not to own the
			// group, so the peer becomes group owner.
			config.groupOwnerIntent = 0;
			manager.connect(channel, config, new WifiP2pManager.ActionListener() {
				@Override
				public void onSuccess() {
					// Success only means the request was accepted; the connection itself is
					// reported later through the broadcast receiver.
					Log.log("WifiDirect connecting to " + config.deviceAddress, LogCategory.NETWORK);
				}

				@Override
				public void onFailure(int reason) {
					// Clearing the pending peer means a later connection broadcast produces no
					// STATE_CONNECTED.
					connectingPeer = null;
					fire(WifiState.STATE_ERROR, "WifiDirect connect failed (" + reason + ")");
				}
			});
		}
	}

	/** IP address of the connected peer's transfer server, or null. */
	public synchronized String getIpAddress() {
		return ipAddress;
	}

	/**
	 * 0 until a connection has been made, and again after stop.
	 */
	public synchronized int getServicePort() {
		return servicePort;
	}

	/** Leaves any group and releases the channel, the receiver and the advertisements. */
	public synchronized void stop() {
		teardownLocalService();
		if (channel != null) {
			if (serviceRequest != null) {
				manager.removeServiceRequest(channel, serviceRequest, logResult("service request removed"));
				serviceRequest = null;
			}
			// Sent whenever a channel is open, even when no group exists; a failure is only
			// logged.
			manager.removeGroup(channel, logResult("group removed"));
			try {
				getContext().unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				// not registered
			}
			receiver = null;
			channel = null;
			manager = null;
		}
		connectingPeer = null;
		// The connection state is cleared without firing STATE_DISCONNECTED, and registered
		// listeners stay in the list.
		ipAddress = null;
		servicePort = 0;
		peerPorts.clear();
	}
}
