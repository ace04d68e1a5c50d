/*
 * Finds openHAB servers that answer an mDNS query for _openhab-server-ssl._tcp.local and publishes
 * those whose gateway reports a UUID. handle looks up the MAC and builds a BroadcastData that
 * carries the DnsResponse as payload. It then starts an OpenHabGateway made through createDevice.
 * Only when that gateway yields a UUID is the UUID stored as the response's user data and the
 * result published. createDevice reads the REST path from the uri text record and the UUID from
 * that user data.
 */
package ch.cec.ircontrol.broadcast;

import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.net.DnsResponse;
import ch.cec.ircontrol.net.MulticastDnsService;
import ch.cec.ircontrol.net.MulticastDnsService.ResponseHandler;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

/**
 * Broadcast service looking for openHab controllers.
 */
public class OpenHabBroadcast extends DiscoveryBase implements ResponseHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    public GatewayDevice createDevice(BroadcastData broadcastData) {
        OpenHabGateway device = new OpenHabGateway();
        device.setConfiguredIp(broadcastData.getIp());
        device.setConfiguredMac(broadcastData.getMac());
        device.setPort(OpenHabGateway.getDefaultPort());
        // Precondition: the payload must be the DnsResponse set by handle.
        DnsResponse resp = (DnsResponse) broadcastData.getPayload();
        String relUri = resp.getTextRecord("uri");
        device.setRestPath(relUri);
        device.setNetName(broadcastData.getHostName());
        // User data is empty during the probe call from handle. It holds the UUID once handle has
        // stored it, so devices created from the published result get that UUID.
        if (resp.getUserData() != null) {
            device.setUuid(resp.getUserData().toString());
        }
        return device;
    }

    @Override
    public void handle(final DnsResponse resp) {
        if (resp.getDisplayName().indexOf("_openhab-server-ssl._tcp.local") < 0) {
            return;
        }

        // The MAC lookup escalates in steps: the cached ARP entry, then an ARP refresh and a
        // second read, then a forced lookup.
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
        BroadcastData broadcast = new BroadcastData(resp.getHostAddress(), mac, resp.getDisplayName(), resp);
        broadcast.setServiceClass(OpenHabGateway.class);
        // now start the gateway to determine the uuid
        OpenHabGateway gw = (OpenHabGateway) createDevice(broadcast);
        gw.start();
        if (!StringUtils.isEmpty(gw.getUuid())) {
            // store away for later
            resp.setUserData(gw.getUuid());
            publish(broadcast);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsType(Class<? extends BaseGateway2> deviceClass) {
        if (OpenHabGateway.class.equals(deviceClass)) {
            return true;
        }
        return false;
    }

    @Override
    public void startDiscovery() {
        ThreadPool.execute(new NoOpTask() {

            @Override
            public void run() {
                // mDNS
                final MulticastDnsService dnsService = MulticastDnsService.getInstance();
                dnsService.addHandler(OpenHabBroadcast.this);
                // Results reach handle through the registered handler, not through the return of
                // sendQuery.
                dnsService.sendQuery("_openhab-server-ssl._tcp.local");
            }
        }, "OpenHab Broadcasting Service");
    }

    /**
     * Does nothing. The handler added in startDiscovery stays registered, and every start adds it
     * again.
     */
    @Override
    public void stopDiscovery() {
    }

}
