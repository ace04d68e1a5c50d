/*
 * Base for gateways reached over IP. It keeps the configured address apart from the one in use,
 * resolves a missing address from a mac through NetworkManager, and tracks reachability by ping.
 * getIp resolves lazily and caches the result. start runs the lookup chain, pings on the thread
 * pool, and saves the address to preferences after a successful ping. write acts on broadcasts
 * only while no address is known, and enqueueCommand starts initialisation when a command arrives
 * without one. equals and sameGateway compare type, then mac, then configured ip; toXmlFields
 * writes back only configured values.
 */
package ch.cec.ircontrol.gateway;

import android.content.Context;
import android.content.SharedPreferences;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.net.Broadcaster;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.upnp.UpnpGateway;
import ch.cec.ircontrol.util.ContextualTask;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Node;

/**
 * Base for gateways reached over IP. The address comes from configuration, a stored mac, the ARP
 * table or broadcast discovery, in that order.
 */
public abstract class GatewayDevice extends BaseGateway2 implements Sink {

	// Storage and configuration
	private String ip;
	/**
	 * Entered by the user and the only ip written back to XML; ip holds the address in use.
	 */
	private String configuredIp;
	/**
	 * Mac used as a lookup key by start. It is set to the lowercased configured mac at load, or
	 * filled and cached by getMac from the current ip.
	 */
	private String mac;
	/**
	 * Wins in getMac, is the key getIp searches for, and is written to XML only when no ip is
	 * configured.
	 */
	private String configuredMac;
	private String netName;
	/**
	 * Used as the gateway's port and as the port broadcast discovery runs on.
	 */
	private int port;

	// State
	private String hostName;
	private long lastPingTime;
	/**
	 * Serialises enqueueCommand, so the address check and initialisation of two commands can't
	 * interleave.
	 */
	private final Object syncLock = new Object();
	/**
	 * Held while a background check runs so that at most one check runs at a time; other callers
	 * skip instead of waiting.
	 */
	private final ReentrantLock pingLock = new ReentrantLock();

	/**
	 * Leaves every field at its default. ip stays null, so the first getIp call starts a lookup.
	 */
	public GatewayDevice() {
	}

	/**
	 * Creates a Gateway when ip and port of the gateway is known.
	 * 
	 * @param type
	 *            the gateway type
	 * @param ip
	 *            the ip address of the gateway
	 * @param port
	 *            the port of the gateway
	 */
	protected GatewayDevice(String type, String ip, int port) {
		super(type);
		this.ip = ip;
		this.port = port;
	}

	/**
	 * Any parse failure hides the gateway in the list instead of failing the load. The mac and
	 * netname are stored lowercased.
	 */
	public GatewayDevice(Node node) {
		// The base part is read before the try, so only the address fields below are guarded.
		super(node);
		try {
			if (XmlUtils.isParsableAs(node, "ip", String.class)) {
				// setConfiguredIp also sets ip, so a configured address is in use at once.
				setConfiguredIp(XmlUtils.getChildText(node, "ip"));
			}
			if (XmlUtils.isParsableAs(node, "mac", String.class)) {
				// mac and configuredMac both receive the same lowercased value.
				setMac(XmlUtils.getChildText(node, "mac")
						.toLowerCase());
				setConfiguredMac(this.mac);
			}
			if (XmlUtils.isParsableAs(node, "netname", String.class)) {
				setNetName(XmlUtils.getChildText(node, "netname").toLowerCase());
			}
			// A missing or non-numeric port gives null, whose unboxing for setPort throws, so such a
			// node is hidden too.
			setPort(XmlUtils.getIntChildOrNull(node, "port"));
		} catch (Exception ex) {
			setVisibleInList(false);
		}
	}

