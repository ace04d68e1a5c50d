/*
 * An IR target device that stores the id of an IR protocol and hands its commands to a gateway.
 * Commands parsed from XML or newly created are IRDroidSignal objects. execute looks one up by id,
 * attaches the triggering IrAction and enqueues it on the gateway that DeviceStore holds under
 * this target's gateway id. The protocol is read from and written to XML next to the inherited
 * identity fields, and copyTo and clone carry it over.
 */
package ch.cec.ircontrol.irdroid;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class IrDroidTarget extends UdpDevice
{
    /**
     * Protocol id; IrDroidUsbGateway.buildSignal resolves it through DeviceStore.getModule when a
     * command has neither a raw sequence nor CCF text.
     */
    private String protocol;

    public IrDroidTarget()
    {
    }

    public IrDroidTarget(Node node)
    {
        super(node);
        // Left null when the node has no protocol child readable as a string.
        if (XmlUtils.isParsableAs(node, "protocol", String.class))
        {
            protocol = XmlUtils.getChildText(node, "protocol");
        }
    }

    @Override
    public boolean isGatewayLinked()
    {
        return false;
    }

    public String getProtocol()
    {
        return protocol;
    }

    @Override
    public Command parseCommand(Node node)
    {
        return new IRDroidSignal(this, node);
    }

    @Override
    public TargetEditor createEditor()
    {
        return new IrDroidTargetEditor(this);
    }

    @Override
    public void execute(Action status, Object[] parameters)
    {
        // The only parameter is the command id; null or any other count returns without logging.
        if (parameters == null || parameters.length != 1)
        {
            return;
        }

        IrCommand command = (IRDroidSignal)getCommand((String)parameters[0]);
        BaseGateway2 gateway = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
        // When either lookup fails nothing is sent and only one log line is written, with a
        // missing gateway reported first.
        if (gateway != null && command != null)
        {
            command.setIrAction((IrAction)status);
            gateway.enqueueCommand(this, command);
        }
        else
        {
            if (gateway == null)
            {
                Log.logWithoutThrowable("No Gateway found to execute Command " + parameters[0] + " Gateway ID: " + getGateway(), LogCategory.CONFIGURATION);
            }
            else if (command == null)
            {
                Log.logWithoutThrowable("No Command found with id " + parameters[0], LogCategory.CONFIGURATION);
            }
        }
    }

    @Override
    public void copyTo(Device2 device)
    {
        super.copyTo(device);
        ((IrDroidTarget)device).protocol = protocol;
    }

    @Override
    public IrDroidTarget clone()
    {
        IrDroidTarget device = new IrDroidTarget();
        copyTo(device);
        return device;
    }

    @Override
    public String getTypeName()
    {
        return "IrDroid Target";
    }

    @Override
    public String identityToXml(String indentation)
    {
        String xml = super.identityToXml(indentation);

        // A null or empty protocol, such as the empty string the editor stores when nothing is
        // selected, writes no protocol element.
        if (protocol != null && (protocol.length() != 0))
        {
            xml += indentation + "<protocol>" + this.protocol + "</protocol>\r\n";
        }

        return (xml);
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    @Override
    public boolean isOnline()
    {
        return true;
    }

    @Override
    public Command createCommand()
    {
        return (new IRDroidSignal(this));
    }

    @Override
    public String getDisplayType()
    {
        return ("IR Target");
    }

    @Override
    public String getType()
    {
        return "IRDroid";
    }

    @Override
    public boolean isSendable()
    {
        return true;
    }

    @Override
    public synchronized void reset()
    {
        super.reset();
    }
}
