/*
 * Finds myStrom devices on one pool task along three paths. An mDNS query for _hap._tcp.local is
 * answered through handle, devices the UPnP gateway already knows are scanned, and a loop listens
 * for announcement packets on UDP port 7979. Each path builds a BroadcastData with the
 * MyStromGateway service class and a MAC, then publishes it. Announcements are published only
 * after verifyDevice reads a model from the device. stopDiscovery clears listening, which ends
 * only the announcement loop. createDevice takes the port from the mDNS response when there is
 * one.
 */
package ch.cec.ircontrol.broadcast;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.MyStromGateway;
import ch.cec.ircontrol.net.DnsResponse;
import ch.cec.ircontrol.net.MulticastDnsService;
import ch.cec.ircontrol.net.MulticastDnsService.ResponseHandler;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.upnp.UpnpGateway;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

/**
 * Broadcast service looking for MyStrom controllers.
 */
public class MyStromBroadcast extends DiscoveryBase implements ResponseHandler {

    /**
     * Opened and closed by listenForAnnouncements on the discovery thread.
     */
    private MulticastSocket s;

    /**
     * Starts true and is set again by startDiscovery. stopDiscovery clears it, and the
     * announcement loop sees that within its one-second timeout.
     */
    private boolean listening = true;

    /**
     * Publishes a myStrom device found by UPnP.
     * 
     * @param device the UPnP device
     */
    private void handleUpnpDevice(final UpnpDevice device) {
        // The MAC comes from a forced lookup, and the UDN of the UPnP device is used when that is
        // empty. The friendlyName field is passed along with no payload, so createDevice falls
        // back to the default port.
        String mac = NetworkManager.getInstance().forceMacLookup(device.getIp());

        BroadcastData broadcast = new BroadcastData(device.getIp(), mac, device
                .getDescriptionField("friendlyName"), null);
        broadcast.setServiceClass(MyStromGateway.class);
        if (StringUtils.isEmpty(mac)) {
            broadcast.setMac(MyStromGateway.macFromUdn(device));
        }
        publish(broadcast);
    }

