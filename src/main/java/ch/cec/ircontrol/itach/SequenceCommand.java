/*
 * The node constructor reads the sequence and the response elements, and idXml writes them back.
 * In both places the sequence stays in its escaped form; only expandSequence, reached through
 * getData, turns the escapes into control characters. Response handlers belong to their command:
 * they are created with this command, and copyTo rebuilds them for the target command.
 */
package ch.cec.ircontrol.itach;

import java.util.ArrayList;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * A text sequence sent as it is (serial port, TCP step), with response handlers that turn the reply
 * into events. In the text the escapes \r, \n and \t stand for the control characters.
 */
public class SequenceCommand extends Command {

	private String sequence;
	/**
	 * Starts empty, so idXml and copyTo also work for a command built without XML.
	 */
	private ResponseHandler[] responseHandlers = new ResponseHandler[0];

	public SequenceCommand(Device2 remote) {
		super(remote);
	}

	public SequenceCommand(Device2 remote, Node node) {
		super(remote, node);
		// Without a sequence element the field stays null, and expandSequence then returns an
		// empty string.
		if (XmlUtils.isParsableAs(node, "sequence", String.class)) {
			sequence = XmlUtils.getChildText(node, "sequence");
		}
		ArrayList<ResponseHandler> list = new ArrayList<ResponseHandler>();
		for (Node n : XmlUtils.getChildNodesByName(node, "response")) {
			list.add(new ResponseHandler(this, n));
		}
		responseHandlers = list.toArray(new ResponseHandler[list.size()]);
	}

	@Override
	public EditItem getEditItem() {
		return new SequenceEditor(this);
	}

	@Override
	public Action toModel() {
		return new GenericDeviceAction(getRemote().getId(), getKey());
	}

	@Override
	public String idXml(String indent) {
		String xml = super.idXml(indent);
		if (sequence != null) {
			xml += indent + "<sequence>" + XmlUtils.escapeXml(sequence) + "</sequence>\r\n";
		}
		for (ResponseHandler rh : responseHandlers) {
			xml += rh.toXml(indent);
		}
		return xml;
	}

	@Override
	public void copyTo(Command command) {
		super.copyTo(command);
		if (command instanceof SequenceCommand) {
			SequenceCommand other = (SequenceCommand) command;
			other.sequence = sequence;
			// copyAll is given the target command, so the copied handlers belong to it and not to
			// this one.
			other.responseHandlers = ResponseHandler.copyAll(responseHandlers, other);
		}
	}

	@Override
	public SequenceCommand clone() {
		// Builds a bare command on the same remote and lets copyTo fill in the sequence and
		// handlers.
		SequenceCommand clone = new SequenceCommand(getRemote());
		copyTo(clone);
		return clone;
	}

	/** The sequence with the escapes \r, \n and \t replaced by their control characters. */
	public String expandSequence() {
		if (sequence == null) {
			return "";
		}
		// In the stored text each escape is a backslash followed by a letter. For example, AT
		// followed by backslash r becomes AT plus a carriage return. There is no escape for a
		// backslash itself.
		return sequence.replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t");
	}

	/** The data to send. */
	public String getData() {
		return expandSequence();
	}

	public ResponseHandler newResponseHandler() {
		return new ResponseHandler(this);
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public ResponseHandler[] getResponseHandlers() {
		return responseHandlers;
	}

	public void setResponseHandlers(ResponseHandler[] responseHandlers) {
		this.responseHandlers = responseHandlers;
	}
}
