/*
 * Turns UPnP devices reported on the EventBus into results for MyStromGateway, HueGateway and
 * FritzBoxGateway. startDiscovery registers this listener and, if the UPnP gateway exists, asks it
 * to search. Each broadcastresult event that carries a UpnpDevice is matched by onEvent, which
 * resolves a MAC, builds a BroadcastData with the device as payload and publishes it. createDevice
 * later picks the gateway type from the result's service class and sets that type's default port.
 * stopDiscovery unregisters the listener, so later events are ignored.
 */
package ch.cec.ircontrol.broadcast;

import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.fritzbox.FritzBoxGateway;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.GatewayDevice;
import ch.cec.ircontrol.gateway.MyStromGateway;
import ch.cec.ircontrol.hue.HueGateway;
import ch.cec.ircontrol.net.NetworkManager;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.upnp.UpnpGateway;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;

/**
 * Broadcast service looking for UpnP controllers.
 */
public class UpnpBroadcast extends DiscoveryBase implements EventListener {

    /**
     * Being protected, the constructor can be called only from this package or from subclasses.
     */
    protected UpnpBroadcast() {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * ch.cec.ircontrol.broadcast.BroadcastService#createDevice(ch.cec.ircontrol
     * .gateway.broadcast.BroadcastData)
     */
    @Override
    public GatewayDevice createDevice(BroadcastData broadcastData) {
        // The device stays null and the port 0 until a branch matches. A service class that none
        // of the three accept returns null.
        GatewayDevice device = null;
        int defaultPort = 0;
        // The test holds when the service class is MyStromGateway or one of its supertypes. A
        // supertype shared by all three gateways would therefore land in this first branch.
        if (broadcastData.getServiceClass().isAssignableFrom(MyStromGateway.class)) {
            device = new MyStromGateway();
            device.setConfiguredIp(broadcastData.getIp());
            device.setConfiguredMac(broadcastData.getMac());
            defaultPort = MyStromGateway.getPort3();
        } else if (broadcastData.getServiceClass().isAssignableFrom(HueGateway.class)) {
            device = new HueGateway();
            device.setConfiguredIp(broadcastData.getIp());
            device.setConfiguredMac(broadcastData.getMac());
            defaultPort = HueGateway.getDefaultPort();
        } else if (broadcastData.getServiceClass().isAssignableFrom(FritzBoxGateway.class)) {
            device = new FritzBoxGateway();
            device.setConfiguredIp(broadcastData.getIp());
            // Unlike the other branches, the MAC comes from the UPnP device's UDN, and the
            // looked-up MAC in the result is not used. It stays unset when the payload is not a
            // UpnpDevice.
            Object pl = broadcastData.getPayload();
            if (pl instanceof UpnpDevice) {
                String mac = ((FritzBoxGateway) device).macFromUdn((UpnpDevice) pl);
                device.setConfiguredMac(mac);
            }
            defaultPort = FritzBoxGateway.defaultPort;
        } else {
            return null;
        }
        // Every branch supplies a default port. The port is never taken from the result.
        device.setPort(defaultPort);
        device.setNetName(broadcastData.getHostName());
        return device;
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.cec.ircontrol.event.EventListener#onEvent(ch.cec.ircontrol.event.
     * Event)
     */
    @Override
    public void onEvent(Event e) {
        // Only broadcastresult events carrying a UpnpDevice are handled. Anything else on the bus
        // is ignored.
        if ("broadcastresult".equals(e.getProperty())) {
            Object data = e.getData();
            if (data instanceof UpnpDevice) {
                UpnpDevice device = (UpnpDevice) data;
                // The ARP entry is refreshed before it is read, and forceMacLookup is the fallback
                // when the entry is still empty.
                NetworkManager.getInstance().refreshArpFor(device.getIp());
                String mac = NetworkManager.getInstance().getMacForIp(device.getIp());
                if (StringUtils.isEmpty(mac)) {
                    // try to force mac lookup
                    mac = NetworkManager.getInstance().forceMacLookup(device.getIp());
                }
                BroadcastData broadcast = null;
                Class serviceClass = null;
                // The checks run in the order mystrom, hue, FRITZ!Box, so a device matching
                // several takes the first. A device matching none is not published.
                if (device.matches("mystrom")) {
                    broadcast = new BroadcastData(device.getIp(), mac, device.getDescriptionField("friendlyName"), device);
                    broadcast.setHostName(device.getHostName());
                    serviceClass = MyStromGateway.class;
                } else if (device.matches("hue")) {
                    String bridgeId = device.getHeader("hue-bridgeid");
                    // A 16-character bridge id such as "001788fffe123456" gives
                    // "00:17:88:12:34:56"; characters 6-9 are skipped. A missing header keeps
                    // the looked-up mac.
                    if (bridgeId != null && bridgeId.length() == 16) {
                        String mac1 = bridgeId.substring(0, 2) + ":" + bridgeId.substring(2, 4) + ":" + bridgeId.substring(4, 6);
                        String mac2 = bridgeId.substring(10, 12) + ":" + bridgeId.substring(12, 14) + ":" + bridgeId.substring(14, 16);
                        mac = (mac1 + ":" + mac2).toLowerCase();
                        // Records the derived MAC for the device IP so that later lookups find it.
                        NetworkManager.getInstance().putMac(mac, device.getIp());
                    }
                    broadcast = new BroadcastData(device.getIp(), mac, device.getDescriptionField("friendlyName"), device);
                    broadcast.setHostName(device.getHostName());
                    serviceClass = HueGateway.class;
                } else if (device.matches("FRITZ!Box")) {
                    // A FRITZ!Box match is published only when its friendlyName also starts with
                    // FRITZ!Box. Otherwise broadcast stays null and nothing is sent.
                    if ((device.getDescriptionField("friendlyName") != null) && device.getDescriptionField("friendlyName").startsWith("FRITZ!Box")) {
                        broadcast = new BroadcastData(device.getIp(), mac, device.getDescriptionField("friendlyName"), device);
                        broadcast.setHostName(device.getHostName());
                        serviceClass = FritzBoxGateway.class;
                    }
                }
                if ((broadcast != null) && (serviceClass != null)) {
                    broadcast.setServiceClass(serviceClass);
                    publish(broadcast);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * ch.cec.ircontrol.broadcast.BroadcastService#supportsType(java.lang.Class)
     */
    @Override
    public boolean supportsType(Class<? extends BaseGateway2> deviceClass) {
        if (MyStromGateway.class.equals(deviceClass)) {
            return true;
        }
        if (HueGateway.class.equals(deviceClass)) {
            return true;
        }
        if (FritzBoxGateway.class.equals(deviceClass)) {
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
        // The listener is added before the search is queued, so results produced by that search
        // reach onEvent.
        EventBus.addListener(this);
        ThreadPool.execute(new NoOpTask() {
            @Override
            public void run() {
                UpnpGateway upnpGateway = DeviceStore.getInstance().getGateway("gw.UPnP", UpnpGateway.class);
                // Without a gw.UPnP gateway no search runs, though the listener stays registered
                // until stopDiscovery.
                if (upnpGateway != null) {
                    upnpGateway.search();
                }
            }
        }, "UPnP Broadcasting Service");
    }

    /*
     * (non-Javadoc)
     * 
     * @see ch.cec.ircontrol.broadcast.BroadcastService#stopDiscovery()
     */
    @Override
    public void stopDiscovery() {
        // After this call, results from a search still running are no longer published.
        EventBus.removeListener(this);
    }

}
