/*
 * Presents one parsed DeviceInfo as a read-only target behind a FritzBoxGateway. The constructor
 * chooses the id and, for switch devices, registers disabled On, Off and State commands.
 * getProperties and getDynamicProperties advertise what the function bits allow, and getProperty
 * answers the dynamic ones by running a request on the gateway at call time. execute turns an
 * action or a sink request into a PropertyBuilder command queued on the gateway. hasFunction,
 * getFlags and the property lists all depend on info.
 */
package ch.cec.ircontrol.fritzbox;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Controllable;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.GatewayConnectedTarget;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.util.StringUtils;

public class BaseDevice extends GatewayConnectedTarget implements Controllable{
	
	/**
	 * Set by the DeviceInfo constructor or by copyTo; the no-arg constructor leaves it null until
	 * copyTo fills it, and most getters read through it.
	 */
	private DeviceInfo info;
	
	public TargetEditor createEditor(){
		return new FirmwareEditor(this);
	}
	
	public BaseDevice(){}
	
	public BaseDevice(DeviceInfo device) {
    	info = device;
    	// The name becomes the id when it has 1 to 40 characters from the pattern's set, e.g.
    	// "Living Room"; otherwise the device identifier is used.
    	if (device.getName().matches("[\\s//%#! a-zA-z0-9._-]{1,40}")){
    		setId(device.getName());
    	}
    	else {
    		setId(device.getIdentifier());
    	}
    	// Bit 512 is the switch function. The commands are disabled, so ActionEditor keeps their
    	// value field off and isValid asks no value for them.
    	if (hasFunction (512)){
	    	PropertyBuilder onCommand = new PropertyBuilder(this);
	    	onCommand.setId("On");
	    	onCommand.setEnabled(false);
	    	addCommand(onCommand);
	    	PropertyBuilder offCommand = new PropertyBuilder(this);
	    	offCommand.setId("Off");
	    	offCommand.setEnabled(false);
	    	addCommand(offCommand);
	    	PropertyBuilder stateQuery = new PropertyBuilder(this);
	    	stateQuery.setId("State");
	    	stateQuery.setEnabled(false);
	    	addCommand(stateQuery);
    	}
	}
	
	public boolean isReadOnly(){
		return true;
	}
	
	public boolean isCommandCapable(){
		return false;
	}
	
	public String getIdentifier(){
		return info.getIdentifier();
	}
	
	public String getFirmwareVersion(){
		return info.getFirmwareVersion();
	}
	
	public Command parseCommand(Node node){
		return null;
	}


	
	/**
	 * Returns null when there is no gateway, the path is unknown, the request fails, or the reply
	 * is not numeric. The reply is read through getResponseText. Power and energy are divided by 1000
	 * with three decimals, e.g. 12345 gives 12.345. Temperature is in tenths, e.g. 215 gives 21.5.
	 * Both use the default locale's format.
	 */
	public Object getProperty(DynamicProperty property){
		FritzBoxGateway gateway = (FritzBoxGateway)DeviceStore.getInstance().getGateway(getGateway(), FritzBoxGateway.class);
		
		if (gateway != null) {
			// The name needs no request because it comes from the parsed info, but it is still
			// returned only when a gateway is found.
			if ("name".equals(property.getPath())) return info.getName();
			if ("watt".equals(property.getPath())){
				FritzRequest request = new GetSwitchPowerRequest(getIdentifier());
				boolean info = gateway.execute(request);
				if (info){
					String s = ((FritzRequest)request).getResponseText();
					if (StringUtils.isNumeric(s)){
						int nr = Integer.parseInt(s);
						NumberFormat f = NumberFormat.getNumberInstance();
						f.setMinimumFractionDigits(3);
						f.setMaximumFractionDigits(3);
						return f.format(nr / 1000.0);
					}
					
				}
			}
			if ("watthour".equals(property.getPath())){
				FritzRequest request = new GetSwitchEnergyRequest(getIdentifier());
				boolean info = gateway.execute(request);
				if (info){
					String s = ((FritzRequest)request).getResponseText();
					if (StringUtils.isNumeric(s)){
						int nr = Integer.parseInt(s);
						NumberFormat f = NumberFormat.getNumberInstance();
						f.setMinimumFractionDigits(3);
						f.setMaximumFractionDigits(3);
						return f.format(nr / 1000.0);
					}
				}
			}
			if ("temperature".equals(property.getPath())){
				FritzRequest request = new GetTemperatureRequest(getIdentifier());
				boolean info = gateway.execute(request);
				if (info){
					String s = ((FritzRequest)request).getResponseText();
					if (StringUtils.isNumeric(s)){
						int nr = Integer.parseInt(s);
						NumberFormat f = NumberFormat.getNumberInstance();
						f.setMinimumFractionDigits(1);
						f.setMaximumFractionDigits(1);
						return f.format(nr / 10.0);
					}
				}
			}
		}
		return null;
	}