	private void saveIp() {
		// Only an address that was actually resolved is stored under "LastIP." plus the id.
		if (getCurrentIp() == null) {
			return;
		}
		Context context = IRControlApplication.getInstance();
		// Uses the private "IRControlSettings" preferences. commit writes synchronously, which is
		// acceptable because start calls this from its ping task on the pool.
		SharedPreferences prefs = context.getSharedPreferences(
				"IRControlSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("LastIP." + this.getId(), getCurrentIp());
		edit.commit();
	}

	@Override
	public boolean isActivated() {
		// Without a network there is no ping, and the connected flag is left unchanged.
		if (!NetworkManager.getInstance().isNetworkAvailable()) {
			return false;
		}

		// The ping task captures this local copy, so a later change of the field doesn't affect
		// this ping.
		String ip = getIp();
		if (!StringUtils.isEmpty(ip) && NetworkManager.isValidIp(ip)) {
			// setResult runs only on success, so a timeout or exception leaves the result null.
			ContextualTask sendPing = new ContextualTask() {
				@Override
				public void run() throws IOException {
					InetAddress adress = InetAddress.getByName(ip);
					if (adress.isReachable(4000)) {
						setResult(Boolean.TRUE);
					}
				}
			};
			// Blocks the caller for up to about 4 seconds of reachability timeout.
			ThreadPool.executeAndWait(sendPing, "Send Ping to " + getId());
			// Boolean.TRUE.equals also covers the null result a failed ping leaves.
			if (Boolean.TRUE.equals(sendPing.getResult())) {
				setConnected(true);
				return true;
			}
		}
		// Reached for a missing or invalid address as well as for a failed ping.
		setConnected(false);
		return false;
	}

	/**
	 * Allows a Gateway to prevent commands when the device is not reachable.
	 * 
	 * @return true if the command is allowed
	 */
	@Override
	protected boolean isCommandAllowed() {
		// Calling getIp here may look up the ip by mac as a side effect.
		if (getIp() == null || getIp().length() == 0) {
			return false;
		}
		if (!NetworkManager.getInstance().isNetworkAvailable()) {
			return false;
		}
		// Address and network are checked first; the base class has the last word.
		return super.isCommandAllowed();
	}

	/**
	 * Called when a command is queued while no address is known; gateways start their discovery
	 * here.
	 */
	protected void startDiscovery() {
	}

	protected void discover() {
		// Passes this gateway, as a Sink, to the Broadcaster, which discovers on this gateway's
		// own port.
		Broadcaster discoverer = new Broadcaster(this);
		discoverer.discover(this.port);
	}

	public abstract boolean canDiscover();

	public boolean isMacPrimary() {
		return true;
	}

	/**
	 * Pings synchronously, so keep it off the UI thread.
	 */
	public boolean refreshOnline() {
		boolean isReached = isActivated();
		// isActivated has already set the connected flag; the same result is also passed to
		// setConnectedState.
		setConnectedState(isReached, true);
		return isReached;
	}

	public String getIp() {
		// Because && binds tighter than ||, a null ip always triggers the lookup, even when
		// configuredMac is null. An empty ip triggers it only when a mac is configured.
		if (this.ip == null || this.ip.length() == 0
				&& this.configuredMac != null) {
			// Searches by configuredMac, not by the mac field, so a mac cached by getMac is never
			// used here. A found address is cached; a failed lookup leaves null and is retried on
			// the next call.
			this.ip = NetworkManager.getInstance().lookupIp(this.configuredMac, false);
			// Empty results are turned into null, so callers see either a usable string or null.
			if (this.ip == null || this.ip.length() == 0) {
				this.ip = null;
			}
		}
		return this.ip;
	}

	public String getConfiguredIp() {
		return configuredIp;
	}

	public String getCurrentIp() {
		// Unlike getIp, never looks anything up, which is why saveIp uses it.
		return this.ip;
	}

	public String getMac() {
		// A configured mac wins over one resolved from the ip; the resolved one is cached after
		// the first success.
		if (getConfiguredMac() != null) {
			return getConfiguredMac();
		}
		if (StringUtils.isEmpty(this.mac)) {
			// Without a current ip no lookup is made, and the null or empty mac is returned as is.
			if (this.ip != null) {
				this.mac = NetworkManager.getInstance().getMacForIp(this.ip);
			}
		}
		return this.mac;
	}

	public String getConfiguredMac() {
		return this.configuredMac;
	}

	public String getNetName() {
		return this.netName;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Receives a broadcast; when no ip is known yet, resolves it from the
	 * configured mac address and pings the gateway.
	 */
	@Override
	public void write(Object broadcast) {
		BroadcastData data = (BroadcastData) broadcast;
		// Broadcasts are ignored once an ip is known. The payload is cast but not otherwise used.
		if (this.ip != null && this.ip.length() != 0) {
			return;
		}
		// No ip known: look it up in the ARP table using the configured mac
		// and check whether the gateway responds at that address.

		NetworkManager.getInstance().loadArpTable();
		// This may store null when the mac is not in the ARP table; no ping is sent then.
		this.ip = NetworkManager.getInstance().lookupIp(getConfiguredMac(), false);
		if (this.ip == null || this.ip.length() == 0) {
			return;
		}

		// Ping with a 1 second timeout, shorter than the 4 seconds used by start and isActivated.
		// onError marks the gateway disconnected.
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void onError() {
				Log.logVerbose("Gateway " + getId() + " not reachable at "
						+ ip, LogCategory.GATEWAYCOMM);
				setConnected(false);
			}

			@Override
			public void run() throws IOException {
				// Without a local ip in write, ip here is the field as it reads when the task
				// runs, not when it was queued.
				InetAddress adress = InetAddress.getByName(ip);
				if (adress.isReachable(1000)) {
					Log.logVerbose("Gateway " + getId() + " detected at "
							+ ip, LogCategory.GATEWAYCOMM);
					setConnected(true);
					registerIfOnline();
				} else {
					setConnected(false);
				}
			}
		}, "Send Ping to Gateway " + getId());
	}

