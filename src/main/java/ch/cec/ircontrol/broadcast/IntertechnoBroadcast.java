/*
 * Finds Intertechno gateways with a Broadcaster on the gateway's second port and turns each result
 * into an IntertechnoGateway. startDiscovery works on the thread pool. It first kills any port
 * broadcast on that port, then passes every received BroadcastData to a Sink that fills in the MAC
 * and publishes the result. createDevice later maps a published result to a device on that same
 * port. stopDiscovery stops the search by killing the port broadcast.
 */
package ch.cec.ircontrol.broadcast;

import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.IntertechnoGateway;
import ch.cec.ircontrol.net.Broadcaster;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

/**
 * Discovers Intertechno gateways on the local network.
 */
public class IntertechnoBroadcast extends DiscoveryBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public GatewayDevice createDevice(BroadcastData broadcastData) {
        // IP, MAC and host name come from the discovery result, but the port is always the fixed
        // second port and is never read from the result.
        GatewayDevice device = new IntertechnoGateway();
        device.setConfiguredIp(broadcastData.getIp());
        device.setConfiguredMac(broadcastData.getMac());
        device.setPort(IntertechnoGateway.getPort2());
        device.setNetName(broadcastData.getHostName());
        return device;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsType(Class<? extends BaseGateway2> deviceClass) {
        if (IntertechnoGateway.class.equals(deviceClass)) {
            return true;
        }
        return false;
    }

    @Override
    public void startDiscovery() {
        ThreadPool.execute(new NoOpTask() {
            @Override
            public void run() {
                // This matches what stopDiscovery does and runs before a new Broadcaster starts on
                // the same port, so a repeated start first ends the earlier one.
                Broadcaster.killPortBroadcast(IntertechnoGateway.getPort2());
                new Broadcaster(new Sink() {
                    @Override
                    public void write(Object data) {
                        BroadcastData broadcast = (BroadcastData) data;
                        // The ARP entry is refreshed before it is read so a device that just
                        // answered has a better chance of showing up. An empty result falls back
                        // to forceMacLookup, and the MAC may still be empty if both fail.
                        NetworkManager.getInstance().refreshArpFor(broadcast.getIp());
                        String mac = NetworkManager.getInstance().getMacForIp(broadcast.getIp());
                        if (StringUtils.isEmpty(mac)) {
                            // try to force mac lookup
                            mac = NetworkManager.getInstance().forceMacLookup(broadcast.getIp());
                        }
                        // The service class tells later consumers which gateway type this result
                        // belongs to and so which createDevice applies.
                        broadcast.setServiceClass(IntertechnoGateway.class);
                        broadcast.setMac(mac);
                        publish(broadcast);
                    }
                }).discover(IntertechnoGateway.getPort2());
            }
        }, "Intertechno Gateway Broadcast");
    }

    @Override
    public void stopDiscovery() {
        // This is the only stop action, and it ends whatever listens on the second port.
        Broadcaster.killPortBroadcast(IntertechnoGateway.getPort2());
    }

}
