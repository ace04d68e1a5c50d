/*
 * Models a device reached through a TCP gateway, whose commands are sent by queueing them on that
 * gateway. Its behaviour depends on isGatewayLinked. When the gateway lists at most one control,
 * the device uses the inherited property list and has no dynamic properties. Otherwise, the
 * response handlers of its TCP commands become properties and dynamic properties. Reading such a
 * value goes from getProperty to getDynamicValue, which runs the referenced command on the
 * TcpGateway. execute copies each stored command before queueing it, so the action set on it
 * leaves the stored command unchanged.
 */
package ch.cec.ircontrol.device;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.command.TcpCommand;
import ch.cec.ircontrol.command.TcpCommandWithListener;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.TcpGateway;
import ch.cec.ircontrol.itach.SequenceCommand;
import ch.cec.ircontrol.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;

public class TcpDevice extends GatewayConnectedTarget {
    public TcpDevice() {
    }

    public TcpDevice(Node n) {
        super(n);
    }

    @Override
    public boolean isGatewayLinked() {
        Device2[] linkedGateway = DeviceStore.getInstance().getControlsByGateway(getGateway());
        return linkedGateway.length <= 1;
    }

    public Property[] getCommandTargets() {
        // Linked devices own the properties as Device and others as Target. When this is reached
        // through getProperties the device is unlinked, so the owner is Target.
        Property.PropertyOwner owner = Property.PropertyOwner.Target;
        if (isGatewayLinked())
            owner = Property.PropertyOwner.Device;
        HashMap<String, Property> idRefs = new HashMap<>();
        for (Command c : getCommands()) {
            if (c instanceof TcpCommand) {
                for (SequenceCommand s : ((TcpCommand) c).getSteps()) {
                    if (s.getResponseHandlers().length != 0) {
                        for (ResponseHandler r : s.getResponseHandlers()) {
                            if (!StringUtils.isEmpty(r.getId())) {
                                // A handler with an id gets a property keyed "<command
                                // key>#<handler id>". Handlers in every step of that command share
                                // it and add their values as allowed values.
                                Property v = idRefs.get(c.getKey() + "#" + r.getId());
                                if (v == null) {
                                    v = new Property(owner, this.getTypeName(), this.getId(), this.getName(),
                                            Property.PropertyType.String, c.getKey() + "#" + r.getId());
                                    idRefs.put(c.getKey() + "#" + r.getId(), v);
                                }
                                // Allowed values accumulate. For example, command "power" with a
                                // handler id "state" of value "on" in one step and "off" in
                                // another yields one property "power#state" that allows on and
                                // off.
                                v.addAllowedValue(r.getValue());
                            } else {
                                // A handler without an id is keyed by its parameter alone, without
                                // the command key. The same parameter used in different commands
                                // therefore merges into one property.
                                Property v = idRefs.get(r.getParameter());
                                if (v == null) {
                                    v = new Property(owner, this.getTypeName(), this.getId(), this.getName(),
                                            Property.PropertyType.String, r.getParameter());
                                    idRefs.put(r.getParameter(), v);
                                }
                                v.addAllowedValue(r.getValue());
                            }
                        }
                    }
                }
            }
        }

        // The array order follows the HashMap and is not defined.
        return idRefs.values().toArray(new Property[idRefs.size()]);
    }

    /**
     * Starts from the inherited dynamic properties. It appends one Device-sourced reference for
     * each response handler that has an id, using the "<command key>#<id>" path that
     * getDynamicValue splits. Handlers without an id get no reference, and an id that repeats
     * across steps adds one entry per handler.
     */
    public DynamicProperty[] getCommandReferences() {
        List<DynamicProperty> names = new ArrayList<>();
        names.addAll(Arrays.asList(super.getDynamicProperties()));
        for (Command c : getCommands()) {
            if (c instanceof TcpCommand) {
                for (SequenceCommand s : ((TcpCommand) c).getSteps()) {
                    if (s.getResponseHandlers().length != 0) {
                        for (ResponseHandler r : s.getResponseHandlers()) {
                            if (!StringUtils.isEmpty(r.getId())) {
                                names.add(new DynamicProperty(DynamicProperty.Source.Device, this.getId(),
                                        c.getKey() + "#" + r.getId()));
                            }
                        }
                    }
                }
            }
        }
        return names.toArray(new DynamicProperty[names.size()]);
    }

    @Override
    public TcpCommand parseCommand(Node n) {
        return new TcpCommand(this, n);
    }

    @Override
    public TargetEditor createEditor() {
        return new TcpTargetHandler(this);
    }

    @Override
    public Object getProperty(DynamicProperty name) {
        // A dynamic command result takes priority, and a null result falls through to the
        // inherited value.
        Object v = getDynamicValue(name);
        if (v != null)
            return v;
        return super.getProperty(name);
    }

