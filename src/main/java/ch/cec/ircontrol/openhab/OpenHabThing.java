/*
 * Represents an openHAB thing as a gateway-connected target that the app can drive and observe.
 * reset loads the thing description from the OpenHabGateway found in DeviceStore on a pool thread,
 * rebuilds the item commands from its channels and fires an "initialized" event; getName, getState
 * and getPropertyCount start that load while nothing is cached yet. execute turns actions into
 * ItemCommand objects queued on the gateway and publishes matching events on the EventBus.
 * getProperties, getDynamicProperties and isPlatformSupported describe the thing's channels to the
 * rest of the app. The cached openHabThing is written by the pool thread, so it can still be null
 * right after reset returns.
 */
package ch.cec.ircontrol.openhab;

import android.graphics.Color;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.GatewayConnectedTarget;
import ch.cec.ircontrol.device.StateReceiver;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.gateway.StatusSource;
import ch.cec.ircontrol.hue.PowerState;
import ch.cec.ircontrol.util.NoOpTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

public class OpenHabThing extends GatewayConnectedTarget implements StateReceiver {

	private String thingUid;
	private String thingName;
	/**
	 * Thing description cached by reset's background task; copyTo hands the same reference to
	 * copies.
	 */
	private OpenHabThing2 openHabThing;

	public OpenHabThing() {
	}

	/**
	 * Reads the "thing" and "name" child elements, the same tags identityToXml writes, and marks
	 * the target enabled.
	 */
	public OpenHabThing(Node node) {
		super(node);
		thingUid = XmlUtils.getChildText(node, "thing");
		thingName = XmlUtils.getChildText(node, "name");
		setEnabled(true);
	}

	public String getThingUid() {
		return thingUid;
	}

	@Override
	public Command parseCommand(Node node) {
		return new ItemCommand(this, node);
	}

	@Override
	public Command createCommand() {
		return new ItemCommand(this);
	}

	@Override
	public OpenHabThingEditor createEditor() {
		return new OpenHabThingEditor(this);
	}

	@Override
	public Object getProperty(DynamicProperty dynamicProperty) {
		OpenHabGateway openHabGateway = (OpenHabGateway) DeviceStore
				.getInstance()
				.getGateway(getGateway(), OpenHabGateway.class);
		Object result;
		if (openHabGateway != null) {
			OpenHabRequest request = new ItemGetRequest(openHabGateway, this,
					dynamicProperty.getPath());
			openHabGateway.sendRequest(request);
			if (request.getError() == null) {
				Object object = request.getProperty("state");
				result = object;
			} else {
				result = super.getProperty(dynamicProperty);
			}
		} else {
			Log.logWithoutThrowable("No Gateway found with id " + getGateway(), LogCategory.CONFIGURATION);
			result = super.getProperty(dynamicProperty);
		}
		return result;
	}

