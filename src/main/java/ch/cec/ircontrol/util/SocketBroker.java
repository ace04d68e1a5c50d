/*
 * Shares one UDP socket per port among many listeners. getOrCreateBroker and
 * getOrCreateMulticastBroker keep one broker per port in separate static maps, open the socket and
 * start a named thread running receiveLoop. Each received datagram is copied and handed to every
 * registered handler whose filter is null or equals the sender's IP text. Handlers are added and
 * removed under the handlers lock, and stopIfIdle or stopAll take a broker out of its map, close
 * its socket and end the loop.
 */
package ch.cec.ircontrol.util;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.itach.ItachGateway;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

public class SocketBroker {

	public interface ResponseHandler {
		public void onResponse(byte[] data, String sender);
	}
	
	/**
	 * One registered handler with an optional sender filter; a null filter accepts every sender.
	 */
	private class HandlerEntry {
		
		private ResponseHandler handler ;
		private String filter ;
		
		public HandlerEntry(ResponseHandler handler, String filter) {
			super();
			this.handler = handler;
			this.filter = filter;
		}
		
		public void dispatch(byte[] data, String sender) {
			if (filter == null || filter.equals(sender)) {
				handler.onResponse(data, sender);
			}
		}
		
	}

	private static HashMap<Integer, SocketBroker> multicastBrokers = new HashMap<Integer, SocketBroker>();
	private static HashMap<Integer, SocketBroker> brokers = new HashMap<Integer, SocketBroker>();
	
	private final ArrayList<HandlerEntry> handlers = new ArrayList<HandlerEntry>();
	private DatagramSocket socket ;
	private Integer port ;
	private boolean running = true ;
	private boolean multicast = false ;
	
	private SocketBroker(DatagramSocket socket, Integer port, boolean multicast) {
		this.socket = socket;
		this.port = port;
		this.multicast = multicast;
	}
	
	public static boolean isBrokerActive(Integer port) {
		return brokers.get(port) != null ;
	}
	
	public static synchronized SocketBroker getOrCreateBroker(Integer port) {
		SocketBroker broker = brokers.get(port);
		if (broker == null) {
			try {
				// Binding fails with a SocketException when the port is taken; the error is logged
				// and null is returned, so callers must check the result.
				DatagramSocket socket = new DatagramSocket(port);
				broker = new SocketBroker(socket, port, false);
				broker.startListener();
				brokers.put(port, broker);
				Log.logVerbose("SocketBroker for port " + port + " started succsessfully", LogCategory.NETWORK);
			} catch (SocketException e) {
				Log.logWithoutThrowable("Error while creating SocketBroker. "
						+ "Socket for port " + port + " could not be created." + e.getLocalizedMessage(), LogCategory.NETWORK);
			}
		}
		return broker;
	}
	
	public static synchronized SocketBroker getOrCreateMulticastBroker(Integer port) {
		SocketBroker broker = multicastBrokers.get(port);
		if (broker == null) {
			try {
				MulticastSocket socket = new MulticastSocket(port);
				// The iTach group setting; a unicast address (loopback in tests) needs no join.
				InetAddress group = InetAddress.getByName(ItachGateway.getDiscoveryGroup());
				// The group is joined only for a multicast address; otherwise the socket just
				// listens on the port.
				if (group.isMulticastAddress()) {
					socket.joinGroup(group);
				}
				socket.setSoTimeout(5000);
				socket.setTimeToLive(255);
				
				broker = new SocketBroker(socket, port, true);
				broker.startListener();
				multicastBrokers.put(port, broker);
				Log.logVerbose("Multicast SocketBroker for port " + port + " started successfully", LogCategory.NETWORK);
			} catch (Exception e) {
				Log.logWithoutThrowable("Error while creating SocketBroker. "
						+ "Socket for port " + port + " could not be created." + e.getLocalizedMessage(), LogCategory.NETWORK);
			}
		}
		return broker;
	}


