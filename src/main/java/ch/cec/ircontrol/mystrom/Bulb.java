/*
 * Gateway for a single networked bulb that it addresses over HTTP with JSON bodies. It owns one
 * BulbDevice, which it creates and registers in the DeviceStore either when built from a node or
 * on start. A "setstate" command from that device runs as a DeviceCommandRequest, and a request
 * without an error fires an on or off "state" event on the EventBus. Status requests run only once
 * an IP is known. Discovery listens for a broadcast whose MAC matches the configured one, takes
 * its IP and MAC, and then starts the gateway.
 */
package ch.cec.ircontrol.mystrom;

import ch.cec.ircontrol.broadcast.BroadcastData;
import ch.cec.ircontrol.broadcast.BroadcastService;
import ch.cec.ircontrol.broadcast.BroadcastServiceManager;
import ch.cec.ircontrol.broadcast.MyStromBulbBroadcast;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.ReferenceCommand;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.gateway.BaseGateway;
import ch.cec.ircontrol.gateway.StatusSource;
import ch.cec.ircontrol.hue.PowerState;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.trial.R;

import org.w3c.dom.Node;

/**
 * MyStrom-Bulb-Implementierung
 */
public class Bulb extends BaseGateway {

    /**
     * The one device this gateway controls; it stays null until registerDevice runs and is then
     * kept for the gateway's lifetime.
     */
    private BulbDevice device;

    /**
     * This constructor registers no device; start() does that later.
     */
    public Bulb() {
        initialize();
    }

    public Bulb(Node node) {
        super(node);
        initialize();
        // A gateway built from a node gets its device right away, before start is called.
        registerDevice();
    }

    private void registerDevice() {
        // The null guard makes registration happen once, because both the node constructor and
        // start() call this method.
        if (device == null) {
            device = new BulbDevice();
            // Gateway id and device id are both this gateway's id, so BulbDevice finds this
            // gateway again through DeviceStore.getGateway(getGateway(), Bulb.class).
            device.setGateway(getId());
            device.setName(getName());
            device.setId(getId());
            // Started before being stored, so the device already holds its "setstate" command when
            // other code finds it.
            device.start();
            DeviceStore.getInstance().addControl(device);
        }

    }


    /**
     * The bulb takes its commands as JSON bodies.
     */
    private void initialize() {
        setContentType("application/json");
    }

    public BulbDevice getDevice() {
        return device;
    }

    @Override
    public String getTypeId() {
        return "MyStromBulb";
    }

    @Override
    public String getTypeName() {
        return "MyStrom Bulb";
    }

    @Override
    public int getIconResource() {
        return R.drawable.ktip;
    }

    public static int getDefaultPort() {
        return 80;
    }

    @Override
    public boolean canDiscover() {
        return true;
    }

    @Override
    public boolean needsRestart() {
        return true;
    }

    @Override
    public boolean usesWorkerThread() {
        return true;
    }

    @Override
    public boolean isSecured() {
        return true;
    }

    @Override
    public boolean isActivated() {
        return super.isActivated();
    }

    @Override
    public EditItem getEditItem() {
        return new BulbGroupButtonPanel(this);
    }


    @Override
    public void executeCommand(Device2 device, Command command) {
        // Only "setstate" is handled and other command ids are ignored; the cast expects the
        // ReferenceCommand that BulbDevice.start creates.
        if ("setstate".equals(command.getId())) {
            ReferenceCommand refCommand = (ReferenceCommand) command;
            DeviceCommandRequest request = new DeviceCommandRequest(this, refCommand);
            runOperation(request);
            // The error is read straight after runOperation, so an event fires only when the
            // request reports no error.
            if (request.getError() == null) {
                ColorAction action = refCommand.getTarget();
                Event event = null;
                // Here device is the method parameter, not the field. A null state or any state
                // other than on or off fires no event.
                if (action.getState() != null && action.getState().equals(PowerState.on)) {
                    event = new Event(device.getId(), "state", "on");
                } else if (action.getState() != null && action.getState().equals(PowerState.off)) {
                    event = new Event(device.getId(), "state", "off");
                }
                if (event != null) {
                    EventBus.fire(event);
                }
            }
        }
    }

    @Override
    public void sendStatusRequest(final StatusSource target) {
        // Requests are dropped while no IP is known, for example before discovery has found the
        // bulb. Only ApiRequest targets such as BulbState are run.
        if (!StringUtils.isEmpty(getCurrentIp())) {
            if (target instanceof ApiRequest) {
                runOperation((ApiRequest) target);
            }
        }
    }

    @Override
    protected void startDiscovery() {
        // picks up IP and MAC of this bulb from the discovery broadcast while no IP is known
        BroadcastService broadcast1 = BroadcastServiceManager.getInstance().getService(MyStromBulbBroadcast.class);
        broadcast1.setListener(new Sink() {
            @Override
            public void write(Object data) {
                if (data instanceof BroadcastData) {
                    BroadcastData broadcastData = (BroadcastData) data;
                    // The configured MAC is lowercased before the comparison, but the broadcast
                    // MAC is used as given; with no configured MAC nothing matches.
                    if (getConfiguredMac() != null && getConfiguredMac().toLowerCase().equals(broadcastData.getMac())) {
                        // The IP is taken from the first matching broadcast only; later broadcasts
                        // do not replace an IP that is already set.
                        if (getCurrentIp() == null) {
                            setIp(broadcastData.getIp());
                            setMac(broadcastData.getMac());
                            // Starts the gateway only if it is not yet ready, so a repeated match
                            // does not start it twice.
                            if (!isReady()) {
                                start();
                            }
}
                    }
                }
            }
        });
        broadcast1.startOnce();
    }

    @Override
    public void start() {
        super.start();
        // This covers gateways made with the no-arg constructor; for node-built ones the null
        // guard skips the step.
        registerDevice();
    }
}
