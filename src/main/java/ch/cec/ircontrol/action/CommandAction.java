/*
 * Fires a property change on the event bus, chosen by the command name. The name is matched
 * against the lowercased CommandType names; the first parameter names the property and the value
 * becomes its new value. Parameters are kept as an array in XML order, though only the first is
 * read here. A name that matches no type is only logged.
 */
package ch.cec.ircontrol.action;

import java.util.ArrayList;

import org.w3c.dom.Node;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventBus;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * System command action, type "COMMAND": the name selects the command, the parameter names the
 * property it fires and the value is what it fires.
 */
public class CommandAction extends Action {

	public enum CommandType {
		SendEvent,
		FireGlobalVar,
		fireDynamicProperty;

		/** The command name as it stands in the action's &lt;command&gt;. */
		public String getCommand() {
			// Example: SendEvent gives "sendevent" and fireDynamicProperty gives
			// "firedynamicproperty"; fromCommand matches exactly, so "SendEvent" written in the
			// XML matches no type.
			return name().toLowerCase();
		}

		public static CommandType fromCommand(String command) {
			for (CommandType type : values()) {
				if (type.getCommand().equals(command)) {
					return type;
				}
			}
			// Also reached for a null command, since equals(null) is false.
			return null;
		}
	}

	private String name;
	/**
	 * Starts empty, so getParam returns null rather than failing when no parameter exists.
	 */
	private String[] params = new String[0];
	private String value;

	public CommandAction() {
	}

	public CommandAction(String name) {
		this.name = name;
	}

	public CommandAction(Node node) {
		super(node);
		try {
			name = XmlUtils.getChildText(node, "command");
			ArrayList<String> list = new ArrayList<String>();
			for (Node p : XmlUtils.getChildNodesByName(node, "param")) {
				list.add(XmlUtils.getNodeText(p));
			}
			params = list.toArray(new String[list.size()]);
			if (XmlUtils.isParsableAs(node, "value", String.class)) {
				value = XmlUtils.getChildText(node, "value");
			}
		} catch (Exception e) {
			setEnabled(false);
		}
	}

	@Override
	public CommandNameEditor createEditor() {
		return new CommandNameEditor(this);
	}

	@Override
	public void copyTo(Action action) {
		super.copyTo(action);
		if (action instanceof CommandAction) {
			CommandAction target = (CommandAction) action;
			target.name = name;
			// The array is cloned so that setParam on the copy does not write into this action's
			// array.
			target.params = params.clone();
			target.value = value;
		}
	}

	@Override
	public CommandAction clone() {
		CommandAction action = new CommandAction();
		copyTo(action);
		return action;
	}

	@Override
	public String contentXml(String lead) {
		String cr = lead.length() > 0 ? "\r\n" : "";
		String xml = super.contentXml(lead);
		xml += lead + "<command>" + XmlUtils.escapeXml(name) + "</command>" + cr;
		for (String p : params) {
			xml += lead + "<param>" + XmlUtils.escapeXml(p) + "</param>" + cr;
		}
		if (value != null) {
			// A null value writes no element, while an empty string still writes an empty
			// <value></value>.
			xml += lead + "<value>" + XmlUtils.escapeXml(value) + "</value>" + cr;
		}
		return xml;
	}

	/**
	 * sendevent and fireglobalvar fire the value as the parameter property of the action's context;
	 * firedynamicproperty fires it as the property the parameter names ("source:target/path").
	 */
	@Override
	protected void doExecute() {
		CommandType type = CommandType.fromCommand(name);
		if (CommandType.SendEvent == type || CommandType.FireGlobalVar == type) {
			EventBus.fire(new Event(getContext(), getParam(), value));
		} else if (CommandType.fireDynamicProperty == type) {
			// DynamicProperty splits the parameter into a target and a path, which become the
			// event's source and property.
			DynamicProperty property = new DynamicProperty(getParam());
			EventBus.fire(new Event(property.getTarget(), property.getPath(), value));
		} else {
			Log.logWithoutThrowable("Command " + name + " is handled by its widget only", LogCategory.ACTION);
		}
	}

	/** The first parameter: the property the command fires. */
	public String getParam() {
		return params.length > 0 ? params[0] : null;
	}

	public void setParam(String param) {
		// With no parameters yet, a one-element array is made; otherwise only the first entry is
		// replaced and later ones are kept, so {"a","b"} becomes {"x","b"}.
		if (params.length == 0) {
			params = new String[] { param };
		} else {
			params[0] = param;
		}
	}

	public void setParams(String[] params) {
		// The array is stored as given, not copied.
		this.params = params;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getTypeName() {
		return "COMMAND";
	}

	@Override
	public String getDisplayName() {
		return "Command Action";
	}
}