    @Override
    public void execute(Action mode, Object[] parameters) {
        // A single parameter is a command key. The command is cloned, so setting the action does
        // not change the stored command.
        if (parameters != null && (parameters.length == 1)) {
            TcpCommand cmd = (TcpCommand) getCommand((String) parameters[0]);
            BaseGateway2 gateway = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
            if (gateway != null && cmd != null) {
                TcpCommand clone = cmd.clone();
                clone.setAction(mode);
                gateway.enqueueCommand(this, clone);
            } else if (gateway == null) {
                Log.logWithoutThrowable("No Gateway found to execute Command " + parameters[0] + " Gateway ID: "
                        + this.getGateway(), LogCategory.CONFIGURATION);
            } else if (cmd == null) {
                Log.logWithoutThrowable("No Command found with id " + parameters[0], LogCategory.CONFIGURATION);
            }
        } else if (parameters != null && (parameters.length == 2)) {
            Command cmd = getCommand((String) parameters[0]);
            if (!(cmd instanceof TcpCommand) || !(parameters[1] instanceof Sink))
                return;
            Command clone = new TcpCommandWithListener(this, (Sink) parameters[1]);
            cmd.copyTo(clone);
            ((TcpCommand) clone).setAction(mode);
            BaseGateway2 gateway = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
            if (gateway != null && cmd != null) {
                gateway.enqueueCommand(this, clone);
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

    public Object getDynamicValue(DynamicProperty name) {
        // Looks the gateway up as a TcpGateway. If none is found, the failure is logged and the
        // inherited value is returned.
        BaseGateway2 g = DeviceStore.getInstance().getGateway(getGateway(), TcpGateway.class);
        if (g != null) {
            TcpGateway tcp = (TcpGateway) g;
            if (name != null) {
                // First tries the whole path as a command key. That command is accepted only when
                // none of its steps has response handlers, and it is then run with no response id.
                Command refCmd = getCommand(name.getPath());
                if (refCmd != null && (refCmd instanceof TcpCommand)) {
                    for (SequenceCommand s : ((TcpCommand) refCmd).getSteps()) {
                        if (s.getResponseHandlers().length > 0) {
                            Log.logWithoutThrowable("Commands with ResponseHandlers can not be used as dynamic property. Command: " + refCmd.getKey(), LogCategory.CONFIGURATION);
                            // Returning null makes getProperty fall back to the inherited value.
                            return null;
                        }
                    }
                    return tcp.runCommands(this, (TcpCommand) refCmd, null);
                }
                // path of the form "<command>#<response id>"
                String[] s = name.getPath().split("[#]");
                // For example, "volume#level" runs command "volume" and returns the response of
                // its handler with id "level". A path with no "#" or with more than one "#" is
                // logged and falls through.
                if (s.length == 2) {
                    Command r = getCommand(s[0]);
                    if (r instanceof TcpCommand) {
                        return tcp.runCommands(this, (TcpCommand) r, s[1]);
                    }
                } else
                    Log.logWithoutThrowable("Command structure is not allowed " + name.getPath(), LogCategory.CONFIGURATION);
            }
        } else
            Log.logWithoutThrowable("Gateway " + getGateway() + "not found", LogCategory.CONFIGURATION);
        // Reached whenever no command was run: the gateway or name is missing, the path is
        // malformed, or the named command is not a TCP command.
        return super.getProperty(name);
    }

    @Override
    public Property[] getProperties() {
        // Unlinked devices publish their response handlers as properties, and linked ones keep the
        // inherited list.
        if (!isGatewayLinked())
            return getCommandTargets();
        return super.getProperties();
    }

    @Override
    public TcpDevice clone() {
        TcpDevice d = new TcpDevice();
        // copyTo only delegates to the inherited copy, so the clone carries whatever state that
        // copy transfers.
        copyTo(d);
        return d;
    }

    @Override
    public DynamicProperty[] getDynamicProperties() {
        if (!isGatewayLinked())
            return getCommandReferences();
        // Linked devices expose no dynamic properties at all, not even inherited ones.
        return new DynamicProperty[0];
    }

    @Override
    public String getTypeName() {
        return "TCP Target";
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public TcpCommand createCommand() {
        return new TcpCommand(this);
    }

    @Override
    public String getDisplayType() {
        return "Device";
    }

    @Override
    public String getType() {
        return "TCPDevice";
    }

    @Override
    public boolean supportsLearning() {
        return true;
    }

    @Override
    public boolean isSendable() {
        return true;
    }

    @Override
    public boolean isPlatformSupported() {
        // Only unlinked devices, whose gateway lists more than one control, count as platform
        // supported.
        return !isGatewayLinked();
    }

    @Override
    public void reset() {
        super.reset();
    }
}
