/*
 * Holds a command with a UDP text and a no-result flag. When parsing, the text comes from a udp
 * child, and the flag is set only when a noresult child holds exactly true. idXml writes the udp
 * element when text is set and always writes noresult. copyTo and clone copy both fields. toModel
 * maps the command to a generic device action for its device id and key.
 */
package ch.cec.ircontrol.command;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.util.XmlUtils;

public class UdpCommand extends Command
{
	private boolean noResult = false;
	private String udpText;

	public UdpCommand(Device2 remote)
	{
		super(remote);
	}
	
	public UdpCommand(Device2 remote, Node node)
	{
		super(remote, node);
		
		if (XmlUtils.isParsableAs(node, "udp", String.class))
		{
			udpText = XmlUtils.getChildText(node, "udp");
		}
		if (XmlUtils.isParsableAs(node, "noresult", String.class))
		{
			// The comparison is case-sensitive, so any other value, such as TRUE or yes, leaves
			// the flag false.
			noResult = "true".equals(XmlUtils.getChildText(node, "noresult"));
		}
	}

	@Override
	public EditItem getEditItem()
	{
		return new UdpSequenceEditor(this);
	}

	@Override
	public String idXml(String innerIndent)
	{
		String xml = super.idXml(innerIndent);
		
		// The udp element is written only when text is set, with markup escaped.
		if (getUdpText() != null)
		{
			xml += innerIndent + "<udp>" + XmlUtils.escapeXml(getUdpText()) + "</udp>\r\n";
		}
		// Written as the literal true or false so the parser above reads it back unchanged.
		xml += innerIndent + "<noresult>" + (noResult ? "true" : "false") + "</noresult>" + "\r\n";
		
		return xml;
	}
	
	@Override
	public void copyTo(Command command)
	{
		super.copyTo(command);
		
		if (command instanceof UdpCommand)
		{
			UdpCommand other = (UdpCommand)command;
			other.udpText = udpText;
			other.noResult = noResult;
		}
	}
	
	public void setNoResult(boolean noResult)
	{
		this.noResult = noResult;
	}
	
	@Override
	public Action toModel()
	{
		Device2 device = getRemote();
		return new GenericDeviceAction(device.getId(), getKey());
	}
	
	@Override
	public UdpCommand clone()
	{
		UdpCommand clone = new UdpCommand(getRemote());
		copyTo(clone);
		return clone;
	}

	public void setUdpText(String udpText)
	{
		this.udpText = udpText;
	}

	public boolean isNoResult()
	{
		return noResult;
	}

	public String getUdpText()
	{
		return udpText;
	}
}
