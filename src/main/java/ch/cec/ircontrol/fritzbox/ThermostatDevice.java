/*
 * Exposes a thermostat reached through a FritzBoxGateway as a dimmable LightControl, mapping a
 * 0–100 level onto target temperatures of 8 to 28 degrees. Readings come from
 * GetTargetTemperatureRequest as integer half-degree steps, while setting goes through a
 * setTargetTemperature CommandRequest that carries degrees. Both paths fire a targettemperature
 * event with a one-decimal string. readLevelFromEvent turns such events from this device back into
 * levels for a Sink, and a gateway "initialized" event triggers a fresh readLevel. Only
 * setTargetTemperature is registered enabled; On, Off, Up and Down start disabled.
 */
package ch.cec.ircontrol.fritzbox;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.LightControl;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Sink;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class ThermostatDevice extends BaseDevice implements LightControl {

	
    @SuppressWarnings("unused")
	public ThermostatDevice() {
	}

	public ThermostatDevice(DeviceInfo group) {
		super(group);

		PropertyBuilder action1 = new PropertyBuilder(this);
		action1.setId("setTargetTemperature");
		action1.setEnabled(true);
		addCommand(action1);

		PropertyBuilder action2 = new PropertyBuilder(this);
		action2.setId("On");
		action2.setEnabled(false);
		addCommand(action2);

		PropertyBuilder action3 = new PropertyBuilder(this);
		action3.setId("Off");
		action3.setEnabled(false);
		addCommand(action3);

		PropertyBuilder action4 = new PropertyBuilder(this);
		action4.setId("Up");
		action4.setEnabled(false);
		addCommand(action4);

		PropertyBuilder action5 = new PropertyBuilder(this);
		action5.setId("Down");
		action5.setEnabled(false);
		addCommand(action5);
	}

    // temperature is given in half-degree steps
    private void publishTemperature(final int temperature) {
    	// NumberFormat follows the default locale, so the separator may be a comma; one fraction
    	// digit is forced, so 37 becomes 18.5 and 36 becomes 18.0.
    	NumberFormat format = NumberFormat.getNumberInstance();
    	format.setMinimumFractionDigits(1);
    	format.setMaximumFractionDigits(1);
    	String targetTemperature = format.format(temperature/2.0);
    	
        EventBus.fire(new Event(getId(), "targettemperature", targetTemperature));
    }

    @Override
    public Object getProperty(DynamicProperty propertyPath) {

		// The gateway is looked up on every call; a missing gateway or a failed request falls back
		// to the superclass value.
		FritzBoxGateway gateway = DeviceStore.getInstance().getGateway(getGateway(), FritzBoxGateway.class);
		
        if ("targettemperature".equals(propertyPath.getPath())) {
        	FritzRequest request = new GetTargetTemperatureRequest(getIdentifier());
            if (gateway != null && gateway.execute(request)) {
            	// The raw half-degree reading is read through getResponseText; a non-integer reply
            	// falls through to the superclass value.
            	String str = request.getResponseText();
				if (StringUtils.isInteger(str)) {
					Integer value = Integer.parseInt(str);

					// Same formatting as publishTemperature, but the string is returned instead of
					// being fired as an event.
					NumberFormat format = NumberFormat.getNumberInstance();
					format.setMinimumFractionDigits(1);
					format.setMaximumFractionDigits(1);
		        	String targetTemperature = format.format(value/2.0);

					return targetTemperature;
				}
			}
		}
		return super.getProperty(propertyPath);
	}

    @Override
    public void setLevel(float value) {
    	// level percent to half-degree steps
    	int temperature = (int) ((value * 40.0f / 100.0f) + 16.0f);
		CommandRequest action = new CommandRequest();
		action.setDevice(getId());
		action.setCommand("setTargetTemperature");
		// The command carries degrees, not steps: 36 is sent as "18.0", which execute parses back
		// as a double.
		action.setValue(Float.toString(temperature/2.0f));
		action.prepare();
		action.perform();

        publishTemperature(temperature);
    }

    @Override
	public void execute(Action command, @SuppressWarnings("rawtypes") Object[] sourceStack) {
		if (command instanceof CommandRequest) {
			CommandRequest action = (CommandRequest) command;
			String actionName = action.getCommand();
			// The value is in degrees and is reformatted to one decimal; a value
			// Double.parseDouble cannot read throws before super.execute is reached.
			if ("setTargetTemperature".equals(actionName)) {
            	NumberFormat format = NumberFormat.getNumberInstance();
            	format.setMinimumFractionDigits(1);
            	format.setMaximumFractionDigits(1);
		    	String targetTemperature = format.format(Double.parseDouble(action.getValue()));
		    	
				Event event = new Event(getId(), "targettemperature", targetTemperature);
		        EventBus.fire(event);
			} else if ("On".equals(actionName)) {
				Event event = new Event(getId(), "switch", "on");
		        EventBus.fire(event);
			} else if ("Off".equals(actionName)) {
				Event event = new Event(getId(), "switch", "off");
		        EventBus.fire(event);
			}
		}
		// Every action, whether matched above or not, is passed on to the superclass after any
		// event has been fired.
		super.execute(command, sourceStack);
	}

    @Override
	public void copyTo(@SuppressWarnings("rawtypes") Device2 deviceInstance){
        super.copyTo(deviceInstance);
	}
    
    @Override
	public void readLevelFromEvent(final Event event, final Sink sink){
        // Only decimal-string targettemperature events from this device are converted; anything
        // else goes on to the gateway check below.
        if (event.getSender() != null && event.getSender().equals(getId()) &&
        		"targettemperature".equals(event.getProperty()) && event.getValue() instanceof String && StringUtils.isDecimal((String) event.getValue())) {
            // The conversion and sink.write run on a pool thread, not the caller's.
            ThreadPool.execute(new NoOpTask() {
                @Override
                public void run() {
            		// degrees to level percent
            		int value = (int) ((Double.parseDouble((String)event.getValue()) - 8.0) * 100.0 * 2.0 / 40.0);
            		sink.write(value);
                }
            } , "Transform Fritz Event targettemperature" );
		}
        // When this device's gateway reports initialized, the level is read from the box on the
        // calling thread.
        if (event.getSender() != null && event.getSender().equals(getGateway()) &&
        		"initialized".equals(event.getProperty()) && Boolean.TRUE.equals(event.getValue())) {
        	readLevel(sink);
        }
	}
	
	@Override
	public void readLevel(Sink sink) {
		FritzRequest listDevices = new GetTargetTemperatureRequest(getIdentifier());
		FritzBoxGateway gateway = DeviceStore.getInstance().getGateway(getGateway(), FritzBoxGateway.class);
		if (gateway != null && gateway.execute(listDevices)) {
			String str = listDevices.getResponseText();
			if (StringUtils.isInteger(str)) {
				Integer targetTemp = Integer.parseInt(str);
				// Integer arithmetic truncates: 36 steps give 50, 37 give 52 (2100/40), and
				// readings below 16 give a negative level.
				sink.write((targetTemp-16)*100/40);
		        // The same raw reading is also fired as a one-decimal targettemperature event.
		        publishTemperature(Integer.parseInt(str));
			}
		}
	}

	/**
	 * Power changes are ignored, and isPowered always reports false.
	 */
	@Override
	public void setPower(boolean power) {
	}

    @Override
    public void setLevelUnregistered(final float value) {
    	// Uses the same level-to-step mapping as setLevel, but the request is performed without
    	// calling prepare first.
    	int temperature = (int) ((value * 40.0f / 100.0f) + 16.0f);
		CommandRequest action = new CommandRequest();
		action.setDevice(getId());
		action.setCommand("setTargetTemperature");
		action.setValue(Float.toString(temperature/2.0f));
		action.perform();

        publishTemperature(temperature);
    }

    @Override
	public boolean isPowered(){
		return false;
	}

	public int getDeviceType() {
		return 4;
	}

	public boolean isSettable(){
		return true;
	}

	@Override
	public Property[] getProperties() {
    	// Superclass properties come first, followed by the targettemperature string property that
    	// getProperty serves.
    	ArrayList<Property> ret = new ArrayList<Property>();
    	ret.addAll(Arrays.asList(super.getProperties()));
        ret.add(
        		new Property(Property.PropertyOwner.Target, getTypeName(), getId(), getName(), Property.PropertyType.String, "targettemperature")
        );
		return ret.toArray(new Property[ret.size()]);
	}

	@Override
	public DynamicProperty[] getDynamicProperties() {
    	ArrayList<DynamicProperty> ret = new ArrayList<DynamicProperty>();
    	ret.addAll(Arrays.asList(super.getDynamicProperties()));
        ret.add(
        		new DynamicProperty(DynamicProperty.Source.Device, getId(), "targettemperature")
        );
		return ret.toArray(new DynamicProperty[ret.size()]);
	}

	@Override
	public ThermostatDevice clone() {
    	// The no-argument constructor registers no commands, so the copy holds only what copyTo
    	// transfers.
    	ThermostatDevice ret = new ThermostatDevice();
    	copyTo(ret);
		return ret;
	}
}
