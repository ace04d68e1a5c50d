/*
 * Finds myStrom bulbs by listening on UDP port 7979 for announcement packets whose type byte is f.
 * Each one is confirmed with a status request before it is published with the Bulb service class.
 * startDiscovery sets listening and runs listenForAnnouncements on the thread pool. stopDiscovery
 * clears the flag, and the loop ends within its one-second timeout and closes the socket.
 * createDevice builds a Bulb from the IP and MAC of a published result without setting a port.
 */
package ch.cec.ircontrol.broadcast;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.mystrom.Bulb;
import ch.cec.ircontrol.mystrom.BulbState;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.ThreadPool;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

/**
 * Broadcast service looking for MyStrom bulbs.
 */
public class MyStromBulbBroadcast extends BroadcastService {

    /**
     * Created and closed by listenForAnnouncements on the pool thread.
     */
    private MulticastSocket s;

    /**
     * Cleared by stopDiscovery and set again by startDiscovery. The receive loop runs while it
     * holds.
     */
    private boolean listening = true;

    /**
     * Sends a request to verify a myStrom bulb.
     * 
     * @param broadcast the received broadcast, gets the canonical host name as model
     * @return true if the device answered as an RGB lamp
     */
    private boolean verifyBulb(BroadcastData broadcast) {
        // Asks for the bulb's status on the default port. Only a reply without error whose type
        // property is rgblamp passes. The model becomes the canonical host name, which is just the
        // IP text when reverse lookup fails.
        try {
            Bulb bulb = new Bulb();
            bulb.setConfiguredIp(broadcast.getIp());
            bulb.setPort(Bulb.getDefaultPort());
            BulbState state = new BulbState(bulb);
            bulb.sendStatusRequest(state);
            if (state.getError() == null) {
                // endpoint answered
                String type = state.getProperty("type");
                if ("rgblamp".equals(type)) {
                    broadcast.setModel(InetAddress.getByName(broadcast.getIp()).getCanonicalHostName());
                    return true;
                }
            }
        } catch (Exception e) {
            Log.logWithoutThrowable("Error while verifying MyStrom Bulb Broadcast Message", LogCategory.GATEWAYCOMM);
        }
        return false;
    }

    /**
     * Listens for myStrom device announcements until discovery is stopped.
     */
    private void listenForAnnouncements() {
        try {
            s = new MulticastSocket(7979);

            InetAddress.getByName("255.255.255.255");
            // A 1 second timeout lets the loop check listening about once a second.
            s.setSoTimeout(1000);
            s.setTimeToLive(0xFF);

            while (listening) {
                try {
                    byte[] buf = new byte[15000];
                    DatagramPacket pack = new DatagramPacket(buf, buf.length);
                    s.receive(pack);
                    byte[] result = new byte[pack.getLength()];
                    System.arraycopy(pack.getData(), 0, result, 0, result.length);
                    String mac;

                    // bytes 0-5 hold the MAC address, byte 6 the device type
                    if (result[6] == 'f') {
                        mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X", result[0], result[1], result[2],
                                result[3], result[4], result[5]);
                        mac = mac.toLowerCase();
                        // The packet's MAC is recorded for the sender IP before verification, so
                        // it is stored even when the bulb then fails to verify.
                        NetworkManager.getInstance().putMac(mac, pack.getAddress().getHostAddress());
                        BroadcastData broadcast = new BroadcastData(pack.getAddress().getHostAddress(), mac, result);
                        broadcast.setServiceClass(Bulb.class);
                        broadcast.setMac(mac);
                        // Only bulbs that answer as rgblamp are published.
                        if (verifyBulb(broadcast)) {
                            publish(broadcast);
                        }
                    }
                } catch (SocketTimeoutException expected) {
                } catch (Exception e) {
                    // A failure with one packet is logged and receiving continues.
                    Log.logThrowable("Error while receiving MulticastDNS Response", LogCategory.NETWORK, e);
                }
            }
        } catch (Exception e) {
            Log.logThrowable("Error while calling MulticastDNS", LogCategory.NETWORK, e);
        }
        if (s != null) {
            s.close();
        }
    }

    @Override
    public BaseGateway2 createDevice(BroadcastData broadcastData) {
        // No port is set here, unlike verifyBulb, which uses Bulb.getDefaultPort.
        GatewayDevice device = new Bulb();
        device.setConfiguredIp(broadcastData.getIp());
        device.setConfiguredMac(broadcastData.getMac());
        return device;
    }

    @Override
    public boolean supportsType(Class<? extends BaseGateway2> deviceClass) {
        if (Bulb.class.equals(deviceClass)) {
            return true;
        }
        return false;
    }

    @Override
    protected void startDiscovery() {
        // Raised before the task is queued. A stop that comes earlier clears it, and then the loop
        // does not run at all.
        listening = true;
        ThreadPool.execute(new NoOpTask() {

            @Override
            public void run() {
                listenForAnnouncements();
            }
        }, "MyStromBulb Broadcast Service");
    }

    @Override
    public void stopDiscovery() {
        // The receive loop notices the cleared flag within its one-second timeout.
        this.listening = false;
    }

}
