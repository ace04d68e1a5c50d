/*
 * Holds an optional IR protocol id for a UDP device whose commands go out through a gateway. The
 * protocol is read from the XML child "protocol", and identityToXml writes it back only when it is
 * non-empty. Commands are parsed and created as SendIrPacket. execute resolves the command id
 * given as its only parameter, finds the gateway by id through DeviceStore, attaches the IrAction
 * and queues the command on that gateway. copyTo and clone carry the protocol along with the base
 * device state.
 */
package ch.cec.ircontrol.broadlink;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.browse.DeviceStore;
import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TargetEditor;
import ch.cec.ircontrol.device.UdpDevice;
import ch.cec.ircontrol.gateway.BaseGateway2;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

/**
 * Infrared target whose commands are sent through a Broadlink gateway.
 */
public class BroadlinkIrTarget extends UdpDevice
{

  private String protocol;

  public BroadlinkIrTarget()
  {
	super();
  }
  public BroadlinkIrTarget(Node node)
  {
	super(node);
	// If the node has no parsable protocol child, protocol stays null.
	if (XmlUtils.isParsableAs(node, "protocol", String.class))
	{
	  protocol = XmlUtils.getChildText(node, "protocol");
	}
  }
  @Override
  public boolean isGatewayLinked()
  {
	// Returns false unconditionally, yet execute still looks up the gateway by the id this device
	// holds.
	return false;
  }
  public String getProtocol()
  {
	return protocol;
  }
  @Override
  public Command parseCommand(Node commandNode)
  {
	return new SendIrPacket(this, commandNode);
  }
  @Override
  public TargetEditor createEditor()
  {
	return new IrTargetEditor(this);
  }
  @Override
  public void execute(Action action, Object[] params)
  {
	// Only exactly one parameter, the command id, is accepted; any other count, or null, returns
	// without logging.
	if (params == null || params.length != 1)
	{
	  return;
	}
	// A missing id gives null, handled below; a stored command of another class makes this cast
	// throw ClassCastException.
	IrCommand command = (SendIrPacket) getCommand((String) params[0]);
	BaseGateway2 gateway = DeviceStore.getInstance().getGateway(
				 this.getGateway(), BaseGateway2.class);
	if (gateway == null || command == null)
	{
	  // The gateway is checked first, so when both are missing only the gateway message is logged.
	  if (gateway == null)
	  {
		Log.logWithoutThrowable("No Gateway found to execute Command "
					+ params[0] + " Gateway ID: "
					+ getGateway(),
					LogCategory.CONFIGURATION);
	  }
	  else if (command == null)
	  {
		Log.logWithoutThrowable(
					"No Command found with id " + params[0],
					LogCategory.GATEWAYCOMM);
	  }
	  return;
	}
	// The action must be an IrAction, otherwise this cast throws before anything is queued.
	command.setIrAction((IrAction) action);
	gateway.enqueueCommand(this, command);
  }
  @Override
  public void copyTo(Device2 target)
  {
	super.copyTo(target);
	// The target must be a BroadlinkIrTarget; otherwise the cast throws after the base fields were
	// already copied.
	BroadlinkIrTarget btarget = (BroadlinkIrTarget) target;
	btarget.protocol = protocol;
  }
  @Override
  public BroadlinkIrTarget clone()
  {
	BroadlinkIrTarget device = new BroadlinkIrTarget();
	copyTo(device);
	return device;
  }

  @Override
  public String getTypeName()
  {
	return "Broadlink Infrared Target";
  }
  @Override
  public String identityToXml(String indent)
  {
	String xml = super.identityToXml(indent);
	// Null and empty protocols are both omitted, so after a reload either one comes back as null.
	if (protocol != null && protocol.length() != 0)
	{
	  xml += indent + "<protocol>" + protocol + "</protocol>\r\n";
	}
	return xml;
  }
  public void setProtocol(String protocol)
  {
	this.protocol = protocol;
  }
  @Override
  public boolean isOnline()
  {
	return true;
  }

  @Override
  public Command createCommand()
  {
	return new SendIrPacket(this);
  }

  @Override
  public String getDisplayType()
  {
	return "IR Target";
  }

  @Override
  public String getType()
  {
	return "Broadlink";
  }

  @Override
  public boolean isSendable()
  {
	return true;
  }

  @Override
  public synchronized void reset()
  {
	super.reset();

  }

}
