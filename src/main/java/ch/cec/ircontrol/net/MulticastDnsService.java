/*
 * Runs one mDNS client that sends PTR queries to the multicast group and turns replies into
 * DnsResponse objects. getInstance creates the instance and, when the network is up, starts a
 * listener thread running receiveLoop and queries for HAP services. sendQuery also starts the
 * listener if it is not running. Each reply goes through parseResponse and then to the event bus,
 * to gateways acting as ResponseFilter, to registered handlers and into the responses map. The
 * listener thread, the query tasks and stop share socket, running and instance: stop clears
 * running and closes the socket, after which receiveLoop exits and clears instance so the next
 * getInstance builds a new service.
 */
package ch.cec.ircontrol.net;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Makes use of port 5353.
 * Sends MDNS Queries and collects the responses.
 * Header:
 * id 2 bytes
 * flags 2 bytes
 * questions 2 bytes
 * answer RRs 2 bytes
 * authRRs 2 bytes
 * addRRs 2 bytes
 */
public class MulticastDnsService
{
	private static MulticastDnsService instance;
	/** The mDNS group; a setting so that tests point it at loopback. */
	private static String groupAddress = "224.0.0.251";
	private MulticastSocket socket;
	/**
	 * Keyed by host address and service name joined by '#', so a later reply for the same host and
	 * service replaces the earlier one.
	 */
	private HashMap<String, DnsResponse> responses = new HashMap<String, DnsResponse>();

	private final ArrayList<ResponseHandler> handlers = new ArrayList<ResponseHandler>();

	private boolean running = false;

	/**
	 * Its high and low bytes form the id field of each query header.
	 */
	private int queryId = 0;

	private MulticastDnsService()
	{
	}

	private DnsResponse parseResponse(byte[] data)
	{
		DnsResponse response = new DnsResponse();
		// Fewer than twelve bytes cannot hold the header, so the packet is dropped.
		if (data == null || data.length < 12)
		{
			return null;
		}
		byte idHigh = data[0];
		byte idLow = data[1];
		int flags = (data[2] & 0xFF) << 8;
		flags += data[3] & 0xFF;

		byte questionsHigh = data[4];
		byte questionsLow = data[5];
		int answers = (data[6] & 0xFF) << 8;
		answers += (data[7] & 0xFF);
		byte authorityHigh = data[8];
		byte authorityLow = data[9];
		int addrecords = (data[10] & 0xFF) << 8;
		addrecords += data[11] & 0xFF;

		// The top flag bit marks a response; packets with it clear are queries and are ignored.
		if ((flags & 0x8000) == 0)
		{
			return null;
		}

		// The name right after the header is stored as the domain, which later completes
		// compressed PTR names.
		int pos = 12;
		String name = "";
		for (;;)
		{
			if (pos >= data.length)
			{
				break;
			}
			int len = data[pos] & 0xFF;
			++pos;
			if (len == (byte) 0xC0)
			{
				break;
			}
			else if (len == 0)
			{
				break;
			}
			else
			{
				if (name.length() > 0)
					name += '.';
				for (int i = 0; i < len && pos < data.length; ++i)
				{
					name += ((char) data[pos]);
					++pos;
				}
			}
		}

		if (name != null && name.length() > 0)
		{
			response.setDomain(name);
		}

		// --- Answers part
		for (int i = 0; i < answers + addrecords;)
		{
			if (pos + 2 >= data.length)
				break;

			if (i > 0) // first time we don't read here cause 0xc00c is in fact also a name offset
			{
				int len = data[pos++] & 0xFF;
				if (len == 0xC0)
				{
					pos++;
				}
				else if (len > 0)
				{
					name = "";
					for (;;)
					{
						if (data[pos] == (byte) 0xC0)
						{
							++pos;
							break;
						}
						name += ((char) data[pos]);
						++pos;
						if (pos >= data.length || data[pos] == 0x00)
						{
							break;
						}
					}
					++pos;
				}

			}
			// Each record needs ten fixed bytes for type, class, TTL and data length. pos then
			// jumps past the data, so unhandled types are skipped.
			if (pos + 10 <= data.length)
			{
				int type = ((data[pos++] & 0xFF) << 8) + (data[pos++] & 0xFF);
				pos++;pos++; // class
				pos++;pos++;pos++;pos++; // ttl
				int datalen = ((data[pos++] & 0xFF) << 8) + (data[pos++] & 0xFF);
				int start = pos;
				pos = start + datalen;

				// If the declared data length runs past the buffer, the record is not decoded, and
				// the pos + 2 check at the loop top ends the walk.
				if (pos <= data.length)
				{
					if (type == 16)
					{
						byte[] dataBytes = new byte[datalen];
						System.arraycopy(data, start, dataBytes, 0, datalen);

						response.parseTextRecords(dataBytes);
					}
					else if (type == 1)
					{
						int i1 = 0;
						String address = "";
						pos = start;
						while (i1 < datalen && data.length > pos)
						{
							if (address.length() > 0)
							{
								address += '.';
							}
							int next = data[pos++] & 0xFF;
							address += Integer.toString(next);
							i1++;
						}
						response.setHostAddress(address);
					}
					else if (type == 0x0c)
					{
						if (datalen >= 2)
						{
							byte[] dataBytes = new byte[datalen];
							System.arraycopy(data, start, dataBytes, 0, datalen);

							// PTR data that is only the pointer C0 0C refers back to the header
							// name and adds nothing, so it is skipped.
							if (dataBytes[0] != (byte) 0xc0 || dataBytes[1] != 0x0c)
							{
								response.parseName(dataBytes);
							}
						}
					}
					else if (type == 0x21)
					{
						byte[] dataBytes = new byte[datalen];
						System.arraycopy(data, start, dataBytes, 0, datalen);

						response.parseServiceRecord(dataBytes);
					}
				}
			}
			++i;
		}
		// A reply without answer records yields null even if it carries additional records. When
		// no service name was found, the header domain becomes the instance name.
		if (answers > 0)
		{
			if (StringUtils.isEmpty(response.getServiceName()) && !StringUtils.isEmpty(response.getDomain()))
			{
				response.setInstanceName(response.getDomain());
			}

			return response;
		}
		else
		{
			return null;
		}
	}