	public boolean canSync() {
		return true;
	}

	/** True when a mac address is known, so the gateway can be stored by its mac. */
	public boolean hasMacAddress() {
		// Goes through getMac, so it may resolve and cache a mac from the current ip.
		return !StringUtils.isEmpty(getMac());
	}

	public boolean storesMac() {
		return hasMacAddress();
	}

	/** Gateways found by a discovery of their own say so; most are found by broadcast. */
	public boolean isDiscoveryAvailable() {
		return false;
	}

	public boolean isBroadcastAvailable() {
		return false;
	}

	/** True below Android 10, where the ARP table can still be read. */
	public boolean isLegacyAndroid() {
		return false;
	}

	/** False for gateways that do not answer a ping. */
	public boolean isPingSupported() {
		return true;
	}

	public String getShortName() {
		return getTypeId();
	}

	/** The firmware or server version, when the gateway reports one. */
	public String getVersion() {
		return null;
	}

	/** The title now playing, for media gateways. */
	public String getPlayingTitle() {
		return null;
	}

	/**
	 * Passes a command to the Gateway, initializing the gateway first when no
	 * ip address is known.
	 * 
	 * @param device
	 *            the device which has to execute the command.
	 * @param command
	 *            the command which shall be executed.
	 */
	@Override
	public void enqueueCommand(Device2 device, Command command) {
		synchronized (syncLock) {
			// Serialised on syncLock, so only one enqueue at a time can trigger gateway
			// initialisation.
			if (getIp() == null || this.ip == null || this.ip.length() == 0) {
				DeviceStore.getInstance().initializeGateway(this, true);
				startDiscovery();
			}
			// Queued after the initialisation calls, whether or not they found an address.
			super.enqueueCommand(device, command);
		}
	}

