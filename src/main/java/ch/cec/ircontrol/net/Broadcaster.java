/*
 * Sends a UDP datagram (used by discover for a probe) to an address and port, then collects
 * replies for up to 30 seconds and hands each one as BroadcastData to the Sink on a ThreadPool
 * task. broadcastBytes schedules broadcastAndListen on the pool; a call that is not one-shot first
 * waits for any other instance on the same port, then registers in the static activeBroadcasts
 * list that isPortActive and killPortBroadcast scan. Replies are read from a socket directly, or
 * through a SocketBroker handler when a broker is active on the port. A probe to the limited
 * broadcast address is repeated to each interface's directed broadcast address, loaded once into a
 * static list. The running flag ends listening and is cleared by stop or, in one-shot mode on the
 * broker path, by the first reply.
 */
package ch.cec.ircontrol.net;

import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.util.SocketBroker;
import ch.cec.ircontrol.util.ContextualTask;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class Broadcaster
{
	/**
	 * Directed broadcast addresses of every up, non-loopback interface, shared by all instances;
	 * while it is empty, each broadcast tries to load it again.
	 */
	private static ArrayList<String> broadcastAddresses = new ArrayList<String>();
	/**
	 * Where discovery probes go: the limited broadcast address, a setting so that tests point it at
	 * loopback.
	 */
	private static String broadcastAddress = "255.255.255.255";
	/**
	 * Broadcasters that are not one-shot and are listening right now, guarded by locking the list
	 * itself; getPort is the lookup key.
	 */
	private static final ArrayList<Broadcaster> activeBroadcasts = new ArrayList<Broadcaster>();
	private int port;
	/**
	 * -1 binds any free local port; other values bind that port or reuse a broker's socket on it.
	 */
	private int localPort = -1;
	/**
	 * Loop condition of both listening loops; clearing it only shortens a wait already under way.
	 */
	private boolean running = false;
	private boolean resendEnabled = false;
	/**
	 * Makes broadcastBytes skip the per-port wait and registration, and makes a brokered reply end
	 * listening.
	 */
	private boolean oneShot = false;
	private Sink handler;

	public Broadcaster(Sink handler)
	{
		this.handler = handler;
	}

	/**
	 * Runs the Sink write as a ThreadPool task at NORM_PRIORITY + 5, which is 5 + 5 = 10, equal to
	 * Thread.MAX_PRIORITY.
	 */
	private void notifyHandler(final BroadcastData data)
	{
		ThreadPool.executeWithPriority(new NoOpTask() {
			@Override
			public void run() {
				handler.write(data);
			}
		}, "Call broadcast response handler", Thread.NORM_PRIORITY + 5);
	}

	/**
	 * Errors are logged, not thrown. After each receive timeout or error, results[0] gets a
	 * snapshot of the replies collected so far, so the one-element array always holds the latest
	 * list.
	 */
	private void broadcastAndListen(final byte[] data, final String address, final int port, String broadcastAddress, BroadcastData[][] results)
	{
		running = true;
		loadBroadcastAddresses();
		DatagramSocket s;
		final ArrayList<BroadcastData> filteredResults = new ArrayList<BroadcastData>();
		try {
			if (SocketBroker.isBrokerActive(localPort) && localPort != -1) {
				s = SocketBroker.getOrCreateBroker(localPort).getSocket();
			} else if (localPort != -1) {
				s = new DatagramSocket(localPort);
			} else {
				s = new DatagramSocket();
			}
			// Required before the socket may send to broadcast addresses.
			s.setBroadcast(true);
			try {
				s.send(new DatagramPacket(data, data.length, InetAddress.getByName(address), port));
				// Replaced by the one-second timeout set before each receive below.
				s.setSoTimeout(2000);// Time to Listen for response
				Log.log("Broadcast to " + address + ":" + port, LogCategory.NETWORK);
				// Compares the address argument, not the broadcastAddress setting; a failed send
				// to one interface is logged and the other sends still go out.
				if ("255.255.255.255".equals(address)) {
					for (String baddress : broadcastAddresses) {
						try {
							s.send(new DatagramPacket(data, data.length, InetAddress.getByName(baddress), port));
							Log.log("Broadcast to " + baddress + ":" + port, LogCategory.NETWORK);
						}
						catch (Exception e) {
							Log.logWithoutThrowable("Broadcast to " + baddress + "/" + port + " not possible (" + e.getMessage() + ")", LogCategory.NETWORK);
						}
					}
				}
			}
			catch (Exception e) {
				Log.logThrowable("Error while send Broadcast to ip " + address + ":" + port, LogCategory.NETWORK, e);
				// A broker's socket is shared, so only a socket created here is closed.
				if (!SocketBroker.isBrokerActive(localPort)) {
					s.close();
				}
				return;
			}

			// When a broker owns the target port, replies reach its handler and not this socket.
			if (SocketBroker.isBrokerActive(port)) {
				listenForResponses();
				return;
			}
			DatagramPacket ping = null;
			// wait 30 Seconds
			long start = new Date().getTime();
			// With a bind address, replies are read on a new socket bound to the target port on
			// that address instead of the sending socket.
			if (broadcastAddress != null) {
				s = new DatagramSocket(port, InetAddress.getByName(broadcastAddress));
			}
			int cnt = 0;
			// Each receive waits at most one second, so the 30-second limit and running are
			// checked about once a second.
			while ((new Date().getTime() - start) < 30000 && running) {
				try {
					// A datagram longer than 15000 bytes is cut to the buffer size by receive.
					byte[] buffer = new byte[15000];
					ping = new DatagramPacket(buffer, buffer.length);
					s.setSoTimeout(1000);// Time to Listen for response
					s.receive(ping);
					String origIp = ping.getAddress().getHostAddress();
					// continue also skips the resend check and the cnt increment below.
					if (origIp == null || origIp.equals(NetworkManager.getInstance().getLocalIp())) {
						// own packets are ignored and also skip the resend step
						continue;
					}
					// An unknown MAC triggers an ARP table reload before the MAC is looked up
					// again below.
					String rem = NetworkManager.getInstance().getMacForIp(ping.getAddress().getHostAddress());
					if (rem == null) {
						NetworkManager.getInstance().loadArpTable();
					}
					// bytes holds exactly the received length, while resp decodes the whole
					// 15000-byte buffer and trim strips the trailing zero characters.
					byte[] bytes = new byte[ping.getLength()];
					System.arraycopy(ping.getData(), 0, bytes, 0, bytes.length);
					String resp = (new String(ping.getData()).trim());
					BroadcastData result = new BroadcastData(origIp, resp, bytes);
					result.setHostName(NetworkManager.getInstance().reverseLookupName(origIp));
					String mac = NetworkManager.getInstance().getMacForIp(origIp);
					if (mac == null) {
						mac = NetworkManager.getInstance().forceMacLookup(origIp);
					}
					result.setMac(mac);
					try {
						notifyHandler(result);
					}
					catch (Throwable th) {
						Log.logThrowable("Error while calling Broadcast response Handler", LogCategory.NETWORK, th);
					}
					Log.log("Broadcast response from gateway: " + ping.getAddress().getHostAddress(), LogCategory.NETWORK);
					filteredResults.add(result);
				}
				catch (SocketTimeoutException e) {
					// A timeout only means no datagram arrived this second, so the loop goes on.
					results[0] = filteredResults.toArray(new BroadcastData[filteredResults.size()]);
				}
				catch (Exception e) {
					Log.logThrowable("Error while listen to Port " + port, LogCategory.NETWORK, e);
					results[0] = filteredResults.toArray(new BroadcastData[filteredResults.size()]);
				}
				// With resend on, the probe goes out again from a new socket when cnt is 0, 2, 4,
				// 6 or 8, at most five resends.
				if (cnt < 10 && (cnt % 2) == 0 && resendEnabled) {
					ThreadPool.executeWithPriority(new NoOpTask() {
						@Override
						public void run() throws IOException {
							new DatagramSocket().send(new DatagramPacket(data, data.length, InetAddress.getByName(address), port));
							Log.log("Broadcast resent to " + address + ":" + port, LogCategory.NETWORK);
						}
					}, "Resend broadcast to port " + port, Thread.NORM_PRIORITY + 5);
				}
				cnt++;
			}
			if (!SocketBroker.isBrokerActive(port)) {
				s.close();
			}
			Log.log("Stop listening to broadcast port " + port, LogCategory.NETWORK);
		}
		catch (Exception e) {
			Log.logThrowable("Unknown error while send Broadcast to ip " + address + ":" + port, LogCategory.NETWORK, e);
		}
	}

	/**
	 * Stops every registered broadcaster on the port, not just the first, and reports whether any
	 * matched; listening ends at its next loop check.
	 */
	public static boolean killPortBroadcast(int port)
	{
		synchronized (activeBroadcasts) {
			boolean found = false;
			for (Broadcaster br : activeBroadcasts) {
				if (br.getPort() == port) {
					Log.log("Kill broadcast process for port " + port, LogCategory.NETWORK);
					br.stop();
					found = true;
				}
			}
			return found;
		}
	}

	/**
	 * Synchronized on the class, so concurrent first calls do not both fill the list; an exception
	 * while enumerating keeps the addresses added so far.
	 */
	private static synchronized void loadBroadcastAddresses()
	{
		if (broadcastAddresses.size() > 0) {
			return;
		}
		try {
			for (Enumeration<NetworkInterface> iface = NetworkInterface.getNetworkInterfaces(); iface.hasMoreElements();) {
				NetworkInterface nif = iface.nextElement();
				if (!nif.isLoopback() && nif.isUp()) {

					List<InterfaceAddress> addrList = nif.getInterfaceAddresses();

					for (InterfaceAddress ifAddr : addrList) {
						InetAddress bAddr = ifAddr.getBroadcast();
						if (bAddr == null) {
							continue;
						}
						broadcastAddresses.add(bAddr.getHostName());
					}
				}
			}
		}
		catch (Exception se) {
		}
	}

	/**
	 * Adds a handler to the port's broker, sleeps in one-second steps for up to 30 seconds or
	 * until running clears, then removes the handler. Each reply not from the local address is
	 * passed to the Sink after an ARP refresh when its MAC is unknown.
	 */
	private synchronized void listenForResponses()
	{
		SocketBroker b = SocketBroker.getOrCreateBroker(getPort());
		if (b != null) {
			SocketBroker.ResponseHandler handler = new SocketBroker.ResponseHandler() {
				@Override
				public void onResponse(byte[] data, String remoteAdress)
				{
					try {
						if (remoteAdress != null && !remoteAdress.equals(NetworkManager.getInstance().getLocalIp())) {
							InetAddress host = InetAddress.getByName(remoteAdress);
							// The return value is ignored; the call is made only for its network
							// traffic ahead of the ARP check.
							host.isReachable(1000);
							//Check if the ip is in the arp cache
							if (NetworkManager.getInstance().getMacForIp(host.getHostAddress()) == null) {
								//Refresh the cache if not found
								NetworkManager.getInstance().loadArpTable();
							}
							BroadcastData bd = new BroadcastData(remoteAdress, new String(data).trim(), data);
							notifyHandler(bd);
							if (oneShot) {
								running = false;
							}
						}
					}
					catch (Exception e) {
						Log.logThrowable("Error while processing broadcast result", LogCategory.NETWORK, e);
					}
				}
			};
			b.addHandler(handler);
			// wait 30 Seconds
			long start = new Date().getTime();
			while ((new Date().getTime() - start) < 30000 && running) {
				try {
					Thread.sleep(1000); //waiting
				}
				catch (InterruptedException e) {
				}
			}
			b.removeHandler(handler);
			Log.log("Stop listening to broadcast port " + getPort(), LogCategory.NETWORK);
		}
	}

	private void unregister()
	{
		synchronized (activeBroadcasts) {
			activeBroadcasts.remove(this);
		}
	}

	public int getPort()
	{
		return port;
	}

	/**
	 * Uses the platform default charset and no bind address, so replies are read on the sending
	 * socket.
	 */
	public void sendMessage(String message, String remoteAdress, int port)
	{
		byte[] data = message.getBytes();
		broadcastBytes(data, remoteAdress, port, null);
	}

	/**
	 * port is stored before either branch, so getPort reflects this call. Calls that are not
	 * one-shot block, polling every 200 ms, while another broadcaster is registered on the port,
	 * then schedule the work and return.
	 */
	public void broadcastBytes(final byte[] data, final String remoteAdress, final int port, final String broadcastAddress)
	{
		this.port = port;
		// Filled by broadcastAndListen, but stays local and is not returned.
		final BroadcastData[][] results = new BroadcastData[1][];
		if (oneShot) {
			try {
				ThreadPool.execute(new NoOpTask() {
					@Override
					public void run()
					{
						broadcastAndListen(data, remoteAdress, port, broadcastAddress, results);
					}
				}, "One Shot Broadcast " + remoteAdress);
			}
			catch (Exception e) {
				Log.logThrowable("Error while send Direct Broadcast to " + remoteAdress + ":" + port, LogCategory.NETWORK, e);
			}
			return;
		}
		if (isPortActive(port)) {
			Log.log("Broadcasting for port " + port + " is already running", LogCategory.NETWORK);
			while (isPortActive(port)) {
				try {
					Thread.sleep(200);
				}
				catch (Exception e) {
				}
			}
			Log.log("Start listening port " + port, LogCategory.NETWORK);
		}
		// When a broker owns the port, the instance is not registered, so isPortActive and
		// killPortBroadcast cannot see it.
		if (!SocketBroker.isBrokerActive(port)) {
			synchronized (activeBroadcasts) {
				running = true;
				activeBroadcasts.add(this);
			}
		}
		try {
			ThreadPool.executeWithPriority(new ContextualTask() {

				@Override
				public void onFinish()
				{
					NetworkManager.getInstance().loadArpTable();
				}

				@Override
				public void run()
				{
					broadcastAndListen(data, remoteAdress, port, broadcastAddress, results);
					// Removing the entry lets a broadcastBytes call blocked on the same port go
					// ahead.
					unregister();
				}
			}, "Broadcast Port " + port, Thread.NORM_PRIORITY + 5);
		}
		catch (Exception e) {
			Log.logThrowable("Error while send Broadcast to port " + port, LogCategory.NETWORK, e);
		}
	}

	public boolean isPortActive(int port)
	{
		synchronized (activeBroadcasts) {
			for (Broadcaster br : activeBroadcasts) {
				if (br.getPort() == port) {
					return true;
				}
			}
			return false;
		}
	}

	public void enableOneShot()
	{
		oneShot = true;
	}

	/**
	 * With the default setting, the probe also goes to each interface's directed broadcast
	 * address.
	 */
	public void discover(int port) {
		sendMessage("What's Up?", getBroadcastAddress(), port);
	}

	public static String getBroadcastAddress() {
		return broadcastAddress;
	}

	public static void setBroadcastAddress(String address) {
		broadcastAddress = address;
	}

	public void enableResend()
	{
		resendEnabled = true;
	}

	/**
	 * A later broadcastBytes call sets running to true again.
	 */
	public void stop()
	{
		running = false;
	}
}