	private void notifyTarget(final DnsResponse response)
	{
		// Runs off the receive thread; gateways implementing ResponseFilter are offered the
		// response in store order, and the first that accepts ends the search.
		ThreadPool.executeWithPriority(new NoOpTask()
		{
			public void run()
			{
				for (BaseGateway2 gw : DeviceStore.getInstance().getGateways())
				{
					if (gw instanceof ResponseFilter)
					{
						ResponseFilter f = (ResponseFilter) gw;
						if (f.accepts(response))
						{
							Log.log("MulticastDNS Host " + response.getDisplayName() + " successfully adressed to "
									+ gw.getId(), LogCategory.NETWORK);
							break;
						}
					}
				}
			}
		}, "MulticastDNS Target Notifier", ThreadPool.PRIORITY_MIN+1);
	}

	public synchronized static MulticastDnsService getInstance()
	{
		// Synchronized so only one instance is built. Without a network the instance is returned
		// idle and a later sendQuery starts its listener; a creation error is logged and the
		// instance is still returned.
		if (instance == null)
		{
			try
			{
				instance = new MulticastDnsService();
				
				if(NetworkManager.getInstance().isNetworkAvailable())
				{
					instance.running = true;
					instance.startListener();
					
					instance.sendQuery("_hap._tcp.local");
				}
			}
			catch (Exception e1)
			{
				Log.logThrowable("Error while creating MulticastDNS. Socket for port 5353 could not be created.", LogCategory.NETWORK, e1);
			}
		}
		return instance;
	}

	public static void setGroupAddress(String address) {
		// The listener reads it once when it joins the group, and sendQuery reads it on each send.
		groupAddress = address;
	}

	/** The port queries go to and the port answers are received on (both 5353); settings too. */
	private static int queryPort = 5353;
	private static int listenPort = 5353;

	public static void setPorts(int port, int localPort) {
		// listenPort is read only when a socket is created, queryPort on every send.
		queryPort = port;
		listenPort = localPort;
	}

	public static boolean isCreated()
	{
		return instance != null;
	}

	private void waitBeforeReconnect()
	{
		Log.logVerbose("Try to reconnect in 2 minutes", LogCategory.NETWORK);
		// Blocks the receive thread for two minutes before the next receive.
		ThreadPool.sleepQuietly(2 * 60 * 1000);
	}
	
