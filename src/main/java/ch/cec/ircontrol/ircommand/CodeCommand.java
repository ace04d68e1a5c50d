/*
 * Builds the comma-separated pulse string of a CODE command from a letter codeA (A-P) and a number
 * codeB. buildCommand concatenates a fixed prefix, codeA and codeB as four bits each, a fixed zero
 * bit and one bit, a two-bit tail that is one,one for "on" and one,zero for "off", and a fixed
 * suffix. Each bit expands into four pulse widths through zeroBits and oneBits, which the
 * inherited encodeBits uses. The codes come from XML or from the editor, and toXml writes them
 * back.
 */
package ch.cec.ircontrol.ircommand;

import ch.cec.ircontrol.editor.EditItem;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Encodes the CODE command
 * 
 */
public class CodeCommand extends IrCommand {

	// long and short pulse of the bit patterns
	private static final Integer longBit = new Integer(12);
	/**
	 * A zero bit is 4,12,4,12 and a one bit is 4,12,12,4.
	 */
	private static final Integer shortBit = new Integer(4);

	// prefix
	private static final Integer[] prefixBits = new Integer[] { 0x00, 0x00, 0x06, 0x2b75, 0x59, 0x1a, 0x00 };

	// zero bit pattern
	private static final Integer[] zeroPattern = new Integer[] { shortBit, longBit, shortBit, longBit };
	// one bit pattern
	private static final Integer[] onePattern = new Integer[] { shortBit, longBit, longBit, shortBit };
	
	// post
	private static final Integer[] suffixBits = new Integer[] { 0x01, 0x7D, 0x00 };

	/**
	 * Only its first character is read, through charAt(0).
	 */
	private String codeA;

	/**
	 * Parsed with Integer.parseInt in buildCommand, so non-numeric text throws
	 * NumberFormatException there.
	 */
	private String codeB;

	public CodeCommand() {

	}

	public CodeCommand(Node node) {

		codeA = XmlUtils.getChildText(node, "codeA");

		codeB = XmlUtils.getChildText(node, "codeB");

	}

	/**
	 * Joins the values with commas and no spaces, e.g. [0,0,6] becomes "0,0,6"; an empty list
	 * gives an empty string.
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
	 * encodes an uppercase letter (A-P)
	 */
	private Integer[] encodeLetter(char c) {

		// remove 'A' offset, make 0 based starting with 0000
		int charOffset = c - 'A' + 1;

		// encode this transformed char as bits
		return encodeBits(charOffset, 4);

	}

	/**
	 * Tail bits one then zero, used only for "off".
	 */
	private Integer[] buildOffTail() {

		ArrayList<Integer> b = new ArrayList<Integer>();

		appendBitArrays(b, onePattern, zeroPattern);

		return b.toArray(new Integer[b.size()]);

	}

	/**
	 * Tail bits one then one, used only for "on".
	 */
	private Integer[] buildOnTail() {

		ArrayList<Integer> b = new ArrayList<Integer>();

		appendBitArrays(b, onePattern, onePattern);

		return b.toArray(new Integer[b.size()]);

	}

	@Override
	public EditItem getEditItem() {
		return new CodeCommandEditor(this);
	}

	@Override
	public String buildCommand(String value) {

		ArrayList<Integer> b = new ArrayList<Integer>();

		// Checked before the value, so a missing code yields null even for "on" or "off".
		if (codeA == null || codeB == null) {

			return null;

		}

		// Example with codeA "C" and codeB "1": encodeLetter gives offset 3, encodeBits encodes
		// 3-1=2 least significant bit first as zero,one,zero,zero, and codeB 1 encodes 0 as four
		// zero bits. codeB 16 encodes 15 as four one bits, and 0 encodes -1, whose low four bits
		// are also all ones.
		if ("on".equals(value)) {

			// prefix
			appendBits(b, prefixBits);

			// codeA
			appendBits(b, encodeLetter(codeA.charAt(0)));

			// codeB
			appendBits(b, encodeBits(Integer.parseInt(codeB), 4));

			// This fixed zero bit and one bit are shared by "on" and "off"; only the tail differs.
			appendBits(b, zeroPattern);

			appendBits(b, onePattern);

			appendBits(b, buildOnTail());

			// suffix
			appendBits(b, suffixBits);

		} else if ("off".equals(value)) {

			appendBits(b, prefixBits);

			appendBits(b, encodeLetter(codeA.charAt(0)));

			appendBits(b, encodeBits(Integer.parseInt(codeB), 4));

			appendBits(b, zeroPattern);

			appendBits(b, onePattern);

			appendBits(b, buildOffTail());

			appendBits(b, suffixBits);

		} else {

			// Any other value, null included, yields null.
			return null;

		}

		// The list holds 58 integers: 7 prefix, 16 for each code, 4 for each fixed bit, 8 tail and
		// 3 suffix.
		return join(b);

	}

	@Override
	public String toXml(String indent) {

		// Fields are concatenated as they are, so a null code is written as the text "null".
		String result = indent + "<codeA>" + codeA + "</codeA>\r\n";
		result += indent + "<codeB>" + codeB + "</codeB>\r\n";
		return result;
	}

	/**
	 * encodeBits appends this for each 0 bit and oneBits for each 1 bit.
	 */
	@Override
	protected Integer[] zeroBits() {

		return zeroPattern;

	}

	@Override
	protected Integer[] oneBits() {

		return onePattern;

	}

	public void setCodeA(String codeA) {
		this.codeA = codeA;
	}

	public String getCodeA() {
		return codeA;
	}

	public void setCodeB(String codeB) {
		this.codeB = codeB;
	}

	public String getCodeB() {
		return codeB;
	}

}
