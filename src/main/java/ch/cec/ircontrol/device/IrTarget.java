/*
 * Models an infrared target that is driven through a gateway: its protocol, device and subdevice
 * are read from an XML node, copied between instances and written back as XML identity lines.
 * Sending works by looking up a stored command by its id, finding this target's configured gateway
 * in the DeviceStore, attaching the triggering IR action to the command and queueing it on that
 * gateway. Cloning creates an empty target and fills it through copyTo, so the superclass state
 * travels with the three IR fields.
 */
package ch.cec.ircontrol.device;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.util.XmlUtils;
import org.w3c.dom.Node;

public class IrTarget extends UdpDevice {
    /**
     * Each of these three stays null when the XML lacks the element or it does not parse as the
     * expected type.
     */
    private String protocol;
    private Integer device;
    private Integer subdevice;

    public IrTarget() {
    }

    /**
     * Any exception while reading the children disables the device instead of propagating, so a
     * malformed entry still yields an object.
     */
    public IrTarget(Node node) {
        super(node);
        try {
            if (XmlUtils.isParsableAs(node, "protocol", String.class))
                this.protocol = XmlUtils.getChildText(node, "protocol");
            if (XmlUtils.isParsableAs(node, "device", Integer.class))
                this.device = XmlUtils.getIntChildOrNull(node, "device");
            if (XmlUtils.isParsableAs(node, "subdevice", Integer.class))
                this.subdevice = XmlUtils.getIntChildOrNull(node, "subdevice");
        } catch (Exception e) {
            setEnabled(false);
        }
    }

    @Override
    public boolean isGatewayLinked() {
        return false;
    }

    @Override
    public boolean supportsLearning() {
        return true;
    }

    public Integer getDevice() {
        return device;
    }

    @Override
    public Command parseCommand(Node line) {
        return new IrCommand(this, line);
    }

    public String getProtocol() {
        return protocol;
    }

    public Integer getSubdevice() {
        return subdevice;
    }

    @Override
    public TargetEditor createEditor() {
        return new IrDeviceEditor(this);
    }

    @Override
    public void execute(Action action, Object[] arguments) {
        // Calls with null arguments, or with any count other than one, are silently ignored.
        if (arguments == null)
            return;
        // exactly one argument: the id of the command to send
        if (arguments.length != 1)
            return;
        IrCommand command = (IrCommand) getCommand((String) arguments[0]);
        BaseGateway2 gateway = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
        // If both lookups fail, only the gateway message is logged, since that branch is checked
        // first.
        if (gateway == null || command == null) {
            String message;
            if (gateway == null)
                message = "No Gateway found to execute Command " + arguments[0] + " Gateway ID: " + getGateway();
            else {
                if (command != null)
                    return;
                message = "No Command found with id " + arguments[0];
            }
            Log.logWithoutThrowable(message, LogCategory.CONFIGURATION);
            return;
        }
        // The action must be an IrAction or this cast throws; it is set before queueing so the
        // gateway sees it with the command.
        command.setIrAction((IrAction) action);
        gateway.enqueueCommand(this, command);
    }

    @Override
    public void copyTo(Device2 destination) {
        super.copyTo(destination);
        // Destination must be an IrTarget, otherwise the cast throws after the superclass fields
        // were already copied.
        IrTarget tmp = (IrTarget) destination;
        tmp.protocol = protocol;
        tmp.device = device;
        tmp.subdevice = subdevice;
    }

    protected void setDevice(Integer device) {
        this.device = device;
    }

    @Override
    public IrTarget clone() {
        IrTarget destination = new IrTarget();
        copyTo(destination);
        return destination;
    }

    protected void setSubdevice(Integer subdevice) {
        this.subdevice = subdevice;
    }

    @Override
    public String getTypeName() {
        return "IRTrans IR Target";
    }

    @Override
    public String identityToXml(String insert) {
        String xml = super.identityToXml(insert);
        // A null or empty protocol is omitted; with insert "  ", protocol "RC5" and device 3 this
        // appends "  <protocol>RC5</protocol>\r\n  <device>3</device>\r\n".
        if (protocol != null && protocol.length() != 0)
            xml += insert + "<protocol>" + protocol + "</protocol>\r\n";
        if (device != null)
            xml += insert + "<device>" + device + "</device>\r\n";
        if (subdevice != null)
            xml += insert + "<subdevice>" + subdevice + "</subdevice>\r\n";
        return xml;
    }

    @Override
    public boolean isSendable() {
        return true;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public Command createCommand() {
        return new IrCommand(this);
    }

    @Override
    public String getDisplayType() {
        return "IR Target";
    }

    @Override
    public String getType() {
        return "IRTrans";
    }
}