	@Override
	public void execute(Action action, Object[] parameters) {
		// Only single-parameter calls are handled; the parameter is the command name passed to
		// getCommand, and any other parameter count is ignored.
		if (parameters != null && parameters.length == 1) {
			if (action instanceof ColorAction) {
				// sendColorState builds an OpenhabAction and calls execute again with it, so
				// returning here keeps the ColorAction itself from reaching the casts below.
				sendColorState((ColorAction) action);
				return;
			} else if (action instanceof OpenhabAction && "Color".equals(parameters[0])) {
				// For the "Color" command the raw colour value is also published as the "color"
				// event through setStatus before any conversion.
				setStatus(((OpenhabAction) action).getValue());
			}
			ItemCommand command = (ItemCommand) getCommand((String) parameters[0]);
			if (command == null) {
				Log.logWithoutThrowable("Command " + parameters[0] + " not found.", LogCategory.CONFIGURATION);
				return;
			}
			if ("Color".equals(command.getType())) {
				// The converted value is written to the object returned by action.clone(), not to
				// the action passed in.
				OpenhabAction actionRGB = (OpenhabAction) action.clone();
				String value = ((OpenhabAction)actionRGB).getValue();
				// With a null or blank value setAction is not called, so the command keeps
				// whatever action it already held.
				if (value != null && StringUtils.isNotBlank(value)){
					// Convert the color into a "hue,saturation,brightness" value
					int rgb = Color.parseColor(((OpenhabAction)actionRGB).getValue());
					float[] outHsl = new float[3];
					Color.colorToHSV(rgb, outHsl);
					// The int casts truncate: "#FF0000" gives 0,100,100, and "#808080" has value
					// 128/255 = 0.50196, so it becomes 0,0,50.
					int hue = (int) outHsl[0];
					int saturation = (int) (outHsl[1] * 100);
					int black = (int) (outHsl[2] * 100);

					((OpenhabAction)actionRGB).setValue(Integer.toString(hue) + "," + Integer.toString(saturation) + "," + Integer.toString(black));
					command.setAction(actionRGB);
				}
			} else {
				// Non-colour commands take the action as is, so it must be an OpenhabAction here.
				command.setAction((OpenhabAction) action);
			}
			BaseGateway2 gateway = DeviceStore.getInstance().getGateway(
					getGateway(), BaseGateway2.class);
			if (gateway != null && command != null) {
				gateway.enqueueCommand(this, command);
				// Events mirror the expected state: Color.on and Color.off publish "state" as on
				// or off, and an action without a value publishes "call" under its command name,
				// matching the properties listed by getProperties.
				if (action instanceof OpenhabAction) {
					if ("Color.on".equals(((OpenhabAction) action).getCommand())) {
						EventBus.fire(new Event(this.getId(), "state", "on"));
					}
					if ("Color.off".equals(((OpenhabAction) action).getCommand())) {
						EventBus.fire(new Event(this.getId(), "state", "off"));
					}
					if (((OpenhabAction) action).getValue() == null){
						EventBus.fire(new Event(this.getId(), ((OpenhabAction) action).getCommand(), "call"));
					}
				}
			} else if (gateway == null) {
				Log.logWithoutThrowable("No Gateway found to execute Command " + parameters[0] + " Gateway ID: " + getGateway(), LogCategory.CONFIGURATION);
			}
		}
	}

	/**
	 * Maps the power state to the Color.on/Color.off commands; any other state sends the colour
	 * value returned by getColorValue().
	 */
	public void sendColorState(ColorAction action) {
		OpenhabAction openhabAction = new OpenhabAction(this.getId(), "Color");
		if (PowerState.on.equals(action.getState())) {
			openhabAction.setCommand("Color.on");
		} else if (PowerState.off.equals(action.getState())) {
			openhabAction.setCommand("Color.off");
		} else {
			openhabAction.setValue(action.getColorValue());
		}
		// Calls execute again with the command name as the single parameter, so the lookup, HSB
		// conversion and queueing there apply to this action too.
		execute(openhabAction, new Object[]{openhabAction.getCommand()});
	}

	@Override
	public String getTypeName() {
		return "openHAB Thing";
	}

	@Override
	public void copyTo(Device2 copy) {
		super.copyTo(copy);
		// The copy must be an OpenHabThing; clone creates one with the no-argument constructor and
		// fills it here.
		OpenHabThing copyThing = (OpenHabThing) copy;
		copyThing.thingUid = thingUid;
		copyThing.thingName = thingName;
		copyThing.openHabThing = openHabThing;
	}

	@Override
	public OpenHabThing clone() {
		OpenHabThing clone = new OpenHabThing();
		copyTo(clone);
		return clone;
	}

	@Override
	public String identityToXml(String indent) {
		// Appends the "thing" and "name" elements that the Node constructor reads back, each line
		// ending in CRLF.
		String result = super.identityToXml(indent);
		result = result + indent + "<thing>" + thingUid + "</thing>\r\n";
		result = result + indent + "<name>" + XmlUtils.escapeXml(thingName) + "</name>\r\n";
		return result;
	}