	@Override
	public void execute(Action action, Object[] args){
		if (args != null && args.length == 1){
			// one argument: command id, the value comes from the action
			CommandRequest fritzAction = (CommandRequest)action;
			// Cloning keeps the per-call identifier and action off the command stored in the
			// device. The action's value becomes the clone's identifier.
			PropertyBuilder command = ((PropertyBuilder)getCommand((String)args[0])).clone();
			command.setIdentifier(fritzAction.getValue());
			command.setFritzAction(fritzAction);
			FritzBoxGateway gateway = DeviceStore.getInstance().getGateway(getGateway(), FritzBoxGateway.class);
			// The command is dropped without notice when the gateway is missing or not connected.
			if (gateway != null && gateway.isConnected()){
				gateway.enqueueCommand(this, command);
			}
		}
		else if (args != null && args.length == 2){
			// two arguments: command id and the sink receiving the state
			Command command = new PropertyBuilder(this, (Sink)args[1]);
			command.setId((String)args[0]);
			// This path looks up any BaseGateway2 and does not check the connection before
			// queuing.
			BaseGateway2 gateway = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
			if (gateway != null){
				gateway.enqueueCommand(this, command);
			}
		}
	}

	
	public void copyTo(Device2 device){
		super.copyTo(device);
		((BaseDevice)device).info = info;
	}
	

	public void readPowerState(Sink sink){
		// Builds a State request for this device's id and the given sink, then runs it at once.
		ActionRequest request = new ActionRequest(getId(), "State", sink);
		request.doExecute();
	}

	public Property[] getProperties(){
		ArrayList<Property> res = new ArrayList<Property>();
		res.addAll(Arrays.asList(super.getProperties()));
		// Switch devices get a "power" property that accepts only "on" and "off".
		if (hasFunction(512)){
			Property powerSwitch = new Property(Property.PropertyOwner.Device, getTypeName(), getId(), getName(), Property.PropertyType.String, "power");
			powerSwitch.addAllowedValue("on");
			powerSwitch.addAllowedValue("off");
			res.add(powerSwitch);
		}
		return res.toArray(new Property[res.size()]);
	}


	public boolean hasFunction(int bitmask){
		// True when any parsed function's bit overlaps the mask; see DeviceInfo.findFunction.
		return info.findFunction(bitmask) != null;
	}
	
	public BaseDevice clone(){
		BaseDevice clone = new BaseDevice();
		copyTo(clone);
		return clone;
	}
	
	
	public DynamicProperty[] getDynamicProperties(){
		ArrayList<DynamicProperty> res = new ArrayList<DynamicProperty>();
		res.addAll(Arrays.asList(super.getDynamicProperties()));
		// Bit 128 adds watt and watthour, and bit 256 adds temperature. "name" is always appended
		// last, e.g. a mask with both bits yields watt, watthour, temperature, name after the base
		// entries.
		if (hasFunction(128)){
			res.add(new DynamicProperty (DynamicProperty.Source.Device, getId(), "watt"));
			res.add(new DynamicProperty (DynamicProperty.Source.Device, getId(), "watthour"));
		}
		if (hasFunction(256)){
			res.add(new DynamicProperty (DynamicProperty.Source.Device, getId(), "temperature"));
		}
		res.add(new DynamicProperty (DynamicProperty.Source.Device, getId(), "name"));
		return res.toArray(new DynamicProperty[res.size()]);
	}
	
	public String getTypeName(){
		String name = info.getProductName();
		// Falls back to a fixed label when the product name is null or empty.
		return StringUtils.isEmpty(name) ? "FRITZ!Device" : name;
	}
	
	public void powerOff(){
		(new CommandRequest(getId(), "Off")).perform();
	}
	
	public void powerOn(){
		(new CommandRequest(getId(), "On")).perform();
	}
	
	public int getFlags(){
		int flags = 0;
		// Flag 8 is set only for devices with the switch function; otherwise the result is 0.
		if (info.findFunction(512) != null){
			flags |= 8;
		}
		return flags;
	}

	
	public String getType(){
		return "FritzDevice";
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public boolean supportsLearning() {
		return true;
	}

	@Override
	public boolean isSendable() {
		return false;
	}

	@Override
	public boolean isPlatformSupported() {
		return true;
	}

	@Override
	public boolean isStandalone() {
		return true;
	}

	@Override
	public Command createCommand() { return null; }




}
