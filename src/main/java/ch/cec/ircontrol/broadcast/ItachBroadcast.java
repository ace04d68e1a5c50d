/*
 * Listens for the beacons GC iTach devices send on a discovery port, parses each one into headers
 * and publishes it as an ItachGateway result. startDiscovery sets listening and runs a receive
 * loop on the thread pool. stopDiscovery only clears that flag; the loop notices within the socket
 * timeout and then closes its socket. Each beacon goes through ItachResponse, which reads the AMXB
 * header pairs and derives a MAC from the UUID. When no MAC is found that way, a forced lookup is
 * used. createDevice turns a published result into a device named after its model on the command
 * port.
 */
package ch.cec.ircontrol.broadcast;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.net.Broadcaster;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;

/**
 * Discovers GC iTach devices on the local network by listening for their
 * multicast beacons.
 */
public class ItachBroadcast extends DiscoveryBase {

    /**
     * Opened and closed inside the pool task that runs the receive loop.
     */
    private MulticastSocket s;
    /**
     * Set by startDiscovery before the task is queued and cleared by stopDiscovery. The receive
     * loop checks it after every packet or timeout.
     */
    private boolean listening = false;

    /*
     * (non-Javadoc)
     * 
     * @see
     * ch.cec.ircontrol.broadcast.BroadcastService#createDevice(ch.cec.ircontrol
     * .gateway.broadcast.BroadcastData)
     */
    @Override
    public GatewayDevice createDevice(BroadcastData broadcastData) {
        // The beacon's Model header becomes the device name. The port is the command port, not the
        // discovery port the beacon arrived on.
        ItachGateway device = new ItachGateway();
        device.setName(broadcastData.getModel());
        device.setConfiguredIp(broadcastData.getIp());
        device.setConfiguredMac(broadcastData.getMac());
        device.setPort(ItachGateway.getCommandPort());
        device.setNetName(broadcastData.getHostName());
        return device;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * ch.cec.ircontrol.broadcast.BroadcastService#supportsType(java.lang.Class)
     */
    @Override
    public boolean supportsType(Class<? extends BaseGateway2> deviceClass) {
        if (ItachGateway.class.equals(deviceClass)) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.cec.ircontrol.broadcast.BroadcastService#startDiscovery()
     */
    @Override
    public void startDiscovery() {
        this.listening = true;
        // Clears any Broadcaster still on the discovery port before this service opens its own
        // socket there.
        Broadcaster.killPortBroadcast(ItachGateway.getDiscoveryPort());
        ThreadPool.execute(new NoOpTask() {
            @Override
            public void run() {
                try {
                    s = new MulticastSocket(ItachGateway.getDiscoveryPort());

                    InetAddress group = InetAddress.getByName(ItachGateway.getDiscoveryGroup());
                    // A unicast address (loopback in tests) receives the beacons without a group.
                    if (group.isMulticastAddress()) {
                        s.joinGroup(group);
                    }
                    // A 5 second timeout wakes receive regularly so a cleared listening ends the
                    // loop within about 5 seconds.
                    s.setSoTimeout(5000);
                    s.setTimeToLive(0xFF);

                    while (listening) {
                        try {
                            // A fresh 15000-byte buffer is used for each packet. The copy below
                            // trims it to the received length, so the response string carries no
                            // trailing zero bytes.
                            byte[] buf = new byte[15000];
                            DatagramPacket pack = new DatagramPacket(buf, buf.length);
                            s.receive(pack);
                            byte[] result = new byte[pack.getLength()];
                            System.arraycopy(pack.getData(), 0, result, 0, result.length);
                            // Decoded with the platform default charset.
                            String response = new String(result);
                            ItachResponse ir = new ItachResponse(response);

                            // The mac header exists only when ItachResponse could derive it from a
                            // UUID with exactly one underscore.
                            String mac = ir.getHeader("mac");

                            BroadcastData broadcast = new BroadcastData(pack.getAddress()
                                    .getHostAddress(), response, result);
                            // When the beacon gave no MAC, the ARP table is reloaded and
                            // forceMacLookup is asked for the sender's IP.
                            if (StringUtils.isEmpty(mac)) {
                                // load arp table
                                NetworkManager.getInstance().loadArpTable();
                                if (StringUtils.isEmpty(mac)) {
                                    // try to force mac lookup
                                    mac = NetworkManager.getInstance().forceMacLookup(
                                            broadcast.getIp());
                                }
                            }
                            broadcast.setServiceClass(ItachGateway.class);
                            broadcast.setHostName(pack.getAddress().getHostName());
                            broadcast.setMac(mac);
                            // Whatever MAC was obtained is recorded against the sender IP in the
                            // NetworkManager.
                            NetworkManager.getInstance().putMac(mac, broadcast.getIp());
                            broadcast.setModel(ir.getHeader("Model"));
                            publish(broadcast);
                        } catch (SocketTimeoutException expected) {
                        } catch (Exception e) {
                            // A failure while handling one packet, such as a UUID part shorter
                            // than 12 characters, is logged and receiving continues. Timeouts are
                            // silently skipped so the loop can recheck listening.
                            Log.logThrowable("Error while receiving GC iTach Broadcast Response",
                                    LogCategory.NETWORK, e);
                        }
                    }
                } catch (Exception e) {
                    // Only socket creation or setup can land here, because every exception inside
                    // the loop is caught per packet.
                    Log.logThrowable("Error while calling GC iTach Broadcast", LogCategory.NETWORK,
                            e);
                }
                // The socket is closed both after a normal stop and after a setup failure.
                if (s != null) {
                    s.close();
                }
            }
        }, "Itach Broadcast Service");
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.cec.ircontrol.broadcast.BroadcastService#stopDiscovery()
     */
    @Override
    public void stopDiscovery() {
        // Only clears the flag. A receive already waiting can block up to 5 seconds before the
        // loop sees the change and closes the socket.
        this.listening = false;
    }

    /**
     * Collects the header values of an AMXB beacon sent by a GC iTach device.
     */
    private class ItachResponse {

        /**
         * Maps header names to values. It is filled once by the constructor and also holds the
         * derived mac entry.
         */
        HashMap<String, String> headers = new HashMap<String, String>();

        /**
         * For AMXB<-UUID=Dev_000c1e0ab1c2><-Model=X> the headers become UUID and Model. Entries
         * are read while the remaining text starts with <-, and each one ends at the next >. Text
         * not starting with AMXB, or null, leaves the map empty.
         */
        public ItachResponse(String result) {
            if (result != null && result.startsWith("AMXB")) {
                String pm = result.substring(4);

                while (pm.length() > 0 && pm.startsWith("<-")) {
                    int endIndex = pm.indexOf(">");
                    if (endIndex == -1) {
                        break;
                    }
                    String entry = pm.substring(2, endIndex);
                    // An entry without = or with more than one = splits into something other than
                    // two parts and is dropped. For example a= gives one part, because the
                    // trailing empty string is removed.
                    String[] es = entry.split("[=]");
                    if (es.length == 2) {
                        headers.put(es[0], es[1]);
                    }
                    // Moves past the >. Any text between entries that does not start with <- ends
                    // parsing.
                    pm = pm.substring(endIndex + 1);
                }
                // extract mac address
                String uuid = headers.get("UUID");
                if (uuid != null) {
                    // The part after the single underscore must be at least 12 characters, and
                    // extra characters are ignored. 000c1e0ab1c2 becomes 00:0c:1e:0a:b1:c2. A
                    // shorter part throws, and the caller's per-packet catch handles it.
                    String[] ps = uuid.split("[_]");
                    if (ps.length == 2) {
                        String mac = ps[1].substring(0, 2) + ":" + ps[1].substring(2, 4) + ":"
                                + ps[1].substring(4, 6) + ":" + ps[1].substring(6, 8) + ":"
                                + ps[1].substring(8, 10) + ":" + ps[1].substring(10, 12);
                        mac = mac.toLowerCase();
                        headers.put("mac", mac);
                    }
                }
            }
        }

        /**
         * The lookup is case sensitive. The mac key is lower case, while UUID and Model keep the
         * spelling from the beacon.
         */
        public String getHeader(String headerName) {
            return headers.get(headerName);
        }

    }

}
