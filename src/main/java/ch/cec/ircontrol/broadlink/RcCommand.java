/*
 * Command that stores a raw Broadlink IR sequence, read from and written to the base64 irsequence
 * element of its XML. Copies and clones share one sequence array, since copyTo assigns the
 * reference. Two RcCommand objects are equal when their non-null sequences have the same contents.
 */
package ch.cec.ircontrol.broadlink;

import android.util.Base64;

import org.w3c.dom.Node;

import java.util.Arrays;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * Command holding a Broadlink IR sequence.
 */
public class RcCommand extends Command {
	private byte[] sequence;

	/**
	 * Create a command for a broadlink sequence without a sequence set.
	 */
	public RcCommand(Device2 remote) {
		super(remote);
	}
	
	public RcCommand(Device2 remote, Node commandNode) {
		super(remote, commandNode);
		// Without a parsable irsequence child the sequence stays null.
		if (XmlUtils.isParsableAs(commandNode, "irsequence", String.class))
			sequence = Base64.decode(XmlUtils.getChildText(commandNode, "irsequence"), Base64.DEFAULT);
	}
	
	public void setSequence(byte[] seq) {
		this.sequence = seq;
	}
	
	@Override
	public Action toModel() {
		Device2 d = getRemote();
		return new IrAction(d.getId(), getKey());
	}
	
	@Override
	public EditItem getEditItem() {
		return new LearnStep(this);
	}
	
	@Override
	public String idXml(String indent) {
		String s = super.idXml(indent);
		// A null or empty sequence writes no element, so it loads back as null.
		if (sequence != null && sequence.length > 0)  
			s += indent + "<irsequence>" + Base64.encodeToString(sequence, Base64.DEFAULT) + "</irsequence>\r\n";
		return s;
	}
	
	@Override
	public void copyTo(Command cmd) {
		super.copyTo(cmd);
		if (cmd instanceof RcCommand)
			((RcCommand)cmd).sequence = sequence;
	}
	
	@Override
	public RcCommand clone() {
		RcCommand cmd = new RcCommand(getRemote());
		copyTo(cmd);
		return cmd;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof RcCommand) {
			RcCommand b = (RcCommand) o;
			// Compares sequence contents; a null sequence equals only the same command.
			return this == b || (sequence != null && Arrays.equals(sequence, b.sequence)); 
		}
		return super.equals(o);
	}

	public byte[] getSequence() {
		return sequence;
	}
}
