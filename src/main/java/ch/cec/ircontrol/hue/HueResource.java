/*
 * Base for Hue lights and groups as read-only gateway targets whose commands are queued on their
 * gateway. A resource built from bridge JSON takes its id from the object name and its unique id
 * from "uniqueid", falling back to the name. execute routes an action either to a named command or
 * to a callback command. Power changes and reads go through HueLightAction, and state, colour and
 * initialisation are published as events on the EventBus.
 */
package ch.cec.ircontrol.hue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.harmony.json.JsonObject;
import ch.cec.ircontrol.device.Controllable;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.GatewayConnectedTarget;
import ch.cec.ircontrol.device.LightControl;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;

public abstract class HueResource extends GatewayConnectedTarget implements
		LightControl, Controllable {

	public HueResource() {

	}

	public HueResource(JsonObject obj) {
		setBaseId(obj.getName());
		uniqueId =  obj.getProperty("uniqueid");
		if(uniqueId == null){
			uniqueId = obj.getName();
		}
	}
	

	@Override
	public boolean isReadOnly() {
		return true;
	}
	
	private String uniqueId;
	
	
	public String getUniqueId() {
		return uniqueId;
	}
	
	@Override
	public Command parseCommand(Node node) {
		return null;
	}

	@Override
	public void execute(Action action,Object[]parameters) {
		// A single parameter is the id of the command to run. The command found by that id must be
		// a HueLightActionWrapper, which receives the action before it is queued on the gateway
		// looked up by this resource's gateway id.
		if(parameters != null && parameters.length == 1){
			HueLightActionWrapper command = (HueLightActionWrapper) getCommand((String) parameters[0]);
			if (command != null) {
				command.setAction((HueLightAction) action);
				BaseGateway2 foundGateway = DeviceStore.getInstance().getGateway(getGateway(),
						BaseGateway2.class);
				if (foundGateway != null && command != null) {
					foundGateway.enqueueCommand(this, (Command) command);
				} else {
					if(foundGateway == null){
						Log.logWithoutThrowable(
							"No Gateway found to execute Command "
									+ parameters[0] + " Gateway ID: " + getGateway(),
									LogCategory.CONFIGURATION);
					}
				}
			} else {
				Log.logWithoutThrowable("No Command found with id " + parameters[0],
						LogCategory.CONFIGURATION);
			}
		}else if(parameters != null && parameters.length == 2){
			Command command = new HueLightCallbackAction(this,(Sink)parameters[1]);
			((HueLightCallbackAction )command).setAction((HueLightAction) action);
			BaseGateway2 foundGateway = DeviceStore.getInstance().getGateway(getGateway(),
					BaseGateway2.class);
			if (foundGateway != null) {
				foundGateway.enqueueCommand(this, (Command) command);
			} else {
				if(foundGateway == null){
					Log.logWithoutThrowable(
						"No Gateway found to execute Command "
								+ parameters[0] + " Gateway ID: " + getGateway(),
								LogCategory.CONFIGURATION);
				}
			}
		}

	}

	@Override
	public TargetEditor createEditor() {
		return null;
	}

	
	@Override
	public void copyTo(Device2 newDevice) {
		super.copyTo(newDevice);
		// Copies the unique id only when the target is also a HueResource.
		if(newDevice instanceof HueResource){
			HueResource hue = (HueResource) newDevice;
			hue.uniqueId =uniqueId; 
		}
	}
	
	/**
	 * Maps "true" and "false" to "on" and "off" and passes any other value, including null,
	 * unchanged as the "state" event value.
	 */
	public void setState(String on,HueBridgeRequest request){
		if("true".equals(on)){
			on = "on";
		}else if("false".equals(on)){
			on = "off";
		}
		EventBus.fire(new Event(getId(),"state",on,request));
	}
	
	@Override
	public void setPower(boolean powered) {
		HueLightAction action = new HueLightAction(getId(),"setstate");
		action.setState(powered?PowerState.on:PowerState.off);
		// Marked registered before perform so the action can run without being added to a
		// configuration.
		action.markRegistered();
		action.perform();
	}
	
	@Override
	public void readPowerState(Sink callback) {
		HueLightAction action = new HueLightAction(getId(),"getstate");
		HueLightAction2 hueLightAction2 = new HueLightAction2(action, callback);
		hueLightAction2.perform();
	}
	
	@Override
	public Property[] getProperties() {
		List<Property>props = new ArrayList<Property>();
		props.addAll(Arrays.asList(super.getProperties()));
		// Exposes a string "state" property limited to on and off plus a colour property, matching
		// the "state" and "color" events fired for this id.
		Property state = new Property(Property.PropertyOwner.Target,getTypeName(),getId(),getName(),Property.PropertyType.String,"state");
		state.addAllowedValue("on");
		state.addAllowedValue("off");
		props.add(state);
		Property color = new Property(Property.PropertyOwner.Target,getTypeName(),getId(),getName(),Property.PropertyType.Color,"color");
		props.add(color);
		return props.toArray(new Property[props.size()]);
	}
	
	@Override
	public boolean equals(Object obj) {
		
		// Resources with a unique id compare by that alone; without one, or for other types,
		// equality falls back to the superclass.
		if(obj instanceof HueResource){
			if(getUniqueId() != null)
				return getUniqueId().equals(((HueResource)obj).getUniqueId());
		}
		return super.equals(obj);
	}

	@Override
	public boolean isSendable() {
		return false;
	}

	/**
	 * powerOff turns the light off and powerOn turns it on.
	 */
	@Override
	public void powerOff() {
		this.setPower(false);
		
	}

	@Override
	public void powerOn() {
		this.setPower(true);
		
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	/**
	 * Calls the superclass setId directly, so a subclass override of setId is not used here.
	 */
	public void setBaseId(String id) {
		super.setId(id);
	}

	@Override
	public boolean supportsLearning() {
		return false;
	}

	@Override
	public Command createCommand() {
		return null;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}
	
	@Override
	public void reset() {
		super.reset();
		// Fires an "initialized" event after the superclass reset, so listeners are told the reset
		// finished.
		EventBus.fire(new Event(getId(), "initialized", Boolean.TRUE));
	}

}
