/*
 * IR output on a Global Caché iTach gateway, addressed by a module and port number with an
 * optional protocol name. The Node constructor reads these values from XML, and identityToXml
 * writes them back in the same element names. execute looks up one of the target's commands by id,
 * attaches the triggering action and queues it on the linked gateway. Protocol, module and port
 * are copied by copyTo, and clone relies on copyTo.
 */
package ch.cec.ircontrol.itach;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.util.XmlUtils;

public class GcItachTarget extends UdpDevice {
	private String protocol;
	private int module = 1;
	private int port = 1;

	public GcItachTarget() {
	}

	public GcItachTarget(Node node) {
		super(node);

		// The protocol is read only when the child element parses as a String, so a node without
		// one leaves it null.
		if (XmlUtils.isParsableAs(node, "protocol", String.class))
			protocol = XmlUtils.getChildText(node, "protocol");
		// Module and port are overwritten from the node, replacing the defaults of 1 set on the
		// fields.
		module=XmlUtils.getIntChildOrNull(node, "module");
		port=XmlUtils.getIntChildOrNull(node, "port");

		setEnabled(true);

	}

	@Override
	public boolean isGatewayLinked() {
		return false;
	}

	public int getModule() {
		return module;
	}

	public int getPort() {
		return port;
	}

	public String getProtocol() {
		return protocol;
	}

	@Override
	public Command parseCommand(Node node) {
		return new IrSequenceCommand(this, node);
	}

	@Override
	public TargetEditor createEditor() {
		return new GcItachEditor(this);
	}

	@Override
	public void execute(Action action, Object[] values) {
		// values must hold exactly one element, the command id; any other shape is ignored without
		// a log entry.
		if ((values != null) && (values.length == 1))
		{
			IrCommand command = (IrSequenceCommand) this.getCommand((String)values[0]);
			// The gateway is looked up by the id stored on this target, and it must be a
			// BaseGateway2 to be found.
			BaseGateway2 gateway = DeviceStore.getInstance().getGateway(getGateway(), BaseGateway2.class);
			if ((gateway != null) && (command != null))
			{
				IrAction a = (IrAction)action;
				command.setIrAction(a);
				gateway.enqueueCommand(this, command);
			} else
			{
				// When both lookups fail, only the missing gateway is logged, because the gateway
				// is checked first.
				if (gateway == null) {
					Log.logWithoutThrowable("No Gateway found to execute Command " + values[0]+" Gateway ID: " + this.getGateway(), LogCategory.CONFIGURATION);
				} else if (command == null) {
					Log.logWithoutThrowable("No Command found with id " + values[0], LogCategory.CONFIGURATION);
				}
			}
		}
	}

	@Override
	public void copyTo(Device2 dest)
	{
		super.copyTo(dest);
		// dest must be a GcItachTarget; any other Device2 makes this cast throw
		// ClassCastException.
		GcItachTarget t=(GcItachTarget)dest;
		t.protocol=protocol;
		t.module=module;
		t.port=port;
	}

	public void setModule(int module) {
		this.module = module;
	}

	@Override
	public GcItachTarget clone()
	{
		// The clone is built with the no-argument constructor and filled by copyTo, so it gets the
		// base fields plus protocol, module and port.
		GcItachTarget t=new GcItachTarget();
		copyTo(t);
		return t;
	}

	public void setPort(int port) {
		this.port = port;

	}

	@Override
	public String getTypeName() {
		return "Global Caché IR Target";
	}

	@Override
	public String identityToXml(String indent) {
		String result = super.identityToXml(indent);

		// An empty or null protocol writes no element, which the Node constructor then reads back
		// as null.
		if ((protocol != null) && (protocol.length() != 0))
		{
			result += indent + "<protocol>" + this.protocol + "</protocol>\r\n";
		}
		// With module 1 and port 3 this appends "<module>1</module>" and "<port>3</port>", each
		// line prefixed by indent and ended with CRLF.
		result += indent + "<module>" + this.module + "</module>\r\n";
		result += indent + "<port>" + this.port + "</port>\r\n";

		return result;
	}

	/**
	 * @param protocol
	 */
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	@Override
	public boolean isOnline() {
		return true;
	}

	@Override
	public Command createCommand() {
		return new IrSequenceCommand(this);
	}

	@Override
	public String getDisplayType() {
		return "IR Target";
	}

	@Override
	public String getType() {
		return "GCItach";
	}

	@Override
	public boolean isSendable() {
		return true;
	}

	@Override
	public synchronized void reset() {
		super.reset();
	}
}