	/**
	 * Same rules as equals but without the id check, so it matches one physical gateway stored
	 * under different ids.
	 */
	public boolean sameGateway(Object other) {
		if (!(other instanceof GatewayDevice)) {
			// Anything that is not a GatewayDevice is left to the base equals.
			return super.equals(other);
		}
		GatewayDevice otherGateway = (GatewayDevice) other;
		if (getTypeId() == null
				|| !getTypeId().equals(otherGateway.getTypeId())) {
			return false;
		}
		String thisMac = getConfiguredMac();
		// Without a configured mac, the mac comes from the configured ip, never from the ip in
		// use.
		if (thisMac == null) {
			thisMac = NetworkManager.getInstance().getMacForIp(
					getConfiguredIp());
		}

		String otherMac = otherGateway.getConfiguredMac();
		if (otherMac == null) {
			otherMac = NetworkManager.getInstance().getMacForIp(
					otherGateway.getConfiguredIp());
		}
		// Macs are compared ignoring case; the configured ip is used only when a mac is missing on
		// either side.
		if (!StringUtils.isEmpty(thisMac) && !StringUtils.isEmpty(otherMac)) {
			// Example: entries with macs "AA:01" and "aa:01" match even with different ids and
			// ips.
			return thisMac.toLowerCase().equals(otherMac.toLowerCase());
		}
		
		if (getConfiguredIp() != null && otherGateway.getConfiguredIp() != null) {
			return getConfiguredIp().equals(otherGateway.getConfiguredIp());
		}
		return false;
	}

	/**
	 * Starts checking the gateway in background if it is online.
	 */
	public void startBackgroundCheck() {
		// Tested here and again inside the task, since the connection can come up while the task
		// waits in the pool.
		if (isConnected()) {
			return;
		}
		ThreadPool.execute(new NoOpTask() {
			@Override
			public void run() {
				if (isConnected()) {
					return;
				}
				// At most one check every 10 seconds after lastPingTime.
				if (new Date().getTime() < (lastPingTime + 10000)) {
					// Wait some seconds until issuing again checks
					return;
				}
				// tryLock instead of lock, so while a check is running this one returns at once.
				if (!pingLock.tryLock()) {
					return;
				}
				try {
					// if discovery was not already successful, try again
					if (StringUtils.isEmpty(getCurrentIp()) || !isReady()) {
						// Discovery is retried only while no address is known or the gateway is
						// not ready.
						GatewayDevice.this.start();
					}

					// check if gateway is online.
					if (isActivated()) {
						// Pings a second time and passes the result to setConnectedState.
						refreshOnline();
					}
				} finally {
					pingLock.unlock();
				}
			}
		}, "Bluesound Gateway Accessor");
	}

