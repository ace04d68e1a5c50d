/*
 * Builds the comma-separated pulse string of a SELECTOR command addressed by a 24-bit numeric
 * selector. buildCommand emits a fixed header. For "on" or "off" it adds a start bit, the selector
 * as 24 bits least significant first, and seven command bits; for "reset" it adds 24 zero bits and
 * eight fixed bits. A fixed trailer always ends the string. Each bit expands into four pulse
 * widths through zeroBits and oneBits, which the inherited encodeBits uses.
 */
package ch.cec.ircontrol.ircommand;

import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.w3c.dom.Node;

/**
 * Encodes the SELECTOR command
 * 
 */
public class SelectorCommand extends IrCommand {

	// the command header
	private static final Integer[] header = new Integer[] { 0x00, 0x00, 0x05, 0x2AE0, 0x62, 0x43, 0x00, 0x03, 0x1D };
	// long and short pulse of the bit patterns
	private static final Integer longBit = new Integer(15);
	/**
	 * A zero bit is 3,3,3,15 and a one bit is 3,15,3,3.
	 */
	private static final Integer shortBit = new Integer(3);
	// zero bit pattern
	private static final Integer[] zeroPattern = new Integer[] { shortBit, shortBit, shortBit, longBit };
	// one bit pattern
	private static final Integer[] onePattern = new Integer[] { shortBit, longBit, shortBit, shortBit };;
	// the command trailer
	private static final Integer[] trailer = new Integer[] { 0x03, 0x70, 0x00 };

	/**
	 * Decimal text; buildCommand parses it with Integer.parseInt, and encodeBits encodes the
	 * selector minus one.
	 */
	private String selector;

	/**
	 * Constructor creating a random selector
	 */
	public SelectorCommand() {

		// Seeded with the current time; nextInt(0xFFFFFF) yields 0 to 16777214.
		this.selector = Integer.toString(new Random(new Date().getTime()).nextInt(0xFFFFFF));

	}

	public SelectorCommand(Node mn) {

		selector = XmlUtils.getChildText(mn, "selector");

	}

	/**
	 * Same joining as CodeCommand: commas, no spaces, and an empty string for an empty list.
	 */
	private String join(ArrayList<Integer> list) {

		StringBuffer b = new StringBuffer();

		for (Integer i : list) {

			if (b.length() != 0) {

				b.append(",");

			}

			b.append(i);

		}

		return b.toString();

	}

	/**
	 * Command bits 0,0,0; the "on" body differs only in its third bit.
	 */
	private Integer[] buildOffBody() {

		ArrayList<Integer> b = new ArrayList<Integer>();

		appendBits(b, zeroPattern);
		appendBits(b, zeroPattern);
		appendBits(b, zeroPattern);

		return b.toArray(new Integer[b.size()]);

	}

	private Integer[] buildOnBody() {

		ArrayList<Integer> b = new ArrayList<Integer>();

		appendBits(b, zeroPattern);
		appendBits(b, zeroPattern);
		appendBits(b, onePattern);

		return b.toArray(new Integer[b.size()]);

	}

	@Override
	public EditItem getEditItem() {
		return new SelectorCommandEditor(this);
	}

	@Override
	public String buildCommand(String value) {

		ArrayList<Integer> b = new ArrayList<Integer>();

		// Example: selector "1" encodes 0 as 24 zero bits, and "5" encodes 4, binary 100, so only
		// the third bit from the least significant end is a one.
		if ("on".equals(value)) {

			appendBits(b, header);

			// start bit
			appendBits(b, onePattern);

			// id
			appendBits(b, encodeBits(Integer.parseInt(selector), 24));

			// body, commandsOn
			appendBits(b, buildOnBody());

			// fill commandsOff
			appendBitArrays(b, zeroPattern, zeroPattern, zeroPattern, zeroPattern);

			// trailer
			appendBits(b, trailer);

		} else if ("off".equals(value)) {

			appendBits(b, header);

			// start bit
			appendBits(b, onePattern);

			// id
			appendBits(b, encodeBits(Integer.parseInt(selector), 24));

			// body, commandsOff
			appendBits(b, buildOffBody());

			// fill commandsOn
			appendBitArrays(b, zeroPattern, zeroPattern, zeroPattern, zeroPattern);

			// trailer
			appendBits(b, trailer);

		} else if ("reset".equals(value)) {

			// Reset never reads the selector, so it works even when the selector is null or
			// non-numeric.
			appendBits(b, header);

			// (no) id
			for (int i = 0; i < 24; i++) {

				appendBits(b, zeroPattern);

			}

			// reset bits
			appendBitArrays(b, zeroPattern, zeroPattern, onePattern, zeroPattern, zeroPattern, zeroPattern, zeroPattern, zeroPattern);

			// trailer
			appendBits(b, trailer);

		}

		// An unknown or null value adds nothing and returns an empty string. Each of the three
		// commands yields 140 integers, e.g. for "on" 9 + 4 + 96 + 12 + 16 + 3.
		return join(b);

	}

	@Override
	public String toXml(String indent) {

		// Written as it is, so a null selector becomes the text "null".
		String result = indent + "<selector>" + selector + "</selector>\r\n";

		return result;

	}

	@Override
	protected Integer[] zeroBits() {

		return zeroPattern;

	}

	@Override
	protected Integer[] oneBits() {

		return onePattern;

	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getSelector() {
		return selector;
	}

}