	// starts Listening on Port 5353 from MulticastSocket
	private synchronized void startListener()
	{
		// Both callers set running first, so whether a socket exists is what decides. The
		// multicast lock taken here is released in stop.
		if (socket == null || !running)
		{
			IRControlApplication.getInstance().acquireMulticastLock();
			ThreadPool.TaskThread t = ThreadPool.newNamedTaskThread("Multicast DNS on Port 5353");
			t.setPriority(ThreadPool.PRIORITY_MIN+1);
			t.execute(new Runnable()
			{
				public void run()
				{
					try
					{
						receiveLoop();
					}
					catch (Exception e)
					{
						Log.logThrowable("Error while starting MulticastDNS", LogCategory.NETWORK, e);
					}
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	private void receiveLoop()
	{
		try
		{
			socket = new MulticastSocket(listenPort);
			InetAddress group = InetAddress.getByName(groupAddress);
			// Only a multicast address is joined, so a non-multicast group still lets the socket
			// bind to listenPort.
			if (group.isMulticastAddress())
				socket.joinGroup(group);
			// The timeout makes receive return every two seconds, so the loop sees running cleared
			// by stop; the timeout exception is swallowed below.
			socket.setSoTimeout(2000); // for "running"
			socket.setTimeToLive(255);
			while (running)
			{
				try
				{
					// A new 15000-byte buffer per packet; only the received length is copied out
					// for parsing.
					byte[] inbuf = new byte[15000];
					final DatagramPacket packet = new DatagramPacket(inbuf, inbuf.length);
					socket.receive(packet);
					byte[] dataBytes = new byte[packet.getLength()];

					System.arraycopy(packet.getData(), 0, dataBytes, 0, dataBytes.length);
					try
					{
						final DnsResponse response = parseResponse(dataBytes);
						// Replies are dropped while the screen is off. The packet's source address
						// replaces any address from an A record and is reverse-looked-up for the
						// location.
						if (response != null && !IRControlApplication.getInstance().isScreenOff())
						{
							response.setHostAddress(packet.getAddress().getHostAddress());
							response.setLocation(NetworkManager.getInstance().reverseLookupName(response.getHostAddress()));
							EventBus.dispatch(new Event("MulticastDNS", "broadcastresult", response.getDisplayName(),
									response), true);
							notifyTarget(response);
							// Handlers run on this receive thread, each in its own try so one
							// failing handler stops neither the others nor the loop.
							for (ResponseHandler h : handlers)
							{
								if (h != null)
								{
									try
									{
										h.handle(response);
									}
									catch (Throwable e1)
									{
										Log.logThrowable("Error while calling Broadcast response Handler",
												LogCategory.NETWORK, e1);
									}
								}
							}
							responses.put(response.getHostAddress()+"#"+response.getServiceName(), response);
						}
					}
					catch (Exception e)
					{
						// A parse or dispatch error closes the socket and rebuilds it with the
						// same group, timeout and TTL; if rebuilding fails, the thread waits two
						// minutes and the next failed receive tries again.
						Log.logWithoutThrowable("Error while resolving MulticastDNS Response", LogCategory.NETWORK);
						try
						{
							socket.close();
						}
						catch (Exception e1)
						{
						}
						Log.logThrowable("Try to reconncet", LogCategory.NETWORK, e);
						try
						{
							socket = new MulticastSocket(listenPort);
							if (group.isMulticastAddress())
								socket.joinGroup(group);
							socket.setSoTimeout(2000); // for "running"
							socket.setTimeToLive(255);
						}
						catch (Exception e1)
						{
							Log.logThrowable("reconnect was not succsessfully", LogCategory.NETWORK, e1);
							waitBeforeReconnect();
						}
					}
				}
				catch (SocketTimeoutException ex)
				{
				}
				catch (Exception e)
				{
					// Other receive errors get the same close-and-rebuild handling.
					Log.logWithoutThrowable("Error while resolving MulticastDNS Response", LogCategory.NETWORK);
					try
					{
						socket.close();
					}
					catch (Exception e1)
					{
					}
					Log.logThrowable("Try to reconncet", LogCategory.NETWORK, e);
					try
					{
						socket = new MulticastSocket(listenPort);
						if (group.isMulticastAddress())
							socket.joinGroup(group);
						socket.setSoTimeout(2000); // for "running"
						socket.setTimeToLive(255);
					}
					catch (Exception e1)
					{
						Log.logThrowable("reconnect was not succsessfully", LogCategory.NETWORK, e1);
						waitBeforeReconnect();
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.logThrowable("Error while calling MulticastDNS", LogCategory.NETWORK, ex);
		}

		try
		{
			// When the loop ends the socket is closed if still open, and instance is cleared even
			// if closing throws, so getInstance creates a new service.
			if (socket != null)
			{
				if (socket != null && !socket.isClosed())
				{
					socket.close();
					socket = null;
				}
			}
		}
		finally
		{
			instance = null;
		}
	}

	/**
	 * Add a response handler that is called on every incoming response (on the communication thread)
	 */
	public void addHandler(ResponseHandler handler)
	{
		// Null and already registered handlers are ignored.
		if (handler != null && !handlers.contains(handler))
		{
			handlers.add(handler);
		}
	}

	/**
	 * Send a query for a specified service (on another thread)
	 * E.g. _http._tcp.local.
	 */
	public void sendQuery(final String query)
	{
		// Without a network nothing is sent and the listener is not started.
		if(!NetworkManager.getInstance().isNetworkAvailable())
			return;
		
		if (!running)
		{
			running = true;
			startListener();
		}
		Log.log("MulticastDNS Query for service " + query, LogCategory.NETWORK);
		ThreadPool.executeWithPriority(new NoOpTask()
		{
			public void run()
			{
				// Header: id from queryId, zero flags, one question, and zero answer, authority
				// and additional counts.
				ArrayList<Byte> bytes = new ArrayList<Byte>();
				Byte b = (byte) (queryId >> 8);
				bytes.add(b);
				b = (byte) (queryId & 0xFF);
				bytes.add(b);
				b = (byte) 0x00;
				bytes.add(b);
				bytes.add(b);
				bytes.add(b);
				b = (byte) 0x01;
				bytes.add(b);
				b = (byte) 0x00;
				bytes.add(b);
				bytes.add(b);
				bytes.add(b);
				bytes.add(b);
				bytes.add(b);
				bytes.add(b);

				// A label's length is known only at the next dot, so a placeholder byte is added
				// and filled in then: "_hap._tcp.local" becomes 04 _hap 04 _tcp 05 local.
				int curlenidx = bytes.size();
				b = 0x00;
				bytes.add(b); // reference to len later

				int len = 0;
				for (int i = 0; i < query.length(); ++i)
				{
					char c = query.charAt(i);
					if (c == '.')
					{
						bytes.set(curlenidx, (byte) len);
						curlenidx = bytes.size();
						bytes.add((byte) 0x00);
						len = 0;
					}
					else
					{
						bytes.add((byte) c);
						++len;
					}
				}
				bytes.set(curlenidx, (byte) len); // len for last element

				// b is still 0x00; it ends the name and is followed by type 00 0C (PTR) and class
				// 00 01.
				bytes.add(b); // end element
				bytes.add(b);
				b = 0x0C;
				bytes.add(b);
				b = 0x00;
				bytes.add(b);
				b = 0x01;
				bytes.add(b);

				byte[] outbuf = new byte[bytes.size()];
				for (int i = 0; i < bytes.size(); ++i)
				{
					outbuf[i] = bytes.get(i);
				}
				
				try
				{
					// The listener thread creates the socket asynchronously, so the send polls
					// every 200 ms until it exists.
					while(socket == null)
					{
						Thread.sleep(200);
					}
					
					InetAddress group = InetAddress.getByName(groupAddress);
					final DatagramPacket packet = new DatagramPacket(outbuf, outbuf.length, group, queryPort);
					socket.send(packet);
				}
				catch (Exception e)
				{
					Log.logThrowable("Error while sending MDNS Query", LogCategory.NETWORK, e);
				}
			}
		}, "Send MulticastDNS Query", ThreadPool.PRIORITY_MIN+1);
	}

	public DnsResponse[] getResponses()
	{
		// Returns a new array of the stored responses, in map order.
		return responses.values().toArray(new DnsResponse[responses.size()]);
	}

	/**
	 * Asnychronously queries for all available HAP services.
	 */
	public void queryHapServices()
	{
		sendQuery("_hap._tcp.local");
	}

	public void stop()
	{
		if (socket != null)
		{
			try
			{
				// The socket is closed here so that the port is released. The receive loop then
				// ends because running has been cleared.
				MulticastSocket s = socket;
				running = false;
				socket = null;
				s.close();
			}
			catch (Exception ex)
			{
			}
		}
		// The multicast lock is released even when no socket was open.
		IRControlApplication.getInstance().releaseMulticastLock();
		Log.log("Multicast DNS Service stopped", LogCategory.APPLICATION);
	}

	public interface ResponseHandler
	{
		public void handle(DnsResponse response);
	}
}
