/*
 * Target device tied to a Bulb gateway through the gateway id. It turns a ColorAction into its
 * "setstate" ReferenceCommand and queues that on the gateway. Its state is read through a fresh
 * BulbState. Color status is reported as "color" events. It exposes a "state" property and a
 * "color" property for editing.
 */
package ch.cec.ircontrol.mystrom;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.ReferenceCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.GatewayConnectedTarget;
import ch.cec.ircontrol.device.StateReceiver;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.gateway.StatusSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Steuergerät für | MyStromBulb
 */
public class BulbDevice extends GatewayConnectedTarget implements StateReceiver {

    @Override
    public String getType() {
        return "MyStromBulb";
    }

    @Override
    public TargetEditor createEditor() {
        return new BulbContext(this);
    }

    @Override
    public boolean isGatewayLinked() {
        return true;
    }

    @Override
    public boolean isCommandCapable() {
        return false;
    }

    @Override
    public boolean supportsLearning() {
        return true;
    }

    @Override
    public Command createCommand() {
        return null;
    }

    @Override
    public Command parseCommand(Node node) {
        return null;
    }

    @Override
    public int getPropertyCount() {
        // Two, matching the "state" and "color" properties that getProperties appends after the
        // inherited ones.
        return 2;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isSendable() {
        return false;
    }

    @Override
    public StatusSource getState() {
        // Returns a new BulbState on each call, or null when no Bulb with this device's gateway id
        // is stored.
        Bulb bulb = DeviceStore.getInstance().getGateway(getGateway(), Bulb.class);
        if (bulb != null) {
            return new BulbState(bulb);
        }
        return null;
    }


    @Override
    public void execute(Action action, Object[] parameters) {
        // This runs only when there is exactly one parameter and it equals "setstate". The action
        // must be a ColorAction, because any other type fails the cast.
        if (parameters != null && parameters.length == 1 && "setstate".equals(parameters[0])) {
            ColorAction colorAction = (ColorAction) action;
            sendState(colorAction);
        }
    }

    public void sendState(ColorAction action) {
        Bulb gateway = DeviceStore.getInstance().getGateway(getGateway(), Bulb.class);
        if (gateway != null) {
            // The command exists only after start() has run; before that this returns null and
            // nothing is queued.
            ReferenceCommand command = (ReferenceCommand) getCommand("setstate");
            if (command != null) {
                // The same command object is reused, so each call replaces the target set by the
                // previous one.
                command.setTarget(action);
                gateway.enqueueCommand(this, command);
            }
        }
    }

    @Override
    public void copyTo(Device2 copy) {
        super.copyTo(copy);
    }

    @Override
    public BulbDevice clone() {
        BulbDevice clone = new BulbDevice();
        copyTo(clone);
        return clone;
    }

    @Override
    public void start() {
        super.start();
        // This is the command that sendState fetches by id and that Bulb.executeCommand recognises
        // by its "setstate" id.
        Command set = new ReferenceCommand(this);
        set.setId("setstate");
        addCommand(set);

    }


    @Override
    public void setStatus(String status) {
        // The status string is passed on unchanged as the value of a "color" event for this
        // device.
        EventBus.fire(new Event(getId(), "color", status));
    }

    @Override
    public String getTypeName() {
        return "MyStrom Bulb Device";
    }

    @Override
    public Property[] getProperties() {
        List<Property> content = new ArrayList<Property>();
        content.addAll(Arrays.asList(super.getProperties()));
        Property property = new Property(Property.PropertyOwner.Target, getTypeName(), getId(), getName(), Property.PropertyType.String,
                "state");
        // The allowed values are the same "on" and "off" strings that Bulb puts into its state
        // events.
        property.addAllowedValue("on");
        property.addAllowedValue("off");
        content.add(property);

        // The color property has no list of allowed values.
        property = new Property(Property.PropertyOwner.Target, getTypeName(), getId(), getName(), Property.PropertyType.Color,
                "color");
        content.add(property);
        return content.toArray(new Property[content.size()]);
    }
}
