/*
 * Holds what every command shares: its device, id and name, read from and written back as children
 * of a command element. Subclasses follow a fixed pattern. Their XML constructor calls the Node
 * constructor first, idXml appends their children after id and name, and copyTo copies their
 * fields after the base ones. clone relies on that by creating a fresh instance and calling
 * copyTo.
 */
package ch.cec.ircontrol.command;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * A command of a target device, written as a &lt;command&gt; element in the device's
 * &lt;commands&gt;. Subclasses add their own fields in idXml and copyTo.
 */
public abstract class Command {

	private Device2 remote;
	/** The action that runs the command, when it is run by one. */
	private Action action;
	private String id;
	private String name;

	public Command() {
	}

	public Command(Device2 remote) {
		this.remote = remote;
	}

	public Command(Device2 remote, Node node) {
		this.remote = remote;
		// A missing or unparsable child leaves the field null. idXml writes id back only when it
		// is not null and name only when it is not empty, so absent values stay absent across a
		// save.
		if (XmlUtils.isParsableAs(node, "id", String.class)) {
			id = XmlUtils.getChildText(node, "id");
		}
		if (XmlUtils.isParsableAs(node, "name", String.class)) {
			name = XmlUtils.getChildText(node, "name");
		}
	}

	public abstract EditItem getEditItem();

	/** The action that runs this command. */
	public abstract Action toModel();

	public Action createCommandAction() {
		return toModel();
	}

	public String getId() {
		return id;
	}

	/** The key of the command in its device; subclasses with their own key override it. */
	public String getKey() {
		return getId();
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The command's key, as the gateways compare it ("on", "off", "state"...). */
	public String getCommandName() {
		return getKey();
	}

	public Device2 getRemote() {
		return remote;
	}

	public void setRemote(Device2 remote) {
		this.remote = remote;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public String idXml(String indent) {
		String xml = "";
		if (id != null) {
			xml += indent + "<id>" + XmlUtils.escapeXml(id) + "</id>\r\n";
		}
		if (!StringUtils.isEmpty(name)) {
			xml += indent + "<name>" + XmlUtils.escapeXml(name) + "</name>\r\n";
		}
		return xml;
	}

	public String toXml(String indent) {
		return indent + "<command>\r\n" + idXml(indent + "\t") + indent + "</command>\r\n";
	}

	/**
	 * Copies only device, id and name. The action is not carried over, so a copy starts without
	 * one.
	 */
	public void copyTo(Command command) {
		command.remote = remote;
		command.id = id;
		command.name = name;
	}

	@Override
	public abstract Command clone();
}
