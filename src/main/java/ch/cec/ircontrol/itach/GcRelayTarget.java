/*
 * Models a relay output addressed by a module and port on a gateway, and turns actions into
 * commands queued on that gateway. Commands are built from the gateway's command names at
 * construction. Module and port are read from XML child elements and written back by
 * identityToXml, so the Node constructor and identityToXml must stay in step. execute either runs
 * a stored command by id or wraps an id and a sink in a callback command. Both paths look the
 * gateway up in the device store by the target's gateway id and hand it the command to enqueue.
 */
package ch.cec.ircontrol.itach;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.browse.Sink;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.event.Property;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.util.XmlUtils;

public class GcRelayTarget extends UdpDevice {

	/**
	 * Module and port default to 1 for targets built in code; the XML constructor replaces both.
	 */
	private int module = 1;
	private int port = 1;

	public GcRelayTarget() {
		addCommands();
	}

	public GcRelayTarget(Node node) {
		super(node);
		module = XmlUtils.getIntChildOrNull(node, "module");
		port = XmlUtils.getIntChildOrNull(node, "port");
		addCommands();
		setEnabled(true);
	}

	/**
	 * Creates one ITachItem per gateway command name and uses the name as its id, so getCommand in
	 * execute can find it by that name.
	 */
	private void addCommands() {
		Command command;
		for (String cmdId : ItachGateway.getCommandNames()) {
			command = new ITachItem(this, cmdId);
			command.setId(cmdId);
			addCommand(command);
		}
	}

	public int getModule() {
		return module;
	}

	public int getPort() {
		return port;
	}

	@Override
	public Command parseCommand(Node node) {
		return new IrSequenceCommand(this, node);
	}

	@Override
	public TargetEditor createEditor() {
		return new GcRelayTargetEditor(this);
	}

	@Override
	public void execute(Action action, Object[] params) {
		if (params != null) {
			if (params.length == 1) {
				// A single parameter is the command id; an unknown id or a missing gateway is
				// logged as a configuration error instead of being enqueued.
				Command command = getCommand((String) params[0]);
				BaseGateway2 baseGw = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
				if (baseGw != null && command != null) {
					baseGw.enqueueCommand(this, command);
				} else {
					StringBuilder msg = new StringBuilder();
					if (baseGw == null) {
						msg.append("No Gateway found to execute Command ");
						msg.append(params[0]);
						msg.append(" Gateway ID: ");
						msg.append(getGateway());
					} else if (command == null) {
						msg.append("No Command found with id ");
						msg.append(params[0]);
					} else {
						return; // there is actually nothing to log :)
					}
					Log.logWithoutThrowable(msg.toString(), LogCategory.CONFIGURATION);
				}
			} else if (params.length == 2) {
				// Two parameters carry a command id and a result sink; unlike the single-parameter
				// path, a missing gateway here is not logged.
				CallbackCommand command = new CallbackCommand(this, (String) params[0], (Sink) params[1]);
				BaseGateway2 baseGw = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
				if (baseGw != null) {
					baseGw.enqueueCommand(this, command);
				}
			}
		}
	}

	@Override
	public void copyTo(Device2 newTarget) {
		super.copyTo(newTarget);
		GcRelayTarget target = (GcRelayTarget) newTarget;
		target.module = module;
		target.port = port;
	}

	@Override
	public Property[] getProperties() {
		List<Property> properties = new ArrayList<Property>();
		properties.addAll(Arrays.asList(super.getProperties()));
		// Adds a "state" integer property, limited to 0, 1 and 2, to the inherited properties.
		Property prop = new Property(Property.PropertyOwner.Target, getTypeName(), getId(), getName(),
				Property.PropertyType.Int, "state");
		prop.addAllowedValue("0");
		prop.addAllowedValue("1");
		prop.addAllowedValue("2");
		properties.add(prop);
		return properties.toArray(new Property[properties.size()]);
	}

	public void setModule(int module) {
		this.module = module;
	}

	/**
	 * Starts from a fresh default target, which already holds the command set, then copies the
	 * shared fields plus module and port.
	 */
	@Override
	public GcRelayTarget clone() {
		GcRelayTarget newTarget = new GcRelayTarget();
		copyTo(newTarget);
		return newTarget;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public String getTypeName() {
		return "Global Cach\u00e9 Relay Target";
	}

	@Override
	public String identityToXml(String prefix) {
		StringBuilder sb = new StringBuilder();
		sb.append(super.identityToXml(prefix));
		sb.append(prefix + "<module>" + module + "</module>\r\n");
		sb.append(prefix + "<port>" + port + "</port>\r\n");
		return sb.toString();
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public boolean isStandalone() {
		return true;
	}

	@Override
	public Command createCommand() {
		return new IrSequenceCommand(this);
	}

	@Override
	public String getDisplayType() {
		return "Relay Target";
	}

	@Override
	public String getType() {
		return "GCItachRelay";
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
	public synchronized void reset() {
		super.reset();
	}

}