	@Override
	public String toXmlFields(String indent) {
		// Only configured values are written, never the resolved ip or the cached mac, so a reload
		// starts from the user's settings. Each element is one line: indent first, CR LF at the
		// end.
		String xml = "" + super.toXmlFields(indent);
		if (this.configuredIp != null && this.configuredIp.length() > 0) {
			xml += indent + "<ip>" + this.configuredIp + "</ip>\r\n";
		}
		// An empty or null netname is left out.
		if (this.netName != null && this.netName.length() > 0) {
			xml += indent + "<netname>" + this.netName + "</netname>\r\n";
		}
		// The mac is persisted only when no ip is configured, so an ip entered by the user takes
		// precedence on reload.
		if (this.configuredMac != null && this.configuredMac.length() > 0
				&& StringUtils.isEmpty(this.configuredIp)) {
			xml += indent + "<mac>" + this.configuredMac + "</mac>\r\n";
		}

		// The port is always written, even when it is 0.
		xml += indent + "<port>" + this.port + "</port>\r\n";
		return xml;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof GatewayDevice)) {
			return super.equals(other);
		}
		GatewayDevice otherGateway = (GatewayDevice) other;
		if (getTypeId() == null
				|| !getTypeId().equals(otherGateway.getTypeId())) {
			return false;
		}
		// A matching id is needed but not enough; the mac or configured ip must match too, so two
		// entries sharing an id but with different macs are unequal.
		if (!getId().equals(otherGateway.getId())) {
			return false;
		}
		String thisMac = getConfiguredMac();
		if (StringUtils.isEmpty(thisMac)) {
			// if there is no mac configured, we lookup the mac address using
			// the configured ip
			thisMac = NetworkManager.getInstance().getMacForIp(
					getConfiguredIp());
		}

		String otherMac = otherGateway.getConfiguredMac();
		if (StringUtils.isEmpty(otherMac)) {
			otherMac = NetworkManager.getInstance().getMacForIp(
					otherGateway.getConfiguredIp());
		}
		if (!StringUtils.isEmpty(thisMac) && !StringUtils.isEmpty(otherMac)) {
			return thisMac.toLowerCase().equals(otherMac.toLowerCase());
		}
		
		// we still can use the ip as last resort, if it is configured. This ip
		// is not the same as the one detected during startup as it is the one
		// entered by the user.
		if (getConfiguredIp() != null && otherGateway.getConfiguredIp() != null) {
			return getConfiguredIp().equals(otherGateway.getConfiguredIp());
		}
		return false;
	}

	public void setIp(String ip) {
		// Invalid addresses are dropped silently and the previous ip is kept.
		if (NetworkManager.isValidIp(ip)) {
			this.ip = ip;
		}
	}
	
	public void setConfiguredIp(String configuredIp) {
		this.configuredIp = configuredIp;
		// Also replaces the ip in use, so an edited address takes effect without restarting.
		this.ip = configuredIp;
	}

	/**
	 * Leaves configuredMac untouched; this value is the key start searches by.
	 */
	public void setMac(String mac) {
		this.mac = mac;
	}

	/**
	 * A non-null value makes getMac return it and makes getIp search for it.
	 */
	public void setConfiguredMac(String configuredMac) {
		this.configuredMac = configuredMac;
	}

	/**
	 * The host name reported by discovery; start() replaces it with the resolved name.
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setNetName(String netName) {
		this.netName = netName;
	}

	/**
	 * discover reads this port, so it must be set before discovery runs.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public String getAddress() {
		// Matches the in-use ip against the device urls of the gateway registered as "gw.UPnP".
		UpnpGateway gate = DeviceStore.getInstance().getGateway(
				"gw.UPnP", UpnpGateway.class);
		if (gate != null) {
			// The UPnP friendly name takes priority over the host name captured by start.
			UpnpDevice device = gate.findDeviceByUrlPart(this.ip);
			if (device != null) {
				return device.getDescriptionField("friendlyName");
			}
		}
		// Null until a start ping has run its name lookup or setHostName was called.
		return hostName;
	}

	@Override
	public synchronized void start() {

		// Lookup order: the known mac, then broadcast discovery when a worker can be started, then
		// getIp's lookup by configured mac.
		if (this.ip == null && this.mac != null) {
			// Searches by the mac field, which may be a value cached by getMac, whereas getIp
			// searches by configuredMac.
			this.ip = NetworkManager.getInstance().lookupIp(this.mac, false);
		}
		if (this.ip == null) {
			if (canDiscover()) {
				// Not awaited; the getIp call below tries the configured-mac lookup regardless.
				discover();
			}
		}
		// Keeps a known ip, or takes the lookup result, where null means nothing was found.
		this.ip = getIp();
		// An ip that fails isValidIp also ends in the not-found branch.
		if (this.ip != null && NetworkManager.isValidIp(this.ip)) {
			ThreadPool.execute(new NoOpTask() {
				@Override
				public void onError() {
					Log.logVerbose("Gateway " + getId() + " not reachable at "
							+ ip, LogCategory.GATEWAYCOMM);
					setConnected(false);
				}

				@Override
				public void run() throws IOException {
					// Resolves the ip field as it reads when the task runs.
					InetAddress adress = InetAddress.getByName(ip);
					if (adress.isReachable(4000)) {
						Log.logVerbose("Gateway " + getId() + " detected at "
								+ ip, LogCategory.GATEWAYCOMM);
						setConnected(true);
						registerIfOnline();
						// The ip is persisted only after a successful ping.
						saveIp();
					} else {
						setConnected(false);
					}
					// remember name
					InetAddress address = InetAddress.getByName(getIp());
					// getCanonicalHostName does a reverse lookup and returns the address text when
					// no name resolves.
					hostName = address.getCanonicalHostName();
				}
			}, "Send Ping to Gateway " + getId());
		} else {
			// Logs this.mac, which can be null when only an ip or a configured mac was known.
			Log.log("Could not find ip address for mac: " + this.mac,
					LogCategory.GATEWAYCOMM);
			this.setConnected(false);
		}
	}
}
