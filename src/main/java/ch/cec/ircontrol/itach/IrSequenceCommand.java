/*
 * An IrCommand that carries its IR data as comma-separated sequence text. The text is read from
 * and written to the gcirsequence XML element, carried over by copyTo and clone, and compared in
 * equals. setCcfFrom fills it from a code entry, while setFromTimings builds byte data from
 * measured timings.
 */
package ch.cec.ircontrol.itach;

import java.util.ArrayList;

import org.w3c.dom.Node;

import ch.cec.ircontrol.api.CodeEntry;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.IrCommand;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.util.XmlUtils;

public class IrSequenceCommand extends IrCommand {

	private String sequence;

	public IrSequenceCommand(final int device, final int subdevice, final int function, final boolean b) {
		super(device, subdevice, function, b);
	}

	public IrSequenceCommand(final Device2 remote) {
		super(remote);
	}

	public IrSequenceCommand(final Device2 remote, final Node node) {
		super(remote, node);

		// The element is read only when XmlUtils reports it parsable as text; otherwise sequence
		// stays null.
		if (XmlUtils.isParsableAs(node, "gcirsequence", String.class)) {
			this.sequence = XmlUtils.getChildText(node, "gcirsequence");
		}
	}

	@Override
	public EditItem getEditItem() {
		return new IrLearnEditor(this);
	}

	@Override
	public String idXml(final String indent) {
		String result = super.idXml(indent);

		// A null or empty sequence writes no element, so it loads back as null.
		if (this.sequence != null && this.sequence.length() > 0) {
			result += indent + "<gcirsequence>" + this.sequence + "</gcirsequence>\r\n";
		}

		return result;
	}

	@Override
	public void copyTo(final Command dest) {
		super.copyTo(dest);

		if (dest instanceof IrSequenceCommand) {
			((IrSequenceCommand) dest).sequence = this.sequence;
		}
	}

	@Override
	public void setCcfFrom(final CodeEntry code) {
		final String[] split = code.getCode().split(",");
		final StringBuffer result = new StringBuffer();
		// Drops the first three comma fields and rejoins the rest, so "a,b,c,d,e" gives "d,e". A
		// code with three or fewer fields gives an empty string.
		for (int i = 3; i < split.length; i++) {
			if (result.length() > 0) {
				result.append(",");
			}

			result.append(split[i]);
		}

		this.sequence = result.toString();
	}

	@Override
	public void setFromTimings(final ArrayList<Long> timings) {
		final byte[] val = new byte[timings.size() * 2];

		for (int i = 0; i < timings.size(); i++) {
			final double ms = timings.get(i).longValue();

			// each timing is divided by 23.11 and stored as two big-endian bytes
			final long timing = (int) (ms / 23.11);
			val[i * 2] = (byte) ((timing >> 8) & 0xff);
			val[i * 2 + 1] = (byte) (timing & 0xff);
		}

		// The bytes go through the inherited setIrSequence, not into the sequence text field.
		setIrSequence(val);
	}

	@Override
	public IrSequenceCommand clone() {
		// Builds an empty command for the same remote and relies on copyTo to carry the sequence
		// over.
		final IrSequenceCommand result = new IrSequenceCommand(getRemote());
		copyTo(result);
		return result;
	}

	@Override
	public boolean equals(final Object o) {
		// Equal non-null sequences decide equality at once. A null sequence on this side, or a
		// mismatch, falls back to IrCommand.equals.
		if (o instanceof IrSequenceCommand && this.sequence != null && this.sequence.equals(((IrSequenceCommand) o).sequence)) {
			return true;
		}

		return super.equals(o);
	}
	
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public String getSequence() {
		return this.sequence;
	}

}