    /**
     * Sends a request to verify a myStrom device.
     * 
     * @param broadcast the received broadcast, gets the detected model
     * @return true if a model could be detected
     */
    private boolean verifyDevice(BroadcastData broadcast) {
        try {
            MyStromGateway bulb = new MyStromGateway();
            bulb.setConfiguredIp(broadcast.getIp());
            bulb.setPort(MyStromGateway.getPort3());
            // A non-empty model from detectModel counts as verified and is stored on the
            // broadcast. An empty model or any exception returns false.
            String model = bulb.detectModel();
            if (!StringUtils.isEmpty(model)) {
                broadcast.setModel(model);
                return true;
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
            // The one-second timeout lets the loop check listening about once a second.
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
                    if (result[6] == 'j' || result[6] == 'k') {
                        mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X", result[0], result[1], result[2],
                                result[3], result[4], result[5]);
                        mac = mac.toLowerCase();
                        BroadcastData broadcast = new BroadcastData(pack.getAddress().getHostAddress(), mac, result);
                        broadcast.setMac(mac);
                        broadcast.setServiceClass(MyStromGateway.class);
                        // Verification runs inline, so the receive loop waits for it.
                        // Announcements from devices that report no model are dropped.
                        if (verifyDevice(broadcast)) {
                            publish(broadcast);
                        }
                    }
                } catch (SocketTimeoutException expected) {
                } catch (Exception e) {
                    // A failure with one packet is logged and the loop keeps receiving.
                    Log.logThrowable("Error while receiving MulticastDNS Response", LogCategory.NETWORK, e);
                }
            }
        } catch (Exception e) {
            Log.logThrowable("Error while calling MulticastDNS", LogCategory.NETWORK, e);
        }
        // The socket is closed after a stop as well as after a setup failure.
        if (s != null) {
            s.close();
        }
    }

    @Override
    public GatewayDevice createDevice(BroadcastData broadcastData) {
        // The payload is a DnsResponse only when set in handle. Results from the UPnP path or
        // port 7979 carry a null or byte payload and use the default port.
        Object payload = broadcastData.getPayload();
        GatewayDevice device = new MyStromGateway();
        device.setConfiguredIp(broadcastData.getIp());
        device.setConfiguredMac(broadcastData.getMac());
        device.setPort(payload instanceof DnsResponse ? ((DnsResponse) payload).getPort() : MyStromGateway.getPort3());
        device.setNetName(broadcastData.getHostName());
        return device;
    }

    @Override
    public void handle(final DnsResponse resp) {
        // Only _hap._tcp.local responses are handled. Other mDNS answers that reach this handler
        // are ignored.
        if (resp.getDisplayName().indexOf("_hap._tcp.local") < 0) {
            return;
        }

        // Of those, only names containing switch or outlet, in any case, are taken. outlet also
        // selects the second model name below.
        if ((resp.getDisplayName().toLowerCase().contains("switch"))
                || (resp.getDisplayName().toLowerCase().contains("outlet"))) {

            // The MAC lookup escalates in steps: the cached ARP entry, then an ARP refresh and a
            // second read, then a forced lookup, and finally the id text record.
            String mac = NetworkManager.getInstance().getMacForIp(resp.getHostAddress());
            if (StringUtils.isEmpty(mac)) {
                // try to force an ARP lookup
                NetworkManager.getInstance().refreshArpFor(resp.getHostAddress());
                mac = NetworkManager.getInstance().getMacForIp(resp.getHostAddress());
                if (StringUtils.isEmpty(mac)) {
                    // try to force mac lookup
                    mac = NetworkManager.getInstance().forceMacLookup(resp.getHostAddress());
                }
            }
            if (StringUtils.isEmpty(mac)) {
                // use the id as mac address
                mac = resp.getTextRecord("id");
            }
            // The fn text record and the whole response go in. Having the response as payload is
            // what lets createDevice use the advertised port.
            BroadcastData broadcast = new BroadcastData(resp.getHostAddress(), mac, resp.getTextRecord("fn"), resp);
            broadcast.setServiceClass(MyStromGateway.class);
            // The host name here is the response's location value.
            broadcast.setHostName(resp.getLocation());
            broadcast.setModel(
                    (resp.getDisplayName().toLowerCase().contains("outlet")) ? "myStrom WiFi Switch 2" : "myStrom WiFi Switch");
            publish(broadcast);
        }
    }

    @Override
    public boolean supportsType(Class<? extends BaseGateway2> deviceClass) {
        if (MyStromGateway.class.equals(deviceClass)) {
            return true;
        }
        return false;
    }

    @Override
    public void startDiscovery() {
        // Set before the task is queued so a stopDiscovery call that comes before the listener
        // runs is not overwritten.
        this.listening = true;
        ThreadPool.execute(new NoOpTask() {

            @Override
            public void run() {
                // mDNS
                final MulticastDnsService dnsService = MulticastDnsService.getInstance();
                // The handler is added on every start, and stopDiscovery never removes it.
                dnsService.addHandler(MyStromBroadcast.this);
                dnsService.sendQuery("_hap._tcp.local");
                // UPNP
                final UpnpGateway upnpGateway = DeviceStore.getInstance().getGateway("gw.UPnP", UpnpGateway.class);
                for (final UpnpDevice device : upnpGateway.findDevicesMatching("mystrom")) {
                    handleUpnpDevice(device);
                }
                // myStrom device announcements
                listenForAnnouncements();
            }
        }, "MyStrom Broadcasting Service");
    }

    @Override
    public void stopDiscovery() {
        // Only the announcement loop stops, within about a second. The mDNS handler stays
        // registered.
        this.listening = false;
    }

}
