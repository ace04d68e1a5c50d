/*
 * Represents an infrared target that is sent through an IR blaster gateway, adding an optional
 * protocol name to the UDP device base. The protocol is read from and written to the device XML,
 * copied on clone and chosen in the device editor. Commands for this target are IRBlasterCommand
 * objects. execute looks up a command by id, attaches the triggering action to it and hands it to
 * the gateway named by getGateway, which queues it for sending.
 */
package ch.cec.ircontrol.irblaster;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class IRBlasterDevice extends UdpDevice {
    /**
     * Name of the IR protocol definition used to build signals from numeric codes. It is null or
     * empty when none is set, and in that case it is left out of the XML.
     */
    private String protocol;

    public IRBlasterDevice() {
        super();
    }

    public IRBlasterDevice(Node node) {
        super(node);
        if (XmlUtils.isParsableAs(node, "protocol", String.class)) { //$NON-NLS-1$
            this.protocol = XmlUtils.getChildText(node, "protocol"); //$NON-NLS-1$
        }
    }

    @Override
    public synchronized void reset() {
        super.reset();
    }


    @Override
    public Command createCommand() {
        return new IRBlasterCommand(this);
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    public String getProtocol() {
        return protocol;
    }

    @Override
    public Command parseCommand(Node node) {
        return new IRBlasterCommand(this, node);
    }

    @Override
    public String getTypeName() {
        return "IRBlaster Target";
    }

    @Override
    public String getType() {
        return "IRBlaster";
    }

    @Override
    public String getDisplayType() {
        return "IR Target";
    }

    @Override
    public boolean isGatewayLinked() {
        return false;
    }

    @Override
    public TargetEditor createEditor() {
        return new IRBlasterDeviceEditor(this);
    }

    @Override
    public boolean isSendable() {
        return true;
    }

    @Override
    public void execute(Action action, Object[] params) {
        // Exactly one parameter, the command id, is expected; any other count is ignored without a
        // log entry.
        if (params == null || params.length != 1) {
            return;
        }
        // The cast relies on the stored commands being IRBlasterCommand objects, which is what
        // createCommand and parseCommand produce.
        IRBlasterCommand command = (IRBlasterCommand) getCommand((String) params[0]);
        // The gateway is looked up on every call by the stored gateway id. A missing gateway or
        // command is logged as a configuration problem rather than thrown.
        BaseGateway2 gateway = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
        if (gateway == null || command == null) {
            String msg;
            if (gateway == null) {
                msg = "No Gateway found to execute Command " + params[0] + " Gateway ID: " + getGateway();
            } else if (command == null) {
                msg = "No Command found with id " + params[0];
            } else {
                return;
            }
            Log.logWithoutThrowable(msg, LogCategory.CONFIGURATION);
            return;
        }
        // The cast requires the action to be an IrAction; any other action type throws here.
        command.setIrAction((IrAction) action);
        gateway.enqueueCommand(this, command);
    }

    @Override
    public String identityToXml(String indent) {
        String result = super.identityToXml(indent);
        // Protocol is written as a child element only when it is non-empty, under the same tag the
        // XML constructor reads back.
        if (protocol != null && protocol.length() != 0) {
            result += indent + "<protocol>" + protocol  + "</protocol>\r\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        return result;
    }

    @Override
    public void copyTo(Device2 target) {
        super.copyTo(target);
        // target must be an IRBlasterDevice, or the cast throws.
        IRBlasterDevice other = (IRBlasterDevice) target;
        other.protocol = protocol;
    }

    @Override
    public IRBlasterDevice clone() {
        IRBlasterDevice clone = new IRBlasterDevice();
        copyTo(clone);
        return clone;
    }

    public void setProtocol(String newValue) {
        this.protocol = newValue;
    }
}