	@Override
	public StatusSource getState() {
		OpenHabGateway openHabGateway = (OpenHabGateway) DeviceStore
				.getInstance()
				.getGateway(getGateway(), OpenHabGateway.class);
		// Starting the load here does not help this call, because reset fills openHabThing on a
		// pool thread, so the result can still be null.
		if (openHabGateway != null && openHabThing == null) {
			reset();
		}
		if (openHabGateway != null && openHabThing != null) {
			ItemInfo[] items = openHabThing.getChannels();
			// Returns a ColorItem for the first linked item of the first Color channel that has
			// one; null if none exists.
			for (ItemInfo item : items) {
				if (item.getItemType().equals("Color")) {
					String[] linkedItems = item.getLinkedItems();
					if (linkedItems.length > 0) {
						String linkedItem = linkedItems[0];
						return new ColorItem(openHabGateway, this, linkedItem);
					}
				}
			}
		}
		return null;
	}

	@Override
	public void setStatus(String status) {
		// Every status is fired under the "color" key, whatever it contains.
		String reseiver = "color";
		EventBus.fire(new Event(this.getId(), reseiver, status));
	}

	@Override
	public Property[] getProperties() {
		List<Property> properties = new ArrayList<Property>();
		properties.addAll(Arrays.asList(super.getProperties()));
		// Matches the "initialized" event that reset fires once the thing has loaded.
		Property initialized = new Property(Property.PropertyOwner.Target, getTypeName(), getId(), getName(), Property.PropertyType.Boolean, "initialized");
		initialized.addAllowedValue("true");
		initialized.addAllowedValue("false");
		properties.add(initialized);
		// Each Color-typed command adds a "color" property, Color.on adds an on/off "state"
		// property, and every command other than Color, Color.on and Color.off adds a "call"
		// property named after its item.
		for (Command command : getCommands()) {
			if (command instanceof ItemCommand) {
				ItemCommand itemCommand = (ItemCommand) command;
				if ("Color".equals(itemCommand.getType())) {
					Property colorProperty = new Property(Property.PropertyOwner.Target, getTypeName(), getId(), getName(), Property.PropertyType.Color, "color");
					properties.add(colorProperty);
				}
				if ("Color.on".equals(itemCommand.getCommand())) {
					Property onOffCallProperty = new Property(Property.PropertyOwner.Target, getTypeName(), getId(), getName(), Property.PropertyType.String, "state");
					onOffCallProperty.addAllowedValue("on");
					onOffCallProperty.addAllowedValue("off");
					properties.add(onOffCallProperty);
				} else if (!"Color.off".equals(itemCommand.getCommand()) && !"Color".equals(itemCommand.getCommand())) {
					Property onOffCallProperty = new Property(Property.PropertyOwner.Target, getTypeName(), getId(), getName(), Property.PropertyType.String, itemCommand.getItemName());
					onOffCallProperty.addAllowedValue("call");
					properties.add(onOffCallProperty);
				}
			}
		}
		return properties.toArray(new Property[properties.size()]);
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	/**
	 * Returns the first linked item of the first channel whose item type equals the argument, for
	 * example "Dimmer"; it asks the gateway for the thing each time instead of using the cached
	 * field, and returns null when nothing matches.
	 */
	public String getChannelValue(String channel) {
		OpenHabGateway openHabGateway = (OpenHabGateway) DeviceStore.getInstance().getGateway(getGateway(), OpenHabGateway.class);
		if (openHabGateway != null) {
			OpenHabThing2 thing = openHabGateway.getThing(thingUid);
			if (thing != null) {
				ItemInfo[] items = thing.getChannels();
				for (ItemInfo item : items) {
					if (item.getItemType().equals(channel)) {
						String[] linkedItems = item.getLinkedItems();
						if (linkedItems.length > 0) {
							return linkedItems[0];
						}
					}
				}
			}
		}
		return null;
	}

	public void setThingUid(String thingUid) {
		this.thingUid = thingUid;
	}


	@Override
	public DynamicProperty[] getDynamicProperties() {
		ArrayList<DynamicProperty> properties = new ArrayList<DynamicProperty>();

		// Superclass properties come first, then one per linked item on String, Number, Switch or
		// Dimmer channels; these item names are the paths getProperty later queries.
		properties.addAll(Arrays.asList(super.getDynamicProperties()));

		OpenHabGateway openHabGateway = (OpenHabGateway) DeviceStore
				.getInstance()
				.getGateway(getGateway(), OpenHabGateway.class);

		if (openHabGateway != null) {
			OpenHabThing2 thing = openHabGateway.getThing(thingUid);
			if (thing != null) {
				ItemInfo[] items = thing.getChannels();
				for (ItemInfo item : items) {
					if ("String".equals(item.getItemType()) || "Number".equals(item.getItemType()) || "Switch".equals(item.getItemType()) || "Dimmer".equals(item.getItemType())) {
						String[] linkedItems = item.getLinkedItems();
						for (String linkedItem : linkedItems) {
							properties.add(new DynamicProperty(DynamicProperty.Source.Device, getId(), linkedItem));
						}
					}
				}

			}
		}

		return (DynamicProperty[]) properties.toArray(new DynamicProperty[properties.size()]);

	}

	@Override
	public boolean isStandalone() {
		return true;
	}

	@Override
	public int getPropertyCount() {
		// Example: a thing with one Color and one Dimmer channel gives 2 | 4 = 6; until the
		// background load finishes the result is 0.
		if (openHabThing == null) reset();

		// Bit flags: 2 = color channel, 4 = dimmer channel
		int result = 0;
		if (openHabThing != null) {
			ItemInfo[] items = openHabThing.getChannels();
			for (ItemInfo item : items) {
				if (item.getItemType().equals("Color")) {
					result = result | 2;
				}
				if (item.getItemType().equals("Dimmer")) {
					result = result | 4;
				}
			}
		}

		return result;
	}

	@Override
	public String getType() {
		return "OpenHabDevice";
	}

	@Override
	public boolean supportsLearning() {
		return true;
	}

	@Override
	public boolean isSendable() {
		return true;
	}

	/**
	 * True only when the thing has at least one linked item on a String, Number, Switch or Dimmer
	 * channel, the same types getDynamicProperties exposes.
	 */
	@Override
	public boolean isPlatformSupported() {
		OpenHabGateway openHabGateway = (OpenHabGateway) DeviceStore
				.getInstance()
				.getGateway(getGateway(), OpenHabGateway.class);

		if (openHabGateway != null) {
			OpenHabThing2 thing = openHabGateway.getThing(thingUid);
			if (thing != null) {
				ItemInfo[] items = thing.getChannels();
				for (ItemInfo item : items) {
					if ("String".equals(item.getItemType()) || "Number".equals(item.getItemType()) || "Switch".equals(item.getItemType()) || "Dimmer".equals(item.getItemType())) {
						String[] linkedItems = item.getLinkedItems();
						if (linkedItems.length > 0) {
							return true;
						}
					}
				}
			}

		}
		return false;
	}

	@Override
	public String getName() {
		// Until the thing is loaded this returns the name read from XML or copied; afterwards the
		// label from openHAB replaces it.
		if (openHabThing == null) {
			reset();
			if (openHabThing != null) {
				thingName = openHabThing.getLabel();
			}
		} else {
			thingName = openHabThing.getLabel();
		}
		return thingName;
	}

	@Override
	public void reset() {
		super.reset();
		// Only loads when nothing is cached, so once a load has succeeded later resets do not
		// refetch the thing or rebuild the commands.
		if (openHabThing == null) {
			ThreadPool.execute(new NoOpTask() {
				@Override
				public void run() {
					OpenHabGateway openHabGateway = (OpenHabGateway) DeviceStore
							.getInstance()
							.getGateway(getGateway(), OpenHabGateway.class);
					if (openHabGateway != null) {
						openHabThing = openHabGateway.getThing(thingUid);
						if (openHabThing != null) {
							ItemCommand[] commands = openHabGateway.buildBindings(OpenHabThing.this, openHabThing);
							// The old command list is replaced by the gateway's bindings before
							// "initialized" is fired, so listeners see the new commands.
							OpenHabThing.this.clearCommands();
							for (ItemCommand command : commands) {
								OpenHabThing.this.addCommand(command);
							}
							String propertySender = "initialized";
							EventBus.fire(new Event(OpenHabThing.this.getId(), propertySender, Boolean.valueOf(true)));
						} else {
							Log.logWithoutThrowable("openHab Thing " + thingUid + " not found", LogCategory.CONFIGURATION);
						}
					} else {
						Log.log("Gateway " + getGateway() + " not found", LogCategory.CONFIGURATION);
					}
				}
			}, "openHAB Device initializer");
		}
	}



}
