/*
 * Models a device reached through a UDP gateway. execute looks up a stored command by its key and
 * queues it on the gateway the device names, and logs a message when either is missing. It uses
 * the same linked rule as TCP devices, and is marked as able to learn commands but not sendable.
 */
package ch.cec.ircontrol.device;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.UdpCommand;
import ch.cec.ircontrol.gateway.BaseGateway2;

import org.w3c.dom.Node;

public class UdpDevice extends GatewayConnectedTarget {
    public UdpDevice() {
    }

    public UdpDevice(Node n) {
        super(n);
    }

    @Override
    public boolean isGatewayLinked() {
        Device2[] linkedGateway = DeviceStore.getInstance().getControlsByGateway(getGateway());
        return linkedGateway.length <= 1;
    }

    @Override
    public Command parseCommand(Node n) {
        return new UdpCommand(this, n);
    }

    @Override
    public TargetEditor createEditor() {
        return new DeviceDescriptorFactory(this);
    }

    @Override
    public void execute(Action mode, Object[] parameters) {
        // Only the single-key form is handled, and any other parameter count does nothing. Unlike
        // TCP devices, the stored command itself is queued, with no copy and no action set on it.
        if (parameters != null && (parameters.length == 1)) {
            Command cmd = getCommand((String) parameters[0]);
            BaseGateway2 gateway = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
            if (gateway != null && cmd != null) {
                gateway.enqueueCommand(this, cmd);
            } else if (gateway == null) {
                Log.logWithoutThrowable("No Gateway found to execute Command " + parameters[0] + " Gateway ID: "
                        + this.getGateway(), LogCategory.CONFIGURATION);
            } else if (cmd == null) {
                Log.logWithoutThrowable("No Command found with id " + parameters[0], LogCategory.CONFIGURATION);
            }
        }
    }

    @Override
    public void copyTo(Device2 device) {
        super.copyTo(device);
    }

    @Override
    public UdpDevice clone() {
        UdpDevice d = new UdpDevice();
        copyTo(d);
        return d;
    }

    @Override
    public String getTypeName() {
        return "UDP Device";
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public Command createCommand() {
        return new UdpCommand(this);
    }

    @Override
    public String getType() {
        return "UDP";
    }

    @Override
    public boolean supportsLearning() {
        return true;
    }

    @Override
    public boolean isSendable() {
        return false;
    }
}