	private void startListener() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				receiveLoop();
			}
		};
		ThreadPool.newNamedTaskThread("Port " + port + " Socket Broker").execute(runnable);
	}

	/*
	 * Broadcast receive thread 
	 */
	private void receiveLoop() {
		while (running) {
			try {
				// Datagrams longer than 15000 bytes are cut to the buffer size; received holds
				// only the bytes actually read.
				byte[] buf = new byte[15000];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);

				// The one-second timeout makes receive return regularly so the loop rechecks
				// running; timeouts and other IOExceptions are swallowed and the loop goes on. It
				// also replaces the 5000 ms set for multicast sockets.
				socket.setSoTimeout(1000);
				socket.receive(packet);

				byte[] received = new byte[packet.getLength()];
				System.arraycopy(packet.getData(), 0, received, 0, received.length);

				Log.log("SocketBroker got "+received.length+" Bytes from port " + port 
						+ " Sender IP="+ packet.getAddress().getHostAddress(), LogCategory.NETWORK);
				
				HandlerEntry[] allHandlers ; 
				// Copying under the lock lets handlers run without holding it, so a handler may
				// add or remove handlers during dispatch; a handler that throws is logged and the
				// rest still get the data.
				synchronized (handlers) {
					allHandlers = handlers.toArray(new HandlerEntry[handlers.size()]);
				}
				for (HandlerEntry entry : allHandlers) {
					try {
						entry.dispatch(received, packet.getAddress().getHostAddress());
					} catch (Throwable t) {
						Log.logThrowable("Error while calling Broadcast response Handler", LogCategory.NETWORK, t);
					}
				}
			} catch (IOException e) {

			}
		}
		
		if (socket != null && !socket.isClosed()) {
			try {
				socket.close();
			} catch (Exception e) {
				
			}
		}
	}


	/**
	 * Closing the socket ends a blocking receive with an exception, and once running is false the
	 * loop exits. Both callers hold the class lock that guards the maps.
	 */
	private void shutdown() {
		(multicast ? multicastBrokers : brokers).remove(this.port) ;
		if (socket != null && !socket.isClosed()) {
			try {
				socket.close();
			} catch (Exception e) {
				
			}
		}
		handlers.clear();
		running = false ;
		
		Log.logVerbose("SocketBroker for port " + port + " stopped", LogCategory.NETWORK);
	}


	public static synchronized void stopAll() {
		// shutdown removes each broker from its map, so the loop walks a copied array instead of
		// the live values collection.
		SocketBroker[] brokerList = brokers.values().toArray(new SocketBroker[brokers.size()]);
		for (SocketBroker broker : brokerList) {
			broker.shutdown();
		}
		brokers.clear();

		brokerList = multicastBrokers.values().toArray(new SocketBroker[brokers.size()]);
		for (SocketBroker broker : brokerList) {
			broker.shutdown();
		}
		multicastBrokers.clear();
		Log.log("All socket broker requested to stop", LogCategory.APPLICATION);
	}

	public DatagramSocket getSocket() {
		return socket;
	}

	public void addHandler(ResponseHandler handler) {
		addHandler(handler, null);
	}

	public void addHandler(ResponseHandler handler, String filter) {
		synchronized (handlers) {
			handlers.add(new HandlerEntry(handler, filter));
		}
	}

	/**
	 * Holds the class lock guarding the broker maps and the handlers lock, so the check and the
	 * shutdown cannot interleave with getOrCreateBroker or addHandler.
	 */
	public synchronized void stopIfIdle() {
		synchronized (SocketBroker.class) {
			synchronized (handlers) {
				if (handlers.size() == 0) {
					shutdown();
				}
			}
		}
	}

	public void removeHandler(ResponseHandler handler) {
		synchronized (handlers) {
			// Removes only the first entry holding the same handler instance, compared by
			// identity; the break also stops the for-each before it would throw
			// ConcurrentModificationException on the changed list.
			for (HandlerEntry entry : handlers) {
				if (entry.handler == handler) {
					handlers.remove(entry);
					break;
				}
			}
		}

	}
	
}
