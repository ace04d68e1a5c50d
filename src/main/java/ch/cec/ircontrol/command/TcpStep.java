/*
 * Models one step of a TCP command: a sequence command plus an optional operation and a link to
 * its owning command. The operation is read from an op child when parsing and written back as op
 * only when set. toXml nests the base XML in the same element name that TcpCommand reads its
 * children from. clone keeps the same owning command.
 */
package ch.cec.ircontrol.command;

import org.w3c.dom.Node;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.itach.SequenceCommand;
import ch.cec.ircontrol.util.XmlUtils;

// A single step of a TCP command, written as a <tcpnetcommand> element
public class TcpStep extends SequenceCommand
{
	private TcpCommand command;
	private TcpOperation operation;

	public enum TcpOperation
	{
		OPEN_SOCKET,
		RECEIVE_DATA,
		READ_LINE,
		SEND_DATA,
		SEND_RECEIVE_DATA,
		CLOSE_SOCKET,
		OPEN_SEND_RECEIVE_CLOSE;
	}
	
	public TcpStep(Device2 remote, TcpCommand command)
	{
		super(remote);
		
		this.command = command;
	}
	
	public TcpStep(Device2 remote, TcpCommand command, Node node)
	{
		super(remote, node);
		
		this.command = command;

		if (XmlUtils.isParsableAs(node, "op", String.class))
		{
			// valueOf throws IllegalArgumentException unless the text is an exact constant name
			// such as SEND_DATA.
			operation = TcpOperation.valueOf(XmlUtils.getChildText(node, "op"));
		}
	}

	@Override
	public EditItem getEditItem()
	{
		return new TcpOperationPage(this);
	}
	
	@Override
	public String idXml(String innerIndent)
	{
		String xml = super.idXml(innerIndent);

		if (operation != null)
		{
			xml += innerIndent + "\t<op>" + operation.name() + "</op>\r\n";
		}
		
		return xml;
	}
	
	@Override
	public void copyTo(Command command)
	{
		super.copyTo(command);
		
		if (command instanceof TcpStep)
		{
			TcpStep other = (TcpStep)command;
			other.operation = operation;
		}
	}
	
	public void setOperation(TcpOperation operation)
	{
		this.operation = operation;
	}
	
	@Override
	public String toXml(String innerIndent)
	{
		// Clearing the id means step XML never carries one, and the step itself also loses any id
		// it held, such as the row position set by the list page.
		setId(null);
		
		String xml = "";

		xml += innerIndent + "<tcpnetcommand>\r\n";

		xml += idXml(innerIndent + "\t");
		
		xml += innerIndent + "</tcpnetcommand>\r\n";

		return xml;
	}
	
	@Override
	public TcpStep clone()
	{
		TcpStep clone = new TcpStep(getRemote(), getCommand());
		copyTo(clone);
		return clone;
	}

	public TcpOperation getOperation()
	{
		return operation;
	}
	
	public TcpCommand getCommand()
	{
		return command;
	}
}
