/*
 * Represents a group of myStrom bulbs, stored only as a list of bulb ids, that acts through the
 * bulbs themselves. The ids come from <bulb> elements in XML, are edited through BulbGroupPanel
 * and are written back by identityToXml. Each operation looks the bulbs up in the DeviceStore at
 * call time and skips ids it cannot find. Status and gateway come from the first bulb, while state
 * and color go to every bulb and are announced on the EventBus under the group's id.
 */
package ch.cec.ircontrol.mystrom;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.ReferenceCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.GatewayConnectedTarget;
import ch.cec.ircontrol.device.StateReceiver;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.event.Property.PropertyOwner;
import ch.cec.ircontrol.event.Property.PropertyType;
import ch.cec.ircontrol.gateway.StatusSource;
import ch.cec.ircontrol.hue.PowerState;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class MyStromBulbGroup extends GatewayConnectedTarget implements StateReceiver {
	
	/**
	 * Bulb ids in insertion order. Duplicates are allowed, and a duplicated id gets each forwarded
	 * state or status once per entry.
	 */
	private ArrayList<String> ids = new ArrayList<String>();

	public MyStromBulbGroup() {
		super();
	}

	@Override
	public MyStromBulbGroup clone() {
		MyStromBulbGroup copy = new MyStromBulbGroup();
		copyTo(copy);
		return copy;
	}

	@Override
	public void reset() {
		super.reset();
		// The single command "setstate" refers back to this group. It is the value execute looks
		// for in params before forwarding to the bulbs.
		Command command = new ReferenceCommand(this);
		command.setId("setstate");
		addCommand(command);
	}

	@Override
	public boolean isSupported() { return false; }
	@Override
	public boolean supportsLearning() { return true; }
	@Override
	public boolean isSendable() { return false; }
	@Override
	public boolean isGatewayLinked() {
		return false;
	}

    public MyStromBulbGroup(Node node) { 
    	super(node);
    	try {
	    	// Only <bulb> children are read, each adding its text as an id. Any exception is
	    	// logged, and the group keeps the ids read up to that point.
	    	for (Node child : XmlUtils.getChildNodesByName(node, null)) {
	    		if (child != null && !(child instanceof Text)) {
	        		String action = child.getNodeName();
	        		if ("bulb".equals(action)) {
	        			ids.add(XmlUtils.getNodeText(child));
	        		}
	    		}
	    	}
    	} catch (Exception e) {
    		Log.logThrowable("Error while building MyStromBulbGroup", LogCategory.GATEWAYCOMM, e);
    	}
    }

    public String[] getBulbIds() {
    	// Returns a new array, so callers cannot change the group's list through it.
    	return ids.toArray(new String[ids.size()]);
    }
    
    public void clearBulbs() {
    	ids.clear();
    }

    @Override
    public Command parseCommand(Node node) {
    	return null;
    }

    /**
     * Return the editor panel for this device type  
     */
    @Override
    public TargetEditor createEditor() {
		return new BulbGroupPanel(this);
	}
    
    @Override
    public int getPropertyCount() {
    	return 2;
    }
 
    @Override
    public void execute(Action action, Object[] params) {
    	ColorAction myAction = (ColorAction)action;
		// The cast comes first, so any non-ColorAction throws ClassCastException. Bulbs get the
		// action only when params is exactly {"setstate"}, but the state event below fires either
		// way. For example, an off action with null params sends nothing yet fires "off".
		if((params != null) && (params.length == 1) && ("setstate".equals(params[0]))) {
			sendToBulbs(myAction);
		}
		if( (myAction.getState() != null) && (myAction.getState().equals(PowerState.on)) ) {
			Event event = new Event(getId(), "state", "on");
			EventBus.fire(event);
		} else if( (myAction.getState() != null) && (myAction.getState().equals(PowerState.off)) ) {
			Event event = new Event(getId(), "state", "off");
			EventBus.fire(event);
		}
	}
 
    public void sendToBulbs(ColorAction action) {
    	for (String id : ids) {
    		BulbDevice bulb = DeviceStore.getInstance().getControl(id, BulbDevice.class);
			if (bulb != null) {
				bulb.sendState(action);
			}
    	}
    }

	@Override
	public void copyTo(Device2 copy) {
		super.copyTo(copy);
		MyStromBulbGroup target = (MyStromBulbGroup)copy;  
		// Cleared first so the copy ends with exactly this group's ids, not the union of both
		// lists.
		target.clearBulbs();
		for (String id : ids) {
			target.ids.add(id);
		}
	}
	
	public void addBulb(BulbDevice bulb) {
		ids.add(bulb.getId());
	}

	/**
	 * The group reports the state of its first bulb.
	 */
	@Override
	public StatusSource getState() {
		// With no ids, or with a first id missing from the DeviceStore, the result is null even if
		// later bulbs exist.
		StatusSource state = null;
		if(ids.size() > 0) {
			BulbDevice bulb = DeviceStore.getInstance().getControl(ids.get(0), BulbDevice.class);
			if(bulb != null) {
				state = bulb.getState();
			}
		}
		return state;
	}

	@Override
	public void setStatus(String query) {
	  	// Fired before forwarding, and fired even when no bulb is found.
	  	Event event = new Event(getId(), "color", query);
		EventBus.fire(event);
		for (String id : ids) {
			BulbDevice bulb = DeviceStore.getInstance().getControl(id, BulbDevice.class);
			if (bulb != null) {
				bulb.setStatus(query);
			}
		}
	}

	@Override
	public Command createCommand() {
		return null;
	}

	@Override
    public Property[] getProperties() {
    	ArrayList<Property> result = new ArrayList<Property>();
    	result.addAll(Arrays.asList(super.getProperties()));
		// Adds two properties to the base ones, matching getPropertyCount: "state", limited to
		// on/off, and "color".
		Property powerProp = new Property(PropertyOwner.Target, getTypeName(), getId(), this.getName(), PropertyType.String, "state");
		powerProp.addAllowedValue("on");
		powerProp.addAllowedValue("off");
		result.add(powerProp);
		result.add(new Property(PropertyOwner.Target, getTypeName(), getId(), this.getName(), PropertyType.Color, "color"));
    	return result.toArray(new Property[result.size()]);
    }

	@Override
	public String commandsToXml(String indent) {
		return "";
	}
	
	@Override
	public String getGateway() {
		// An empty string rather than null when there are no ids or the first bulb is missing.
		String result = "";
		if (ids.size() > 0) {
			BulbDevice bulb = DeviceStore.getInstance().getControl(ids.get(0), BulbDevice.class);
			if (bulb != null) {
				result = bulb.getGateway();
			}
		}
		return result;
	}

	@Override
	public String getType() {
		return "MyStromBulbGroup";
	}

	@Override
	public String getTypeName() {
		return "MyStrom Bulb Group";
	}

	@Override
	public String identityToXml(String indent) {
		
		String result = super.identityToXml(indent);
		result += indent + "<id>" + getId() + "</id>\r\n";
		for (String id : ids) {
			result += indent + "<bulb>" + id + "</bulb>\r\n";
		}
		return result;
	}

}
